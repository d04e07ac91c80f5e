/*
 * Holds one item's display data for a collection list: an id, a thumbnail, name, date, count and
 * size text, and three int flags for lock, favorite and protect. Each field has a plain setter and
 * getter that stores or returns the value as given, with no checks or conversion.
 */
package jp.co.raldetia.clipbox4Gp.util;

import android.graphics.Bitmap;

public class MyCollectionData {
	private Bitmap thumbnailData_;
	private String fileNameData_;
	private String fileDateData_;
	/**
	 * Count, date and size are kept as text, so any formatting happens before they are set.
	 */
	private String fileCountData_;
	private String fileSizeData_;
	private int itemIdData_;
	/**
	 * The int flags read 0 until they are set, because int fields default to zero; the class does
	 * not limit them to any range.
	 */
	private int lockData_;
	private int favoriteData_;
	private int protectData_;

	// アイテムIdデータを設定する
	public void setItemIdData(final int _id) {
		itemIdData_ = _id;
	}

	// アイテムIdデータを使う
	public int getItemIdData() {
		return itemIdData_;
	}

	// サムネイルデータを設定する
	public void setThumbnailData(final Bitmap _bmp) {
		thumbnailData_ = _bmp;
	}

	// サムネイルデータを使う
	public Bitmap getThumbnailData() {
		return thumbnailData_;
	}

	// ファイル名データを設定する
	public void setFileNameData(final String _fileName) {
		fileNameData_ = _fileName;
	}

	// ファイル名データを使う
	public String getFileNameData() {
		return fileNameData_;
	}

	// ファイル日付データを設定する
	public void setFileDateData(final String _fileDate) {
		fileDateData_ = _fileDate;
	}

	// ファイル日付データを使う
	public String getFileDateData() {
		return fileDateData_;
	}

	// ファイル数データを設定する
	public void setFileCountData(final String _fileCount) {
		fileCountData_ = _fileCount;
	}

	// ファイル数データを使う
	public String getFileCountData() {
		return fileCountData_;
	}

	// ファイルサイズデータを設定する
	public void setFileSizeData(final String _fileSize) {
		fileSizeData_ = _fileSize;
	}

	// ファイルサイズデータを使う
	public String getFileSizeData() {
		return fileSizeData_;
	}

	// ロックデータを設定する
	public void setLockData(final int _lock) {
		lockData_ = _lock;
	}

	// ロックデータを使う
	public int getLockData() {
		return lockData_;
	}

	// お気に入りデータを設定する
	public void setFavoriteData(final int _favorite) {
		favoriteData_ = _favorite;
	}

	// お気に入りデータを使う
	public int getFavoriteData() {
		return favoriteData_;
	}

	// プロテクトデータを設定する
	public void setProtectData(final int _protect) {
		protectData_ = _protect;
	}

	// プロテクトデータを使う
	public int getProtectData() {
		return protectData_;
	}

}
