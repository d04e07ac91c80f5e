/*
 * Keeps music playback running as a foreground service with a status-bar notification.
 * onStartCommand builds the notification through musicNotification, which reads the current file
 * name from MusicPlayerActivity. It then promotes the service to the foreground under notification
 * id 1, and onDestroy drops the foreground state and removes that notification.
 */
package jp.co.raldetia.clipbox4Gp.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import jp.co.raldetia.clipbox4Gp.MusicPlayerActivity;
import jp.co.raldetia.clipbox4Gp.R;

public class MusicService extends Service {

	/**
	 * Reads MusicPlayerActivity.fileName without a null check, so callers must make sure it is
	 * set. On versions below Honeycomb, an empty Notification is returned without being posted.
	 */
	public static Notification musicNotification(Context _context) {
		Notification notification = new Notification();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// ステータスバーの通知設定
			Intent notificationIntent = new Intent(_context, MusicPlayerActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			CharSequence text = MusicPlayerActivity.fileName.getText();
			if (text == null || text.length() < 1) {
				text = "Clipbox";
			}
			notification = new Notification.Builder(_context)
			.setContentIntent(pendingIntent)                                  //Notificationが選択されたときに起動するactivityをセット
			.setSmallIcon(MyUtil.getSmallIcon())                            //ステータスバーに表示するアイコンを設定
			.setContentTitle(_context.getString(R.string.app_name))             //Notificationのタイトルを設定
			.setContentText(text)
			.setWhen(System.currentTimeMillis())                              //Notificationのイベント発生時間を設定
			.setAutoCancel(true)
			.setOngoing(true)
			.getNotification();                                                   //Notificationのインスタンスを生成

			//Notificationのビルド
			NotificationManager notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses id 1, the same id that startForeground passes, so the foreground notification
			// replaces this one instead of adding a second.
			notificationManager.notify(1, notification);
		}
		return notification;
	}

	public MusicService() {
	}

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Notificationの表示
		if (MusicPlayerActivity.fileName != null) {
			Notification notification = musicNotification(getApplicationContext());
			startForeground(1, notification);
		}
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
	}
}
