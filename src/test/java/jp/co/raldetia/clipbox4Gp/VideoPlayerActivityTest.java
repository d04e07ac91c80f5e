/*
 * Drives the video player over item_info rows placed in the folder named by app_name under
 * external storage. addItem() inserts a row and can create its file, and setPrefs() writes a
 * boolean or int preference. open() starts the player with one string extra, and complete() fires
 * the VideoView's completion listener as the end of playback would. The tests cover title and
 * navigation, web URLs, the seek buttons with stored speeds, saved positions across activity
 * instances, and continuous play through a folder.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	private Context context;
	private File folder;

	@Before
	public void setUp() {
		TestSupport.resetDatabase();
		context = RuntimeEnvironment.getApplication();
		// The folder name comes from the app_name resource and is made before any row points into
		// it.
		folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
		folder.mkdirs();
	}

	/** A collection row (and its file on disk when onDisk) as My Collection records it. */
	private String addItem(String name, int fileType, int locked, boolean onDisk) throws Exception {
		File file = new File(folder, name);
		if (onDisk) {
			file.createNewFile();
		}
		ContentValues values = new ContentValues();
		values.put("file_name", name);
		values.put("file_type", fileType);
		values.put("dir_name", folder.getPath());
		values.put("is_locked", locked);
		// insertOrThrow makes a rejected row fail the test at once instead of returning -1.
		ClipboxDBHelper.getInstance(context).getWritableDatabase().insertOrThrow("item_info", null, values);
		// The path is returned even when no file was made, so a row for a missing file can still
		// be referred to.
		return file.getPath();
	}

	private void setPrefs(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Any value that is not a Boolean is cast to Integer, so other types throw
		// ClassCastException.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putInt(key, (Integer) value);
		}
		editor.commit();
	}

	private ActivityController<VideoPlayerActivity> open(String key, String value) {
		Intent intent = new Intent(context, VideoPlayerActivity.class).putExtra(key, value);
		return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
	}

	private static VideoView video(ActivityController<VideoPlayerActivity> controller) {
		return (VideoView) controller.get().findViewById(R.id.video_view);
	}

	private static void complete(VideoView videoView) {
		// The completion listener is given a null player, so this works only while the listener
		// ignores its argument.
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
	}

	@Test
	public void collectionFilePlaysWithItsNameAndHomeAndBackLeave() throws Exception {
		String path = addItem("clip.mp4", 2, 0, true);
		Intent intent = new Intent(context, VideoPlayerActivity.class)
				.putExtra("key_file_path", path).putExtra("key_item_id", 1);
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		ShadowVideoView shadow = shadowOf((VideoView) activity.findViewById(R.id.video_view));
		assertEquals(path, shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals("clip.mp4", activity.getTitle().toString());

		// Home starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, and Back finishes the player.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webVideoPlaysOnceEvenWithContinuousPlay() {
		// Continuous play is on, yet after the web video ends its path is unchanged.
		setPrefs("key_video_repeat", true);
		String url = "http://media.example/v/movie.mp4";
		ActivityController<VideoPlayerActivity> controller = open("key_url", url);
		ShadowVideoView shadow = shadowOf(video(controller));
		assertEquals(url, shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// The title is the URL's last path segment.
		assertEquals("movie.mp4", controller.get().getTitle().toString());
		complete(video(controller));
		assertEquals(url, shadow.getVideoPath());
	}

	@Test
	public void rewindAndForwardMoveByTheStoredSecondsWithinTheLength() throws Exception {
		VideoPlayerActivity activity = open("key_file_path", addItem("a.mp4", 2, 0, true)).get();
		VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
		// Length 60000 ms with the position at 30000.
		shadowOf(videoView).setDuration(60000);
		videoView.seekTo(30000);
		// 6 seconds while Settings has stored nothing.
		activity.findViewById(R.id.video_forward).performClick();
		// The stored speeds are in seconds. Forward with nothing stored gives 30000 + 6000 =
		// 36000. After storing rewind 10 and forward 3, rewind gives 36000 - 10000 = 26000 and
		// forward gives 26000 + 3000 = 29000.
		assertEquals(36000, videoView.getCurrentPosition());
		setPrefs("key_rewind_speed", 10);
		setPrefs("key_fast_forward_speed", 3);
		activity.findViewById(R.id.video_rewind).performClick();
		assertEquals(26000, videoView.getCurrentPosition());
		activity.findViewById(R.id.video_forward).performClick();
		assertEquals(29000, videoView.getCurrentPosition());
		// Clamped at 0 and at the length.
		videoView.seekTo(4000);
		// 4000 - 10000 would go below zero and is held at 0; below, 59000 + 3000 is held at the
		// 60000 length.
		activity.findViewById(R.id.video_rewind).performClick();
		assertEquals(0, videoView.getCurrentPosition());
		videoView.seekTo(59000);
		activity.findViewById(R.id.video_forward).performClick();
		assertEquals(60000, videoView.getCurrentPosition());
	}

	@Test
	public void savedPositionResumesAndAFileEndedStartsOver() throws Exception {
		// Position memory is on. The first instance is left at 42000 and torn down, and a second
		// instance of the same file resumes there.
		setPrefs("key_video_time_memory", true);
		String path = addItem("a.mp4", 2, 0, true);
		addItem("b.mp4", 2, 0, true);
		ActivityController<VideoPlayerActivity> first = open("key_file_path", path);
		video(first).seekTo(42000);
		first.pause().stop().destroy();
		ActivityController<VideoPlayerActivity> second = open("key_file_path", path);
		assertEquals(42000, video(second).getCurrentPosition());

		// Continuous play is off: the end leaves the file where it is.
		complete(video(second));
		assertEquals(path, shadowOf(video(second)).getVideoPath());
		second.pause().stop().destroy();
		// Once the file has played to its end, the next instance starts at 0 again.
		assertEquals(0, video(open("key_file_path", path)).getCurrentPosition());
	}

	@Test
	public void withMemoryOffAFileStartsAtZero() throws Exception {
		String path = addItem("a.mp4", 2, 0, true);
		ActivityController<VideoPlayerActivity> first = open("key_file_path", path);
		video(first).seekTo(42000);
		first.pause().stop().destroy();
		// With position memory left unset, the saved 42000 is not used and playback starts at 0.
		assertEquals(0, video(open("key_file_path", path)).getCurrentPosition());
	}

	@Test
	public void continuousPlayGoesToTheNextVideoOfTheFolderAndStopsAfterTheLast() throws Exception {
		setPrefs("key_video_repeat", true);
		// Names are ordered by number, not as text: after 9.mp4 comes 10.mp4, although "9" sorts
		// after "13" as a string.
		String first = addItem("9.mp4", 2, 0, true);
		String second = addItem("10.mp4", 2, 0, true);
		addItem("10.mp3", 3, 0, true);       // music is not a video
		String locked = addItem("11.mp4", 2, 1, true); // hidden while key_is_locked is on (default)
		addItem("12.mp4", 2, 0, false);      // row whose file is gone
		String last = addItem("13.mp4", 2, 0, true);
		ActivityController<VideoPlayerActivity> controller = open("key_file_path", first);
		VideoView videoView = video(controller);

		// From 9.mp4 the next file is 10.mp4. After that, 10.mp3 (type 3), the locked 11.mp4 and
		// 12.mp4 (no file) are skipped to reach 13.mp4, and the end of the last video leaves
		// 13.mp4 in place.
		complete(videoView);
		assertEquals(second, shadowOf(videoView).getVideoPath());
		assertEquals("10.mp4", controller.get().getTitle().toString());
		complete(videoView);
		assertEquals(last, shadowOf(videoView).getVideoPath());
		complete(videoView);
		assertEquals(last, shadowOf(videoView).getVideoPath());

		// With the lock off the locked video is played too.
		setPrefs("key_is_locked", false);
		// With the lock off, the file after 10.mp4 is the locked 11.mp4.
		videoView = video(open("key_file_path", second));
		complete(videoView);
		assertEquals(locked, shadowOf(videoView).getVideoPath());
	}
}
