/*
 * Drives the search screen against a database and an external-storage folder seeded in setUp,
 * reading results back by file name. setUp resets the database helper and records the running
 * threads. It then makes each seeded item on disk, unless the item is marked absent, and inserts a
 * matching item_info row. Each search builds a fresh activity, types words into the search bar,
 * submits them with an Enter press and calls settle before the list is read. The tests check which
 * names match, which activity each result opens, how lock state filters results, and what an empty
 * or blank search shows.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.SearchResultData;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * Collection folder under external storage; every seeded item lies in it or in one of its
	 * subfolders.
	 */
	private File root;
	/**
	 * Thread set taken before any activity exists; every call to settle receives it before results
	 * are read.
	 */
	private Set<Thread> threadsBefore;

	@Before
	public void setUp() throws IOException {
		// The helper is a per-process singleton, so without this reset the test would reuse the
		// previous test's database.
		TestSupport.resetDatabase();
		root = new File(Environment.getExternalStorageDirectory(), "MediaClips");
		threadsBefore = MyCollectionActivityTest.watchWorkers();
		// name, type, locked, whether the file exists
		Object[][] rows = {{"clip one.mp4", 2, 0, true}, {"clip two.m4a", 3, 0, true}, {"clip pic.jpg", 4, 0, true},
				{"clip doc.pdf", 5, 0, true}, {"clip folder", 1, 0, true}, {"clip shut.mp4", 2, 1, true},
				{"clip gone.mp4", 2, 0, false}, {"other.mp4", 2, 0, true}, {"Locked", 1, 1, true},
				{"Locked/clip inside.mp4", 2, 0, true}, {"LockedToo", 1, 0, true}, {"LockedToo/clip beside.mp4", 2, 0, true}};
		// Each row is {name, type, locked, exists}. Type 1 is made as a folder and others as empty
		// files. A row with exists false gets only its database row, as "clip gone.mp4" does, and
		// that name never appears in the expected results.
		for (Object[] r : rows) {
			File file = new File(root, (String) r[0]);
			if ((Boolean) r[3]) {
				// Making the parent first lets nested names such as "Locked/clip inside.mp4" be
				// created inside their folder.
				file.getParentFile().mkdirs();
				if ((Integer) r[1] == 1) {
					file.mkdirs();
				} else {
					file.createNewFile();
				}
			}
			ContentValues v = new ContentValues();
			v.put("file_name", file.getName());
			v.put("file_type", (Integer) r[1]);
			// dir_name is the full parent path, so the two nested rows get root/Locked and
			// root/LockedToo rather than root itself.
			v.put("dir_name", file.getParent());
			v.put("extension", MyUtil.getExtension(file.getName()));
			v.put("size", 10);
			v.put("is_locked", (Integer) r[2]);
			v.put("modify_date", "2020/01/01 10:00:00");
			ClipboxDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
					.insert("item_info", null, v);
		}
	}

	/**
	 * Settles before returning, so callers read the list only after the search's background work
	 * has been given time to finish.
	 */
	private SearchActivity search(String words) throws InterruptedException {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		enter(activity, words);
		MyCollectionActivityTest.settle(threadsBefore);
		return activity;
	}

	/**
	 * Sets the text, then sends an Enter down and an Enter up to the bar, the way a keyboard
	 * submits a line.
	 */
	private static void enter(SearchActivity activity, String words) {
		EditText bar = (EditText) activity.findViewById(R.id.search_bar);
		bar.setText(words);
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static List<String> found(SearchActivity activity) {
		List<String> names = new ArrayList<String>();
		ListView list = (ListView) activity.findViewById(R.id.search_result);
		// With no adapter yet, for example after a blank search, the loop does not run and an
		// empty list is returned.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((SearchResultData) list.getAdapter().getItem(i)).getFileNameData());
		}
		return names;
	}

	/**
	 * indexOf returns -1 for an unlisted name, so callers pass only names that found() has just
	 * returned.
	 */
	private Intent open(SearchActivity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.search_result);
		int position = found(activity).indexOf(name);
		// Returns the next intent the activity started in response to the click, so each call
		// reads the intent from its own click.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void enterFindsMatchingFilesAndTheyOpenByType() throws Exception {
		// The padded upper-case " CLIP " still matches the lower-case names. It excludes "clip
		// folder" (a folder), "clip shut.mp4" (locked), "clip gone.mp4" (no file), "other.mp4" (no
		// match) and "clip inside.mp4" (inside the locked folder Locked). "clip beside.mp4" is
		// kept because LockedToo is not locked, despite its name.
		SearchActivity activity = search(" CLIP ");
		assertEquals(Arrays.asList("clip one.mp4", "clip two.m4a", "clip pic.jpg", "clip doc.pdf",
				"clip beside.mp4"), found(activity));

		// Video, music and picture results each open their own player; the expected class and path
		// are checked for each.
		Object[][] players = {{"clip one.mp4", VideoPlayerActivity.class}, {"clip two.m4a", MusicPlayerActivity.class},
				{"clip pic.jpg", ImageViewerActivity.class}};
		for (Object[] p : players) {
			Intent intent = open(activity, (String) p[0]);
			assertEquals(((Class<?>) p[1]).getName(), intent.getComponent().getClassName());
			assertEquals(new File(root, (String) p[0]).getPath(), intent.getStringExtra("key_file_path"));
			// The search screen identifies itself to the opened player with key_from_activity 6.
			assertEquals(6, intent.getIntExtra("key_from_activity", 0));
		}
		// The image viewer gets a list holding only the opened picture's path.
		assertEquals(Arrays.asList(new File(root, "clip pic.jpg").getPath()),
				open(activity, "clip pic.jpg").getStringArrayListExtra("key_image_list"));
		Intent pdf = open(activity, "clip doc.pdf");
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertEquals("file://" + new File(root, "clip doc.pdf").getPath(), pdf.getDataString());

		// The screen made anew (a turn) while a search runs: that search's end fills nothing.
		ActivityController<SearchActivity> turned = Robolectric.buildActivity(SearchActivity.class).setup();
		SQLiteDatabase db = ClipboxDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.beginTransaction(); // holds the search at its first query
		enter(turned.get(), "clip");
		// The first search is blocked on the open transaction when the activity is recreated;
		// ending the transaction lets it finish only after its screen has been replaced, and the
		// new screen's list must stay empty.
		turned.recreate();
		db.endTransaction();
		MyCollectionActivityTest.settle(threadsBefore);
		assertTrue(found(turned.get()).isEmpty());
	}

	@Test
	public void lockedItemsAndThoseInLockedFoldersShowOnlyWhileUnlocked() throws Exception {
		// With key_is_locked false, the locked file and the file inside Locked join the results;
		// the missing file and the folder row are still excluded.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_is_locked", false).commit();
		assertEquals(Arrays.asList("clip one.mp4", "clip two.m4a", "clip pic.jpg", "clip doc.pdf", "clip shut.mp4",
				"clip inside.mp4", "clip beside.mp4"), found(search("clip")));
	}

	@Test
	public void nothingFoundSaysSoAndBlankInputSearchesNothing() throws Exception {
		// A search with no match shows an alert whose message is the not_found string.
		search("nothing like this");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_found),
				shadowOf(alert).getMessage().toString());

		// Clearing the shadow's dialog record means any dialog raised by the blank search would
		// show up as the latest one.
		ShadowDialog.reset();
		SearchActivity activity = search("   ");
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(found(activity).isEmpty());
	}
}
