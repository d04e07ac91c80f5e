/*
 * Holds one entry of the download history list in memory. It carries the history record's id,
 * title, URL and size text, an image and text, a flag set through setIsClipHistoryExist, ad
 * objects from two ad networks, and a layout to host a banner. Values go in and out through plain
 * accessors, and some fields are public and are read or written directly. Setters assign what they
 * are given without validation.
 */
package jp.co.raldetia.clipbox4Gp.util;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;

public class DownloadHistoryData {
	private Bitmap imageData_;
	private String textData_;
	private int downloadHistoryIdData_;
	private String downloadHistoryTitleData_;
	private String downloadHistoryUrlData_;
	/**
	 * The size is kept as the text it was given and is not parsed into a number.
	 */
	private String downloadHistorySizeData_;
	private ADGNativeAd adgNativeAd;
	private com.facebook.ads.NativeAd fanNative;
	/**
	 * This field has a setter but no getter, so readers use the public field directly.
	 */
	public com.socdm.d.adgeneration.ADG adgNativeBanner;
	public LinearLayout adNativeBanner_View;
	/**
	 * This field has no accessor and is assigned and read only through the public field.
	 */
	public RectangleAd rectangleAd;
	/**
	 * It stays false until setIsClipHistoryExist is called, because a boolean field defaults to
	 * false.
	 */
	public boolean isClipHistoryExist;

	// 画像データを設定する
	public void setImageData(final Bitmap _image) {
		imageData_ = _image;
	}

	// 画像データを使う
	public Bitmap getImageData() {
		return imageData_;
	}

	// テキストデータを設定する
	public void setTextData(final String _text) {
		textData_ = _text;
	}

	// テキストデータを使う
	public String getTextData() {
		return textData_;
	}

	// ダウンロード履歴Idデータを設定する
	public void setDownloadHistoryIdData(final int _id) {
		downloadHistoryIdData_ = _id;
	}

	// ダウンロード履歴Idデータを使う
	public int getDownloadHistoryIdData() {
		return downloadHistoryIdData_;
	}

	// ダウンロード履歴Titleデータを設定する
	public void setDownloadHistoryTitleData(final String _title) {
		downloadHistoryTitleData_ = _title;
	}

	// ダウンロード履歴Titleデータを使う
	public String getDownloadHistoryTitleData() {
		return downloadHistoryTitleData_;
	}

	// ダウンロード履歴Urlデータを設定する
	public void setDownloadHistoryUrlData(final String _url) {
		downloadHistoryUrlData_ = _url;
	}

	// ダウンロード履歴Urlデータを使う
	public String getDownloadHistoryUrlData() {
		return downloadHistoryUrlData_;
	}

	// ダウンロード履歴サイズデータを設定する
	public void setDownloadHistorySizeData(final String _size) {
		downloadHistorySizeData_ = _size;
	}

	// ダウンロード履歴サイズデータを使う
	public String getDownloadHistorySizeData() {
		return downloadHistorySizeData_;
	}

	// ネイティブ広告をセットする
	public void setNativeAd(final ADGNativeAd _adgNativeAd) {
		adgNativeAd = _adgNativeAd;
	}

	// ネイティブ広告を取得する
	public ADGNativeAd getAdgNativeAd() {
		return adgNativeAd;
	}

	// FANネイティブ広告をセットする
	public void setFanNative(final com.facebook.ads.NativeAd _fanNative) {
		fanNative = _fanNative;
	}

	// FANネイティブ広告を取得する
	public com.facebook.ads.NativeAd getFanNative() {
		return fanNative;
	}

	// ネイティブバナーをセットする
	public void setADGBanner(final com.socdm.d.adgeneration.ADG _adgNativeBanner) {
		adgNativeBanner = _adgNativeBanner;
	}

	// レイアウトセットする
	public void setLayout(final LinearLayout _view) {
		adNativeBanner_View = _view;
	}

	// タイトルをとってくる
	public String getNativeTitle() {
		// Requires setNativeAd to have been given a non-null ad first; otherwise adgNativeAd is
		// null and this throws NullPointerException.
		return adgNativeAd.getTitle().getText();
	}

	// ファイルもうすでにクリップボックスにあるか判定する
	public boolean getIsClipHistoryExist() {
		return isClipHistoryExist;
	}

	// ファイルもうすでにクリップボックスにあるか判定をセットする
	public void setIsClipHistoryExist(final boolean _isClipHistoryExist) {
		isClipHistoryExist = _isClipHistoryExist;
	}
}
