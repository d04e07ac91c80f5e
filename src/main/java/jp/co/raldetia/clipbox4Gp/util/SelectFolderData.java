/*
 * Mutable holder for one string, null until set and returned exactly as stored.
 */
package jp.co.raldetia.clipbox4Gp.util;

public class SelectFolderData {
    private String textData_;

    public void setTextData(String text) {
        textData_ = text;
    }

    public String getTextData() {
        return textData_;
    }
}
