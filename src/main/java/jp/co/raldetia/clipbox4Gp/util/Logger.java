/*
 * Provides logging entry points with and without a tag, plus heap reporting; every method body
 * shown is empty, so calls produce no output.
 */
package jp.co.raldetia.clipbox4Gp.util;

public class Logger {
	private static final String TAG = "Clipbox";

	public static final void v(String msg) {
	}

	public static final void d(String msg) {
	}

	public static final void i(String msg) {
	}

	public static final void w(String msg) {
	}

	public static final void e(String msg) {
	}

	public static final void v(String tag, String msg) {
	}

	public static final void d(String tag, String msg) {
	}

	public static final void i(String tag, String msg) {
	}

	public static final void w(String tag, String msg) {
	}

	public static final void e(String tag, String msg) {
	}

	/**
	 * Forwards to heap(String) with the class's own tag.
	 */
	public static final void heap() {
		heap(TAG);
	}

	public static final void heap(String tag) {
	}
}
