// Stand-in for the Ad Generation SDK's constants, which can't be had here.
package com.socdm.d.adgeneration;

public class ADGConsts {
    public enum ADGErrorCode {
        EXCEED_LIMIT,
        NEED_CONNECTION,
        UNKNOWN
    }
}
