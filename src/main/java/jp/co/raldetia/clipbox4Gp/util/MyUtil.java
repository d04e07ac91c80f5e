/*
 * Static helpers for a downloader and media app: file naming, moving files between download and
 * content folders, enqueuing downloads, network checks, view cleanup and size and unit
 * conversions. Names flow from toZenFileName and getExtension through getUniqueFilename, which
 * downloadStart and moveDownloadFile both use to avoid overwriting files. getContentPath and
 * getDownloadPath are inverse segment swaps built on _replacePath. cleanupDownloadDirectory
 * deletes the download folder only when the DownloadManager reports no pending or running jobs.
 * The class holds no state except the two symbol tables.
 */
package jp.co.raldetia.clipbox4Gp.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.raldetia.clipbox4Gp.R;

public class MyUtil {

	//半角記号リスト
	static final String hanCode = "!\"#$%&\'()*+,-./:;<=>?@[\\]^_`{|}~";
	//全角記号リスト
	static final String zenCode = "！”＃＄％＆’（）＊＋，ー．／：；＜＝＞？＠［＼］＾＿｀｛｜｝～";

	/**
	 * ダウンロード開始
	 *
	 * @param context
	 * @param url
	 * @param fname
	 * @param folder
	 *
	 */
	public static void downloadStart(Context context, String url, String fname, String folder) {
		// Symbols are widened before the path is built, so the unique-name check below tests the
		// name that will actually be written.
		String newFname = toZenFileName(fname);
		//UTF8のダブルバイトを含んだファイル名はNormalizeしないとファイルが開けなかったため
		newFname = Normalizer.normalize(newFname, Normalizer.Form.NFC);
        Logger.d(newFname);
        // SDカードのパスを取得
        String SD_PATH = Environment.getExternalStorageDirectory().getPath();
        // The target is the external storage root, then the folder, then the converted name; only
        // the name part of this path is made unique.
        File file = new File(SD_PATH + File.separator + folder + File.separator + newFname);
        // Returns just a file name, which may carry a "‐N" suffix when the name is taken, and
        // which is later joined with download_path.
        newFname = getUniqueFilename(file.getAbsolutePath(), 0);

        CookieManager cm = CookieManager.getInstance();
		// The WebView cookies for this URL go with the request so that downloads needing a login
		// session can succeed.
		String cookie = cm.getCookie(url);

		File download_path = file.getParentFile();
        if (download_path != null) {
			download_path.mkdirs();
		}

		DownloadManager downLoadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
		req.addRequestHeader("Cookie", cookie);
		req.addRequestHeader("User-Agent", getUserAgent(context));
		// The request title is the final unique name and its description is the folder, so the
		// notification shows where the file goes.
		req.setVisibleInDownloadsUi(false);
		req.setTitle(newFname);
		req.setDescription(folder);
		req.setDestinationUri(Uri.fromFile(new File(download_path, newFname)));
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// This notification setting exists only from API 14 and leaves the notification shown
			// after the download completes.
			req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}

		downLoadManager.enqueue(req);
	}

	/**
	 * ランチャー起動可能なパッケージかチェック
	 *
	 * @param context
	 * @param packageName
	 *
	 */
	public static boolean isIntentAvailable(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();
		// Lists every launcher activity on the device; the package counts as launchable if any of
		// them belongs to it.
		resolveInfos = packageManager.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			ActivityInfo a = resolveInfo.activityInfo;
			if (a.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public static String toZenCode(String str) {
		StringBuffer sb = new StringBuffer();
		char c;
		int n;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			// Characters missing from hanCode, including letters, digits and spaces, pass through
			// unchanged; for example "a!b" becomes "a！b".
			n = hanCode.indexOf(c);
			if (n >= 0) {
				c = zenCode.charAt(n);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String replaceLast(String text, String regex, String replacement) {
		// Plain text is matched, not a regex, despite the parameter name; only the last occurrence
		// is replaced and text without a match comes back unchanged.
		int pos = text.lastIndexOf(regex);
		return (pos > -1) ? text.substring(0, pos) + replacement +
				text.substring(pos + regex.length(), text.length()) : text;
	}

	//拡張子以外のファイル名を全角に変換
	public static String toZenFileName(String str) {
		//ファイルの拡張子
		String extStr = MyUtil.getExtension(str);
		// getExtension gives null when there is no dot and an empty string for a trailing dot;
		// both leave the extension empty.
		if (extStr == null || extStr.isEmpty()){
			extStr = "";
		}else{
			extStr = "." + extStr;
		}
		//拡張子を削除
		String tmpStr = replaceLast(str, extStr, "");
		//記号も含めて全角に変換
		tmpStr = MyUtil.toZenCode(tmpStr);
		//拡張子を付け加える
		tmpStr = tmpStr + extStr;
		return tmpStr;
	}

	/**
	 * 拡張子を取得
	 *
	 * @param str String
	 * @return str extension
	 */
	public static String getExtension(String str) {
		String extStr = null;
		if (str != null) {
			// Only the text after the last dot counts, so "a.tar.gz" gives "gz".
			int point = str.lastIndexOf(".");
			if (point != -1) {
				extStr = str.substring(point + 1);
			}
		}
		return extStr;
	}

	/**
	 * クエリ文字列を取り除く
	 *
	 * @param url
	 *
	 */
	public static String removeQueryString(String url){
		String[] parts = url.split("\\?");
		// split always returns at least one element, so "x.mp4?a=1" gives "x.mp4" and a URL
		// without "?" comes back whole.
		return parts[0];
	}

	/**
	 * ファイル名から拡張子を取り除く
	 *
	 * @param fileName
	 * @return fileNameNoExt
	 *
	 */
	public static String removeFileExtension(String fileName){
		int lastDotPos = fileName.lastIndexOf('.');
		// A leading dot alone is not an extension, so ".nomedia" is returned unchanged.
		return ((lastDotPos == -1 ) || (lastDotPos == 0)) ? fileName : fileName.substring(0,lastDotPos );
	}

	/**
	 * 拡張子に応じてファイルタイプを返す
	 *
	 * @param ext_
	 * @return fType
	 *
	 */
	public static int getFileType(String ext_) {
		//0は該当なし
		int fType = 0;
		if (ext_ != null) {
			if ((ext_.equalsIgnoreCase("mp4")) || (ext_.equalsIgnoreCase("3gp"))) {
				fType = 2;
			} else if ((ext_.equalsIgnoreCase("mp3")) || (ext_.equalsIgnoreCase("m4a")) || (ext_.equalsIgnoreCase("wav"))) {
				fType = 3;
			} else if ((ext_.equalsIgnoreCase("jpg")) || (ext_.equalsIgnoreCase("jpeg")) || (ext_.equalsIgnoreCase("gif")) || (ext_.equalsIgnoreCase("png")) || (ext_.equalsIgnoreCase("bmp"))) {
				fType = 4;
			} else if ((ext_.equalsIgnoreCase("doc")) || (ext_.equalsIgnoreCase("docx")) || (ext_.equalsIgnoreCase("xls")) || (ext_.equalsIgnoreCase("xlsx")) || (ext_.equalsIgnoreCase("ppt")) || (ext_.equalsIgnoreCase("pptx")) || (ext_.equalsIgnoreCase("txt")) || (ext_.equalsIgnoreCase("pdf")) || (ext_.equalsIgnoreCase("csv"))) {
				fType = 5;
			} else if (ext_.equalsIgnoreCase("zip")) {
				fType = 6;
			} else if (ext_.equalsIgnoreCase("rar")) {
				fType = 7;
			}
		}
		return fType;
	}

	/**
	 * 適切なファイルサイズと単位を算出
	 *
	 * @param size long ファイルサイズ
	 * @return String ファイルサイズを文字列で返す
	 */
	public static String getFileSize(long size) {
		float fileSize = size;
		String fileUnit = "B";
		// The threshold is 1000 but the divisor is 1024, so 1500 becomes 1.46 and prints "1.5 KB",
		// while 1000 stays "1000.0 B".
		if (size > 1000) {
			fileUnit = "KB";
			fileSize = fileSize / 1024;
			if (fileSize > 1000) {
				fileUnit = "MB";
				fileSize = fileSize / 1024;
				if (fileSize > 1000) {
					fileUnit = "GB";
					fileSize = fileSize / 1024;
				}
			}
		}
		return String.format("%.1f ", fileSize) + fileUnit;
	}

	/**
	 * 拡張子に応じてアイコンを返す
	 *
	 * @param filePath String ファイルパス
	 * @return int アイコンのリソースID
	 */
	public static int getFileIcon(String filePath){
		int iconId = R.drawable.file_unknown;
		// Unlike getFileType, each extension has its own drawable; any other extension, or none,
		// keeps the unknown-file icon.
		String extension = getExtension(filePath);
		if (extension != null) {
			if (extension.equalsIgnoreCase("mp4")) {
				iconId = R.drawable.file_mp4;
			} else if (extension.equalsIgnoreCase("3gp")) {
				iconId = R.drawable.file_3gp;
			} else if (extension.equalsIgnoreCase("mp3")) {
				iconId = R.drawable.file_mp3;
			} else if (extension.equalsIgnoreCase("m4a")) {
				iconId = R.drawable.file_m4a;
			} else if (extension.equalsIgnoreCase("wav")) {
				iconId = R.drawable.file_wav;
			} else if (extension.equalsIgnoreCase("jpg")) {
				iconId = R.drawable.file_jpg;
			} else if (extension.equalsIgnoreCase("jpeg")) {
				iconId = R.drawable.file_jpeg;
			} else if (extension.equalsIgnoreCase("gif")) {
				iconId = R.drawable.file_gif;
			} else if (extension.equalsIgnoreCase("png")) {
				iconId = R.drawable.file_png;
			} else if (extension.equalsIgnoreCase("bmp")) {
				iconId = R.drawable.file_bmp;
			} else if (extension.equalsIgnoreCase("doc")) {
				iconId = R.drawable.file_doc;
			} else if (extension.equalsIgnoreCase("docx")) {
				iconId = R.drawable.file_docx;
			} else if (extension.equalsIgnoreCase("xls")) {
				iconId = R.drawable.file_xls;
			} else if (extension.equalsIgnoreCase("xlsx")) {
				iconId = R.drawable.file_xlsx;
			} else if (extension.equalsIgnoreCase("ppt")) {
				iconId = R.drawable.file_ppt;
			} else if (extension.equalsIgnoreCase("pptx")) {
				iconId = R.drawable.file_pptx;
			} else if (extension.equalsIgnoreCase("txt")) {
				iconId = R.drawable.file_txt;
			} else if (extension.equalsIgnoreCase("pdf")) {
				iconId = R.drawable.file_pdf;
			} else if (extension.equalsIgnoreCase("zip")) {
				iconId = R.drawable.file_zip;
			} else if (extension.equalsIgnoreCase("rar")) {
				iconId = R.drawable.file_rar;
			}
		}
		return iconId;
	}

	/**
	 * オンライン判定
	 *
	 * @param context
	 * @return bool
	 *
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reads the active network up to three times; it returns true only when one exists and
		// reports itself connected.
		return (cm.getActiveNetworkInfo() != null) ? cm
				.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnected() : false;
	}

	public static boolean isWifiNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network  = cm.getActiveNetworkInfo();
		if (network != null){
			if (NetworkInfo.State.CONNECTED == network.getState()) {
				// A connected mobile or other non-Wi-Fi network gives false.
				return network.getType() == ConnectivityManager.TYPE_WIFI;
			}
		}
		return false;
	}

	public static final void cleanupView(View view) {
		// ImageButton is tested before ImageView because it extends ImageView; both release their
		// drawable.
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		}else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		}else if (view instanceof GridView) {
			GridView gv = (GridView) view;
			gv.setAdapter(null);
		}
		else if (view instanceof SeekBar) {
			SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
		}
		// This runs whatever the branch above did, so a GridView has its adapter cleared and is
		// also walked child by child.
		if (view instanceof ViewGroup){
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i=0; i<size; i++){
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	public static boolean isJapanese(Context context) {
		// The result depends on which localized string resource is active, not on the device
		// locale read directly.
		return (context.getString(R.string.language).equals("JA"));
	}

	public static boolean isNumber(String str){
		// \A and \z anchor the whole input, so find() works like a full match: "-12" passes, while
		// "1.5", "+3" and "" fail.
		String pattern = "\\A[-]?[0-9]+\\z";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(str);
		return m.find();
	}

	/**
	 * Version Name 取得
	 *
	 * @param context
	 * @return ver
	 *
	 */
	public static String getVersionName(Context context){
		String ver = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES);
			ver = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The empty default is returned when the package lookup fails.
			e.printStackTrace();
		}
		return ver;
	}

	/**
	 * ファイルをmove
	 *
	 * @param context
	 * @param src
	 * @return path
	 *
	 */
	public static String moveDownloadFile(Context context, String src) {
		//保存先ファイルパス
		String dstFile = "";
		String savePath;
		File saveDir, src_file, rename_file;
		try {
			src = URLDecoder.decode(src, "UTF-8");
			// The source path is URL-decoded first, then its download-directory segment is swapped
			// for the app-name segment to give the destination.
			savePath = getContentPath(context, src);
			saveDir = new File(getFileDirectory(savePath));
			//ディレクトリを作成（なければ）
			if (!saveDir.exists()) { saveDir.mkdirs(); }
			//ユニークなファイル名を取得
			String newFileName = getUniqueFilename(savePath, 0);
			src_file = new File(src);
			rename_file = new File(saveDir.getPath() + "/" + newFileName);
			src_file.renameTo(rename_file);
			dstFile = rename_file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stays empty only if decoding throws; otherwise it is the target path.
		return dstFile;
	}

	/**
	 * ファイルをコピー
	 *
	 * @param src
	 * @param dst
	 *
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = new FileOutputStream(dst);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		// Copies the whole source file in one channel transfer before both streams are closed.
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inStream.close();
		outStream.close();
	}

	/**
	 * ファイルのディレクトリを取得
	 *
	 * @param fileName String ファイル名
	 *
	 */
	public static String getFileDirectory(String fileName) {
		String dirName = "";
		// File.separator is used as a regex here, and the last element, the file name, is dropped
		// by the loop bound.
		String[] dirs = fileName.split(File.separator);
		dirName = File.separator;
		for (int i = 0; i < dirs.length - 1; i++) {
			dirName += File.separator + dirs[i];
		}
		return dirName;
	}

	/**
	 * コンテンツのパスを取得
	 *
	 * @param context Context
	 * @param path String パス
	 *
	 */
	public static String getContentPath(Context context, String path) {
		// The first path segment equal to the download-directory string becomes the app-name
		// string; getDownloadPath does the reverse.
		return _replacePath(path, context.getString(R.string.download_directory),
				context.getString(R.string.app_name));
	}

	/**
	 * 元のダウンロードフォルダのパスを取得する
	 *
	 * @param context Context
	 * @param filePath String  パス
	 *
	 */
	public static String getDownloadPath(Context context, String filePath) {
		return _replacePath(filePath, context.getString(R.string.app_name),
				context.getString(R.string.download_directory));
	}

	/**
	 * ユニークなファイル名を取得
	 *
	 * @param filePath String ファイルの指定パス
	 * @param count int 重複カウンタ
	 * @return String ユニークなファイル名
	 *
	 * filePathのファイルが既に存在する場合は末尾に「‐番号」を加える。
	 */
	public static String getUniqueFilename(String filePath, int count) {
		File file = new File(filePath);
		String newFileName = "";
		if (file.exists() == false) {
			// A free path returns its own name unchanged, with no suffix.
			newFileName = file.getName();
		} else {
			File dirs = new File(getFileDirectory(filePath));
			String fileNoExt = removeFileExtension(file.getName());
			String ext = getExtension(filePath);

			//パターンを - から次の文字が数字で終わる場合って事にしとく
			String pattern = ".+(‐[0-9]+)$";
			Pattern r = Pattern.compile(pattern);
			Matcher m = r.matcher(fileNoExt);
			if (m.find( )) {
				// An existing suffix is removed first, so "clip‐3.mp4" restarts from "clip"
				// instead of becoming "clip‐3‐1.mp4".
				fileNoExt = fileNoExt.substring(0, fileNoExt.length() - m.group(1).length());
			}
			File newFile = new File(dirs.getPath() + "/" + fileNoExt +
					"‐" + String.valueOf(count + 1) + (ext == null ? "" : "." + ext));

			if (newFile.exists() == false) {
				newFileName = newFile.getName();
			} else {
				// Each retry passes the original path with a larger count, so if "clip.mp4" and
				// "clip‐1.mp4" exist the result is "clip‐2.mp4".
				newFileName = getUniqueFilename(filePath, count + 1);
			}
		}
		return newFileName;
	}

	/**
	 * パス中の最初に一致した部分を置換
	 *
	 * @param filePath String パス
	 * @param src String 指定パート
	 * @param dst String 置換後のパート
	 * @return String build's replace path
	 *
	 */
	private static String _replacePath(String filePath, String src, String dst){
		String path = File.separator;
		String[] parts = filePath.split(File.separator);
		boolean replaced = false;
		for(int i=0; i<parts.length;i++){
			// Empty segments from leading or doubled separators are skipped.
			if (parts[i].isEmpty()){
				;
			} else {
				// Only the first whole segment equal to src is swapped; later equal segments and
				// substrings are kept.
				if ((!replaced) &&(parts[i].equals(src))){
					path += File.separator + dst;
					replaced = true;
				} else {
					path += File.separator + parts[i];
				}
			}
		}
		// Collapses the doubled separator from the initial "/" plus "/part", so "/sdcard/X/a.mp4"
		// with src X and dst Y gives "/sdcard/Y/a.mp4".
		return path.replaceAll(File.separator + File.separator, File.separator);
	}

	/**
	 * userAgent取得
	 *
	 * @param context Context
	 * @return userAgent
	 *
	 */
	private static String getUserAgent(Context context){
		// Comes from the default shared preferences, and is empty when no user agent has been
		// saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("key_user_agent", "");
	}

	/**
	 * 小アイコン取得
	 *
	 *  @return smallIconId
	 *
	 */
	public static int getSmallIcon(){
		int smallIconId = R.drawable.ic_launcher;
		// From API 21 the notification icon is a separate drawable instead of the launcher icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			smallIconId = R.drawable.ic_stat_notify;
		}
		return smallIconId;
	}

	/**
	 * Download Dirの中間ファイルの削除
	 *
	 * @param context
	 *
	 */
	public static void cleanupDownloadDirectory(Context context){
		DownloadManager.Query query = new DownloadManager.Query();
		// Both statuses are bit flags, so one query finds downloads in either state.
		query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cur = downloadManager.query(query);
		int rows = cur.getCount();
		// Any active download keeps the folder so that files being written stay in place; the
		// cursor is closed in both branches.
		if (rows > 0){
			cur.close();
		}else{
			cur.close();
			String storageDir = Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.download_directory);
			final File dir = new File(storageDir);
			deleteRecursive(dir);
		}
	}

	/**
	 * ファイルまたはディレクトリを再帰的に削除
	 *
	 * @param fileOrDirectory
	 *
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			// Children are deleted first because a directory can only be deleted once it is empty.
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * テキストリサイズ
	 *
	 * @param srcSize		判定開始フォントサイズ
	 * @param str			文字列
	 * @param max_width		幅[PX]
	 * @param max_height	高さ[PX]
	 * @return textSize		テキストサイズ
	 *
	 */
	public static float textResize(final float srcSize, String str, float max_width, float max_height) {
		int MinSize = 10; //最小文字サイズ
		float textSize = srcSize;
		Paint p = new Paint();
		p.setTextSize(textSize);
		Paint.FontMetrics fm = p.getFontMetrics();
		// The height is measured from the top of the tallest glyph to the bottom of the descender.
		float textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
		float textWidth = p.measureText(str);
		// The size shrinks in steps of 2 until the text fits both width and height; starting at 20
		// and fitting at 16 it tries 18 and then 16.
		while (max_width < textWidth || max_height < textHeight){
			// Once shrinking is needed it stops at 10, so a string that never fits gets 10, and so
			// does a start size below 10 that does not fit.
			if (MinSize >= textSize){
				textSize = MinSize;
				break;
			}
			textSize -= 2.0f;
			p.setTextSize(textSize);
			fm = p.getFontMetrics();
			textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
			textWidth = p.measureText(str);
		}
		return textSize;
	}

	/**
	 * DP＝＞ピクセル変換
	 *
	 * @param dps　  変換したい値
	 * @param context
	 *
	 */
	public static float convertDp2Px(float dps, Context context) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// With a density of 2.0, 8 dp becomes 16 px.
		return metrics.density * dps;
	}

	/**
	 * ピクセル＝＞DP変換
	 *
	 * @param px  変換したい値
	 * @param context
	 *
	 */
	public static float convertPx2Dp(int px, Context context) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// The inverse of convertDp2Px; with a density of 2.0, 16 px gives 8.0 dp.
		return px / metrics.density;
	}
}
