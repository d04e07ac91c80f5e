/*
 * Robolectric tests of the browser screen. They play WebView callbacks (page start and finish,
 * titles, script alerts, long presses) and menu clicks, then check the loaded URL, dialogs,
 * started intents, the history and bookmark tables and the DownloadManager requests that were
 * queued. Preferences set with commit before an activity starts choose the start page, search
 * engine and user agent. Folder pickers are chained by hand: each level's started intent is built
 * into a new activity, and its result is delivered to the browser with receiveResult.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	private Context context;

	@Before
	public void setUp() {
		TestSupport.resetDatabase();
		// A mounted external storage state lets clip destinations under the external storage
		// directory be built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		// the collection folder, which the home screen makes
		new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name)).mkdirs();
	}

	/**
	 * An empty intent carries no key_url, so the activity falls back to the last URL, then the
	 * home page, then the locale default.
	 */
	private static BrowserActivity start() {
		return Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.browser_webview);
	}

	private static String loaded(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/**
	 * Only the key-up is sent; the loads asserted after each call show that the bars act on it.
	 */
	private static void enter(Activity a, int id, String text) {
		EditText bar = (EditText) a.findViewById(id);
		bar.setText(text);
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Plays the page: it starts, tells its title (when it has one) and finishes. */
	private static void page(Activity a, String url, String title) {
		// The order matches a real load. History is written when the page finishes, and only if a
		// title arrived in between.
		ShadowWebView w = shadowOf(web(a));
		w.getWebViewClient().onPageStarted(web(a), url, null);
		if (title != null) {
			w.getWebChromeClient().onReceivedTitle(web(a), title);
		}
		w.getWebViewClient().onPageFinished(web(a), url);
	}

	/** Plays the page script's alert() with the message. */
	private static void alert(Activity a, String message) {
		// The JsResult's receiver does nothing, since these tests never check how the alert is
		// answered.
		JsResult result = new JsResult(r -> { });
		shadowOf(web(a)).getWebChromeClient().onJsAlert(web(a), "", message, result);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted by the click, such as a dialog or activity the handler starts, before
		// the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
	}

	/**
	 * Returns column 0 of every row as a string, in the order the SQL gives.
	 */
	private List<String> column(String sql) {
		Cursor c = ClipboxDBHelper.getInstance(context).getReadableDatabase().rawQuery(sql, null);
		List<String> values = new ArrayList<>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	private List<DownloadManager.Request> requests() {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		List<DownloadManager.Request> list = new ArrayList<>();
		// The loop assumes ids are handed out from 0 upward without gaps, so it walks ids until it
		// has as many requests as were counted.
		for (long id = 0; list.size() < shadowOf(dm).getRequestCount(); id++) {
			list.add(shadowOf(dm).getRequest(id));
		}
		return list;
	}

	private static void prefs(String key, String value) {
		// commit writes at once, so the next activity started reads the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	@Test
	public void browseLoadsTypedUrlKeepsLastUrlAndHistory() {
		ActivityController<BrowserActivity> c =
				Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup();
		BrowserActivity a = c.get();
		assertEquals("http://www.google.com/", loaded(a));
		// The typed text is trimmed before it loads.
		enter(a, R.id.url_bar, " https://example.com/a ");
		assertEquals("https://example.com/a", loaded(a));

		// a finished page goes into the history when it has a title, and not twice in a row
		page(a, "https://example.com/a", null);
		assertEquals(List.of(), column("SELECT web_history_url FROM web_historys"));
		page(a, "https://example.com/a", "A");
		page(a, "https://example.com/a", "A");
		page(a, "https://example.com/b", "B");
		page(a, "https://example.com/a", "A");
		assertEquals(List.of("https://example.com/a", "https://example.com/b", "https://example.com/a"),
				column("SELECT web_history_url FROM web_historys ORDER BY web_history_id"));
		assertEquals("https://example.com/a", ((TextView) a.findViewById(R.id.url_bar)).getText().toString());

		// the last URL is loaded next time; without one the home page, else the locale's
		web(a).loadUrl("https://example.com/last");
		// The URL in the view when the activity is destroyed is saved, and the next plain start
		// loads it.
		c.pause().stop().destroy();
		assertEquals("https://example.com/last", loaded(start()));
		// A key_url extra takes priority over the saved last URL.
		assertEquals("https://example.com/k", loaded(Robolectric.buildActivity(BrowserActivity.class,
				new Intent().putExtra("key_url", "https://example.com/k")).setup().get()));
		// a link handed in by another app is opened once; coming back keeps the page reached since
		c = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/v"))).setup();
		assertEquals("https://example.com/v", loaded(c.get()));
		web(c.get()).loadUrl("https://example.com/w");
		// Restarting does not load the ACTION_VIEW link a second time, so the page reached since
		// then stays.
		c.pause().stop().restart().start().resume();
		assertEquals("https://example.com/w", loaded(c.get()));
		// An empty last URL falls through to the home page preference.
		prefs("key_last_url", "");
		prefs("key_home_page", "https://home.example/");
		assertEquals("https://home.example/", loaded(start()));
		prefs("key_home_page", null);
		RuntimeEnvironment.setQualifiers("ja");
		assertEquals("http://www.google.co.jp/", loaded(start()));
	}

	@Test
	public void searchLoadsTheEngineFromSettingsWithTheWords() {
		// key_search_engine stores the index 0, 1 or 2 as a string, and the trimmed words are
		// appended to that engine's prefix; for example " cats " under engine 0 loads the
		// google.co.jp prefix + "cats".
		String[] urls = {"http://www.google.co.jp/search?q=", "http://search.yahoo.co.jp/search?p=",
				"http://m.bing.com/search/search.aspx?a=results&Q="};
		int[] hints = {R.string.search_engine_google, R.string.search_engine_yahoo,
				R.string.search_engine_bing};
		for (int engine = 0; engine < 3; engine++) {
			prefs("key_search_engine", String.valueOf(engine));
			BrowserActivity a = start();
			EditText search = (EditText) a.findViewById(R.id.search_bar);
			assertEquals(a.getString(hints[engine]), search.getHint().toString());
			String home = loaded(a);
			enter(a, R.id.search_bar, "   ");
			// Whitespace-only words load nothing, so the start page stays.
			assertEquals(home, loaded(a));
			enter(a, R.id.search_bar, " cats ");
			assertEquals(urls[engine] + "cats", loaded(a));
		}
	}

	/**
	 * Builds the menu the way the system does, create then prepare, so the enabled state and icons
	 * reflect the WebView's history at that moment.
	 */
	private static RoboMenu menu(BrowserActivity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void assertIcon(MenuItem item, boolean enabled, int icon) {
		assertEquals(enabled, item.isEnabled());
		// The icon's source resource shows whether the on or off drawable was swapped in together
		// with the enabled state.
		assertEquals(icon, shadowOf(item.getIcon()).getCreatedFromResId());
	}

	@Test
	public void navigationFollowsThePage() {
		prefs("key_home_page", "https://home.example/");
		BrowserActivity a = start();
		RoboMenu m = menu(a);
		assertIcon(m.findItem(R.id.menu_back), false, R.drawable.menu_back_off);
		assertIcon(m.findItem(R.id.menu_forward), false, R.drawable.menu_forward_off);

		ShadowWebView w = shadowOf(web(a));
		// With two history entries the view can go back but not forward; after one goBack the
		// states swap.
		w.pushEntryToHistory("https://example.com/1");
		w.pushEntryToHistory("https://example.com/2");
		m = menu(a);
		assertIcon(m.findItem(R.id.menu_back), true, R.drawable.menu_back_on);
		assertIcon(m.findItem(R.id.menu_forward), false, R.drawable.menu_forward_off);
		shadowOf(a).clickMenuItem(R.id.menu_back);
		assertEquals(1, w.getGoBackInvocations());
		m = menu(a);
		assertIcon(m.findItem(R.id.menu_back), false, R.drawable.menu_back_off);
		assertIcon(m.findItem(R.id.menu_forward), true, R.drawable.menu_forward_on);
		shadowOf(a).clickMenuItem(R.id.menu_forward);
		assertEquals(1, w.getGoForwardInvocations());

		web(a).loadUrl("https://example.com/3");
		// The home item loads the home page preference.
		shadowOf(a).clickMenuItem(R.id.menu_home);
		assertEquals("https://home.example/", loaded(a));

		// an intent link opens its page over https, with or without a fragment
		for (String link : new String[]{"intent://example.com/i#Intent;end", "intent://example.com/i"}) {
			w.getWebViewClient().shouldOverrideUrlLoading(web(a), link);
			assertEquals("https://example.com/i", loaded(a));
		}
		web(a).loadUrl("https://home.example/");

		// refresh: reloads a loaded page, stops one still loading
		ImageButton refresh = (ImageButton) a.findViewById(R.id.refresh_btn);
		// A finished page makes the button reload. A started page switches the icon to stop, and a
		// click then stops the page, so the reload count stays at 1.
		page(a, "https://home.example/", null);
		refresh.performClick();
		assertEquals(1, w.getReloadInvocations());
		w.getWebViewClient().onPageStarted(web(a), "https://home.example/", null);
		assertEquals(R.drawable.menu_stop, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		refresh.performClick();
		assertEquals(1, w.getReloadInvocations());

		// back with no page behind opens the clips screen; the menu opens the other screens
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(2, w.getGoBackInvocations());
		a = start();
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(WebDownloadsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The up button goes to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, while bookmarks and
		// history start without it; each of the three finishes the browser.
		int[] items = {android.R.id.home, R.id.menu_bookmark, R.id.menu_history};
		Class<?>[] screens = {MainActivity.class, BookmarkActivity.class, WebHistoryActivity.class};
		for (int i = 0; i < items.length; i++) {
			a = start();
			shadowOf(a).clickMenuItem(items[i]);
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(i == 0, (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void addBookmarkThroughTheFolderPicker() {
		BrowserActivity a = start();
		web(a).loadUrl("https://example.com/p");
		shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), "Page P");
		shadowOf(a).clickMenuItem(R.id.menu_add);
		// Item 0 of the add dialog is the bookmark choice; the dialog it opens is filled with the
		// page's title and URL.
		assertEquals(a.getString(R.string.add_bookmark_1), shadowOf(dialog()).getItems()[0]);
		choose(0);
		AlertDialog add = dialog();
		EditText title = (EditText) add.findViewById(R.id.title);
		assertEquals("Page P", title.getText().toString());
		assertEquals("https://example.com/p", ((EditText) add.findViewById(R.id.url_string)).getText().toString());
		// The title mixes a slash, a question mark and an e with a combining accent. It is saved
		// with full-width ／ and ？ and the composed é, as the final check shows.
		title.setText("a/b?e\u0301");
		ok(add);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// Request code 3 starts the bookmark folder picker.
		assertEquals(3, started.requestCode);
		assertEquals(SelectBookmarkFolderActivity.class.getName(), started.intent.getComponent().getClassName());

		// the picker: a new folder is added and shown, then opened and chosen
		SelectBookmarkFolderActivity root = Robolectric.buildActivity(
				SelectBookmarkFolderActivity.class, started.intent).setup().get();
		// A new folder writes a folder row and starts the same level again so that it is listed.
		shadowOf(root).clickMenuItem(R.id.menu_new_folder);
		EditText name = (EditText) shadowOf(dialog()).getView();
		name.setText("Music");
		ok(dialog());
		// The expected path is built with File.separator here but joined with "/" below, so the
		// check holds where the separator is "/".
		String rootDir = File.separator + a.getString(R.string.app_name);
		assertEquals(List.of("Music"), column("SELECT bookmark_title FROM bookmarks WHERE is_dir = 1"));
		SelectBookmarkFolderActivity shown = Robolectric.buildActivity(SelectBookmarkFolderActivity.class,
				shadowOf(root).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView) shown.findViewById(R.id.folder_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		SelectBookmarkFolderActivity music = Robolectric.buildActivity(SelectBookmarkFolderActivity.class,
				shadowOf(shown).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(music).clickMenuItem(R.id.menu_select_folder);
		// Choosing a level finishes with RESULT_OK, and the bookmark row is then stored with its
		// title, folder path and URL.
		assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
		assertEquals(List.of("a／b？\u00e9|" + rootDir + "/Music|https://example.com/p"),
				column("SELECT bookmark_title || '|' || bookmark_dir || '|' || bookmark_url FROM bookmarks WHERE is_dir = 0"));
	}

	private static void touch(TextView v) {
		// as a finger does: down, then up, through the window at the field
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		// Dispatching through the root view routes the events as the window would for a finger,
		// reaching the field's own touch handling.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Returns the value of the first header with that name, or null if the request has none.
	 */
	private static String header(DownloadManager.Request r, String name) {
		for (Pair<String, String> h : shadowOf(r).getRequestHeaders()) {
			if (h.first.equals(name)) {
				return h.second;
			}
		}
		return null;
	}

	@Test
	public void clipFromAPageThatStartsOnMedia() {
		prefs("key_user_agent", "UA/1");
		// The clip request should carry this cookie and the key_user_agent preference as headers.
		CookieManager.getInstance().setCookie("https://media.example/v/my%20clip.mp4", "sid=7");
		BrowserActivity a = start();
		String media = "https://media.example/v/my%20clip.mp4";
		// A page that starts on a media URL opens the choice dialog at once, titled with the URL
		// decoded (%20 becomes a space).
		shadowOf(web(a)).getWebViewClient().onPageStarted(web(a), media, null);
		assertEquals("https://media.example/v/my clip.mp4", shadowOf(dialog()).getTitle());
		// Item 1 opens the clip dialog, with the name field prefilled with the raw URL.
		choose(1);
		AlertDialog clip = dialog();
		EditText name = (EditText) clip.findViewById(R.id.download_url);
		assertEquals(media, name.getText().toString());
		TextView folder = (TextView) clip.findViewById(R.id.folder_to_save);
		touch(folder);
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		// The folder picker is started with request code 4, and the same code is also passed as
		// the key_request_code extra.
		assertEquals(4, picker.requestCode);
		assertEquals(4, picker.intent.getIntExtra("key_request_code", 0));
		// A second picker from the same tap would show up here as another queued intent.
		assertNull("one tap starts one picker", shadowOf(a).getNextStartedActivityForResult());

		// the picker makes a folder "Sub" and it is chosen
		SelectFolderActivity root = Robolectric.buildActivity(SelectFolderActivity.class, picker.intent)
				.setup().get();
		shadowOf(root).clickMenuItem(R.id.menu_new_folder);
		((EditText) shadowOf(dialog()).getView()).setText("Sub");
		ok(dialog());
		SelectFolderActivity shown = Robolectric.buildActivity(SelectFolderActivity.class,
				shadowOf(root).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(shown).clickMenuItem(R.id.menu_select_folder);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(shown).getResultIntent());
		// A result from the picker's root level shows as the my_collection label; a result from
		// Sub shows "Sub".
		assertEquals(a.getString(R.string.my_collection), folder.getText().toString());
		((ListView) shown.findViewById(R.id.folder_list)).performItemClick(null, 0, 0);
		SelectFolderActivity sub = Robolectric.buildActivity(SelectFolderActivity.class,
				shadowOf(shown).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(sub).clickMenuItem(R.id.menu_select_folder);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(sub).getResultIntent());
		assertEquals("Sub", folder.getText().toString());

		// The typed name gets the URL's extension, so "My clip" becomes "My clip.mp4", saved under
		// .MediaClips plus the chosen folder.
		name.setText("My clip");
		ok(clip);
		List<DownloadManager.Request> requests = requests();
		assertEquals(1, requests.size());
		DownloadManager.Request r = requests.get(0);
		assertEquals(media, shadowOf(r).getUri().toString());
		assertEquals("My clip.mp4", shadowOf(r).getTitle().toString());
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".MediaClips/Sub/My clip.mp4"),
				new File(shadowOf(r).getDestination().getPath()));
		assertEquals("sid=7", header(r, "Cookie"));
		assertEquals("UA/1", header(r, "User-Agent"));
	}

	/**
	 * The hit test result must be set before the listener runs, since the long press reads it to
	 * decide what to offer.
	 */
	private static void longPress(BrowserActivity a, int type, String url) {
		shadowOf(web(a)).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
		shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a));
	}

	@Test
	public void clipFromLongPressAndFromThePageScript() {
		BrowserActivity a = start();
		web(a).loadUrl("https://site.example/watch");
		// a long press on a media link
		longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://site.example/a.jpg");
		assertEquals("https://site.example/a.jpg", shadowOf(dialog()).getTitle());
		assertEquals(List.of(a.getString(R.string.download), a.getString(R.string.related_files_download)),
				List.of(shadowOf(dialog()).getItems()));

		// a long press on a plain link: the script tells its URL, which is shown and opened
		longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://site.example/next");
		assertTrue(loaded(a).startsWith("javascript:"));
		AlertDialog before = dialog();
		alert(a, "undefined");
		assertEquals(before, dialog());
		longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://site.example/next");
		alert(a, "https://site.example/next");
		assertEquals("https://site.example/next", shadowOf(dialog()).getTitle());
		choose(0);
		assertEquals("https://site.example/next", loaded(a));
		// after that script's alert, the page's own alerts open nothing
		AlertDialog shown = dialog();
		alert(a, "https://site.example/elsewhere");
		assertEquals(shown, dialog());

		// "Are you ok?", the script tells the title, "Really?", the script tells the media URL
		shadowOf(a).clickMenuItem(R.id.menu_add);
		choose(1);
		alert(a, "My%20song");
		assertEquals("My song", shadowOf(dialog()).getTitle());
		choose(0);
		alert(a, "https://cdn.example/s.m4a");
		AlertDialog clip = dialog();
		assertEquals("My song", ((EditText) clip.findViewById(R.id.download_url)).getText().toString());
		ok(clip);
		DownloadManager.Request r = requests().get(0);
		assertEquals("https://cdn.example/s.m4a", shadowOf(r).getUri().toString());
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".MediaClips/My song.m4a"),
				new File(shadowOf(r).getDestination().getPath()));
	}

	@Test
	public void relatedFilesAreSplitDedupedAndKeptToTheHost() {
		// Item 2 clips the page's media and sets key_related_flg, so the next alert is read as a
		// comma-separated list of related files.
		BrowserActivity a = start();
		String media = "https://media.example/v/a.mp4";
		shadowOf(web(a)).getWebViewClient().onPageStarted(web(a), media, null);
		choose(2);
		AlertDialog clip = dialog();
		assertEquals(media, ((EditText) clip.findViewById(R.id.download_url)).getText().toString());
		ok(clip);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_related_flg", false));
		// Of the four entries, the duplicate b and the one on another host are dropped. c, which
		// has no extension, is titled c.mp4. Only b and c are queued.
		alert(a, "https://media.example/v/b.mp4,https://other.example/v/x.mp4,"
				+ "https://media.example/v/b.mp4,https://media.example/v/c");
		List<String> names = new ArrayList<>();
		for (DownloadManager.Request r : requests()) {
			names.add(shadowOf(r).getUri() + " " + shadowOf(r).getTitle());
		}
		Collections.sort(names);
		assertEquals(List.of("https://media.example/v/b.mp4 b.mp4", "https://media.example/v/c c.mp4"), names);
	}

	@Test
	public void playOpensThePlayerForVideoAndTheViewerForAudio() {
		BrowserActivity a = start();
		// Item 0 plays the media: an .mp4 starts VideoPlayerActivity with the URL in key_url,
		// while an .mp3 is sent out as ACTION_VIEW with the audio/mpeg type.
		shadowOf(web(a)).getWebViewClient().onPageStarted(web(a), "https://m.example/v.mp4", null);
		assertEquals(a.getString(R.string.open_weblink), shadowOf(dialog()).getItems()[0]);
		choose(0);
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("https://m.example/v.mp4", video.getStringExtra("key_url"));
		shadowOf(web(a)).getWebViewClient().onPageStarted(web(a), "https://m.example/s.mp3", null);
		choose(0);
		Intent audio = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("https://m.example/s.mp3", audio.getDataString());
		assertEquals("audio/mpeg", audio.getType());
	}
}
