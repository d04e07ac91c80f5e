/*
 * Robolectric tests for the downloads screen. Each test writes history rows straight into the
 * download_historys table, builds the activity, then drives its ListView. The tests find rows
 * through the adapter's items and through laid-out child views, and they check the results as
 * started intents, DownloadManager requests, dialogs, the table's row count and the
 * key_native_flag preference. Ads arrive only when a test hands one to the ADG listener, which it
 * reaches by reflection, because the ad SDK here never delivers one. The activity and list fields
 * are set only by start(), so every helper that reads them needs start() to run first.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import jp.co.raldetia.clipbox4Gp.adapter.WebDownloadsAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.DownloadHistoryData;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

@RunWith(RobolectricTestRunner.class)
public class WebDownloadsActivityTest {
	/**
	 * The two URLs differ, so a test can tell which history row an intent extra or a download
	 * request came from.
	 */
	private static final String OLD_URL = "http://example.com/old.mp4";
	private static final String NEW_URL = "http://example.com/new.mp3";

	private Context context;
	private WebDownloadsActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		TestSupport.resetDatabase();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Writes to the table directly, not through the activity. A row inserted after start() shows
	 * only once the activity rebuilds its list, as it does when the native-ad test delivers an ad.
	 */
	private void insertHistory(String title, String url, long size) {
		ContentValues values = new ContentValues();
		values.put("download_history_title", title);
		values.put("download_history_url", url);
		values.put("download_history_size", size);
		values.put("download_history_path", "/sdcard/MediaClips/" + title);
		ClipboxDBHelper.getInstance(context).getWritableDatabase().insert("download_historys", null, values);
	}

	/**
	 * Counts rows in the table itself, not in the adapter, so a test can check that a delete
	 * reached the database.
	 */
	private long historyCount() {
		return DatabaseUtils.queryNumEntries(ClipboxDBHelper.getInstance(context).getReadableDatabase(),
				"download_historys");
	}

	/**
	 * setup() takes the activity through create, start and resume. The controller is returned so a
	 * test can later pause, stop and destroy it.
	 */
	private ActivityController<WebDownloadsActivity> start() {
		ActivityController<WebDownloadsActivity> controller =
				Robolectric.buildActivity(WebDownloadsActivity.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.web_downloads_list);
		return controller;
	}

	private WebDownloadsAdapter adapter() {
		return (WebDownloadsAdapter) list.getAdapter();
	}

	private DownloadHistoryData item(int position) {
		return adapter().getItem(position);
	}

	/** The row as the list shows it after the last change. */
	private View row(int position) {
		// Runs posted work first so the adapter's latest change is drawn. A 4000 px tall layout
		// gives every row of these short lists a child view, and getChildAt counts only visible
		// children, so the first visible position is subtracted.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Touches a view in a row (its touch listener sets the adapter's flag), then taps the row. */
	private void tap(int position, int viewId) {
		View row = row(position);
		// A viewId of 0 means a plain tap with no touch first.
		if (viewId != 0) {
			// The touch must come before performItemClick, because the flag it sets decides what
			// the item click does.
			row.findViewById(viewId).dispatchTouchEvent(
					MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		list.performItemClick(row, position, position);
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private ShadowDownloadManager downloads() {
		// The shadow records each enqueued request, so tests can count clips and read their URI,
		// title and destination.
		return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private void setNativeFlag(boolean flag) {
		// commit() writes at once, so the activity sees the new value when it handles the next ad.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_native_flag", flag).commit();
	}

	private void deliverAd(Object ad) {
		// This relies on the private field names "adg" and "listener". The stub ADG's start()
		// never calls the listener, so this call is the only way an ad arrives.
		ADGListener listener = ReflectionHelpers.getField(
				ReflectionHelpers.getField(activity, "adg"), "listener");
		listener.onReceiveAd(ad);
	}

	@Test
	public void historyIsListedNewestFirstAndRowsOpenTheirScreens() {
		insertHistory("old.mp4", OLD_URL, 500);
		insertHistory("new.mp3", NEW_URL, 1500);
		start();

		// 0 header, 1 browser, 2 bookmarks, 3 history header, 4-5 history, last the rectangle ad
		assertEquals(7, adapter().getCount());
		assertEquals(activity.getString(R.string.webhub_browser),
				((TextView) row(1).findViewById(R.id.web_downloads_list_text)).getText().toString());
		assertEquals(activity.getString(R.string.bookmark),
				((TextView) row(2).findViewById(R.id.web_downloads_list_text)).getText().toString());
		assertEquals(activity.getString(R.string.webhub_download_history),
				((TextView) row(3).findViewById(R.id.title_text)).getText().toString());
		// This yellow marks Delete all as active while history exists. The empty-history test
		// checks a second colour.
		assertEquals(Color.rgb(253, 211, 14),
				((TextView) row(3).findViewById(R.id.delete_all_button)).getCurrentTextColor());
		View newest = row(4);
		assertEquals("new.mp3", ((TextView) newest.findViewById(R.id.title)).getText().toString());
		assertEquals(NEW_URL, ((TextView) newest.findViewById(R.id.url)).getText().toString());
		// The size cell shows text from MyUtil.getFileSize, not the raw byte count of 1500.
		assertEquals(MyUtil.getFileSize(1500), ((TextView) newest.findViewById(R.id.size)).getText().toString());
		assertEquals("old.mp4", item(5).getDownloadHistoryTitleData());
		assertNotNull(item(6).rectangleAd);
		assertNotNull(row(6).findViewById(R.id.ad_rectangle));

		// Bookmarks is tapped first because it leaves the screen open, while the browser row
		// finishes it.
		tap(2, 0);
		assertEquals(BookmarkActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(activity.isFinishing());
		tap(1, 0);
		Intent browser = nextStarted();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertNull(browser.getStringExtra("key_url"));
		assertTrue(activity.isFinishing());

		// A plain tap on a history row opens the browser on its URL, which loads it.
		tap(5, 0);
		browser = nextStarted();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(OLD_URL, browser.getStringExtra("key_url"));
		// Builds the browser from the started intent to show that key_url is what it loads.
		BrowserActivity browserActivity = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
		assertEquals(OLD_URL, shadowOf((WebView) browserActivity.findViewById(R.id.browser_webview)).getLastLoadedUrl());
		// No download request and both rows still stored: a plain tap neither clips nor deletes.
		assertEquals(0, downloads().getRequestCount());
		assertEquals(2, historyCount());

		// Back and the action bar's home both return to the home screen.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		Intent home = nextStarted();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		home = nextStarted();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void deleteAllAsksFirstAndIsInactiveWithoutHistory() {
		insertHistory("old.mp4", OLD_URL, 500);
		start();

		// The touch on Delete all sets the adapter's clickDeleteAll flag, so the header tap asks
		// for confirmation.
		tap(3, R.id.delete_all_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Cancel closes the dialog and leaves the one row in the table.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, historyCount());
		// The flag acted once: a plain tap on the header asks nothing.
		tap(3, 0);
		// One dialog in total means the plain tap opened no new one.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		tap(3, R.id.delete_all_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, historyCount());
		// With no history the list holds the header, browser, bookmarks, history header and
		// rectangle ad, which is 5 rows; the history header stays with its exists flag off.
		assertEquals(5, adapter().getCount());
		assertFalse(item(3).getIsClipHistoryExist());

		// Without history Delete all is inactive: its touch sets nothing and nothing is asked.
		assertEquals(Color.rgb(72, 101, 132),
				((TextView) row(3).findViewById(R.id.delete_all_button)).getCurrentTextColor());
		tap(3, R.id.delete_all_button);
		assertFalse(adapter().clickDeleteAll);
		// Two dialogs are the two from earlier, so this touch opened none.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void reloadAndTrashActOnceOnTheirRow() {
		insertHistory("old.mp4", OLD_URL, 500);
		insertHistory("new.mp3", NEW_URL, 1500);
		start();

		// Row 4 holds the newest entry, new.mp3. Its reload button enqueues a download and starts
		// no activity.
		tap(4, R.id.reload);
		assertEquals(1, downloads().getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
		assertEquals(NEW_URL, request.getUri().toString());
		assertEquals("new.mp3", request.getTitle().toString());
		// The file is saved under the download_directory string, with the history title as its
		// file name.
		assertTrue(request.getDestination().getPath().endsWith(
				activity.getString(R.string.download_directory) + "/new.mp3"));
		assertNull(nextStarted());

		// The flag is cleared: the next plain tap opens the browser and clips nothing more.
		tap(4, 0);
		assertEquals(NEW_URL, nextStarted().getStringExtra("key_url"));
		assertEquals(1, downloads().getRequestCount());

		// Trash on row 5 (old.mp4) removes it from both the table and the list: 7 rows become 6,
		// and new.mp3 stays at row 4.
		tap(5, R.id.trash);
		assertEquals(1, historyCount());
		assertEquals(6, adapter().getCount());
		assertEquals("new.mp3", item(4).getDownloadHistoryTitleData());
		assertNull(nextStarted());
		tap(4, 0);
		assertEquals(1, historyCount());
		assertEquals(NEW_URL, nextStarted().getStringExtra("key_url"));
	}

	@Test
	public void nativeRowOnlyWithAnAdAndTheFlagAndItsTrashHidesIt() {
		setNativeFlag(true);
		ActivityController<WebDownloadsActivity> controller = start();
		// No ad delivered: no native row, the rectangle ad row last.
		assertEquals(5, adapter().getCount());

		// An ad with no history row under it has no place at row 5.
		deliverAd(new ADGNativeAd("ADG title", "ADG text", null, null, null));
		assertEquals(5, adapter().getCount());

		insertHistory("new.mp3", NEW_URL, 1500);
		deliverAd(new ADGNativeAd("ADG title", "ADG text", null, null, null));
		// One history row at 4 puts the native ad at row 5 and the rectangle ad at row 6, which is
		// 7 rows.
		assertEquals(7, adapter().getCount());
		assertEquals("ADG title", ((TextView) row(5).findViewById(R.id.native_title)).getText().toString());
		assertNotNull(item(6).rectangleAd);

		// Its trash hides the row and turns the flag off; a new ad stays hidden while it is off.
		tap(5, R.id.native_trash);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		assertFalse(preferences.getBoolean("key_native_flag", true));
		// 7 rows become 6 because only the native row is dropped.
		assertEquals(6, adapter().getCount());
		deliverAd(new NativeAd("FAN title", "FAN text", "Install",
				new NativeAd.Image("file:///nonexistent/icon.png"), null));
		assertEquals(6, adapter().getCount());

		// After the next successful clip sets the flag, the Facebook ad shows.
		setNativeFlag(true);
		deliverAd(new NativeAd("FAN title", "FAN text", "Install",
				new NativeAd.Image("file:///nonexistent/icon.png"), null));
		// The Facebook ad takes the native row at 5 once the flag is back on.
		assertEquals("FAN title", ((TextView) row(5).findViewById(R.id.native_title)).getText().toString());
		assertNull(nextStarted());

		// The rectangle ad is destroyed with the screen, its ADG ad too: a late callback shows nothing.
		Object rectangleAd = item(6).rectangleAd;
		ADGListener rectangle = ReflectionHelpers.getField(ReflectionHelpers.getField(rectangleAd, "adg"), "listener");
		// An ad reaches the rectangle's listener before destroy. After destroy the field is null,
		// and the test passes as long as the late null callback throws nothing.
		rectangle.onReceiveAd(new ADGNativeAd("ADG title", "ADG text", null, null, "file:///nonexistent/main.png"));
		controller.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(rectangleAd, "adg"));
		rectangle.onReceiveAd(null);
	}
}
