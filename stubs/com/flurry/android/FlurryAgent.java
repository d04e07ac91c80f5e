// Stand-in for the Flurry analytics SDK, which can't be had here: it sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void logEvent(String eventId) {
    }

    public static void onEndSession(Context context) {
    }
}
