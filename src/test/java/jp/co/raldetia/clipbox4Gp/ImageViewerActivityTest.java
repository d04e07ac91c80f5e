/*
 * Exercises ImageViewerActivity against three real PNG files of different widths in the cache
 * folder, so the bitmap on screen shows which image is displayed. Each test writes the
 * viewing-direction and slideshow-duration preferences, then builds the activity with the image
 * list and the tapped path in its intent. Touches are dispatched through the ImageView's own touch
 * path, and time is advanced on the main looper to drive the slideshow. The checks cover which
 * image is shown after flings, taps, menu items and elapsed time, including the stops at the first
 * and last image.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {
	/** a.png, b.png, c.png: 10, 20 and 30 pixels wide, so the shown bitmap tells which it is. */
	private final ArrayList<String> images = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		for (String name : new String[]{"a", "b", "c"}) {
			File file = new File(dir, name + ".png");
			// The size is taken before the add, giving 10, 20 and 30 for a, b and c.
			int size = 10 * (images.size() + 1);
			ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
			images.add(file.getPath());
		}
	}

	private ImageViewerActivity start(int tapped, String direction, String duration) {
		// The preferences are committed before the activity is built, so the new activity finds
		// them already stored.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_viewing_directions", direction)
				.putString("key_slideshow_duration", duration).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
				.putStringArrayListExtra("key_image_list", images)
				.putExtra("key_file_path", images.get(tapped));
		return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
	}

	/** The file name in the title and the width of the bitmap shown must both name one image. */
	private void assertShows(ImageViewerActivity activity, int index) {
		assertEquals(new File(images.get(index)).getName(), activity.getTitle().toString());
		ImageView image = (ImageView) activity.findViewById(R.id.image_viewer_image);
		// The width identifies the image: index 2 means 10 * 3 = 30 pixels.
		assertEquals(10 * (index + 1), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	/** A touch on the image from x=200 moving by dx (0 is a tap), through the view's own path. */
	private void touch(ImageViewerActivity activity, int dx) {
		ImageView image = (ImageView) activity.findViewById(R.id.image_viewer_image);
		long t = SystemClock.uptimeMillis();
		// A press at x=200, an optional move halfway at 10 ms, and a release at 200 + dx at 20 ms;
		// 150 pixels in 20 ms is fast enough to count as a fling, and with dx 0 no move is sent,
		// so it reads as a tap.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		if (dx != 0) {
			image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200, 0));
		}
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 200, 0));
	}

	private void slideshowItem(ImageViewerActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_slideshow);
	}

	/**
	 * Moves the fake clock forward and runs every main-looper task that falls due in that time.
	 */
	private void pass(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void showsTheTappedImageAndHomeGoesToMain() {
		ImageViewerActivity activity = start(1, "0", "2");
		assertShows(activity, 1);

		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void flingsFollowTheViewingDirectionAndStopAtTheEnds() {
		// 0 = right to left: a fling to the right is "next".
		ImageViewerActivity activity = start(1, "0", "2");
		// From b, a fling to the right gives c; a second one finds no next image, and c stays.
		touch(activity, 150);
		assertShows(activity, 2);
		touch(activity, 150);
		assertShows(activity, 2);
		// Two flings to the left step c to b and then b to a; a third finds no previous image.
		touch(activity, -150);
		touch(activity, -150);
		assertShows(activity, 0);
		touch(activity, -150);
		assertShows(activity, 0);

		// 1 = left to right: a fling to the left is "next".
		activity = start(1, "1", "2");
		// With direction "1" the gestures swap: a left fling goes forward from b to c, and a right
		// fling comes back.
		touch(activity, -150);
		assertShows(activity, 2);
		touch(activity, 150);
		assertShows(activity, 1);
	}

	@Test
	public void slideshowAdvancesAtTheSetPaceAndStopsAtTheEnd() {
		// index 5 = 10 seconds
		ImageViewerActivity activity = start(0, "0", "5");
		slideshowItem(activity);
		// At 9999 ms the first image is still shown; one more millisecond brings the 10-second
		// mark and image b.
		pass(9999);
		assertShows(activity, 0);
		pass(1);
		assertShows(activity, 1);
		pass(10000);
		assertShows(activity, 2);
		// After the last image is reached, nothing is left on the main looper's schedule, so the
		// slideshow has stopped instead of waiting.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// Having stopped by itself, the item starts it again (a fling back to b first).
		touch(activity, -150);
		slideshowItem(activity);
		// Restarted from b, one more 10-second step reaches c.
		pass(10000);
		assertShows(activity, 2);
	}

	@Test
	public void aTapOrTheItemAgainStopsTheSlideshow() {
		// Duration setting "0" advances within one second, as the check after pass(1000) shows.
		ImageViewerActivity activity = start(0, "0", "0");
		slideshowItem(activity);
		pass(1000);
		assertShows(activity, 1);
		// A tap stops the slideshow, so five more seconds leave b on screen.
		touch(activity, 0);
		pass(5000);
		assertShows(activity, 1);

		activity = start(0, "0", "0");
		slideshowItem(activity);
		// Choosing the item a second time cancels the slideshow at once, and a stays.
		slideshowItem(activity);
		pass(5000);
		assertShows(activity, 0);
	}
}
