// Stand-in for the Five ad network SDK's settings, which can't be had here: they are only held.
package com.five_corp.ad;

import java.util.EnumSet;

public class FiveAdConfig {
    public final String appId;
    public EnumSet<FiveAdFormat> formats;
    public boolean isTest;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
