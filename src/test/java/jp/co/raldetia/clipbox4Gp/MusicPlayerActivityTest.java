/*
 * Tests MusicPlayerActivity against item_info rows inserted straight into a freshly emptied
 * database, with a 60-second length registered for each file with ShadowMediaPlayer. The tests
 * cover the folder playlist built from the rows, the notification posted by MusicService,
 * continuous play, saved play positions, the sleep timer, and the playlist editor that writes
 * playlist_no back to the table. Time passes by idling the main looper, which also lets the shadow
 * player's position run and tracks reach their end. The static MusicPlayerActivity.fileName view
 * is cleared before each test, and is also checked to be empty after the activity is destroyed.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.PlaylistAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.MusicService;
import jp.co.raldetia.clipbox4Gp.util.PlaylistData;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
	/**
	 * Every file added by insert gets this 60 000 ms length, so idle(LENGTH + 1000) plays any
	 * track past its end.
	 */
	private static final int LENGTH = 60000;
	private Context context;
	private SharedPreferences preferences;
	private String folder;

	@Before
	public void setUp() {
		TestSupport.resetDatabase();
		// fileName is static, so a view left from an earlier test is cleared before this test
		// reads it.
		MusicPlayerActivity.fileName = null;
		context = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		folder = new File(Environment.getExternalStorageDirectory(), "MediaClips").getPath();
	}

	/** An item_info row under the collection folder, its file registered with the media player. */
	private int insert(String name, int fileType, int locked, int playlistNo) {
		ContentValues values = new ContentValues();
		values.put("file_name", new File(name).getName());
		values.put("file_type", fileType);
		values.put("dir_name", new File(path(name)).getParent());
		values.put("is_locked", locked);
		values.put("playlist_no", playlistNo);
		// Registers the file with the shadow player under its full path and the shared 60-second
		// length, so the player can play it without a real file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(name)),
				new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		return (int) db().insert("item_info", null, values);
	}

	private SQLiteDatabase db() {
		return ClipboxDBHelper.getInstance(context).getWritableDatabase();
	}

	private String path(String name) {
		return folder + File.separator + name;
	}

	private ActivityController<MusicPlayerActivity> open(String name) {
		// The activity receives the full path under key_file_path, the same path insert used for
		// dir_name and for the player's data source.
		Intent intent = new Intent(context, MusicPlayerActivity.class).putExtra("key_file_path", path(name));
		return Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
	}

	private ListView list(MusicPlayerActivity activity) {
		return (ListView) activity.findViewById(R.id.music_playlist);
	}

	private List<String> playlist(MusicPlayerActivity activity) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			// The adapter's items are reduced to bare file names, in the order the list shows
			// them.
			names.add(new File(((PlaylistData) list(activity).getAdapter().getItem(i)).getFilePathData()).getName());
		}
		return names;
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsFileWithNotificationListsFolderMusicAndTapPlaysRow() {
		// Type 3 rows are music and 9999 is the playlist_no of a row without a set order; the
		// locked row, the type 2 row and the row in the subfolder are the ones expected to be left
		// out.
		insert("c.mp3", 3, 0, 9999);
		insert("b.mp3", 3, 0, 1);
		int a = insert("a.m4a", 3, 0, 2);
		int d = insert("d.mp3", 3, 0, 9999);
		insert("locked.mp3", 3, 1, 1);
		insert("video.mp4", 2, 0, 1);
		insert("sub/other.mp3", 3, 0, 1);

		ActivityController<MusicPlayerActivity> controller = open("a.m4a");
		MusicPlayerActivity activity = controller.get();
		assertEquals("a", MusicPlayerActivity.fileName.getText().toString());
		assertTrue(activity.mediaPlayer.isPlaying());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
		// The started service is only recorded, so the test builds it and runs startCommand
		// itself, which posts notification id 1.
		Robolectric.buildService(MusicService.class, service).create().startCommand(0, 1);
		Notification notification = shadowOf((NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("a", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// playlist_no, then file_name; locked, video and other folders left out; the mark on a
		assertEquals(Arrays.asList("b.mp3", "a.m4a", "c.mp3", "d.mp3"), playlist(activity));
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(a, adapter.playingItemId);
		// Position 1 holds a.m4a, so only its row shows the now-playing mark.
		assertEquals(View.VISIBLE, adapter.getView(1, null, list(activity)).findViewById(R.id.now_playing).getVisibility());
		assertEquals(View.INVISIBLE, adapter.getView(0, null, list(activity)).findViewById(R.id.now_playing).getVisibility());

		// Position 3 is d.mp3; the tap switches playback to it and moves the mark to it.
		list(activity).performItemClick(null, 3, 3);
		assertEquals("d", MusicPlayerActivity.fileName.getText().toString());
		assertEquals(d, adapter.playingItemId);
		assertTrue(activity.mediaPlayer.isPlaying());

		// a screen turn keeps the playing song and its position
		idle(20000);
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Width and height are swapped to make a real landscape configuration for the change.
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(turned);
		assertEquals("d", MusicPlayerActivity.fileName.getText().toString());
		assertTrue(controller.get().mediaPlayer.isPlaying());
		// After 20 s of play, the rebuilt activity resumes within 500 ms of the old position.
		assertEquals(20000, controller.get().mediaPlayer.getCurrentPosition(), 500);
		// The track before d in the playlist is c.
		activity.findViewById(R.id.music_previous).performClick();
		assertEquals("c", MusicPlayerActivity.fileName.getText().toString());

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// leaving stops the service and the sound
		controller.pause().stop().destroy();
		assertEquals(MusicService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
		// Destroying the activity leaves the static fileName empty.
		assertNull(MusicPlayerActivity.fileName);

		// locked rows show only while unlocked
		preferences.edit().putBoolean("key_is_locked", false).commit();
		// locked.mp3 has playlist_no 1 like b.mp3, and the tie is broken by name, so it comes
		// second.
		assertEquals(Arrays.asList("b.mp3", "locked.mp3", "a.m4a", "c.mp3", "d.mp3"), playlist(open("a.m4a").get()));
	}

	@Test
	public void continuousPlayMovesToNextRowAndStopsAfterTheLast() {
		insert("one.mp3", 3, 0, 1);
		insert("two.mp3", 3, 0, 2);
		MusicPlayerActivity single = open("one.mp3").get();
		// Without repeat, play stops once the only track ends, and its name stays shown.
		idle(LENGTH + 1000);
		assertEquals("one", MusicPlayerActivity.fileName.getText().toString());
		assertFalse(single.mediaPlayer.isPlaying());

		preferences.edit().putBoolean("key_music_repeat", true).commit();
		MusicPlayerActivity activity = open("one.mp3").get();
		idle(LENGTH + 1000);
		// With key_music_repeat set, the end of one.mp3 starts the next row, and the end of
		// two.mp3, the last row, stops play.
		assertEquals("two", MusicPlayerActivity.fileName.getText().toString());
		assertTrue(activity.mediaPlayer.isPlaying());
		idle(LENGTH + 1000);
		assertEquals("two", MusicPlayerActivity.fileName.getText().toString());
		assertFalse(activity.mediaPlayer.isPlaying());
	}

	@Test
	public void timeMemoryResumesPerFileAndATrackPlayedToItsEndStartsOver() {
		insert("song.mp3", 3, 0, 9999);
		// The saved position is stored under the file's full path as its key, here 30 000 ms.
		preferences.edit().putBoolean("key_music_time_memory", true).putInt(path("song.mp3"), 30000).commit();
		ActivityController<MusicPlayerActivity> controller = open("song.mp3");
		assertEquals(30000, controller.get().mediaPlayer.getCurrentPosition(), 500);
		idle(10000);
		controller.pause().stop().destroy();
		// 30 000 ms plus 10 s of play gives about 40 000 ms saved when the activity is torn down.
		assertEquals(40000, preferences.getInt(path("song.mp3"), -1), 500);

		controller = open("song.mp3");
		assertEquals(preferences.getInt(path("song.mp3"), -1), controller.get().mediaPlayer.getCurrentPosition(), 500);
		idle(LENGTH);
		controller.pause().stop().destroy();
		// A track played to its end saves 0, so the next open starts from the beginning.
		assertEquals(0, preferences.getInt(path("song.mp3"), -1));
		assertEquals(0, open("song.mp3").get().mediaPlayer.getCurrentPosition(), 500);
	}

	@Test
	public void timerPausesAfterTheSetMinutesAndChoosingItAgainCancels() {
		insert("long.mp3", 3, 0, 9999);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path("long.mp3")),
				new ShadowMediaPlayer.MediaInfo(2 * 3600 * 1000, 0));
		preferences.edit().putString("key_timer_setting", "1").commit(); // 10 minutes
		MusicPlayerActivity activity = open("long.mp3").get();
		shadowOf(activity).clickMenuItem(R.id.menu_music_timer);
		idle(9 * 60000);
		assertTrue(activity.mediaPlayer.isPlaying());
		// Play goes on for nine minutes and pauses at the ten-minute mark.
		idle(60000);
		assertFalse(activity.mediaPlayer.isPlaying());

		activity.findViewById(R.id.music_play).performClick();
		shadowOf(activity).clickMenuItem(R.id.menu_music_timer);
		// Choosing the timer item twice cancels it, so play goes on past eleven minutes.
		shadowOf(activity).clickMenuItem(R.id.menu_music_timer);
		idle(11 * 60000);
		assertTrue(activity.mediaPlayer.isPlaying());
	}

	@Test
	public void newOrderIsWrittenInTapOrderOthersGet9999AndItIsKept() {
		int a = insert("a.mp3", 3, 0, 9999);
		insert("b.mp3", 3, 0, 1);
		int c = insert("c.mp3", 3, 0, 9999);
		MusicPlayerActivity activity = open("a.mp3").get();
		assertEquals(Arrays.asList("b.mp3", "a.mp3", "c.mp3"), playlist(activity));

		shadowOf(activity).clickMenuItem(R.id.menu_music_playlist_edit);
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertTrue(adapter.isEdit);
		// c, b, a, then b again (deselected): the order is c, a
		for (int position : new int[]{2, 0, 1, 0}) {
			list(activity).performItemClick(null, position, position);
		}
		// The ids are recorded in tap order, and a second tap removes b from the selection.
		assertEquals(Arrays.asList(c, a), adapter.selectedPlaylistIds);
		// Taps made in edit mode do not change the track that is playing.
		assertEquals("a", MusicPlayerActivity.fileName.getText().toString());
		// Leaving edit mode writes the new numbers: the selected rows get 1, 2 in tap order and
		// every other row gets 9999.
		shadowOf(activity).clickMenuItem(R.id.menu_music_playlist_edit);

		assertFalse(adapter.isEdit);
		Cursor cursor = db().rawQuery("SELECT item_id, playlist_no FROM item_info ORDER BY item_id", null);
		List<Integer> numbers = new ArrayList<Integer>();
		while (cursor.moveToNext()) {
			numbers.add(cursor.getInt(1));
		}
		cursor.close();
		// Read in item_id order, so a, b, c hold 2, 9999 and 1.
		assertEquals(Arrays.asList(2, 9999, 1), numbers);
		assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), playlist(activity));
		// A new activity reads the same order back from the table, so the order is kept.
		assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), playlist(open("b.mp3").get()));
	}
}
