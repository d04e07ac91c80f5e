// Stand-in for the Five ad network SDK, which can't be had here: it never delivers an ad by itself.
package com.five_corp.ad;

import android.content.Context;

public class FiveAd {
    private static final FiveAd SINGLETON = new FiveAd();

    public static void initialize(Context context, FiveAdConfig config) {
    }

    public static FiveAd getSingleton() {
        return SINGLETON;
    }

    public void enableLoading(boolean enabled) {
    }
}
