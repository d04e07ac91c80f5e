// Stand-in for the Ad Generation SDK's listener, which can't be had here: the stand-in SDK never
// calls it; a test may.
package com.socdm.d.adgeneration;

public interface ADGListener {
    void onReceiveAd();

    /** nativeAd is an ADGNativeAd or a com.facebook.ads.NativeAd. */
    void onReceiveAd(Object nativeAd);

    void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode);
}
