package jp.co.raldetia.clipbox4Gp;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Logger;

/**
 * 動画再生Activityクラス.
 * Plays key_file_path (My Collection, Search) or key_url (a video on the web, from the browser).
 */
public class VideoPlayerActivity extends AbstractActivity {
	private SharedPreferences preferences;
	// Saved positions in milliseconds, one per file path, for key_video_time_memory.
	private SharedPreferences timeMemory;
	private VideoView videoView;
	// The file now playing; null for a video from the web.
	private String filePath;
	// Set when the file has played to its end, so leaving keeps no position for it.
	private boolean isCompleted;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setUpActionBar();
		setContentView(R.layout.activity_video_player);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		timeMemory = getSharedPreferences("video_time_memory", MODE_PRIVATE);

		// 再生/一時停止とシークバーはMediaControllerで
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isCompleted = true;
				// A video from the web plays once.
				if (filePath == null) {
					return;
				}
				// A file played to its end starts from the beginning next time.
				timeMemory.edit().remove(filePath).commit();
				if (preferences.getBoolean("key_video_repeat", false)) {
					String next = getNextVideo();
					// After the last video playback stops.
					if (next != null) {
						playFile(next);
					}
				}
			}
		});

		// 巻き戻し/早送り: the seconds are stored by SeekBarPreference, 6 when unset.
		findViewById(R.id.video_rewind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBy(-preferences.getInt("key_rewind_speed", 6));
			}
		});
		findViewById(R.id.video_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBy(preferences.getInt("key_fast_forward_speed", 6));
			}
		});

		String url = getIntent().getStringExtra("key_url");
		if (url != null) {
			setTitle(Uri.parse(url).getLastPathSegment());
			videoView.setVideoPath(url);
			videoView.start();
		} else {
			playFile(getIntent().getStringExtra("key_file_path"));
		}
	}

	/**
	 * Plays a file from the start, or from its saved position when key_video_time_memory is on.
	 */
	private void playFile(String path) {
		filePath = path;
		isCompleted = false;
		setTitle(new File(path).getName());
		videoView.setVideoPath(path);
		if (preferences.getBoolean("key_video_time_memory", false)) {
			videoView.seekTo(timeMemory.getInt(path, 0));
		}
		videoView.start();
	}

	/**
	 * Moves the position by the given seconds, kept within 0 and the length.
	 */
	private void seekBy(int seconds) {
		isCompleted = false;
		int position = videoView.getCurrentPosition() + seconds * 1000;
		videoView.seekTo(Math.max(0, Math.min(position, videoView.getDuration())));
	}

	/**
	 * The next video after the current file in its folder, in the collection's name order
	 * ("file_name+ 0" as MyCollectionActivity sorts by name). Locked rows are left out while
	 * key_is_locked is on, and rows whose file is gone from disk are skipped as the list does.
	 * Null when the current file is the last one.
	 */
	private String getNextVideo() {
		File current = new File(filePath);
		String wherePassLock = "";
		if (preferences.getBoolean("key_is_locked", true)) {
			wherePassLock = " AND is_locked = 0";
		}
		String sql = "SELECT file_name FROM item_info WHERE dir_name = ? AND file_type = 2" + wherePassLock
				+ " ORDER BY file_name+ 0 ASC, file_name ASC;";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{current.getParent()});
		String next = null;
		boolean found = false;
		while (next == null && cursor.moveToNext()) {
			File file = new File(current.getParent(), cursor.getString(0));
			if (found && file.exists()) {
				next = file.getPath();
			} else if (file.getName().equals(current.getName())) {
				found = true;
			}
		}
		cursor.close();
		return next;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome();
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 終了時間を記憶
		if (filePath != null && !isCompleted && preferences.getBoolean("key_video_time_memory", false)) {
			timeMemory.edit().putInt(filePath, videoView.getCurrentPosition()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
	}
}
