/*
 * Handles DownloadManager broadcasts. On completion it looks the download up by id. On success it
 * moves the file, URL-decodes its path and records it in item_info and download_historys unless it
 * is already registered or missing. It then swaps the system notification for the app's own and
 * cleans the download directory. On failure it retries, counting attempts in key_retry_download,
 * while key_related_flg is set and fewer than five attempts were made; otherwise it shows one
 * error toast, guarded by key_is_failed. A notification click while any download is running opens
 * DummyActivity.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

/**
 * Concrete implementation of a generic BroadcastReceiver for Downloads.
 * Receives Intents from the Download manager and processes
 * 			DownloadManager.ACTION_DOWNLOAD_COMPLETE - an download completes.
 * 			DownloadManager.ACTION_NOTIFICATION_CLICKED - a Notification clicked.
 */
public class DownloadReceiver extends BroadcastReceiver {

	/**
	 * Reloaded at the start of each onReceive, before insertItemInfo reads key_related_flg from
	 * it.
	 */
	private SharedPreferences preferences;

    /**
     * Scratch value shared by insertItemInfo and insertDownloadHistory; each resets it to 0 before
     * measuring, so it stays 0 when the file cannot be opened.
     */
    private long size;

    @Override
	public void onReceive(Context context, Intent intent) {
    	preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
    		// -1 is the default returned when the extra is missing, so it marks a broadcast with
    		// no usable id.
    		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
    		if (id == -1) {
    			Toast.makeText(context, R.string.unable_to_save, Toast.LENGTH_LONG).show();
    		}
    		else {
	    		DownloadManager.Query query = new DownloadManager.Query();
	        	query.setFilterById(id);
	        	DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	        	Cursor cursor = downloadManager.query(query);
	        	// An empty cursor means DownloadManager no longer has a row for this id.
	        	if (!cursor.moveToFirst()) {
	        		Logger.d("download canceled by download manager");
	        	}
	        	else {
	            	int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
	            	String url = cursor.getString(cursor
		                    .getColumnIndex(DownloadManager.COLUMN_URI));
	            	if (status == DownloadManager.STATUS_SUCCESSFUL) {
	            		String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		            	// Committed synchronously on every successful download, before the local
		            	// URI is checked for null.
		            	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_native_flag", true).commit();
		            	if (path != null) {
		            		path = path.replaceAll("file://", "");
		            		// From here on, path is the location returned by moveDownloadFile, not
		            		// the original download location.
		            		path = MyUtil.moveDownloadFile(context, path);

		            		try {
								// Decoding comes after the move, so escapes such as %20 become
								// spaces before the existence check and before the path is written
								// to the database.
								path = URLDecoder.decode(path,"UTF-8");
								Logger.d(path);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

		            		// Rows are added only when item_info has no entry with the same name
		            		// and directory and the file exists; the notification swap and cleanup
		            		// below run in either case.
		            		if(!isOverlap(context, path) && new File(path).exists()){
			            		insertItemInfo(context, path);
			            		insertDownloadHistory(context, path, url);
		            		}
		            		replaceCompleteNotification(context, id, path);
		            		MyUtil.cleanupDownloadDirectory(context);
	            		}
	            	}
	            	else if (status == DownloadManager.STATUS_FAILED) {
	            		Logger.d("download failed: " + status);
	            		int retryCnt = preferences.getInt("key_retry_download", 0);
	            		Editor editor = preferences.edit();

	            		// With the counter at 4, one more retry runs and the counter becomes 5, so
	            		// the next failure goes to the toast branch instead.
	            		if (retryCnt < 5
	            				&& preferences.getBoolean("key_related_flg", false)) {

		            		// ダウンロード処理からリトライされた場合
		            		try {
								// Blocks the receiver thread for one second before the download is
								// restarted.
								Thread.sleep(1000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		            		// Rebuilds the target path by treating the description as the
		            		// directory and the title as the file name, e.g. /sdcard/Clip and
		            		// a.mp4 give /sdcard/Clip/a.mp4.
		            		String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION))
		            						+ File.separator + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
		            		retryDownloadStart(context, path, url);
		            		retryCnt += 1;
		            		editor.putInt("key_retry_download", retryCnt);
	            		}
	            		else if (!preferences.getBoolean("key_is_failed", false)) {
	            			Toast.makeText(context, R.string.unable_to_save, Toast.LENGTH_LONG).show();
	            			editor.putBoolean("key_is_failed", true);
	            		}
	            		// A single commit saves whichever of the counter or the flag was changed
	            		// above.
	            		editor.commit();
	            	}
	            	else {
	            		// Statuses other than successful or failed, such as pending or paused, are
	            		// only logged.
	            		Logger.d("download failed: " + status);
	            	}
	        	}
	        	cursor.close();
    		}
        }
    	else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
    		DownloadManager.Query query = new DownloadManager.Query();
    		// Only running downloads count; whether the first row exists decides if the stop
    		// dialog opens.
    		query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
    		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        	Cursor cursor = downloadManager.query(query);
        	if (cursor.moveToFirst()) {
        		Intent _intent = new Intent(context, DummyActivity.class);
        		// NEW_TASK is required because a receiver's context is not an activity.
        		_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(_intent);
        	}
        	cursor.close();
    	}
	}

    /**
     * item_infoテーブルへの登録済みチェック.
     * @param context　アプリケーションコンテキスト
     * @param path　保存パス
     * @return true:登録済み false:未登録
     */
    private boolean isOverlap(Context context, String path){
    	File file = new File(path);
    	String sql = "SELECT COUNT(*) FROM item_info"
				+ " WHERE file_name = ? AND dir_name = ?;";
    	Logger.d(sql);
    	ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.rawQuery(sql, new String[] { file.getName(), String.valueOf(file.getParent()) });
		// COUNT(*) always returns exactly one row, so moveToLast lands on it.
		cursor.moveToLast();
		if (cursor.getLong(0) > 0){
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
    }

    /**
     * item_infoテーブルへの登録.
     * @param context　アプリケーションコンテキスト
     * @param path　保存パス
     */
    private void insertItemInfo(Context context, String path) {
    	File file = new File(path);

		byte[] thumbNail = null;
		// A thumbnail is built only for file type 2; every other type stores a null thumbnail.
		if (MyUtil.getFileType(MyUtil.getExtension(path)) == 2) {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
			// サムネイルが取得できた場合だけByte配列に変換
			if (bitmap != null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on the result.
				bitmap.compress(CompressFormat.PNG, 100, os);
				thumbNail = os.toByteArray();
			}
		}

		size = 0;
		try {
			// If opening the stream throws, the length call is skipped and size stays 0.
			FileInputStream fileInputStream = new FileInputStream(file);
			size = file.length();
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String modifyDate = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());

		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// ファイル情報のインサート
		ContentValues values = new ContentValues();
		values.put("file_name", file.getName());
		values.put("file_type", MyUtil.getFileType(MyUtil.getExtension(path)));
		values.put("dir_name", file.getParent());
		values.put("thumbnail", thumbNail);
		values.put("extension", MyUtil.getExtension(path));
		values.put("size", size);
		values.put("is_locked", 0);
		values.put("is_favorite", 0);
		values.put("is_protected", 0);
		values.put("modify_date", modifyDate);
		values.put("playlist_no", 9999);

		long ret = db.insert("item_info", null, values);
		// insert returns -1 on failure, which shows the unable-to-save toast. On success the
		// completion toast is suppressed while key_related_flg is set.
		if (ret == -1) {
			Logger.d("item_info insert failed");
			Toast.makeText(context, R.string.unable_to_save, Toast.LENGTH_LONG).show();
		}
		else {
			Logger.d("item_info insert success");
			if (!preferences.getBoolean("key_related_flg", false)) {
				Toast.makeText(context, R.string.download_complete, Toast.LENGTH_LONG).show();
			}
		}
    }

    /**
     * download_historysテーブルへの登録.
     * @param context　アプリケーションコンテキスト
     * @param path　保存パス
     * @param url　　ＵＲＬ
     */
    private void insertDownloadHistory(Context context, String path, String url) {
    	File file = new File(path);

		// Same measurement as in insertItemInfo: size stays 0 if the file cannot be opened.
		size = 0;
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			size = file.length();
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String modifyDate = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());

		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// ファイル情報のインサート
		ContentValues values = new ContentValues();
		values.put("download_history_title", file.getName());
		values.put("download_history_url", url);
		values.put("download_history_size", size);
		// The path column holds the full decoded path, while the title holds only the file name.
		values.put("download_history_path", file.getPath());
		values.put("modify_date", modifyDate);

		long ret = db.insert("download_historys", null, values);
		// A failed history insert is only logged and shows no toast, unlike item_info.
		if (ret == -1) {
			Logger.d("download_historys insert failed");
		}
		else {
			Logger.d("download_historys insert success");
		}
	}

    /**
     * ダウンロードのリトライ処理.
     * @param context　アプリケーションコンテキスト
     * @param path　保存パス
     * @param url　ＵＲＬ
     */
    private void retryDownloadStart(Context context, String path, String url) {
		File file = new File(path);
		// The download restarts only when a URL is known and no file exists yet at the rebuilt
		// path.
		if (file.getPath() != null && file.getName() != null && url != null
			&& !file.exists()) {
			// The name and parent directory are split back out of the rebuilt path for
			// MyUtil.downloadStart.
			MyUtil.downloadStart(context, url, file.getName(), file.getParent());
		}

	}

    /**
     * 完了通知Notificationの入れ替え.
     * @param context　アプリケーションコンテキスト
     * @param downloadID　　DownloadID
     * @param path　保存パス
     */
    private void replaceCompleteNotification(Context context, long downloadID, String path) {
    	DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    	// The entry is removed now and again after one second, and only after that second removal
    	// is the app's own notification posted.
    	downloadManager.remove(downloadID);
    	// new Handler() binds to the calling thread's Looper, which is the main thread for
    	// onReceive.
    	Handler handler = new Handler();
    	final File file = new File(path);

    	handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			downloadManager.remove(downloadID);
    			// The download id is cast to int for the notification id, so ids above
    			// Integer.MAX_VALUE wrap to a different value.
    			showNotification(context, file, (int)downloadID);
    		}
    	}, 1000);
    }

    /**
     * 完了通知Notificationの表示.
     * @param context　アプリケーションコンテキスト
     * @param file　　ファイルインスタンス
     * @param notificationID　　通知ID
     */
    private void showNotification(Context context, File file, int notificationID) {
		Intent _intent = new Intent(context, MyCollectionActivity.class);
		// With request code 0 and FLAG_ONE_SHOT, this PendingIntent can be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, _intent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(MyUtil.getSmallIcon());
		builder.setContentTitle(file.getName());
		builder.setContentText(context.getString(R.string.download_completed));
		builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager.notify()の第一引数は、一度Notificationを出した場合、
        // 同じ場所で使いまわしたい場合のみID振る必要がある模様。新規で出す場合は毎回別のIDを入れる
        manager.notify(notificationID, builder.build());

        Uri contentUri = Uri.fromFile(file);
        // The media scan broadcast lets media providers index the newly saved file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        context.sendBroadcast(mediaScanIntent);

    }
}
