// Stand-in for the Facebook Audience Network native ad, which can't be had here: the SDK never
// delivers one by itself; a test may build one and hand it to a listener.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd {
    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String title;
    private final String subtitle;
    private final String callToAction;
    private final Image icon;
    private final Image coverImage;

    public NativeAd(String title, String subtitle, String callToAction, Image icon, Image coverImage) {
        this.title = title;
        this.subtitle = subtitle;
        this.callToAction = callToAction;
        this.icon = icon;
        this.coverImage = coverImage;
    }

    /** Only a built ad exists here, so it counts as loaded. */
    public boolean isAdLoaded() {
        return true;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdSubtitle() {
        return subtitle;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return coverImage;
    }

    /** Clicks lead nowhere here. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    /** Nothing is downloaded here. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }
}
