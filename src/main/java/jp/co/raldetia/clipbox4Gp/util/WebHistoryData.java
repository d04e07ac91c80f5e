/*
 * Mutable holder pairing an int id with a string; until they are set, the id reads 0 and the text
 * reads null.
 */
package jp.co.raldetia.clipbox4Gp.util;

public class WebHistoryData {
    private int webHistoryIdData_;
    private String textData_;

    public void setWebHistoryIdData(int id) {
        webHistoryIdData_ = id;
    }

    public int getWebHistoryIdData() {
        return webHistoryIdData_;
    }

    public void setTextData(String text) {
        textData_ = text;
    }

    public String getTextData() {
        return textData_;
    }
}
