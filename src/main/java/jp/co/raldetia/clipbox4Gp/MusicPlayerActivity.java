/*
 * Plays one audio file and lists the audio rows (file_type 3) of item_info in the same folder as a
 * playlist. A single MediaPlayer is reused. play() saves the position of the track being left,
 * resets and prepares the player, starts it and marks the matching playlist row. playNext finds
 * the current path in the playlist and steps from it. Two Handler runnables share the player:
 * progress moves the seek bar each second while playing, and sleepTimer pauses after the chosen
 * minutes. In edit mode taps collect item ids in order, and leaving edit mode writes that order to
 * playlist_no.
 */
package jp.co.raldetia.clipbox4Gp;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.PlaylistAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MusicService;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.PlaylistData;

/**
 * 楽曲再生Activityクラス.
 * key_file_path の曲を再生し、同じフォルダの楽曲(file_type 3)をプレイリストに表示する.
 * 再生中は MusicService が fileName の曲名で通知を出す.
 */
public class MusicPlayerActivity extends AbstractActivity {
	// MusicService の通知が曲名を読む
	public static TextView fileName;

	// タイマー設定(key_timer_setting 0-5)の分数
	private static final int[] TIMER_MINUTES = {5, 10, 15, 30, 45, 60};

	private SharedPreferences preferences;
	MediaPlayer mediaPlayer;
	private String folderPath;
	/**
	 * Null until the first play, so savePosition skips the first call.
	 */
	private String filePath;
	// 最後まで再生した曲は位置 0 を保存する
	private boolean isCompleted;
	private List<PlaylistData> playlist;
	private PlaylistAdapter playlistAdapter;
	private SeekBar seekBar;
	private ImageButton playButton;
	/**
	 * Tracks whether sleepTimer is posted; the menu toggles both together.
	 */
	private boolean isTimerOn;
	private Handler handler = new Handler();

	// 再生位置をシークバーに毎秒反映する
	private Runnable progress = new Runnable() {
		@Override
		public void run() {
			// Reposts itself; pause, completion, play and onDestroy remove it to stop the loop.
			seekBar.setProgress(mediaPlayer.getCurrentPosition());
			handler.postDelayed(this, 1000);
		}
	};

	// スリープタイマー: 時間切れで一時停止する
	private Runnable sleepTimer = new Runnable() {
		@Override
		public void run() {
			// Cleared before the menu is invalidated so the timer icon shows as off.
			isTimerOn = false;
			if (mediaPlayer.isPlaying()) {
				pause();
			}
			invalidateOptionsMenu();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setUpActionBar();
		setContentView(R.layout.activity_music_player);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		fileName = (TextView) findViewById(R.id.music_file_name);
		seekBar = (SeekBar) findViewById(R.id.music_seek_bar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress from the progress runnable also calls this, with fromUser false;
				// only drags seek.
				if (fromUser) {
					mediaPlayer.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		playButton = (ImageButton) findViewById(R.id.music_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer.isPlaying()) {
					pause();
				} else {
					// Resuming clears isCompleted so the next save stores the real position, not
					// 0.
					isCompleted = false;
					mediaPlayer.start();
					playButton.setImageResource(android.R.drawable.ic_media_pause);
					handler.post(progress);
				}
			}
		});
		findViewById(R.id.music_previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previous and next do nothing at the ends of the playlist.
				playNext(-1);
			}
		});
		findViewById(R.id.music_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNext(1);
			}
		});

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isCompleted = true;
				handler.removeCallbacks(progress);
				playButton.setImageResource(android.R.drawable.ic_media_play);
				// 連続再生: 次の曲へ。最後の曲の後は停止したまま
				if (preferences.getBoolean("key_music_repeat", false)) {
					playNext(1);
				}
			}
		});

		playlist = new ArrayList<PlaylistData>();
		playlistAdapter = new PlaylistAdapter(this, playlist);
		ListView listView = (ListView) findViewById(R.id.music_playlist);
		listView.setAdapter(playlistAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Integer itemId = playlist.get(position).getPlaylistIdData();
				// Outside edit mode a tap plays the row; in edit mode it toggles the row's id in
				// the selection.
				if (!playlistAdapter.isEdit) {
					play(playlist.get(position).getFilePathData());
				} else if (playlistAdapter.selectedPlaylistIds.contains(itemId)) {
					playlistAdapter.selectedPlaylistIds.remove(itemId);
				} else {
					// 編集中はタップした順に並べる
					playlistAdapter.selectedPlaylistIds.add(itemId);
				}
				playlistAdapter.notifyDataSetChanged();
			}
		});

		String path = getIntent().getStringExtra("key_file_path");
		folderPath = new File(path).getParent();
		// The playlist is loaded before play so play can find and mark the row that is playing.
		reloadPlaylist();
		play(path);
	}

	/**
	 * 同じフォルダの楽曲を playlist_no、ファイル名の順に読み込む. ロック中はロックされた曲を除く.
	 */
	private void reloadPlaylist() {
		String wherePassLock = "";
		// Locked songs are hidden unless key_is_locked is stored as false.
		if (preferences.getBoolean("key_is_locked", true)) {
			wherePassLock = " AND is_locked = 0";
		}
		String sql = "SELECT item_id, file_name, dir_name FROM item_info WHERE file_type = 3 AND dir_name = ?" + wherePassLock + " ORDER BY playlist_no, file_name;";
		Logger.d(sql);
		SQLiteDatabase db = ClipboxDBHelper.getInstance(getApplicationContext()).getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{folderPath});
		playlist.clear();
		while (cursor.moveToNext()) {
			PlaylistData item = new PlaylistData();
			item.setPlaylistIdData(cursor.getInt(0));
			// Built as dir_name, separator and file_name, the same form that play and playNext
			// compare with filePath.
			item.setFilePathData(cursor.getString(2) + File.separator + cursor.getString(1));
			playlist.add(item);
		}
		cursor.close();
		playlistAdapter.notifyDataSetChanged();
	}

	/**
	 * 曲を再生する. 終了時刻保存が有効なら前回の位置から再生する.
	 */
	private void play(String path) {
		// Saves the old track's position before filePath is replaced.
		savePosition();
		filePath = path;
		isCompleted = false;
		// reset returns the player to its idle state so a new data source can be set.
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (IOException e) {
			// On failure filePath already names the new file and the player stays reset and
			// silent.
			Logger.e("MusicPlayer: " + e.getMessage());
			return;
		}
		if (preferences.getBoolean("key_music_time_memory", false)) {
			// Positions are keyed by the full path, with 0 when none was saved.
			mediaPlayer.seekTo(preferences.getInt(path, 0));
		}
		mediaPlayer.start();
		// The maximum is the duration in ms, so seek bar values are positions in ms.
		seekBar.setMax(mediaPlayer.getDuration());
		playButton.setImageResource(android.R.drawable.ic_media_pause);
		// Removing before posting keeps a single progress loop running.
		handler.removeCallbacks(progress);
		handler.post(progress);

		// 拡張子を除いたファイル名を表示し、通知にも出す
		fileName.setText(MyUtil.removeFileExtension(new File(path).getName()));
		startService(new Intent(getApplicationContext(), MusicService.class));

		// Stays 0 when the file is not in the playlist, for example a locked song that
		// reloadPlaylist left out.
		playlistAdapter.playingItemId = 0;
		for (PlaylistData item : playlist) {
			if (item.getFilePathData().equals(path)) {
				playlistAdapter.playingItemId = item.getPlaylistIdData();
			}
		}
		playlistAdapter.notifyDataSetChanged();
	}

	/**
	 * 再生中の曲から step 番目のプレイリストの曲を再生する. 範囲外なら何もしない.
	 */
	private void playNext(int step) {
		// Stays -1 when the current file is not in the playlist, and then nothing plays.
		int index = -1;
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.get(i).getFilePathData().equals(filePath)) {
				index = i;
			}
		}
		// With 3 songs at index 2 and step 1, 3 < 3 fails and playback stops there.
		if (index != -1 && index + step >= 0 && index + step < playlist.size()) {
			play(playlist.get(index + step).getFilePathData());
		}
	}

	private void pause() {
		mediaPlayer.pause();
		playButton.setImageResource(android.R.drawable.ic_media_play);
		handler.removeCallbacks(progress);
	}

	/**
	 * 終了時刻保存が有効なら曲の位置をファイルごとに保存する. 最後まで再生した曲は 0 (次回最初から).
	 */
	private void savePosition() {
		if (filePath != null && preferences.getBoolean("key_music_time_memory", false)) {
			preferences.edit().putInt(filePath, isCompleted ? 0 : mediaPlayer.getCurrentPosition()).commit();
		}
	}

	/**
	 * 編集終了: 選択した曲にタップ順で playlist_no 1, 2, 3 ... を、他の曲に 9999 を書き込み、再読み込みする.
	 */
	private void savePlaylistOrder() {
		SQLiteDatabase db = ClipboxDBHelper.getInstance(getApplicationContext()).getWritableDatabase();
		for (PlaylistData item : playlist) {
			// With selection [42, 7], item 42 gets 1 and item 7 gets 2. Others get 9999, so they
			// sort after the chosen songs and then by file_name.
			int no = playlistAdapter.selectedPlaylistIds.indexOf(item.getPlaylistIdData());
			ContentValues values = new ContentValues();
			values.put("playlist_no", no == -1 ? 9999 : no + 1);
			db.update("item_info", values, "item_id = ?", new String[]{String.valueOf(item.getPlaylistIdData())});
		}
		playlistAdapter.selectedPlaylistIds.clear();
		reloadPlaylist();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_music_player, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.menu_music_playlist_edit).setIcon(playlistAdapter.isEdit
				? R.drawable.menu_music_playlist_on : R.drawable.menu_music_playlist_off);
		menu.findItem(R.id.menu_music_timer).setIcon(isTimerOn
				? R.drawable.menu_music_timer_on : R.drawable.menu_music_timer_off);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome();
			break;
		case R.id.menu_music_playlist_edit:
			// Leaving edit mode saves the order and reloads the list.
			if (playlistAdapter.isEdit) {
				playlistAdapter.isEdit = false;
				savePlaylistOrder();
			} else {
				playlistAdapter.isEdit = true;
				playlistAdapter.notifyDataSetChanged();
			}
			invalidateOptionsMenu();
			break;
		case R.id.menu_music_timer:
			if (isTimerOn) {
				handler.removeCallbacks(sleepTimer);
			} else {
				// The stored string is an index shared by TIMER_MINUTES and the entry labels; "0"
				// is 5 minutes, 300000 ms.
				int index = Integer.parseInt(preferences.getString("key_timer_setting", "0"));
				handler.postDelayed(sleepTimer, TIMER_MINUTES[index] * 60 * 1000L);
				String label = getResources().getStringArray(R.array.timer_setting_entries)[index];
				Toast.makeText(this, getString(R.string.music_timer_started, label), Toast.LENGTH_SHORT).show();
			}
			// Flipped after either branch, so the flag follows whether sleepTimer is posted.
			isTimerOn = !isTimerOn;
			invalidateOptionsMenu();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 終了時は位置を保存し、再生と MusicService(通知)を止める.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must run before release, because it reads the player's current position.
		savePosition();
		handler.removeCallbacks(progress);
		handler.removeCallbacks(sleepTimer);
		mediaPlayer.release();
		stopService(new Intent(getApplicationContext(), MusicService.class));
		// Drops the static reference so it does not hold the destroyed screen's view.
		fileName = null;
	}
}
