// Stand-in for the Five ad network SDK's listener, which can't be had here: the stand-in SDK never
// calls it; a test may.
package com.five_corp.ad;

public interface FiveAdListener {
    /** The stand-in never fails to load, so no code is ever passed. */
    enum ErrorCode {
    }

    void onFiveAdLoad(FiveAdInterface ad);

    void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);
}
