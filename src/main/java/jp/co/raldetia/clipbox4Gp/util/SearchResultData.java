/*
 * Plain mutable holder for one search result: a thumbnail Bitmap and four strings for file name,
 * path, date and size. Each field starts null and is returned exactly as last set.
 */
package jp.co.raldetia.clipbox4Gp.util;

import android.graphics.Bitmap;

public class SearchResultData {
    private Bitmap thumbnailData_;
    private String fileNameData_;
    private String filePathData_;
    /**
     * Date and size are kept as strings; nothing here parses, checks or formats them.
     */
    private String fileDateData_;
    private String fileSizeData_;

    public void setThumbnailData(Bitmap bitmap) {
        thumbnailData_ = bitmap;
    }

    public Bitmap getThumbnailData() {
        return thumbnailData_;
    }

    public void setFileNameData(String name) {
        fileNameData_ = name;
    }

    public String getFileNameData() {
        return fileNameData_;
    }

    public void setFilePathData(String path) {
        filePathData_ = path;
    }

    public String getFilePathData() {
        return filePathData_;
    }

    public void setFileDateData(String date) {
        fileDateData_ = date;
    }

    public String getFileDateData() {
        return fileDateData_;
    }

    public void setFileSizeData(String size) {
        fileSizeData_ = size;
    }

    public String getFileSizeData() {
        return fileSizeData_;
    }
}
