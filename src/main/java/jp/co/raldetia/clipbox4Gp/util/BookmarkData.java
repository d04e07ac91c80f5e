package jp.co.raldetia.clipbox4Gp.util;

import android.graphics.Bitmap;

/**
 * Holds one bookmark row. The id is 0 and the image and text are null until they are set.
 */
public class BookmarkData {
    private int bookmarkIdData_;
    private Bitmap imageData_;
    private String textData_;

    public void setBookmarkIdData(int id) {
        bookmarkIdData_ = id;
    }

    public int getBookmarkIdData() {
        return bookmarkIdData_;
    }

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
}
