/*
 * Four independent fields, each written by its own setter and read back by its getter with no
 * validation or copying. The Bitmap is held by reference, so anything done to that object later,
 * such as recycling it, also shows through getImageData.
 */
package jp.co.raldetia.clipbox4Gp.util;

import android.graphics.Bitmap;

/**
 * Holds one top-screen row: an icon, a text and two topic lines. Each is null until set.
 */
public class CustomData {
    private Bitmap imageData_;
    private String textData_;
    private String topicsMainText_;
    private String topicsSubText_;

    public void setImageData(Bitmap image) {
        imageData_ = image;
    }

    public Bitmap getImageData() {
        return imageData_;
    }

    public void setTextData(String text) {
        textData_ = text;
    }

    public String getTextData() {
        return textData_;
    }

    public void setTopicsMainText(String text) {
        topicsMainText_ = text;
    }

    public String getTopicsMainText() {
        return topicsMainText_;
    }

    public void setTopicsSubText(String text) {
        topicsSubText_ = text;
    }

    public String getTopicsSubText() {
        return topicsSubText_;
    }
}
