/*
 * Checks that building MainActivity creates the collection folder on external storage, and that
 * each of its three list rows opens the matching screen.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.co.raldetia.clipbox4Gp.util.CustomData;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void homeRowsOpenTheirScreensAndTheCollectionFolderIsMade() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The folder is named after the app_name string and must exist once setup() has finished.
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				activity.getString(R.string.app_name)).isDirectory());

		ListView list = (ListView) activity.findViewById(R.id.main_list);
		// Exactly three rows; their order matches the screens array below, starting with My
		// Collection.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.my_collection),
				((CustomData) list.getAdapter().getItem(0)).getTextData());
		Class<?>[] screens = {MyCollectionActivity.class, WebDownloadsActivity.class,
				PicturesFolderActivity.class};
		for (int i = 0; i < screens.length; i++) {
			// Each click is followed by one read of the next started activity, which takes it off
			// the record, so every loop pass sees only its own row's intent.
			list.performItemClick(null, i, i);
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
