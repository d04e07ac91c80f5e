/*
 * Drives the app's download-completion handling end to end under Robolectric, with the shadow
 * DownloadManager standing in for the system service. Each test enqueues downloads the way the
 * browser does, through MyUtil.downloadStart into the hidden ".MediaClips" staging folder. It then
 * plays the manager's part by setting a status, writing the file on success, broadcasting
 * ACTION_DOWNLOAD_COMPLETE and running the main looper. The assertions read the results: files
 * under "MediaClips", toasts, notifications, and rows in item_info and download_historys. Every
 * test starts from an emptied database and mounted external storage.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
	/**
	 * Shared fixtures, filled in again before every test by setUp, so no state carries from one
	 * test to the next.
	 */
	private Application app;
	private DownloadManager dm;
	private SharedPreferences prefs;
	private File sd;

	@Before
	public void setUp() {
		// Empties the database first, so the row queries in the tests see only rows that this test
		// produced.
		TestSupport.resetDatabase();
		// The shadow storage state is set to mounted before the external storage directory is read
		// just below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		sd = Environment.getExternalStorageDirectory();
	}

	/** Enqueues as the browser does and returns the download's id. */
	private long enqueue(String url, String name) {
		MyUtil.downloadStart(app, url, name, "/.MediaClips");
		// The download id is taken as the index of the newest request, which is the request count
		// minus one; for example, the second enqueue in a test gets id 1.
		return shadowOf(dm).getRequestCount() - 1;
	}

	/** Plays the download manager: the file is written (when it succeeded) and completion is sent. */
	private void finish(long id, int status) throws IOException {
		// The request is looked up by the same id that enqueue returned, so an id from before a
		// retry still names the original request.
		DownloadManager.Request r = shadowOf(dm).getRequest(id);
		shadowOf(r).setStatus(status);
		// Bytes are written to the request's destination only for a successful download, so a
		// failed download leaves no file for the receiver to move.
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			try (FileOutputStream out = new FileOutputStream(shadowOf(r).getDestination().getPath())) {
				out.write(new byte[] {1, 2, 3});
			}
		}
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Advances the main looper by one second, which runs the receiver and any work it posted
		// within that time before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Returns column 0 of every result row as a string, in the query's order, and closes the
	 * cursor before returning; an empty result gives an empty list.
	 */
	private List<String> rows(String sql) {
		Cursor c = ClipboxDBHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null);
		List<String> values = new ArrayList<>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	@Test
	public void finishedFilesMoveIntoTheCollectionUnderUniqueNames() throws IOException {
		long first = enqueue("https://m.example/clip.mp4", "my clip.mp4");
		// A second download under the same name but from a different URL, so both wait in staging
		// together and collide on name when they land.
		long second = enqueue("https://m.example/clip.mp4?2", "my clip.mp4");
		finish(first, DownloadManager.STATUS_SUCCESSFUL);
		File collection = new File(sd, "MediaClips");
		assertTrue(new File(collection, "my clip.mp4").isFile());
		// The hidden staging folder must survive while the second download is still pending.
		assertTrue(new File(sd, ".MediaClips").isDirectory());  // the other download still runs
		assertTrue(ShadowToast.showedToast(app.getString(R.string.download_complete)));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification((int) first);
		assertEquals("my clip.mp4", n.extras.getString(Notification.EXTRA_TITLE));

		finish(second, DownloadManager.STATUS_SUCCESSFUL);
		// The clashing name gets a suffix before the extension; the separator in the expected name
		// is the Unicode hyphen character, not an ASCII minus.
		assertTrue(new File(collection, "my clip‐1.mp4").isFile());
		// Once both downloads have landed, the staging folder is gone.
		assertFalse(new File(sd, ".MediaClips").exists());
		assertEquals(List.of("my clip.mp4|" + collection.getPath(), "my clip‐1.mp4|" + collection.getPath()),
				rows("SELECT file_name || '|' || dir_name FROM item_info ORDER BY item_id"));
		assertEquals(List.of("https://m.example/clip.mp4|" + collection.getPath() + "/my clip.mp4",
				"https://m.example/clip.mp4?2|" + collection.getPath() + "/my clip‐1.mp4"),
				rows("SELECT download_history_url || '|' || download_history_path FROM download_historys"));
	}

	@Test
	public void failedRelatedClipsAreRetriedFiveTimesAndPlainOnesToldOnce() throws IOException {
		// With key_related_flg on, each failed download is enqueued again under the same title.
		prefs.edit().putBoolean("key_related_flg", true).commit();
		long id = enqueue("https://m.example/r.jpg", "r.jpg");
		for (int i = 0; i < 5; i++) {
			finish(id, DownloadManager.STATUS_FAILED);
			// Each failure adds a new request, so the id to fail next is the newest index.
			id = shadowOf(dm).getRequestCount() - 1;
			assertEquals("r.jpg", shadowOf(shadowOf(dm).getRequest(id)).getTitle().toString());
		}
		// The original request plus five retries gives six requests, and no toast has appeared
		// yet.
		assertEquals(6, shadowOf(dm).getRequestCount());
		assertEquals(0, ShadowToast.shownToastCount());
		// The sixth failure adds no request and shows the unable_to_save toast instead.
		finish(id, DownloadManager.STATUS_FAILED);
		assertEquals(6, shadowOf(dm).getRequestCount());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.unable_to_save)));

		// Both flags are cleared and the toast log is reset, so the plain case is counted on its
		// own.
		prefs.edit().putBoolean("key_related_flg", false).putBoolean("key_is_failed", false).commit();
		ShadowToast.reset();
		long plain = enqueue("https://m.example/p.mp4", "p.mp4");
		finish(plain, DownloadManager.STATUS_FAILED);
		// Failing the same id a second time must add no toast and no request, which leaves one
		// toast and 6 + 1 = 7 requests.
		finish(plain, DownloadManager.STATUS_FAILED);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(7, shadowOf(dm).getRequestCount());
	}

	@Test
	public void notificationClickWhileDownloadingOffersToStopThemAll() {
		app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		shadowOf(Looper.getMainLooper()).idle();
		// With nothing queued, a notification click starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		enqueue("https://m.example/1.mp4", "1.mp4");
		enqueue("https://m.example/2.mp4", "2.mp4");
		app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		shadowOf(Looper.getMainLooper()).idle();
		// With two downloads queued, the click starts DummyActivity, and building that activity
		// brings up the stop-all dialog.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DummyActivity.class.getName(), started.getComponent().getClassName());
		DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, started).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.stop_all_downloads), shadowOf(ask).getMessage());
		// Confirming removes every request from the manager and finishes the activity.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertTrue(dummy.isFinishing());
	}
}
