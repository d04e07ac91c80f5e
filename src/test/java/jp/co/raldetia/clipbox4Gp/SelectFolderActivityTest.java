/*
 * Drives the folder picker, which is started with a request code, a list of item ids and
 * optionally the folder to show. row() seeds item_info rows under MediaClips and can make each
 * folder on disk. pick() builds the starting intent, and folders() reads the listed names in
 * order. chooseLabel() runs the options-menu callbacks on a RoboMenu and returns the choose item's
 * title. The main test goes one level down, makes a folder twice, chooses, and hands the result
 * back up a level; the other test checks the label for codes 0 to 2.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.SelectFolderData;

@RunWith(RobolectricTestRunner.class)
public class SelectFolderActivityTest {
	private File root;

	@Before
	public void setUp() {
		// Reset before any activity opens the database, so the picker reads this test's rows.
		TestSupport.resetDatabase();
		root = new File(Environment.getExternalStorageDirectory(), "MediaClips");
	}

	private static SQLiteDatabase db() {
		return ClipboxDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/** A row for path under the collection folder; folders are made on disk unless absent. */
	private long row(String path, int type, int locked, boolean onDisk) {
		File file = new File(root, path);
		if (onDisk) {
			file.mkdirs();
		}
		ContentValues v = new ContentValues();
		v.put("file_name", file.getName());
		v.put("file_type", type);
		v.put("dir_name", file.getParent());
		v.put("is_locked", locked);
		// The returned row id lets a test name the item as one being moved.
		return db().insert("item_info", null, v);
	}

	private static Intent pick(int code, String ids, String folder) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFolderActivity.class)
				.putExtra("key_request_code", code).putExtra("key_item_ids", ids);
		// With folder null no key_current_folder extra is set, and the picker shows the top of the
		// collection.
		return folder == null ? intent : intent.putExtra("key_current_folder", folder);
	}

	private static List<String> folders(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.folder_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((SelectFolderData) list.getAdapter().getItem(i)).getTextData());
		}
		return names;
	}

	/**
	 * Both callbacks run in the order the framework uses, so the title read is the one the
	 * prepared menu would show.
	 */
	private static String chooseLabel(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_select_folder).getTitle().toString();
	}

	@Test
	public void listsFoldersButNotTheMovedOnesDescendsMakesAFolderAndReturnsTheOneShown() throws Exception {
		// Of these rows only A is listed at the top. B is among the moved ids, C is locked, Gone
		// has no folder on disk, f.mp4 is not a folder, and A/Inner lies one level down.
		row("A", 1, 0, true);
		long moved = row("B", 1, 0, true);
		row("C", 1, 1, true);
		row("Gone", 1, 0, false);
		row("f.mp4", 2, 0, false);
		row("A/Inner", 1, 0, true);
		// The ids are joined by a comma and a space, and 999 matches no row, so the picker has to
		// cope with an id it cannot find.
		String ids = moved + ", 999";

		SelectFolderActivity top = Robolectric.buildActivity(SelectFolderActivity.class, pick(1, ids, null)).setup().get();
		assertEquals(Arrays.asList("A"), folders(top));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.my_collection), top.getTitle().toString());
		// Request code 1 labels the choose item move_here.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.move_here), chooseLabel(top));

		ListView list = (ListView) top.findViewById(R.id.folder_list);
		// Tapping a folder starts another picker for a result, with the same code and ids and the
		// tapped folder as its current folder.
		list.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult down = shadowOf(top).getNextStartedActivityForResult();
		assertEquals(1, down.requestCode);
		assertEquals(new File(root, "A").getPath(), down.intent.getStringExtra("key_current_folder"));
		assertEquals(ids, down.intent.getStringExtra("key_item_ids"));
		// Building a picker from the started intent gives the second level, titled with the folder
		// name.
		SelectFolderActivity inA = Robolectric.buildActivity(SelectFolderActivity.class, down.intent).setup().get();
		assertEquals("A", inA.getTitle().toString());
		assertEquals(Arrays.asList("Inner"), folders(inA));

		// A new folder is made in the folder shown, and the folder is shown again with it.
		for (int i = 0; i < 2; i++) {
			// The name New is entered twice: the first pass creates the folder, and the second is
			// refused with the not-unique alert checked below.
			shadowOf(inA).clickMenuItem(R.id.menu_new_folder);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("New");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs work posted after OK before the next pass or the checks.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		// After both passes there is one folder on disk and a type 1 row with dir_name A.
		assertTrue(new File(root, "A/New").isDirectory());
		Cursor c = db().rawQuery("SELECT file_type FROM item_info WHERE file_name = 'New' AND dir_name = ?",
				new String[]{new File(root, "A").getPath()});
		assertTrue(c.moveToNext());
		assertEquals(1, c.getInt(0));
		// A successful creation restarts the picker on the same folder, and that new picker lists
		// New after Inner.
		ShadowActivity.IntentForResult again = shadowOf(inA).getNextStartedActivityForResult();
		assertEquals(Arrays.asList("Inner", "New"), folders(
				Robolectric.buildActivity(SelectFolderActivity.class, again.intent).setup().get()));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.folder_name_not_unique),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Choosing returns the folder shown, and each level above hands it on.
		shadowOf(inA).clickMenuItem(R.id.menu_select_folder);
		// Choosing finishes the picker with RESULT_OK and key_selected_folder set to the folder
		// shown.
		assertTrue(inA.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(inA).getResultCode());
		Intent chosen = shadowOf(inA).getResultIntent();
		assertEquals(new File(root, "A").getPath(), chosen.getStringExtra("key_selected_folder"));
		// The top picker receives the child's result and finishes with the same folder, so a
		// choice made at any depth travels up through each level.
		shadowOf(top).receiveResult(down.intent, Activity.RESULT_OK, chosen);
		assertTrue(top.isFinishing());
		assertEquals(new File(root, "A").getPath(), shadowOf(top).getResultIntent().getStringExtra("key_selected_folder"));
	}

	@Test
	public void theChooseLabelFollowsTheCode() {
		String[] labels = {RuntimeEnvironment.getApplication().getString(R.string.select),
				RuntimeEnvironment.getApplication().getString(R.string.move_here),
				RuntimeEnvironment.getApplication().getString(R.string.copy_here)};
		// Codes 0, 1 and 2 map in order to select, move_here and copy_here.
		for (int code = 0; code < 3; code++) {
			assertEquals(labels[code], chooseLabel(
					Robolectric.buildActivity(SelectFolderActivity.class, pick(code, null, null)).setup().get()));
		}
	}
}
