// Stand-in for the Ad Generation SDK's ad loader, which can't be had here: start does nothing, so it
// never delivers an ad by itself; a test may hand one to the listener.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;

public class ADG extends FrameLayout {
    public enum AdFrameSize {
        RECT
    }

    private ADGListener listener;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize size) {
    }

    public void setUsePartsResponse(boolean use) {
    }

    public void setInformationIconViewDefault(boolean show) {
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void setReloadWithVisibilityChanged(boolean reload) {
    }

    public void setFillerRetry(boolean retry) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void delegateViewManagement(View view, ADGNativeAd nativeAd) {
    }
}
