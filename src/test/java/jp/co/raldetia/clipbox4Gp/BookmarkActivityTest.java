/*
 * Robolectric tests that drive the bookmark list, the browser and the bookmark folder picker
 * through menus, dialogs and started intents, then check the visible list and the bookmarks table.
 * Rows are inserted straight into the table. A row's bookmark_dir is a path string rooted at "/"
 * plus the app name, and a folder's children carry that path plus "/" plus the folder's title.
 * Results between chained activities are passed by hand with passResult, in order from the deepest
 * picker level up to the activity that started the first one.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.BookmarkAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.BookmarkData;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
	private String root;

	@Before
	public void setUp() {
		// Each test starts from an empty database, so rows and row ids from other tests cannot
		// leak into lists or into the "1," id expectation further down.
		TestSupport.resetDatabase();
		// The root level's path; for example, a folder "Zed" inserted here holds children whose
		// dir is root + "/Zed".
		root = "/" + RuntimeEnvironment.getApplication().getString(R.string.app_name);
	}

	@Test
	public void bookmarkAddedInTheBrowserIsListedAndOpensItsUrl() {
		// Bookmarking goes through the browser's add menu: item 0 of the choice dialog, then the
		// title dialog, then the folder picker, whose select-folder menu saves at the root level.
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent().putExtra("key_url", "https://example.com/page")).setup().get();
		shadowOf(browser).clickMenuItem(R.id.menu_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog addDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) addDialog.findViewById(R.id.title)).setText("Example");
		addDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work posted by the click, which is what starts the picker, before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(browser).getNextStartedActivity();
		SelectBookmarkFolderActivity picker = Robolectric.buildActivity(
				SelectBookmarkFolderActivity.class, pick).setup().get();
		shadowOf(picker).clickMenuItem(R.id.menu_select_folder);

		// Started with no extras, the list opens at the root level, whose title is "Bookmark".
		BookmarkActivity activity = start();
		assertEquals("Bookmark", activity.getTitle().toString());
		assertEquals(List.of("Example"), titles(activity));
		// Tapping a bookmark finishes the list and starts a browser that loads the bookmark's URL.
		list(activity).performItemClick(null, 0, 0);
		assertTrue(activity.isFinishing());
		BrowserActivity opened = Robolectric.buildActivity(BrowserActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("https://example.com/page", shadowOf((WebView) opened.findViewById(
				R.id.browser_webview)).getLastLoadedUrl());
	}

	@Test
	public void foldersComeFirstOpenOnTapAndBackGoesUp() {
		// A row with is_dir 1 and an empty URL is a folder. Folders are listed before bookmarks
		// whatever their titles, so "Zed" comes before "Alpha".
		insert("Alpha", root, "https://a.example/", 0);
		insert("Zed", root, "", 1);
		insert("Inner", root + "/Zed", "https://i.example/", 0);
		BookmarkActivity activity = start();
		assertEquals(List.of("Zed", "Alpha"), titles(activity));
		BookmarkAdapter adapter = (BookmarkAdapter) list(activity).getAdapter();
		// Icons are compared pixel by pixel with sameAs, because the adapter holds decoded bitmaps
		// and not resource ids.
		assertTrue(adapter.getItem(0).getImageData().sameAs(
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.file_folder)));
		assertTrue(adapter.getItem(1).getImageData().sameAs(
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.menu_web_bookmark)));

		// Opening a folder stays in the same activity and shows the deeper level titled with the
		// folder name. Back goes up one level without finishing, and only back at the root
		// finishes.
		list(activity).performItemClick(null, 0, 0);
		assertEquals("Zed", activity.getTitle().toString());
		assertEquals(List.of("Inner"), titles(activity));
		back(activity);
		assertFalse(activity.isFinishing());
		assertEquals("Bookmark", activity.getTitle().toString());
		assertEquals(List.of("Zed", "Alpha"), titles(activity));
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deleteRemovesSelectedRowsAndAFoldersContents() {
		// F holds a nested folder G. FF's path root + "/FF" begins with the string root + "/F", so
		// deleting F must match whole path segments and not a plain string prefix, or In FF would
		// be lost too.
		insert("F", root, "", 1);
		insert("In F", root + "/F", "https://f.example/", 0);
		insert("G", root + "/F", "", 1);
		insert("In G", root + "/F/G", "https://g.example/", 0);
		insert("FF", root, "", 1);
		insert("In FF", root + "/FF", "https://ff.example/", 0);
		insert("Gone", root, "https://gone.example/", 0);
		insert("Kept", root, "https://kept.example/", 0);
		BookmarkActivity activity = start();
		assertEquals(List.of("F", "FF", "Gone", "Kept"), titles(activity));

		// Edit mode shows each row's edit view, and taps then toggle selection instead of opening
		// rows.
		shadowOf(activity).clickMenuItem(R.id.menu_bookmark_edit);
		ListView list = list(activity);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list)
				.findViewById(R.id.edit).getVisibility());
		// Rows 0 (F) and 2 (Gone) are selected once. Row 3 (Kept) is tapped twice, the second tap
		// deselecting it, which leaves the two ids counted below.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 3, 3);
		list.performItemClick(null, 3, 3);
		assertEquals(2, ((BookmarkAdapter) list.getAdapter()).selectedBookmarkIds.size());
		shadowOf(activity).clickMenuItem(R.id.menu_bookmark_delete);
		// The positive button of the confirm dialog deletes; idling runs the posted reload of the
		// list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("FF", "Kept"), titles(activity));
		// allTitles reads the whole table, proving that G, In G and In F went with F rather than
		// being hidden.
		assertEquals(List.of("FF", "In FF", "Kept"), allTitles());
	}

	@Test
	public void moveCarriesAFoldersContentsIntoTheChosenFolder() {
		// Src and SrcX share a name prefix, so moving Src must not drag In SrcX along.
		insert("Src", root, "", 1);
		insert("In Src", root + "/Src", "https://s.example/", 0);
		insert("Sub", root + "/Src", "", 1);
		insert("In Sub", root + "/Src/Sub", "https://sub.example/", 0);
		insert("SrcX", root, "", 1);
		insert("In SrcX", root + "/SrcX", "https://x.example/", 0);
		insert("Dest", root, "", 1);
		long b = insert("Page", root, "https://p.example/", 0);
		BookmarkActivity activity = start();
		assertEquals(List.of("Dest", "Src", "SrcX", "Page"), titles(activity));

		shadowOf(activity).clickMenuItem(R.id.menu_bookmark_edit);
		// With the order Dest, Src, SrcX, Page, positions 1 and 3 select Src and Page.
		list(activity).performItemClick(null, 1, 1);
		list(activity).performItemClick(null, 3, 3);
		shadowOf(activity).clickMenuItem(R.id.menu_bookmark_move);
		Intent move = shadowOf(activity).getNextStartedActivity();
		// The move picker gets request code 9 and the selected ids joined by commas in list order.
		// Src is the first row inserted after the reset, so its id is expected to be 1.
		assertEquals(9, move.getIntExtra("key_request_code", 0));
		assertEquals("1," + b, move.getStringExtra("key_item_ids"));

		// The picker hides the moved rows; the chosen level's result is passed up the chain.
		SelectBookmarkFolderActivity picker = Robolectric.buildActivity(
				SelectBookmarkFolderActivity.class, move).setup().get();
		ListView folders = (ListView) picker.findViewById(R.id.folder_list);
		// The root level of the picker hides the moved Src, leaving Dest and SrcX.
		assertEquals(2, folders.getAdapter().getCount());
		// A new folder made here: an empty name makes none, and the level shown again still hides them.
		for (String name : new String[]{"", "New"}) {
			shadowOf(picker).clickMenuItem(R.id.menu_new_folder);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(name);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent again = shadowOf(picker).getNextStartedActivity();
		assertEquals(null, shadowOf(picker).getNextStartedActivity());
		folders = (ListView) Robolectric.buildActivity(SelectBookmarkFolderActivity.class, again).setup().get()
				.findViewById(R.id.folder_list);
		// The level started again lists Dest, New and SrcX, and still leaves out the moved Src.
		assertEquals(3, folders.getAdapter().getCount());
		folders = (ListView) picker.findViewById(R.id.folder_list);
		// Position 0 of the original picker is Dest, the folder the checks below expect the rows
		// to land in.
		folders.performItemClick(null, 0, 0);
		Intent level = shadowOf(picker).getNextStartedActivity();
		SelectBookmarkFolderActivity dest = Robolectric.buildActivity(
				SelectBookmarkFolderActivity.class, level).setup().get();
		// Choosing at Dest finishes that level with a result, which is then handed to the root
		// picker and from there to the list.
		shadowOf(dest).clickMenuItem(R.id.menu_select_folder);
		passResult(dest, picker, level);
		passResult(picker, activity, move);

		// The list reloads after the move. Src and Page are now under Dest, and their contents'
		// paths are rewritten below the new place, nested levels included, while SrcX keeps its
		// own path.
		assertEquals(List.of("Dest", "New", "SrcX"), titles(activity));
		assertEquals(root + "/Dest", dirOf("Src"));
		assertEquals(root + "/Dest", dirOf("Page"));
		assertEquals(root + "/Dest/Src", dirOf("In Src"));
		assertEquals(root + "/Dest/Src/Sub", dirOf("In Sub"));
		assertEquals(root + "/SrcX", dirOf("In SrcX"));
	}

	private BookmarkActivity start() {
		return Robolectric.buildActivity(BookmarkActivity.class).setup().get();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.bookmark_list);
	}

	/**
	 * Reads titles in adapter order, which is the on-screen order with folders first.
	 */
	private static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<>();
		BookmarkAdapter adapter = (BookmarkAdapter) list(activity).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((BookmarkData) adapter.getItem(i)).getTextData());
		}
		return titles;
	}

	/**
	 * Sends both the down and the up event of a real key press, so the activity sees a complete
	 * press whichever of the two it handles.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Hands the finished activity's result to the one that started it with the given intent. */
	private static void passResult(Activity from, Activity to, Intent started) {
		// Only a finishing activity has set its final result, so there is something to hand on.
		assertTrue(from.isFinishing());
		ShadowActivity shadow = shadowOf(from);
		shadowOf(to).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
	}

	/**
	 * Uses the app's own helper instance, so the test reads and writes the same database the
	 * activities use.
	 */
	private static SQLiteDatabase db() {
		return ClipboxDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
	 */
	private static long insert(String title, String dir, String url, int isDir) {
		ContentValues values = new ContentValues();
		values.put("bookmark_title", title);
		values.put("bookmark_dir", dir);
		values.put("bookmark_url", url);
		values.put("is_dir", isDir);
		return db().insert("bookmarks", null, values);
	}

	/**
	 * Reads the first row with that title; the titles in these tests are unique.
	 */
	private static String dirOf(String title) {
		try (Cursor c = db().rawQuery("SELECT bookmark_dir FROM bookmarks WHERE bookmark_title = ?",
				new String[] {title})) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	/**
	 * Reads every title in the table, at any folder level, sorted by title.
	 */
	private static List<String> allTitles() {
		List<String> titles = new ArrayList<>();
		try (Cursor c = db().rawQuery("SELECT bookmark_title FROM bookmarks ORDER BY bookmark_title", null)) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		return titles;
	}
}
