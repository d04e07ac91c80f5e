/*
 * Drives the settings screen, which each test gets freshly built over a reset database, as a user
 * would. click() finds a preference's row by comparing each adapter item with the Preference
 * object itself, then taps it. ok() fills text fields in the newest dialog and presses its
 * positive button. Both helpers idle the main looper afterwards so posted work runs. Assertions
 * then read shared preferences, row counts, dialog contents and started intents. The tests cover
 * the information dialog, list and home-page summaries, setting and resetting the password, a
 * locale-gated entry, clearing cookies and history, and check box and seek bar values.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private SettingsActivity activity;
	private SharedPreferences prefs;
	private Set<Thread> threadsBefore;

	@Before
	public void setUp() {
		// Reset before the activity is built, so the screen and the assertions share this test's
		// database.
		TestSupport.resetDatabase();
		// Taken before the activity exists, and later handed to settle while a reset runs in the
		// background.
		threadsBefore = MyCollectionActivityTest.watchWorkers();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static SQLiteDatabase db() {
		return ClipboxDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps the preference's row in the settings list. */
	private void click(String key) {
		// A key whose preference has no row in the list falls through to fail(key), naming the
		// missing key.
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(key);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks OK on the newest dialog, after filling the given text fields. */
	private static void ok(Object... idsAndTexts) {
		AlertDialog dialog = dialog();
		// Arguments alternate view id and text, as in ok(R.id.new_password_1, "a",
		// R.id.new_password_2, "a"); with no arguments only OK is pressed.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String error() {
		return ((TextView) dialog().findViewById(R.id.invalid_password)).getText().toString();
	}

	private static long count(String table) {
		// The table name is concatenated into the SQL, so only the fixed names used in these tests
		// are passed.
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToNext();
		return c.getLong(0);
	}

	@Test
	public void informationShowsSizesVersionAndFolder() {
		// Registers 1000 total, 500 free and 250 available blocks for external storage. With the
		// shadow's 4096-byte block size this gives a maximum of 1000*4096 bytes and a remaining of
		// 250*4096 bytes; the free count is not shown.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 250);
		// Two rows of 1500 and 500 bytes, so the usage line must read the formatted sum, 2000.
		for (int size : new int[]{1500, 500}) {
			ContentValues v = new ContentValues();
			v.put("file_name", "f" + size);
			v.put("file_type", 2);
			v.put("dir_name", "/d");
			v.put("size", size);
			db().insert("item_info", null, v);
		}
		click("key_information");
		AlertDialog info = dialog();
		assertEquals(string(R.string.information), shadowOf(info).getTitle().toString());
		String folder = new File(Environment.getExternalStorageDirectory(), "MediaClips").getPath();
		// The items come in a fixed order: maximum, remaining, usage, version 1.0 and the
		// MediaClips folder path.
		assertArrayEquals(new CharSequence[]{
				string(R.string.maximum_disk_volume) + " : " + MyUtil.getFileSize(1000L * 4096),
				string(R.string.remaining_disk_volume) + " : " + MyUtil.getFileSize(250L * 4096),
				string(R.string.volume_usage) + " : " + MyUtil.getFileSize(2000),
				string(R.string.version) + " : 1.0",
				string(R.string.data_storage) + " : " + folder}, shadowOf(info).getItems());
	}

	@Test
	public void listsAndTheHomePageShowTheirChoiceAndRefuseABadOne() {
		// key, default summary, a value, its summary
		Object[][] lists = {{"key_item_sort", R.string.sort_by_name_asc, "7", R.string.sort_by_extension_desc},
				{"key_search_engine", R.string.search_engine_google, "2", R.string.search_engine_bing},
				{"key_timer_setting", R.string.timer_setting_5, "3", R.string.timer_setting_30},
				{"key_slideshow_duration", R.string.slideshow_duration_3, "5", R.string.slideshow_duration_10},
				{"key_viewing_directions", R.string.viewing_directions_r2l, "1", R.string.viewing_directions_l2r}};
		// Each list starts on its default summary. The value "9" is refused (the listener returns
		// false) and leaves the summary unchanged. A valid value is accepted and switches the
		// summary, so "7" on key_item_sort shows sort_by_extension_desc.
		for (Object[] l : lists) {
			ListPreference list = (ListPreference) activity.findPreference((String) l[0]);
			assertEquals(string((Integer) l[1]), list.getSummary().toString());
			assertFalse(list.getOnPreferenceChangeListener().onPreferenceChange(list, "9"));
			assertEquals(string((Integer) l[1]), list.getSummary().toString());
			assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, l[2]));
			assertEquals(string((Integer) l[3]), list.getSummary().toString());
		}
		// Chosen in the list's own dialog, the value is stored.
		click("key_item_sort");
		// Choosing item 4 in the list's own dialog stores "4", and the summary becomes
		// sort_by_size_asc.
		shadowOf(dialog()).clickOnItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4", prefs.getString("key_item_sort", ""));
		assertEquals(string(R.string.sort_by_size_asc), activity.findPreference("key_item_sort").getSummary().toString());

		EditTextPreference home = (EditTextPreference) activity.findPreference("key_home_page");
		assertEquals(string(R.string.default_home_page), home.getSummary().toString());
		// An empty entry is made before the URL, and only the final state is checked: the URL is
		// what is stored and what the summary shows.
		for (String page : new String[]{"", "http://example.org/"}) {
			click("key_home_page");
			home.getEditText().setText(page);
			ok();
		}
		assertEquals("http://example.org/", prefs.getString("key_home_page", ""));
		assertEquals("http://example.org/", home.getSummary().toString());
	}

	@Test
	public void passwordIsSetChangedAndResetWithEveryItem() throws Exception {
		// With no password stored, the dialog asks for the new password twice; differing entries
		// show invalid_password, and matching ones store the password.
		click("key_password_setting");
		ok(R.id.new_password_1, "a", R.id.new_password_2, "b");
		assertEquals(string(R.string.invalid_password), error());
		ok(R.id.new_password_1, "a", R.id.new_password_2, "a");
		assertEquals("a", prefs.getString("key_lock_password", ""));

		// Once a password exists, the old password is asked for first. A wrong "x" is refused, "a"
		// leads on to the new-password pair, and that pair follows the same matching rule.
		click("key_password_setting");
		assertEquals(string(R.string.enter_old_password),
				((TextView) dialog().findViewById(R.id.enter_password_1)).getText().toString());
		ok(R.id.password_1, "x");
		assertEquals(string(R.string.invalid_password), error());
		ok(R.id.password_1, "a");
		ok(R.id.new_password_1, "b", R.id.new_password_2, "c");
		assertEquals(string(R.string.invalid_password), error());
		ok(R.id.new_password_1, "b", R.id.new_password_2, "b");
		assertEquals("b", prefs.getString("key_lock_password", ""));

		// The reset deletes every row, the collection's files and the password.
		File root = new File(Environment.getExternalStorageDirectory(), "MediaClips");
		// A nested Dir/sub/a.mp4 with no database row and a top-level b.mp4 with a row, so the
		// reset must empty the folder whether or not a file is recorded.
		new File(root, "Dir/sub").mkdirs();
		Files.write(new File(root, "Dir/sub/a.mp4").toPath(), new byte[]{1});
		Files.write(new File(root, "b.mp4").toPath(), new byte[]{1});
		ContentValues v = new ContentValues();
		v.put("file_name", "b.mp4");
		v.put("file_type", 2);
		v.put("dir_name", root.getPath());
		db().insert("item_info", null, v);
		click("key_reset_password");
		// The reset is confirmed twice, and the second OK starts the deletion behind a dialog
		// captured next.
		ok();
		ok();
		AlertDialog deleting = dialog();
		// After settling, the deleting dialog is gone, item_info is empty, the collection folder
		// holds nothing and the password is an empty string.
		MyCollectionActivityTest.settle(threadsBefore);
		assertFalse(deleting.isShowing());
		assertEquals(0, count("item_info"));
		assertEquals(0, root.list().length);
		assertEquals("", prefs.getString("key_lock_password", null));

		// The screen made anew (a turn) while a reset runs: the reset's end finds no dialog of its own.
		click("key_reset_password");
		ok();
		// Between the two confirmations the transaction is opened so the reset waits; a new screen
		// is built, then the reset is released. No assertion follows, so the case passes if
		// finishing the reset raises nothing.
		db().beginTransaction(); // holds the reset at its first statement
		ok();
		Robolectric.buildActivity(SettingsActivity.class).setup();
		db().endTransaction();
		MyCollectionActivityTest.settle(threadsBefore);
	}

	@Test
	public void reviewAndContactOnlyInJapanese() {
		// Under the default locale the review entry is disabled. After switching the qualifiers to
		// ja and rebuilding, it is enabled, and tapping it adds a fragment tagged contact_us.
		assertFalse(activity.findPreference("key_write_review").isEnabled());
		RuntimeEnvironment.setQualifiers("ja");
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(activity.findPreference("key_write_review").isEnabled());
		click("key_write_review");
		assertNotNull(activity.getFragmentManager().findFragmentByTag("contact_us"));
	}

	@Test
	public void cookiesDownloadHistoryAndCancellingDownloads() {
		CookieManager.getInstance().setCookie("http://example.org/", "a=b");
		click("key_delete_all_cookies");
		ok();
		// After OK the cookie for that URL is gone.
		assertNull(CookieManager.getInstance().getCookie("http://example.org/"));

		ContentValues v = new ContentValues();
		v.put("download_history_title", "t");
		v.put("download_history_url", "http://example.org/t.mp4");
		v.put("download_history_path", "/d/t.mp4");
		// A single history row is enough to show the delete-all confirmation empties
		// download_historys.
		db().insert("download_historys", null, v);
		click("key_delete_all_download_history");
		ok();
		assertEquals(0, count("download_historys"));

		click("key_cancel_download");
		ok();
		// Cancelling downloads opens the system app-details screen for the downloads provider
		// package.
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.android.providers.downloads", details.getDataString());
	}

	@Test
	public void checkBoxesAndSeekBarsStoreTheirValues() {
		// Each tap toggles its box. Repeat goes from off to on and thumbnails from on to off,
		// which matches the fallbacks the assertions pass.
		click("key_video_repeat");
		click("key_video_thumbnail");
		assertTrue(prefs.getBoolean("key_video_repeat", false));
		assertFalse(prefs.getBoolean("key_video_thumbnail", true));

		click("key_fast_forward_speed");
		// The seek bar is the first child of the dialog's LinearLayout; it starts at 6 while
		// nothing is stored.
		SeekBar bar = (SeekBar) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0);
		assertEquals(6, bar.getProgress());
		bar.setProgress(12);
		ok();
		assertEquals(12, prefs.getInt("key_fast_forward_speed", 0));
		click("key_rewind_speed");
		((SeekBar) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0)).setProgress(3);
		// Pressing the negative button after moving the bar stores nothing for key_rewind_speed.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.contains("key_rewind_speed"));
	}
}
