/*
 * Checks URLs by plain substring match; a null URL argument throws NullPointerException.
 */
package jp.co.raldetia.clipbox4Gp.util;

public class BrowserUtils {
	// 除外URL
	public static boolean exclusionUrl(String _url) {
		return _url.contains("ap.octopuspop.com");
	}

	// 要求によって生じるURLか判定
	public static boolean isRequestBy(String _requestUrl, String _url) {
		// URLが包含されているか判定
		return _url.contains(_requestUrl);
	}

}
