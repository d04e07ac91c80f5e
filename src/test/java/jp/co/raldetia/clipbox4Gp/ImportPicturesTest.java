/*
 * Walks the picture-import flow from the DCIM folder list, through the image grid, to the copy
 * into the "MediaClips" collection. The folder screen lists DCIM's visible subfolders and opens
 * ImportPicturesActivity with the chosen folder's path in key_folder_path. A tap on a grid cell
 * shows a saving dialog while a background thread copies the file and inserts its item_info row.
 * Threads found alive in setUp let MyCollectionActivityTest.settle wait for the copy thread to
 * finish before the results are checked.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.CustomData;

@RunWith(RobolectricTestRunner.class)
public class ImportPicturesTest {
	/**
	 * The threads already running before the test, so settle can tell which threads the test
	 * itself started.
	 */
	private Set<Thread> threadsBefore;

	@Before
	public void setUp() {
		// The database is emptied first, so the count of item_info rows after the failed tap
		// counts only this test's copy.
		TestSupport.resetDatabase();
		threadsBefore = MyCollectionActivityTest.watchWorkers();
	}

	@Test
	public void aTappedPictureIsCopiedIntoTheCollectionWithItsRow() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "MediaClips");
		root.mkdirs();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// ".thumbnails" is a hidden folder and must not show up in the folder list.
		for (String dir : new String[]{"Camera", "Screens", ".thumbnails"}) {
			new File(dcim, dir).mkdirs();
		}
		byte[] picture = {1, 2, 3, 4, 5, 6, 7};
		// A file at the DCIM root and a .txt inside Camera are both expected to be left out of the
		// screens.
		Files.write(new File(dcim, "loose.jpg").toPath(), picture);
		Files.write(new File(dcim, "Camera/a.jpg").toPath(), picture);
		Files.write(new File(dcim, "Camera/b.PNG").toPath(), picture);
		Files.write(new File(dcim, "Camera/notes.txt").toPath(), picture);

		// The folder list: DCIM's visible folders only.
		PicturesFolderActivity folders = Robolectric.buildActivity(PicturesFolderActivity.class).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.folder_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((CustomData) list.getAdapter().getItem(i)).getTextData());
		}
		// Sorted before comparing, since the adapter's order is not what is being checked.
		Collections.sort(names);
		assertEquals(Arrays.asList("Camera", "Screens"), names);
		int camera = indexOf(list, "Camera");
		// The click is sent with a null view, so the item handler works from the position alone.
		list.performItemClick(null, camera, camera);
		Intent open = shadowOf(folders).getNextStartedActivity();
		assertEquals(ImportPicturesActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(new File(dcim, "Camera").getPath(), open.getStringExtra("key_folder_path"));
		// The folder screen finishes itself after opening the grid.
		assertTrue(folders.isFinishing());

		// The grid: the folder's images only; a tap copies one as photo(date).ext with its row.
		ImportPicturesActivity grid = Robolectric.buildActivity(ImportPicturesActivity.class, open).setup().get();
		GridView cells = (GridView) grid.findViewById(R.id.grid_view);
		List<String> images = new ArrayList<String>();
		for (int i = 0; i < cells.getAdapter().getCount(); i++) {
			images.add(new File((String) cells.getAdapter().getItem(i)).getName());
		}
		Collections.sort(images);
		// Only image files are listed, and the upper-case extension of b.PNG still counts as an
		// image.
		assertEquals(Arrays.asList("a.jpg", "b.PNG"), images);
		int position = -1;
		for (int i = 0; i < cells.getAdapter().getCount(); i++) {
			if (((String) cells.getAdapter().getItem(i)).endsWith("a.jpg")) {
				position = i;
			}
		}
		// A real cell view is built with getView and passed to the click, so the handler gets a
		// view as well as the position.
		cells.performItemClick(cells.getAdapter().getView(position, null, cells), position, position);
		Dialog saving = ShadowDialog.getLatestDialog();
		assertTrue(saving.isShowing());
		// Waits for the copy thread, after which the saving dialog has been dismissed.
		MyCollectionActivityTest.settle(threadsBefore);
		assertFalse(saving.isShowing());

		File[] copies = root.listFiles();
		assertEquals(1, copies.length);
		// One copy exists, named photo, then fourteen digits in parentheses, then the source's
		// extension.
		assertTrue(copies[0].getName(), copies[0].getName().matches("photo\\(\\d{14}\\)\\.jpg"));
		assertArrayEquals(picture, Files.readAllBytes(copies[0].toPath()));
		Cursor c = ClipboxDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
				"SELECT file_type, extension, size FROM item_info WHERE file_name = ? AND dir_name = ?",
				new String[]{copies[0].getName(), root.getPath()});
		assertTrue(c.moveToNext());
		// The row records type code 4, the extension taken from the file name, and the copied byte
		// count of 7.
		assertEquals(4, c.getInt(0));
		assertEquals("jpg", c.getString(1));
		assertEquals(picture.length, c.getInt(2));

		// A picture gone from storage before its tap: no copy and no row, and the dialog closes.
		new File(dcim, "Camera/b.PNG").delete();
		// The grid holds exactly two cells, so the other one is at position 1 - position.
		int gone = 1 - position;
		cells.performItemClick(cells.getAdapter().getView(gone, null, cells), gone, gone);
		saving = ShadowDialog.getLatestDialog();
		MyCollectionActivityTest.settle(threadsBefore);
		assertFalse(saving.isShowing());
		// The failed copy adds neither a file nor a row: one of each remains from the first tap.
		assertEquals(1, root.list().length);
		assertEquals(1, DatabaseUtils.queryNumEntries(
				ClipboxDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), "item_info"));
	}

	/**
	 * Returns the first list position whose text matches the name, or -1 when there is none.
	 */
	private static int indexOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((CustomData) list.getAdapter().getItem(i)).getTextData())) {
				return i;
			}
		}
		return -1;
	}
}
