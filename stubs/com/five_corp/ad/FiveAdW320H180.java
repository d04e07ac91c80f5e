// Stand-in for the Five ad network's 320x180 ad view, which can't be had here: loadAd does nothing,
// so it never delivers an ad and stays NOT_LOADED.
package com.five_corp.ad;

import android.content.Context;
import android.widget.FrameLayout;

public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    private FiveAdListener listener;

    public FiveAdW320H180(Context context, String slotId, int widthPx) {
        super(context);
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
    }

    @Override
    public FiveAdState getState() {
        return FiveAdState.NOT_LOADED;
    }
}
