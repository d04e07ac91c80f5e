// Stand-in for the Ad Generation SDK's native ad, which can't be had here: the SDK never delivers
// one by itself; a test may build one and hand it to a listener. A null part is absent.
package com.socdm.d.adgeneration.nativead;

import android.view.View;

public class ADGNativeAd {
    public static class Title {
        private final String text;

        Title(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static class Data {
        private final String value;

        Data(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /** Clicks lead nowhere here. */
    public static class Link {
        public void setClickEvent(View view, View.OnClickListener listener) {
        }
    }

    private final Title title;
    private final Data desc;
    private final Data ctatext;
    private final Image iconImage;
    private final Image mainImage;
    private final Link link = new Link();

    public ADGNativeAd(String title, String desc, String ctatext, String iconUrl, String mainImageUrl) {
        this.title = title == null ? null : new Title(title);
        this.desc = desc == null ? null : new Data(desc);
        this.ctatext = ctatext == null ? null : new Data(ctatext);
        this.iconImage = iconUrl == null ? null : new Image(iconUrl);
        this.mainImage = mainImageUrl == null ? null : new Image(mainImageUrl);
    }

    public Title getTitle() {
        return title;
    }

    public Data getDesc() {
        return desc;
    }

    public Data getCtatext() {
        return ctatext;
    }

    public Image getIconImage() {
        return iconImage;
    }

    public Image getMainImage() {
        return mainImage;
    }

    public Link getLink() {
        return link;
    }

    /** Clicks lead nowhere here. */
    public void setClickEvent(View view) {
    }
}
