// Stand-in for the Five ad network SDK's ad formats, which can't be had here.
package com.five_corp.ad;

public enum FiveAdFormat {
    W320_H180
}
