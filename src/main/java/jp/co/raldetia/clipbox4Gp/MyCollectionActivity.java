/*
 * Shows the app's folder on external storage as a list built from the item_info table, and lets
 * the user open, select and act on its entries. reloadMyCollection starts a SelectItemInfo thread
 * that reads the rows of currentFolder into objects and into the parallel arrays fileTypes,
 * filePaths, itemIds and isSelected. handler then swaps those rows into the adapter's list on the
 * main thread. Move, copy, delete, extract and extension change each run a Runnable on its own
 * thread that changes both disk and table, then post to a matching Handler that dismisses its
 * progress dialog and reloads. Lock, protect and favorite only change flags in the table, and
 * locked rows stay hidden while the lock preference is on.
 */
package jp.co.raldetia.clipbox4Gp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.MyCollectionAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Constants;
import jp.co.raldetia.clipbox4Gp.util.Constants.DisplayID;
import jp.co.raldetia.clipbox4Gp.util.FileSearch;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyCollectionData;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Worker threads and the main thread share the fields below without locking. Each Handler field is
 * created along with the activity on the main thread, so its handleMessage runs there, and that is
 * where worker results reach the views.
 */
@SuppressLint("HandlerLeak")
public class MyCollectionActivity extends AbstractActivity {
	/**
	 * Holds the settings read here: key_is_locked (default true), key_lock_password,
	 * key_item_sort, key_video_thumbnail, key_is_firsttime and key_dog_ear_file_path.
	 */
	private SharedPreferences preferences;
	/**
	 * Absolute path of the folder being listed. It starts at the app folder on external storage,
	 * moves down when a folder row is tapped and moves up on the back key. Moves and copies build
	 * their source paths from it.
	 */
	private String currentFolder;
	/**
	 * Archive path handed to the extraction threads. It is written on the main thread just before
	 * the thread starts.
	 */
	private String decompressPath;
	/**
	 * Destination folder returned by the folder picker; ItemMove reads it for request 1 and
	 * ItemCopy reads copyToFolder for request 2.
	 */
	private String moveToFolder;
	private String copyToFolder;
	private String wallAdType;
	private MyCollectionAdapter myCollectionAdapter;
	/**
	 * Rows built by the loading thread. The adapter never draws this list directly; handler copies
	 * it into myCollectionList.
	 */
	private List<MyCollectionData> objects;
	/**
	 * The list the adapter draws. It is only cleared and refilled in handler, on the main thread.
	 */
	private List<MyCollectionData> myCollectionList;
	/**
	 * Paths of the image rows (type 4) in list order. The whole list goes to the image viewer
	 * together with the tapped path.
	 */
	private ArrayList<String> imageList;
	/**
	 * These four arrays run parallel to the list: index i is list position i. Each is sized to the
	 * row count plus one. Rows skipped because they are locked or their file is missing leave
	 * trailing slots at 0, null or false.
	 */
	private int[] fileTypes;
	private String[] filePaths;
	private int[] itemIds;
	private boolean[] isSelected;
	/**
	 * Number of rows marked in isSelected. setActionPanelEnable picks one of three button states
	 * from it: none, one, or several.
	 */
	private int editCnt;

	private ListView listView;
	private ProgressDialog decompressingDialog;
	private ProgressDialog movingDialog;
	private ProgressDialog copyingDialog;
	private ProgressDialog changingDialog;
	private ProgressDialog deletingDialog;
	private ProgressDialog progressDialog;
	private EditText newFolderName;
	private EditText newFileName;
	/**
	 * Set by the delete thread when a chosen item is protected, or when a chosen folder holds a
	 * protected row. deleteHandler shows the notice and clears the flag.
	 */
	private boolean isProtected;
	/**
	 * Set by the move and extension-change threads when a target name already exists. The matching
	 * handler shows a toast and clears the flag.
	 */
	private boolean isNotUnique;

	private View actionPanel;
	private TextView actionSelectedItem;
	private Button actionNewFolder;
	private Button actionRename;
	private Button actionMove;
	private Button actionCopy;
	private Button actionLock;
	private Button actionUnlock;
	private Button actionSelectAll;
	private Button actionDeselectAll;
	private Button actionDelete;
	private Button actionProtect;
	private Button actionUnprotect;
	private Button actionDecompress;
	private ImageButton actionVideo2Music;
	private ImageButton actionMusic2Video;

	/*
	 * Create Thumbnail Handler
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Runs once SelectItemInfo has filled objects. The old selection is dropped, the new
			// rows replace the adapter's list, and editCnt returns to 0 because isSelected was
			// recreated with every slot false.
			progressDialog.dismiss();
			myCollectionAdapter.selectedItemIds.clear();
			myCollectionList.clear();
			myCollectionList.addAll(objects);
			myCollectionAdapter.notifyDataSetChanged();
			editCnt = 0;
			setActionPanelEnable();
			// At the root the folder name equals app_name, so the generic title is shown there. A
			// deeper folder such as .../Music shows its own name, Music.
			String title = new File(currentFolder).getName();
			if(title.equals(getString(R.string.app_name))){
				setTitle(R.string.my_collection);
			}else{
				setTitle(new File(currentFolder).getName());
			}
			// Redraws the action bar so the lock and action icons follow the current lock
			// preference and edit mode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				invalidateOptionsMenu();
			}
		}
	};

	private Handler moveHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			movingDialog.dismiss();
			// A name clash only tells the user and leaves the list as it is. On success the list
			// is reloaded so the moved rows leave this folder.
			if(isNotUnique){
				Toast.makeText(getApplicationContext(), R.string.file_name_not_unique, Toast.LENGTH_LONG).show();
				isNotUnique = false;
			}else{
				Toast.makeText(getApplicationContext(), R.string.moved_successfully, Toast.LENGTH_LONG).show();
				reloadMyCollection();
			}
		}
	};

	private Handler copyHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			copyingDialog.dismiss();
			Toast.makeText(getApplicationContext(), R.string.copied_successfully, Toast.LENGTH_LONG).show();
			reloadMyCollection();
		}
	};

	private Handler deleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			deletingDialog.dismiss();
			// isProtected is cleared here so that a later delete with nothing protected goes
			// straight to the reload.
			if(isProtected){
				new AlertDialog.Builder(MyCollectionActivity.this)
				.setMessage(R.string.protected_files_folders_exists)
				.setPositiveButton("OK", null)
				.setCancelable(false)
				.show();
				isProtected = false;
			}else{
				reloadMyCollection();
			}
		}
	};

	private Handler decompressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The extraction thread added the rows, and this reload is what makes them appear in
			// the list.
			decompressingDialog.dismiss();
			reloadMyCollection();
		}
	};

	private Handler changeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			changingDialog.dismiss();
			// Unlike moveHandler, this handler reloads even after a clash, because other selected
			// files may still have been renamed.
			if(isNotUnique){
				Toast.makeText(getApplicationContext(), R.string.file_name_not_unique, Toast.LENGTH_LONG).show();
				isNotUnique = false;
			}
			reloadMyCollection();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Firebase Log Event
		setLogEvent(Constants.FIREBASE_LOG_HOME_MY_COLLECTION);

		// The action bar colours and the hidden home icon are only set from API 14 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar actionBar = getActionBar();
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
			actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_split));
			//Layout Reset
			getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME); 
		}

		setContentView(R.layout.activity_my_collection);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String SD_PATH = Environment.getExternalStorageDirectory().getPath();
		// Root of the list, the app_name folder under external storage. onKeyUp rebuilds this same
		// path to decide whether back should leave the screen.
		currentFolder = SD_PATH + File.separator + getString(R.string.app_name);
		setTitle(R.string.my_collection);

		//Panel
		actionPanel = findViewById(R.id.action_panel);
		actionSelectedItem = (TextView)actionPanel.findViewById(R.id.selected_item);
		actionNewFolder = (Button)actionPanel.findViewById(R.id.action_new_folder);
		actionRename = (Button)actionPanel.findViewById(R.id.action_rename);
		actionMove = (Button)actionPanel.findViewById(R.id.action_move);
		actionCopy = (Button)actionPanel.findViewById(R.id.action_copy);
		actionLock = (Button)actionPanel.findViewById(R.id.action_lock);
		actionUnlock = (Button)actionPanel.findViewById(R.id.action_unlock);
		actionSelectAll = (Button)actionPanel.findViewById(R.id.action_select_all);
		actionDeselectAll = (Button)actionPanel.findViewById(R.id.action_deselect_all);
		actionDelete = (Button)actionPanel.findViewById(R.id.action_delete);
		actionProtect = (Button)actionPanel.findViewById(R.id.action_protect);
		actionUnprotect = (Button)actionPanel.findViewById(R.id.action_unprotect);
		actionDecompress = (Button)actionPanel.findViewById(R.id.action_decompress);
		actionVideo2Music = (ImageButton)actionPanel.findViewById(R.id.action_video2music);
		actionMusic2Video = (ImageButton)actionPanel.findViewById(R.id.action_music2video);

		// Shared spinner shown during every load. It cannot be cancelled, so the list is not
		// tapped while the arrays are being replaced.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.creating_thumbnails));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		objects = new ArrayList<MyCollectionData>();
		myCollectionList = new ArrayList<MyCollectionData>();
		// The adapter is bound to myCollectionList, which is the list that handler refills.
		myCollectionAdapter = new MyCollectionAdapter(this, myCollectionList);
		myCollectionAdapter.clickFavorite = false;
		listView = (ListView)findViewById(R.id.drag_list);
		listView.setAdapter(myCollectionAdapter);
		listView.setOnItemClickListener(new ClickEvent());
		// First load. While key_is_firsttime is still true, this load also imports the files
		// already present in the folder.
		reloadMyCollection();

		// Flurry Logging.
		FlurryAgent.setLogEnabled(false);
		// Init the SDK
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * The adapter's id lists are cleared before the thread starts, because SelectItemInfo only
	 * ever adds to them. Without this, ids from the previous folder or load would linger. Call
	 * this on the main thread, since it shows a dialog.
	 */
	private void reloadMyCollection() {
		progressDialog.show();
		objects.clear();
		myCollectionAdapter.lockedItemIds.clear();
		myCollectionAdapter.favoriteItemIds.clear();
		myCollectionAdapter.protectedItemIds.clear();
		myCollectionAdapter.dogEars.clear();
		Thread thread = new Thread(new SelectItemInfo());
		thread.start();
	}

	/**
	 * Appends this row's id when its path matches the last file opened, as saved by saveFilePath,
	 * and appends 0 otherwise. For example, with /x/App/b.mp4 saved, the rows a.mp4 (id 5) and
	 * b.mp4 (id 8) append 0 and then 8.
	 */
	private void addDogEarFile(String filePath, Integer itemId) {
		String pathInfo = preferences.getString("key_dog_ear_file_path", "");
		if(pathInfo.equals(filePath)){
			myCollectionAdapter.dogEars.add(itemId);
		}else{
			myCollectionAdapter.dogEars.add(0);
		}
	}

	/**
	 * Records the file just opened from the list, and the next load marks it through
	 * addDogEarFile. commit writes synchronously, before the viewer starts.
	 */
	private void saveFilePath(String filePath) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("key_dog_ear_file_path", filePath);
		editor.commit();
	}

	/**
	 * Adds a row for every entry found under the app folder that has none, walking the listing in
	 * reverse.
	 */
	private void restoreData(){
		File[] files;
		String SD_PATH = Environment.getExternalStorageDirectory().getPath();
		String folderPath = SD_PATH + File.separator + getString(R.string.app_name);
		FileSearch search = new FileSearch();
		files = search.listFiles(folderPath, null, 1, true, 0);
		for(int i=files.length-1; i>=0; i--){
			insertNewFileData(files[i]);
		}
		search.clear();
	}

	/**
	 * Adds one item_info row for a file or folder on disk. The type comes from the extension,
	 * videos get a thumbnail, and every flag is 0. First-launch import and archive extraction call
	 * it, and extraction can pass the same folder more than once.
	 */
	private void insertNewFileData(File file) {
		// A file or folder that already has its row, such as one extracted again, keeps that one.
		if (DatabaseUtils.queryNumEntries(ClipboxDBHelper.getInstance(getApplicationContext()).getReadableDatabase(),
				"item_info", "file_name = ? AND dir_name = ?", new String[]{file.getName(), file.getParent()}) > 0) {
			return;
		}
		// A folder, or a file whose name has no extension, is stored as type 1.
		int fileType = MyUtil.getFileType(MyUtil.getExtension(file.getName()));
		if(file.isDirectory() || MyUtil.getExtension(file.getName()) == null){
			fileType = 1;
		}
		byte[] thumbnail = null;
		// Only type 2 rows get a stored thumbnail: a micro-size frame encoded as PNG, for which
		// the quality value 100 has no effect. If no frame can be made, the thumbnail stays null.
		if(fileType == 2){
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(), Thumbnails.MICRO_KIND);
			if(bitmap != null){
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				thumbnail = stream.toByteArray();
			}
		}
		long size = 0;
		// Opening a folder with FileInputStream throws FileNotFoundException, so folders keep size
		// 0. For a file that cannot be opened the size also stays 0.
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			size = file.length();
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is the time of import, not the file's own modification time. Its fields run from
		// year down with zero padding, so text order follows time order for the modify_date sorts.
		String modifyDate = (String)DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());

		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("file_name", file.getName());
		values.put("file_type", fileType);
		values.put("dir_name", file.getParent());
		values.put("thumbnail", thumbnail);
		values.put("extension", MyUtil.getExtension(file.getName()));
		values.put("size", size);
		values.put("is_locked", 0);
		values.put("is_favorite", 0);
 		values.put("is_protected", 0);
 		values.put("modify_date", modifyDate);
 		// New rows take playlist_no 9999, the same value that the rename, move, copy and extension
 		// updates write.
 		values.put("playlist_no", 9999);
		if (db.insert("item_info", null, values) == -1) {
			Logger.d("item_info insert failed");
		} else {
			Logger.d("item_info insert success");
		}
	}

	/**
	 * Returns how many rows directly in filePath still have a file on disk, for the "(n)" shown
	 * beside a folder. While the lock is on, locked rows are left out. For example, with three
	 * rows (one plain, one locked, one whose file is gone), the result is 1 with the lock on and 2
	 * with it off.
	 */
	private long getFileCount(String filePath) {
		String wherePassLock = "";
		if (preferences.getBoolean("key_is_locked", true)) {
			wherePassLock = " AND is_locked = 0";
		}
		String sql = "SELECT file_name, dir_name FROM item_info WHERE dir_name = ?" + wherePassLock + ";";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{filePath});
		long i = 0;
		while (cursor.moveToNext()) {
			String fileEntity = cursor.getString(1) + File.separator + cursor.getString(0);
			// A row whose file is gone is not counted, which matches how SelectItemInfo skips such
			// rows.
			if (new File(fileEntity).exists()) {
				i++;
			}
		}
		cursor.close();
		return i;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_my_collection, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Search Button
		MenuItem menuSearch = menu.findItem(R.id.menu_search);
		// Each icon is set back to full opacity whenever the menu is prepared.
		menuSearch.getIcon().setAlpha(255);
		// Help Button
		MenuItem menuHelp = menu.findItem(R.id.menu_help);
		menuHelp.getIcon().setAlpha(255);
		// Settings Button
		MenuItem menuSettings = menu.findItem(R.id.menu_settings);
		menuSettings.getIcon().setAlpha(255);

		// Lock Button
		MenuItem menuLock = menu.findItem(R.id.menu_lock);
		// menu_lock is shown while locked rows are hidden and menu_unlock while they are shown.
		if (preferences.getBoolean("key_is_locked", true)) {
			menuLock.setIcon(R.drawable.menu_lock);
		} else {
			menuLock.setIcon(R.drawable.menu_unlock);
		}
		menuLock.getIcon().setAlpha(255);

		// Action Button
		MenuItem menuActions = menu.findItem(R.id.menu_actions);
		// The action icon points down while the action panel is open for editing.
		if(myCollectionAdapter.isEdit){
			menuActions.setIcon(R.drawable.menu_actions_down);
		}else{
			menuActions.setIcon(R.drawable.menu_actions_up);
		}
		menuActions.getIcon().setAlpha(255);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case android.R.id.home:// this is called when top action bar back is pressed
			intent = new Intent(getApplicationContext(), MainActivity.class);
			// CLEAR_TOP brings back a main screen that is already running instead of stacking a
			// new one on top of this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.id.menu_search:
			intent = new Intent(getApplicationContext(), SearchActivity.class);
			setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_TOOL_IN_APP_SEARCH);
			break;
		case R.id.menu_lock:
			// The lock item starts no screen; menuLockClicked handles it with dialogs, so intent
			// stays null.
			menuLockClicked(false);
			break;
		case R.id.menu_help:
			intent = new Intent(getApplicationContext(), HelpActivity.class);
			setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_TOOL_HELP);
			break;
		case R.id.menu_settings:
			intent = new Intent(getApplicationContext(), SettingsActivity.class);
			setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_TOOL_SETTING);
			break;
		case R.id.menu_actions:
			setLogEvent(Constants.FIREBASE_LOG_MC_ACTION);
			onClickActionButton();
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		return true;
	}

	/**
	 * Works as a three-state switch driven by preferences. With no password saved, it asks for a
	 * new one twice. With a password saved and the lock on, it asks for that password and turns
	 * the lock off. Otherwise it turns the lock on at once. A wrong entry calls this method again
	 * with isError true, which reopens the same dialog with the error text.
	 */
	private void menuLockClicked(boolean isError) {
		if (preferences.getString("key_lock_password", "").isEmpty()) {
			setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_TOOL_PASSWORD_INPUT);
			// Register Password
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.password_register_dialog,
					(ViewGroup)findViewById(R.id.root));
			final EditText password1 = (EditText)layout.findViewById(R.id.new_password_1);
			final EditText password2 = (EditText)layout.findViewById(R.id.new_password_2);
			TextView error = (TextView)layout.findViewById(R.id.invalid_password);
			if (isError) {
				error.setText(R.string.invalid_password);
			}
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.enter_password_2)
			.setView(layout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String strPass1 = password1.getText().toString().trim();
					String strPass2 = password2.getText().toString().trim();
					// Both entries must match after trimming. Two empty entries also match, and
					// because an empty password counts as none, the next tap asks to register
					// again.
					if (strPass1.equals(strPass2)) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("key_lock_password", strPass1);
						editor.commit();
					} else {
						menuLockClicked(true);
					}
				}
			}).setNegativeButton(R.string.cancel, null)
			.setCancelable(false)
			.create();
			alertDialog.show();
			// Forces the soft keyboard open when the field takes focus, so the user can type at
			// once.
			password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						alertDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
		} else if (preferences.getBoolean("key_is_locked", true)) {
			setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_TOOL_PASSWORD_INPUT);
			// Authentication Password
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.password_auth_dialog,
					(ViewGroup)findViewById(R.id.root));
			final EditText password1 = (EditText)layout.findViewById(R.id.password_1);
			TextView error = (TextView)layout.findViewById(R.id.invalid_password);
			if (isError) {
				error.setText(R.string.invalid_password);
			}
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.enter_password_2).setView(layout)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String password = preferences.getString("key_lock_password", "");
					String strPass1 = password1.getText().toString().trim();
					// The saved password is trimmed as well, so spaces around either side never
					// decide the match.
					if (strPass1.equals(password.trim())) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("key_is_locked", false);
						editor.commit();
						// Reloading shows the locked rows now that the lock is off, and the menu
						// is redrawn to swap the lock icon.
						reloadMyCollection();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							invalidateOptionsMenu();
						}
					} else {
						menuLockClicked(true);
					}
				}
			}).setNegativeButton(R.string.cancel, null)
			.setCancelable(false)
			.create();
			alertDialog.show();
			password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						alertDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
		} else {
			setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_TOOL_PASSWORD_LOCK);
			SharedPreferences.Editor editor = preferences.edit();
			// Turning the lock back on needs no password, and the reload hides the locked rows
			// again.
			editor.putBoolean("key_is_locked", true);
			editor.commit();
			reloadMyCollection();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Toggles the action panel. Opening it enters edit mode with nothing selected. Closing it
	 * leaves edit mode and reloads, and the reload's handler also clears the adapter's selected
	 * ids.
	 */
	public void onClickActionButton(){
		//check null is nessery
		for(int i=0; i<isSelected.length; i++){
			isSelected[i] = false;
		}
		editCnt = 0;
		setActionPanelEnable();
		if(actionPanel.getVisibility() != View.VISIBLE){
			myCollectionAdapter.isEdit = true;
			actionPanel.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				invalidateOptionsMenu();
			}
		}else{
			myCollectionAdapter.isEdit = false;
			actionPanel.setVisibility(View.GONE);
			reloadMyCollection();
		}
	}

	/**
	 * Enables the panel buttons by selection size. With none, only New folder and Select all work.
	 * With one, every button works, except that Decompress needs a type 6 or 7 item. With several,
	 * Rename and Decompress are off. Disabled text keeps its colour but with alpha 0x64, which is
	 * 100 of 255.
	 */
	private void setActionPanelEnable(){
		// When anything is selected, the conversion buttons follow the selection. An mp4 or 3gp
		// enables video-to-music, an m4a enables music-to-video, and a mixed selection enables
		// both.
		boolean videoFlg = isVideo();
		boolean musicFlg = isMusic();
		actionSelectedItem.setText(getString(R.string.selected_item) + " " + String.valueOf(editCnt));
		if(editCnt < 1){
			actionNewFolder.setEnabled(true);
			actionRename.setEnabled(false);
			actionMove.setEnabled(false);
			actionCopy.setEnabled(false);
			actionLock.setEnabled(false);
			actionUnlock.setEnabled(false);
			actionSelectAll.setEnabled(true);
			actionDeselectAll.setEnabled(false);
			actionDelete.setEnabled(false);
			actionProtect.setEnabled(false);
			actionUnprotect.setEnabled(false);
			actionDecompress.setEnabled(false);
			actionVideo2Music.setEnabled(false);
			actionMusic2Video.setEnabled(false);
			actionNewFolder.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionRename.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			actionMove.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			actionCopy.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			actionLock.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			actionUnlock.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			actionSelectAll.setTextColor(Color.argb(0xFF, 0x00, 0x32, 0x64));
			actionDeselectAll.setTextColor(Color.argb(0x64, 0x00, 0x32, 0x64));
			actionDelete.setTextColor(Color.argb(0x64, 0xe6, 0x00, 0x14));
			actionProtect.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			actionUnprotect.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			actionDecompress.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
		}else if(editCnt == 1){
			boolean decompressFlg = isDecompress();
			actionNewFolder.setEnabled(true);
			actionRename.setEnabled(true);
			actionMove.setEnabled(true);
			actionCopy.setEnabled(true);
			actionLock.setEnabled(true);
			actionUnlock.setEnabled(true);
			actionSelectAll.setEnabled(true);
			actionDeselectAll.setEnabled(true);
			actionDelete.setEnabled(true);
			actionProtect.setEnabled(true);
			actionUnprotect.setEnabled(true);
			actionDecompress.setEnabled(decompressFlg);
			actionVideo2Music.setEnabled(videoFlg);
			actionMusic2Video.setEnabled(musicFlg);
			actionNewFolder.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionRename.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionMove.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionCopy.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionLock.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionUnlock.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionSelectAll.setTextColor(Color.argb(0xFF, 0x00, 0x32, 0x64));
			actionDeselectAll.setTextColor(Color.argb(0xFF, 0x00, 0x32, 0x64));
			actionDelete.setTextColor(Color.argb(0xFF, 0xe6, 0x00, 0x14));
			actionProtect.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionUnprotect.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			if(decompressFlg){
				actionDecompress.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			}else{
				actionDecompress.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			}
		}else if(editCnt > 1){
			actionNewFolder.setEnabled(true);
			actionRename.setEnabled(false);
			actionMove.setEnabled(true);
			actionCopy.setEnabled(true);
			actionLock.setEnabled(true);
			actionUnlock.setEnabled(true);
			actionSelectAll.setEnabled(true);
			actionDeselectAll.setEnabled(true);
			actionDelete.setEnabled(true);
			actionProtect.setEnabled(true);
			actionUnprotect.setEnabled(true);
			actionDecompress.setEnabled(false);
			actionVideo2Music.setEnabled(videoFlg);
			actionMusic2Video.setEnabled(musicFlg);
			actionNewFolder.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionRename.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
			actionMove.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionCopy.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionLock.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionUnlock.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionSelectAll.setTextColor(Color.argb(0xFF, 0x00, 0x32, 0x64));
			actionDeselectAll.setTextColor(Color.argb(0xFF, 0x00, 0x32, 0x64));
			actionDelete.setTextColor(Color.argb(0xFF, 0xe6, 0x00, 0x14));
			actionProtect.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionUnprotect.setTextColor(Color.argb(0xFF, 0x3a, 0x3a, 0x3a));
			actionDecompress.setTextColor(Color.argb(0x64, 0x3a, 0x3a, 0x3a));
		}
	}

	/**
	 * True only when exactly one row is selected and its type is 6 or 7, the two types that the
	 * extraction code handles.
	 */
	private boolean isDecompress(){
		boolean ret = false;
		if(editCnt == 1){
			//単一選択状態のインデックスを探す
			for(int i=0; i<isSelected.length; i++){
				if(isSelected[i]){
					if(fileTypes[i] == 6 || fileTypes[i] == 7){
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * True when any selected row is an mp4 or 3gp file. Video2Music converts only those rows and
	 * leaves the other selected rows as they are.
	 */
	private boolean isVideo(){
		boolean ret = false;
		for(int i=0; i<isSelected.length; i++){
			if(isSelected[i]){
				String ext = MyUtil.getExtension(filePaths[i]);
				if(ext != null && (ext.equals("mp4") || ext.equals("3gp"))){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * True when any selected row is an m4a file, which is the only extension Music2Video converts.
	 */
	private boolean isMusic(){
		boolean ret = false;
		for(int i=0; i<isSelected.length; i++){
			if(isSelected[i]){
				String ext = MyUtil.getExtension(filePaths[i]);
				if(ext != null && ext.equals("m4a")){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Joins the selected ids into the body of an SQL IN list; for example, ids 4, 9 and 12 give
	 * "4, 9, 12". The selection must not be empty, because get(0) throws
	 * IndexOutOfBoundsException. The panel only enables the buttons that call this once editCnt is
	 * at least 1.
	 */
	private String getTargetItemIds(){
		//inCause作成
		String targetItemIds = String.valueOf(myCollectionAdapter.selectedItemIds.get(0));
		for(int i=1; i<myCollectionAdapter.selectedItemIds.size(); i++){
			targetItemIds += ", " + String.valueOf(myCollectionAdapter.selectedItemIds.get(i));
		}
		return targetItemIds;
	}

	/**
	 * Asks for a folder name in a dialog. The folder is created on OK by createNewFolder, on the
	 * main thread.
	 */
	public void onClickNewFolder(View view){
		newFolderName = new EditText(this);
		newFolderName.setInputType(InputType.TYPE_CLASS_TEXT);
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.enter_new_folder_name)
		.setView(newFolderName)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setLogEvent(Constants.FIREBASE_LOG_AC_NEW_FOLDER);
				createNewFolder(newFolderName.getText().toString().trim());
			}
		}).setNegativeButton(R.string.cancel, null).setCancelable(false).create();
		newFolderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					alertDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Creates the folder inside currentFolder, adds its type-1 row and reloads. An apostrophe
	 * becomes U+2019, the same change the rename dialog makes, so a name like Tom's is stored as
	 * Tom’s. If a file or folder with that name already exists, an alert is shown and nothing is
	 * created.
	 */
	private void createNewFolder(String folderName){
		String fileName = MyUtil.toZenFileName(folderName);
		fileName = fileName.replace('\'', '\u2019');
		File file  = new File(currentFolder + File.separator + fileName);
		if(file.exists()){
			new AlertDialog.Builder(MyCollectionActivity.this)
			.setMessage(R.string.folder_name_not_unique)
			.setPositiveButton("OK", null)
			.setCancelable(false)
			.show();
		}else{
			file.mkdir();
			String modifyDate = (String)DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
			ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("file_name", file.getName());
			values.put("file_type", 1);
			values.put("dir_name", file.getParent());
			values.put("thumbnail", "");
			values.put("extension", "");
			values.put("size", 0);
			values.put("is_locked", 0);
			values.put("is_favorite", 0);
	 		values.put("is_protected", 0);
	 		values.put("modify_date", modifyDate);
	 		values.put("playlist_no", 9999);
			if (db.insert("item_info", null, values) == -1) {
				Logger.d("item_info insert failed");
			} else {
				Logger.d("item_info insert success");
			}
			reloadMyCollection();
		}
	}

	/**
	 * Prefills the dialog with the current name of the first selected item, found by matching its
	 * id in itemIds, and puts the cursor at the end of the name.
	 */
	public void onClickRename(View view){
		setLogEvent(Constants.FIREBASE_LOG_AC_RENAME);
		newFileName = new EditText(this);
		newFileName.setInputType(InputType.TYPE_CLASS_TEXT);

		//IDから対象のファイル名を取得する
		File file = null;
		for(int i=0; i<itemIds.length; i++){
			if(itemIds[i] == myCollectionAdapter.selectedItemIds.get(0)){
				file = new File(filePaths[i]);
				newFileName.setText(file.getName());
				break;
			}
		}
		newFileName.setSelection(newFileName.length());
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.enter_changed_name)
		.setView(newFileName)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The name is trimmed and its apostrophes become U+2019 before renameFileName sees
				// it.
				renameFileName(newFileName.getText().toString().trim().replace('\'', '\u2019'));
			}
		}).setNegativeButton(R.string.cancel, null).setCancelable(false).create();
		newFileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					alertDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Renames the single selected item inside currentFolder and rewrites its row. The extension is
	 * split off first so that only the base name goes through toZenFileName; for example, "my
	 * clip.mp4" becomes "my clip" plus "mp4", which are rejoined after the conversion. A name
	 * without an extension is used whole.
	 */
	private void renameFileName(String fileName){
		String ext = MyUtil.getExtension(fileName);
		String fileNameWithoutExt = fileName;
		fileNameWithoutExt = MyUtil.replaceLast(fileNameWithoutExt, "." + ext, "");
		fileNameWithoutExt = MyUtil.toZenFileName(fileNameWithoutExt);
		String newFileName = fileNameWithoutExt;
		if(ext != null){
			newFileName += "." + ext;
		}
		File to = new File(currentFolder + File.separator + newFileName);
		// If the new name already exists in this folder, an alert is shown and nothing changes on
		// disk or in the table.
		if(to.exists()){
			new AlertDialog.Builder(MyCollectionActivity.this)
			.setMessage(R.string.file_name_not_unique)
			.setPositiveButton("OK", null)
			.setCancelable(false)
			.show();
		}else{
			File from = null;
			int fileType = 0;
			for(int i=0; i<itemIds.length; i++){
				if(itemIds[i] == myCollectionAdapter.selectedItemIds.get(0)){
					from = new File(filePaths[i]);
					fileType = fileTypes[i];
					break;
				}
			}
			// For a folder, recursivelyMove first moves the rows and files of everything inside it
			// to the new path, and then the folder's own row is updated below. Other items get
			// their type recomputed from the new extension, so changing the extension can change
			// how the row opens.
			if(fileType == 1){
				recursivelyMove(from, to);
				fileType = 1;
			}else{
				fileType = MyUtil.getFileType(ext);
			}

			// Every rename also resets playlist_no to 9999.
			String sql = "UPDATE item_info SET file_name = ?, file_type = " + fileType + ", extension = ?, playlist_no = 9999 WHERE file_name = ? AND dir_name = ?;";
			Logger.d(sql);
			ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(sql, new Object[]{newFileName, String.valueOf(ext), from.getName(), from.getParent()});
			from.renameTo(to);
			reloadMyCollection();
		}
	}

	/**
	 * Opens the folder picker with the selected ids. The result comes back to onActivityResult
	 * with request code 1, which starts ItemMove.
	 */
	public void onClickMove(View view){
		setLogEvent(Constants.FIREBASE_LOG_AC_MOVE);
		String targetItemIds = getTargetItemIds();
		Intent intent = new Intent(getApplicationContext(), SelectFolderActivity.class);
		intent.putExtra("key_item_ids", targetItemIds);
		intent.putExtra("key_request_code", 1);
		startActivityForResult(intent, 1);
	}

	/**
	 * For each entry FileSearch lists under from, rewrites its row's dir_name and renames it on
	 * disk. Paths are mapped by swapping the from prefix for to; for example, /A/old/x.mp4 with to
	 * set to /A/new becomes /A/new/x.mp4. The folder itself is left to the caller, which updates
	 * its own row and renames it.
	 */
	private void recursivelyMove(File from, File to){
		File[] files;
		FileSearch search = new FileSearch();
		files = search.listFiles(from.getPath(), null, 1, true, 0);
		for(File fromFile : files){
			String newToFilePath = fromFile.getPath().replace(from.getPath(), to.getPath());
			File newToFile = new File(newToFilePath);
			updateMoveFiles(fromFile, newToFile);
			fromFile.renameTo(newToFile);
		}
		search.clear();
	}

	/**
	 * Points the row for from at the parent folder of to. The file name stays the same, so this
	 * moves a row between folders but does not rename it.
	 */
	private void updateMoveFiles(File from, File to){
		String sql = "UPDATE item_info SET dir_name = ? WHERE file_name = ? AND dir_name = ?;";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql, new Object[]{to.getParent(), from.getName(), from.getParent()});
	}

	/**
	 * Opens the folder picker with the selected ids. The result comes back to onActivityResult
	 * with request code 2, which starts ItemCopy.
	 */
	public void onClickCopy(View view){
		setLogEvent(Constants.FIREBASE_LOG_AC_COPY);
		String targetItemIds = getTargetItemIds();
		Intent intent = new Intent(getApplicationContext(), SelectFolderActivity.class);
		intent.putExtra("key_item_ids", targetItemIds);
		intent.putExtra("key_request_code", 2);
		startActivityForResult(intent, 2);
	}

	/**
	 * Copies a file, or a folder and everything FileSearch lists under it, to the target, and adds
	 * a row for each copy, cloned from its source row. A file copy that fails is logged, and its
	 * row is still added.
	 */
	private void recursivelyCopy(File from, File to){
		if (from.isDirectory()) {
			//toにディレクトリ作成
			to.mkdirs();
			//DBにデータ追加
			insertCopyFiles(from, to);

			File[] files;
			FileSearch search = new FileSearch();
			files = search.listFiles(from.getPath(), null, 1, true, 0);
			for(File fromFile : files){
				// The target path swaps the source folder prefix for the destination, so
				// /x/App/A/f.mp4 copied as /x/B/A becomes /x/B/A/f.mp4.
				String toFileName = fromFile.getPath().replace(from.getPath(), to.getPath());
				File toFile = new File(toFileName);
				try {
					if(fromFile.isDirectory()){
						toFile.mkdirs();
					}else{
						copyExec(fromFile, toFile);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				//DBにデータ追加
				insertCopyFiles(fromFile, toFile);
			}
			search.clear();
		}else{
			try {
				copyExec(from, to);
			} catch (IOException e) {
				e.printStackTrace();
			}
			//DBにデータ追加
			insertCopyFiles(from, to);
		}
	}

	/**
	 * Copies bytes through FileChannel.transferTo. transferTo may move fewer bytes than asked, so
	 * the loop advances by the amount actually moved until the whole size is done. An empty source
	 * produces an empty target.
	 */
	private void copyExec(File inputFile, File outputFile) throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(inputFile).getChannel();
			outputChannel = new FileOutputStream(outputFile).getChannel();
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing can be copied: the caller hears of it, and a channel already open is closed.
			if (inputChannel != null) {
				inputChannel.close();
			}
			throw e;
		}

		long current = 0;
		try {
			long transferred;
			while (current < inputChannel.size())
			{
				transferred = inputChannel.transferTo(current, Integer.MAX_VALUE, outputChannel);
				current += transferred;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}finally {
			inputChannel.close();
			outputChannel.close();
		}

	}

	/**
	 * Clones every row for the source name and folder into a row for the target. Type, thumbnail,
	 * size, lock, favorite, protect and date are kept, and playlist_no becomes 9999. If the source
	 * has no row, nothing is added, so the copy exists on disk without a row.
	 */
	private void insertCopyFiles(File from, File to){
		String sql = "SELECT item_id, file_name, file_type, dir_name, thumbnail, extension, size, is_locked, is_favorite, is_protected, modify_date, playlist_no FROM item_info WHERE file_name = ? AND dir_name = ?;";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase rdb = dbHelper.getReadableDatabase();
		Cursor cursor = rdb.rawQuery(sql, new String[]{from.getName(), from.getParent()});
		while(cursor.moveToNext()){
			ContentValues values = new ContentValues();
			values.put("file_name", to.getName());
			values.put("file_type", cursor.getInt(2));
			values.put("dir_name", to.getParent());
			values.put("thumbnail", cursor.getBlob(4));
			values.put("extension", cursor.getString(5));
			values.put("size", cursor.getLong(6));
			values.put("is_locked", cursor.getInt(7));
			values.put("is_favorite", cursor.getInt(8));
			values.put("is_protected", cursor.getInt(9));
			values.put("modify_date", cursor.getString(10));
			values.put("playlist_no", 9999);
			if (dbHelper.getWritableDatabase().insert("item_info", null, values) == -1) {
				Logger.d("item_info insert failed");
			} else {
				Logger.d("item_info insert success");
			}
		}
		cursor.close();
	}

	/**
	 * Marks the selected rows as locked. With the lock preference on, the reload hides them at
	 * once.
	 */
	public void onClickLock(View view){
		String targetItemIds = getTargetItemIds();
		String sql = "UPDATE item_info SET is_locked = 1 WHERE item_id IN (" + targetItemIds + ");";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql);
		reloadMyCollection();

		//Data Log
		setLogEvent(Constants.FIREBASE_LOG_AC_PASSON);
	}

	/**
	 * Clears the lock flag on the selected rows, so they show even while the lock preference is
	 * on.
	 */
	public void onClickUnlock(View view){
		String targetItemIds = getTargetItemIds();
		String sql = "UPDATE item_info SET is_locked = 0 WHERE item_id IN (" + targetItemIds + ");";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql);
		reloadMyCollection();

		//Data Log
		setLogEvent(Constants.FIREBASE_LOG_AC_PASSOFF);
	}

	/**
	 * Marks every filled list slot as selected. The loop stops before the last array slot, which
	 * is always empty because the arrays are one longer than the rows read. Slots holding id 0 are
	 * neither marked nor counted.
	 */
	public void onClickSelectAll(View view){
		setLogEvent(Constants.FIREBASE_LOG_AC_ALL_SELECT);
		editCnt = 0;
		for(int i=0; i<itemIds.length-1; i++){
			// indexOf stops ids that were already selected by hand from being added twice.
			if(myCollectionAdapter.selectedItemIds.indexOf(itemIds[i]) == -1){
				myCollectionAdapter.selectedItemIds.add(itemIds[i]);
			}
			if(itemIds[i] != 0){
				isSelected[i] = true;
				editCnt++;
			}
		}
		myCollectionAdapter.notifyDataSetChanged();
		setActionPanelEnable();
	}

	/**
	 * Unmarks every slot, empties the adapter's selection and returns the panel to its
	 * no-selection state.
	 */
	public void onClickDeselectAll(View view){
		setLogEvent(Constants.FIREBASE_LOG_AC_ALL_DE_SELECT);
		for(int i=0; i<itemIds.length-1; i++){
			isSelected[i] = false;
		}
		myCollectionAdapter.selectedItemIds.clear();
		myCollectionAdapter.notifyDataSetChanged();
		editCnt = 0;
		setActionPanelEnable();
	}

	/**
	 * Asks for confirmation first. The delete itself runs in ItemDelete on its own thread behind a
	 * spinner that cannot be cancelled, and deleteHandler finishes up.
	 */
	public void onClickDelete(View view){
		setLogEvent(Constants.FIREBASE_LOG_AC_DELETE);
		new AlertDialog.Builder(MyCollectionActivity.this)
		.setTitle(R.string.delete_item)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletingDialog = new ProgressDialog(MyCollectionActivity.this);
				deletingDialog.setMessage(getString(R.string.deleting));
				deletingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				deletingDialog.setCancelable(false);
				deletingDialog.setCanceledOnTouchOutside(false);
				deletingDialog.show();
				Thread thread = new Thread(new ItemDelete());
				thread.start();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.setCancelable(false)
		.show();
	}

	/**
	 * Empties a folder in two passes, because File.delete removes only empty folders. First every
	 * entry in the plain listing is deleted. Then the second listing is deleted from its last
	 * entry back to its first, so an entry listed after its parent is removed before that parent.
	 * The caller deletes the folder itself.
	 */
	private void recursivelyFileDelete(File targetDir) {
		File[] files;
		FileSearch search = new FileSearch();
		files = search.listFiles(targetDir.getPath(), null);
		for(File file : files){
			file.delete();
		}
		search.clear();
		files = search.listFiles(targetDir.getPath(), null, 1, true, 0);
		for(int i=files.length-1; i>=0; i--){
			files[i].delete();
		}
		search.clear();
	}

	/**
	 * ItemDelete refuses protected rows, and it keeps a folder whole if any row inside it is
	 * protected.
	 */
	public void onClickProtect(View view){
		String targetItemIds = getTargetItemIds();
		String sql = "UPDATE item_info SET is_protected = 1 WHERE item_id IN (" + targetItemIds + ");";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql);
		reloadMyCollection();

		//Data Log
		setLogEvent(Constants.FIREBASE_LOG_AC_PROTECT);
	}

	/**
	 * Clears the protect flag on the selected rows so that ItemDelete can remove them.
	 */
	public void onClickUnprotect(View view){
		String targetItemIds = getTargetItemIds();
		String sql = "UPDATE item_info SET is_protected = 0 WHERE item_id IN (" + targetItemIds + ");";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql);
		reloadMyCollection();

		//Data Log
		setLogEvent(Constants.FIREBASE_LOG_AC_UMPROTECT);
	}

	/**
	 * Finds the single selected archive. Type 6 is extracted by ItemDecompress as a zip; any other
	 * selected type, which isDecompress limits to type 7, is extracted by ItemDecompressRar.
	 * decompressPath is set before the thread starts, and the thread reads it.
	 */
	public void onClickDecompress(View view){
		new AlertDialog.Builder(MyCollectionActivity.this)
		.setTitle(R.string.are_you_sure_decompress)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				decompressingDialog = new ProgressDialog(MyCollectionActivity.this);
				decompressingDialog.setMessage(getString(R.string.decompressing_the_file));
				decompressingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				decompressingDialog.setCancelable(false);
				decompressingDialog.setCanceledOnTouchOutside(false);
				decompressingDialog.show();
				boolean zipfile = false;
				for(int i=0; i<itemIds.length; i++){
					//単一選択状態のインデックスを探す
					if(itemIds[i] == myCollectionAdapter.selectedItemIds.get(0)){
						decompressPath  = filePaths[i];
						if(fileTypes[i] == 6){
							zipfile = true;
						}
						break;
					}
				}
				Thread thread = new Thread(new ItemDecompress());
				if(!zipfile){
					thread = new Thread(new ItemDecompressRar());
				}
				thread.start();

				//LogEvent
				setLogEvent(Constants.FIREBASE_LOG_AC_UNFREEZE);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.setCancelable(false)
		.show();
	}

	/*
	 * decompress itemInfo
	 */
	private class ItemDecompress implements Runnable{
		/**
		 * Runs zipDecompress, waits 300 ms, then tells decompressHandler to dismiss the spinner
		 * and reload.
		 */
		@Override
		public void run() {
			zipDecompress(decompressPath);
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			decompressHandler.sendEmptyMessage(0);
			return;
		}
	}

	/**
	 * Extracts next to the archive itself. Every entry, whether file or folder, and every folder its
	 * path makes get one row each.
	 * Failures are logged and the remaining entries are abandoned.
	 */
	private void zipDecompress(String filePath){
		//Zip圧縮済みファイルを展開する連携用クラス(org.apache.tools.zip.*)
		try {
			// Entry names in the archive are read with the SJIS charset.
			ZipFile zipFile = new ZipFile(filePath, "SJIS");
			Enumeration<ZipEntry> enumeration = zipFile.getEntries();
			while(enumeration.hasMoreElements()){
				ZipEntry entry = enumeration.nextElement();
				String contentFileName = MyUtil.toZenFileName(entry.getName());
				// Any full-width slash in the converted name becomes a real separator again. NFC
				// normalisation then puts the name into a single form for both the disk and the
				// table.
				contentFileName = contentFileName.replaceAll("／", "/");
				contentFileName = Normalizer.normalize(contentFileName,  java.text.Normalizer.Form.NFC);
				// Entries are written relative to the archive's own folder; for example,
				// /x/App/a.zip with the entry d/f.txt writes /x/App/d/f.txt.
				File contentFile = new File(new File(filePath).getParent(), contentFileName);
				// An entry whose canonical path leaves that folder, such as ../f.txt, is skipped
				// entirely.
				if(!isInsideFolder(new File(filePath).getAbsoluteFile().getParentFile(), contentFile)){
					continue;
				}
				if(!entry.isDirectory()){
					// ZIPアーカイブ内のファイルが格納されているディレクトリが存在しない場合には作成
					if (!contentFile.getParentFile().exists()) {
						contentFile.getParentFile().mkdirs();
						insertNewFileData(contentFile.getParentFile());
					}
					FileOutputStream fileOutputStream = new FileOutputStream(contentFile);
					InputStream inputStream = zipFile.getInputStream(entry);
					// Copies in 1 KB chunks until read returns -1.
					byte readData[] = new byte[1024];
					while(true){
						int size = inputStream.read(readData);
						if(size == -1){
							break;
						}
						fileOutputStream.write(readData, 0, size);
					}
					fileOutputStream.close();
					inputStream.close();
				}else{
					//ディレクトリの場合
					contentFile.mkdirs();
				}
				// DB内のentryを更新する, and each folder above it that only its path made
				for (File f = contentFile; !f.equals(new File(filePath).getParentFile()); f = f.getParentFile()) {
					// Walking up from d1/d2/f.txt adds f.txt, then d2, then d1, and stops at the
					// archive's folder. insertNewFileData skips any of these that already has a
					// row.
					insertNewFileData(f);
				}
			}
			zipFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/*
	 * decompress itemInfo
	 */
	private class ItemDecompressRar implements Runnable{
		/**
		 * Runs rarDecompress, waits 300 ms, then tells decompressHandler to dismiss the spinner
		 * and reload.
		 */
		@Override
		public void run() {
			rarDecompress(decompressPath);
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			decompressHandler.sendEmptyMessage(0);
			return;
		}
	}

	/**
	 * The RAR counterpart of zipDecompress, with the same containment check and the same walk that
	 * adds rows. A full-width backslash in the converted name becomes "/".
	 */
	public void rarDecompress(String filePath){

		try {
			Archive archive = new Archive(new File(filePath));
			FileHeader fh = archive.nextFileHeader();
			while(fh != null){
				String contentFileName = MyUtil.toZenFileName(fh.getFileNameString());
				contentFileName = contentFileName.replaceAll("＼", "/");
				contentFileName = Normalizer.normalize(contentFileName,  java.text.Normalizer.Form.NFC);
				File contentFile = new File(new File(filePath).getParent(), contentFileName);
				if (!isInsideFolder(new File(filePath).getAbsoluteFile().getParentFile(), contentFile)) {
					// The next header must be fetched before continue; otherwise the loop would
					// see the same header forever.
					fh = archive.nextFileHeader();
					continue;
				}
				if (fh.isDirectory()) {
					// 出力先ディレクトリが存在しない場合には作成
					contentFile.mkdirs();
				} else {
					// ファイルが格納されているディレクトリが存在しない場合には作成
					if (!contentFile.getParentFile().exists()) {
						contentFile.getParentFile().mkdirs();
						insertNewFileData(contentFile.getParentFile());
					}
					FileOutputStream fos = new FileOutputStream(contentFile);
					archive.extractFile(fh, fos);
					fos.close();
				}
				// The next header is read before the rows are added. The walk uses only
				// contentFile, so this order does not change its result.
				fh = archive.nextFileHeader();
				// DB内のentryを更新する, and each folder above it that only its path made
				for (File f = contentFile; !f.equals(new File(filePath).getParentFile()); f = f.getParentFile()) {
					insertNewFileData(f);
				}
			}
			archive.close();
		} catch (RarException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
	 * added to the base before the prefix test, so a sibling such as /x/App2/f is not taken as
	 * inside /x/App. The folder itself counts as inside.
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	//change video to music file
	public void onClickVideo2Music(View view){
		// Asks for confirmation, then runs Video2Music on its own thread behind a spinner that
		// cannot be cancelled.
		new AlertDialog.Builder(MyCollectionActivity.this)
		.setTitle(R.string.sure_change_extension)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changingDialog = new ProgressDialog(MyCollectionActivity.this);
				changingDialog.setMessage(getString(R.string.changing_file_extension));
				changingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				changingDialog.setCancelable(false);
				changingDialog.setCanceledOnTouchOutside(false);
				changingDialog.show();
				Thread thread = new Thread(new Video2Music());
				thread.start();
				setLogEvent(Constants.FIREBASE_LOG_AC_VtoM);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.setCancelable(false)
		.show();
	}

	/**
	 * For each selected mp4 or 3gp, renames the file to the same path ending in .m4a and updates
	 * its row to type 3 with extension m4a; for example, /x/App/clip.mp4 becomes /x/App/clip.m4a.
	 * The row changes only if the renamed file exists afterwards, so a failed rename leaves the
	 * table alone.
	 */
	private class Video2Music implements Runnable{
		@Override
		public void run() {
			int cnt = 0;
			for(int i=0; i<isSelected.length; i++){
				if(isSelected[i]){
					File from = new File(filePaths[i]);
					String ext = MyUtil.getExtension(filePaths[i]);
					String filePathWithoutExt = filePaths[i];
					filePathWithoutExt = MyUtil.replaceLast(filePathWithoutExt, "." + ext, "");
					String newFilePathWithExt = filePathWithoutExt + ".m4a";
					File to = new File(newFilePathWithExt);
					if(ext != null && (ext.equals("mp4") || ext.equals("3gp"))){
						// If the target already exists, isNotUnique is set and that file is
						// skipped; the other selected files are still converted.
						if(to.exists()){
							isNotUnique = true;
						}else{
							from.renameTo(to);
							if(to.exists()){
								String sql = "UPDATE item_info SET file_name = ?, file_type = 3, extension = 'm4a', playlist_no = 9999 WHERE file_name = ? AND dir_name = ?;";
								Logger.d(sql);
								ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
								SQLiteDatabase db = dbHelper.getWritableDatabase();
								db.execSQL(sql, new Object[]{to.getName(), from.getName(), from.getParent()});
								cnt++;
							}
						}
					}
				}
			}
			// The number of converted files is logged as an event before the handler reloads.
			setSelectLogEvent(String.valueOf(cnt), Constants.SELECT_CONTENT_VTOM_COUNT);
			changeHandler.sendEmptyMessage(0);
			return;
		}
	}

	//change music to video
	public void onClickMusic2Video(View view){
		new AlertDialog.Builder(MyCollectionActivity.this)
		.setTitle(R.string.sure_change_extension)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changingDialog = new ProgressDialog(MyCollectionActivity.this);
				changingDialog.setMessage(getString(R.string.changing_file_extension));
				changingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				changingDialog.setCancelable(false);
				changingDialog.setCanceledOnTouchOutside(false);
				changingDialog.show();
				Thread thread = new Thread(new Music2Video());
				thread.start();
				setLogEvent(Constants.FIREBASE_LOG_AC_MtoV);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.setCancelable(false)
		.show();
	}

	/**
	 * The mirror of Video2Music. Each selected m4a is renamed to .mp4 and its row becomes type 2
	 * with extension mp4, under the same rules for clashes and renames that fail.
	 */
	private class Music2Video implements Runnable{
		@Override
		public void run() {
			int cnt = 0;
			for(int i=0; i<isSelected.length; i++){
				if(isSelected[i]){
					File from = new File(filePaths[i]);
					String ext = MyUtil.getExtension(filePaths[i]);
					String filePathWithoutExt = filePaths[i];
					filePathWithoutExt = MyUtil.replaceLast(filePathWithoutExt, "." + ext, "");
					String newFilePathWithExt = filePathWithoutExt + ".mp4";
					File to = new File(newFilePathWithExt);
					if(ext != null && (ext.equals("m4a"))){
						if(to.exists()){
							isNotUnique = true;
						}else{
							from.renameTo(to);
							if(to.exists()){
								String sql = "UPDATE item_info SET file_name = ?, file_type = 2, extension = 'mp4', playlist_no = 9999 WHERE file_name = ? AND dir_name = ?;";
								Logger.d(sql);
								ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
								SQLiteDatabase db = dbHelper.getWritableDatabase();
								db.execSQL(sql, new Object[]{to.getName(), from.getName(), from.getParent()});
								cnt++;
							}
						}
					}
				}
			}
			setSelectLogEvent(String.valueOf(cnt), Constants.SELECT_CONTENT_MTOV_COUNT);
			changeHandler.sendEmptyMessage(0);
			return;
		}
	}

	/**
	 * The loading thread behind reloadMyCollection. It reads currentFolder's rows in the chosen
	 * order, builds one MyCollectionData per visible row, fills the parallel arrays and the
	 * adapter's id lists, and then posts to handler.
	 */
	private class SelectItemInfo implements Runnable {

		@Override
		public void run() {
			int i = 0;
			if(preferences.getBoolean("key_is_firsttime", true)){
				// import existing files on first launch
				restoreData();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("key_is_firsttime", false);
				editor.commit();
			}

			String orderBy = "file_name";
			String sortType = "ASC";
			// key_item_sort is stored as a string; the default "2" sorts names in ascending order.
			switch (Integer.parseInt(preferences.getString("key_item_sort", String.valueOf(2)))) {
			case 0:
				orderBy = "modify_date";
				sortType = "ASC";
				break;
			case 1:
				orderBy = "modify_date";
				sortType = "DESC";
				break;
			case 2:
				// In SQLite, "file_name + 0" reads the name as a number: its leading digits, or 0
				// if there are none. Names therefore sort by that number first and by text on
				// ties, so ascending gives abc (0), 2 a (2), 10 b (10), where a plain text sort
				// would put 10 b before 2 a.
				orderBy = "file_name+ 0";
				sortType = "ASC,file_name ASC";
				break;
			case 3:
				orderBy = "file_name+ 0";
				sortType = "DESC,file_name DESC";
				break;
			case 4:
				orderBy = "size";
				sortType = "ASC";
				break;
			case 5:
				orderBy = "size";
				sortType = "DESC";
				break;
			case 6:
				orderBy = "extension+ 0";
				sortType = "ASC,extension ASC";
				break;
			case 7:
				orderBy = "extension+ 0";
				sortType = "DESC,extension DESC";
				break;
			default:
				break;
			}

			// orderBy and sortType are pasted into the SQL, so they must only come from the fixed
			// cases above.
			String sql = "SELECT item_id, file_name, file_type, dir_name, thumbnail, extension, size, is_locked, is_favorite, is_protected, modify_date, playlist_no FROM item_info WHERE dir_name = ? ORDER BY " + orderBy + " " + sortType + ";";
			Logger.d(sql);
			ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, new String[]{currentFolder});

			//add cursor count
			fileTypes = new int[cursor.getCount()+1];
			filePaths = new String[cursor.getCount()+1];
			itemIds = new int[cursor.getCount()+1];
			isSelected = new boolean[cursor.getCount()+1];
			imageList = new ArrayList<String>();
			while (cursor.moveToNext()) {
				// Check locked item
				if (cursor.getInt(7) == 1) { // IS_LOCKED column
					myCollectionAdapter.lockedItemIds.add(cursor.getInt(0)); // ITEM_ID column
				}

				// Check condition
				if (cursor.getInt(7) == 0 // IS_LOCKED column
						|| !preferences.getBoolean("key_is_locked", true)) {
					MyCollectionData item = new MyCollectionData();
					String filePath = cursor.getString(3) + File.separator + cursor.getString(1);
					// Rows whose file is gone are skipped without advancing i, so array index i
					// stays equal to list position.
					if (new File(filePath).exists()) {
						item.setItemIdData(cursor.getInt(0)); // ITEM_ID column
						item.setFileNameData(cursor.getString(1)); // FILE_NAME column
						item.setFileDateData(cursor.getString(10)); // MODIFY_DATE column
						item.setFileSizeData(MyUtil.getFileSize(cursor.getLong(6))); // SIZE column
						item.setFileCountData(""); // for Directory
						item.setLockData(cursor.getInt(7)); // IS_LOCKED column
						item.setFavoriteData(cursor.getInt(8)); // IS_FAVORITE column
						item.setProtectData(cursor.getInt(9)); // IS_PROTECTED column
						// The type decides the icon and extras. Type 1 gets the folder icon and
						// its entry count. Type 2 gets its stored thumbnail when there is one and
						// key_video_thumbnail (default true) allows it. Type 4 is also recorded in
						// imageList. Types 2 to 5 take part in the dog-ear check.
						switch (cursor.getInt(2)) { // FILE_TYPE column
						case 1:
							item.setThumbnailData(BitmapFactory.decodeResource(getResources(), R.drawable.file_folder)); // Directory
							item.setFileSizeData(""); // for Directory
							item.setFileCountData("(" + getFileCount(filePath) + ")"); // for Directory
							break;
						case 2:
							if (cursor.getBlob(4) != null // THUMBNAIL Column
									&& preferences.getBoolean("key_video_thumbnail", true)) {
								BitmapFactory.Options options = new BitmapFactory.Options();
								item.setThumbnailData(BitmapFactory.decodeByteArray(cursor.getBlob(4), 0,
										cursor.getBlob(4).length, options));
							} else {
								item.setThumbnailData(BitmapFactory.decodeResource(getResources(),
										MyUtil.getFileIcon(filePath)));
							}
							addDogEarFile(filePath, cursor.getInt(0));// check dogear file
							break;
						case 3:
							item.setThumbnailData(BitmapFactory.decodeResource(getResources(),
									MyUtil.getFileIcon(filePath)));
							addDogEarFile(filePath, cursor.getInt(0));// check dogear file
							break;
						case 4:
							item.setThumbnailData(BitmapFactory.decodeResource(getResources(),
									MyUtil.getFileIcon(filePath)));
							imageList.add(filePath);
							addDogEarFile(filePath, cursor.getInt(0));// check dogear file
							break;
						case 5:
							item.setThumbnailData(BitmapFactory.decodeResource(getResources(),
									MyUtil.getFileIcon(filePath)));
							addDogEarFile(filePath, cursor.getInt(0));// check dogear file
							break;
						case 6:
							item.setThumbnailData(BitmapFactory.decodeResource(getResources(),
									MyUtil.getFileIcon(filePath)));
							break;
						case 7:
							item.setThumbnailData(BitmapFactory.decodeResource(getResources(),
									MyUtil.getFileIcon(filePath)));
						default:
							item.setThumbnailData(BitmapFactory.decodeResource(getResources(),
									MyUtil.getFileIcon(filePath)));
							break;
						}
						objects.add(item);
						fileTypes[i] = cursor.getInt(2); // FILE_TYPE Column
						filePaths[i] = filePath; // DIR_NAME + FILE_NAME
						itemIds[i] = cursor.getInt(0); // ITEM_ID Column
						// favorite item
						if (cursor.getInt(8) == 1) { // IS_FAVORITE Column
							myCollectionAdapter.favoriteItemIds.add(cursor.getInt(0)); // ITEM_ID Column
						}
						// protected item
						if (cursor.getInt(9) == 1) { // IS_PROTECTED Column
							myCollectionAdapter.protectedItemIds.add(cursor.getInt(0)); // ITEM_ID Column
						}
						i++;
					}
				}
			}
			cursor.close();

			handler.sendEmptyMessage(0);
			return;
		}
	}

	/**
	 * Handles taps on list rows. In edit mode a tap toggles either the favorite or the selection;
	 * otherwise it opens the row according to its type. position indexes the parallel arrays
	 * directly.
	 */
	class ClickEvent implements AdapterView.OnItemClickListener {
		/**
		 * Keeps the tapped position so that the OK callbacks of the archive dialogs can read the
		 * row later.
		 */
		private int _position;

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			_position = position;
			if (myCollectionAdapter.isEdit) {
				// clickFavorite marks this tap as a star tap. It is reset afterwards, so the next
				// tap on the row toggles the selection instead.
				if (myCollectionAdapter.clickFavorite) {
					ImageView favorite = (ImageView)view.findViewById(R.id.favorite);
					if(myCollectionAdapter.favoriteItemIds.indexOf(itemIds[position]) == -1){
						favorite.setImageResource(R.drawable.favorite_on);
						myCollectionAdapter.favoriteItemIds.add(itemIds[position]);
						updateFavorite(itemIds[position], 1);
						//LogEvent
						setLogEvent(Constants.FIREBASE_LOG_MC_STAR);
					}else{
						favorite.setImageResource(R.drawable.favorite_off);
						// indexOf returns an int, so remove(int) drops the entry at that index
						// rather than looking for an equal Integer.
						myCollectionAdapter.favoriteItemIds.remove(myCollectionAdapter.favoriteItemIds.indexOf(itemIds[position]));
						updateFavorite(itemIds[position], 0);
					}
					myCollectionAdapter.clickFavorite = false;
				} else {
					ImageView edit = (ImageView)view.findViewById(R.id.edit);
					if(!isSelected[position]){
						isSelected[position] = true;
						myCollectionAdapter.selectedItemIds.add(itemIds[position]);
						edit.setImageResource(R.drawable.edit_on);
						editCnt++;
					}else{
						isSelected[position] = false;
						// Same as for favorites: the index of the id is removed, and editCnt then
						// follows the change.
						myCollectionAdapter.selectedItemIds.remove(myCollectionAdapter.selectedItemIds.indexOf(itemIds[position]));
						edit.setImageResource(R.drawable.edit_off);
						editCnt--;
					}
					setActionPanelEnable();
				}
			} else {
				Intent intent = null;
				switch (fileTypes[position]) {
				case 1:
					// Entering a folder only changes currentFolder and reloads; onKeyUp climbs
					// back out.
					currentFolder = filePaths[position];
					reloadMyCollection();
					break;
				case 2:
					intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
					intent.putExtra("key_file_path", filePaths[position]);
					intent.putExtra("key_item_id", itemIds[position]);
					// The opened file is saved as the dog-ear before the player starts, so the
					// next load marks it.
					saveFilePath(filePaths[position]);
					setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_VIDEO_FROM_WHERE);
					break;
				case 3:
					intent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
					intent.putExtra("key_file_path", filePaths[position]);
					intent.putExtra("key_item_id", itemIds[position]);
					saveFilePath(filePaths[position]);
					setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_MUSIC_FROM_WHERE);
					break;
				case 4:
					intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
					// The whole folder's image list goes along with the tapped path.
					intent.putStringArrayListExtra("key_image_list", imageList);
					intent.putExtra("key_file_path", filePaths[position]);
					saveFilePath(filePaths[position]);
					setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_PHOTO_FROM_WHERE);
					break;
				case 5:
					File file = new File(filePaths[position]);
					intent = new Intent(Intent.ACTION_VIEW);
					// Documents open in another app through a file Uri, with the MIME type picked
					// by extension: pdf, xls or xlsx, ppt or pptx, and anything else as
					// text/plain.
					if(MyUtil.getExtension(file.getName()).equals("pdf")){
						intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/pdf");
						setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_PDF_FROM_WHERE);
					}else if(MyUtil.getExtension(file.getName()).equals("xls") || MyUtil.getExtension(file.getName()).equals("xlsx")){
						intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.ms-excel");
						setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_EXCEL_FROM_WHERE);
					}else if(MyUtil.getExtension(file.getName()).equals("ppt") || MyUtil.getExtension(file.getName()).equals("pptx")){
						intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.ms-powerpoint");
						setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_POWERPOINT_FROM_WHERE);
					}else{
						intent.setDataAndType(Uri.parse("file://" + file.getPath()), "text/plain");
						setSelectLogEvent(DisplayID.MYCOLLECTION.getId(), Constants.SELECT_CONTENT_TEXT_FROM_WHERE);
					}
					saveFilePath(filePaths[position]);
					break;
				case 6:
					new AlertDialog.Builder(MyCollectionActivity.this)
						.setTitle(R.string.are_you_sure_decompress)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setLogEvent(Constants.FIREBASE_LOG_MC_UNFREEZ);
								decompressingDialog = new ProgressDialog(MyCollectionActivity.this);
								decompressingDialog.setMessage(getString(R.string.decompressing_the_file));
								decompressingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								decompressingDialog.setCancelable(false);
								decompressingDialog.setCanceledOnTouchOutside(false);
								decompressingDialog.show();

								// Reads _position rather than position, because this callback runs
								// later, when the dialog's OK is pressed.
								decompressPath  = filePaths[_position];
								Thread thread = new Thread(new ItemDecompress());
								thread.start();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.setCancelable(false)
						.show();
					break;
				case 7:
					new AlertDialog.Builder(MyCollectionActivity.this)
						.setTitle(R.string.are_you_sure_decompress)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setLogEvent(Constants.FIREBASE_LOG_MC_UNFREEZ);
								decompressingDialog = new ProgressDialog(MyCollectionActivity.this);
								decompressingDialog.setMessage(getString(R.string.decompressing_the_file));
								decompressingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								decompressingDialog.setCancelable(false);
								decompressingDialog.setCanceledOnTouchOutside(false);
								decompressingDialog.show();

								decompressPath  = filePaths[_position];
								Thread thread = new Thread(new ItemDecompressRar());
								thread.start();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.setCancelable(false)
						.show();

					break;
				default:
					break;
				}

				if (intent != null) {
					// A failure to start, such as no app being able to handle the document type,
					// shows an alert instead of ending the screen.
					try{
						startActivity(intent);
					}catch (Exception e){
						new AlertDialog.Builder(MyCollectionActivity.this)
							.setTitle(R.string.my_collection_preview_alert_title)
							.setMessage(R.string.my_collection_preview_alert_message)
							.setPositiveButton("OK", null)
							.show();
					}
				}
			}
		}
	}

	/**
	 * Sets is_favorite for one row by its id. It is called on the main thread right after the star
	 * image and favoriteItemIds change, so the list and the table agree without a reload.
	 */
	private void updateFavorite(int itemId, int isFavorite) {
		String sql = "UPDATE item_info SET is_favorite = " + isFavorite + " WHERE item_id = '" + itemId + "';";
		Logger.d(sql);
		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(sql);
	}

	/*
	 * do the thread to move files
	 */
	private class ItemMove implements Runnable {
		/**
		 * Moves the selected items from currentFolder into moveToFolder. In a first pass, if any
		 * target name already exists on disk, nothing moves and moveHandler reports the clash.
		 */
		@Override
		public void run() {
			File from;
			File to;
			for(int i=0; i<isSelected.length; i++){
				if(isSelected[i]){
					from = new File(filePaths[i]);
					to = new File(moveToFolder + File.separator + from.getName());
					if(to.exists()){
						isNotUnique = true;
						moveHandler.sendEmptyMessage(0);
						return;
					}
				}
			}

			ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
			SQLiteDatabase wdb, rdb;
			String count_sql;
			Cursor count_cursor;
			int count;
			// The second pass works from the table by the selected ids, not from the arrays.
			String targetItemIds = getTargetItemIds();
			String sql = "SELECT file_name, file_type FROM item_info WHERE item_id IN (" + targetItemIds + ");";
			Logger.d(sql);
			rdb = dbHelper.getReadableDatabase();
			Cursor cursor = rdb.rawQuery(sql, null);
			while(cursor.moveToNext()){
				from = new File(currentFolder + File.separator + cursor.getString(0));
				to = new File(moveToFolder + File.separator + cursor.getString(0));

				count_sql = "SELECT COUNT(*) FROM item_info WHERE file_name = ? AND dir_name = ?;";
				count_cursor = rdb.rawQuery(count_sql, new String[]{cursor.getString(0), to.getParent()});
				count_cursor.moveToLast();
				count = count_cursor.getInt(0);
				count_cursor.close();
				//add cursor item when check file for move
				if(count > 0){
					// A row already at the destination skips only this item. The handler is told
					// now, and told again at the end.
					isNotUnique = true;
					moveHandler.sendEmptyMessage(0);
					continue;
				}

				// For a folder, the rows and files of all its descendants move first, then the
				// folder's own row and the folder itself.
				if(cursor.getInt(1) == 1){
					recursivelyMove(from, to);
				}

				sql = "UPDATE item_info SET dir_name = ?, playlist_no = 9999 WHERE file_name = ? AND dir_name = ?;";
				Logger.d(sql);
				wdb = dbHelper.getWritableDatabase();
				wdb.execSQL(sql, new Object[]{to.getParent(), from.getName(), from.getParent()});
				from.renameTo(to);
			}
			cursor.close();

			// A 300 ms pause before the final message, the same pause the other worker threads
			// use.
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			moveHandler.sendEmptyMessage(0);
		}
	}

	/*
	 * do the thread to copy files
	 */
	private class ItemCopy implements Runnable {
		/**
		 * Copies each selected item into copyToFolder. A clash never stops a copy: " copy" is
		 * added before the extension until the name is free, so clip.mp4 becomes clip copy.mp4,
		 * then clip copy copy.mp4.
		 */
		@Override
		public void run() {
			File from;
			File to;
			String targetItemIds = getTargetItemIds();
			String sql = "SELECT item_id, file_name, file_type, dir_name, thumbnail, extension, size, is_locked, is_favorite, is_protected, modify_date, playlist_no FROM item_info WHERE item_id IN (" + targetItemIds + ");";
			Logger.d(sql);
			ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext()){
				from = new File(currentFolder + File.separator + cursor.getString(1));
				to = new File(copyToFolder + File.separator + cursor.getString(1));
				while(to.exists()){
					String ext = "";
					if(cursor.getInt(2) != 1){
						ext = "." + MyUtil.getExtension(to.getPath());
					}
					String withoutExt = MyUtil.replaceLast(to.getPath(), ext, "");
					to = new File(withoutExt + " copy" + ext);
				}

				recursivelyCopy(from, to);
			}
			cursor.close();

			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			copyHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Deletes the selected items that are not protected, rows first and then files on disk. A
	 * protected item, or a folder holding a protected row at any depth, is left in place and
	 * counted in cnt.
	 */
	private class ItemDelete implements Runnable{
		@Override
		public void run() {
			long cnt = 0;
			int j = 0;
			String targetItemIds = "";
			File[] files = new File[myCollectionAdapter.selectedItemIds.size()];
			ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
			for(int i=0; i<isSelected.length; i++){
				if(isSelected[i]){
					if(myCollectionAdapter.protectedItemIds.indexOf(itemIds[i]) != -1){
						cnt = cnt + 1;
					}else{
						if(fileTypes[i] == 1) {
							// substring(4) drops the leading " OR ", which gives "dir_name LIKE ?
							// OR dir_name = ?". With /x/App/F as the folder, this matches rows
							// directly in F and rows under /x/App/F/ at any depth.
							String con = " OR dir_name LIKE ? OR dir_name = ?";
							String sql = "SELECT COUNT(*) FROM item_info WHERE (" + con.substring(4, con.length()) + ") AND is_protected = 1;";
							Logger.d(sql);
							SQLiteDatabase rdb = dbHelper.getReadableDatabase();
							Cursor cursor = rdb.rawQuery(sql, new String[]{filePaths[i] + File.separator + "%", filePaths[i]});
							cursor.moveToLast();
							cnt = cnt + cursor.getLong(0);
							if(cursor.getLong(0) == 0){
								//ID集約
								if(targetItemIds.equals("")){
									targetItemIds = "" + itemIds[i];
								}else{
									targetItemIds = targetItemIds + "," + itemIds[i];
								}

								// A folder kept because of protection leaves its files slot null,
								// and j still advances past it.
								files[j] = new File(filePaths[i]);
							}
						}else{
							//ID集約
							if(targetItemIds.equals("")){
								targetItemIds = "" + itemIds[i];
							}else{
								targetItemIds = targetItemIds + "," + itemIds[i];
							}

							files[j] = new File(filePaths[i]);
						}
						j++;
					}
				}
			}

			//プロテクトされているのを操作している場合ダイアローグ表示
			if(cnt > 0){
				isProtected = true;
				deleteHandler.sendEmptyMessage(0);
				// With nothing left to delete, the thread stops after the notice. Otherwise it
				// carries on and posts a second message at the end for the reload.
				if(targetItemIds.equals("")){
					return;
				}
			}

			// The selected rows are deleted first; the rows of a folder's descendants are deleted
			// in the loop below.
			String sql = "DELETE  FROM item_info WHERE item_id IN (" + targetItemIds + ");";
			Logger.d(sql);
			SQLiteDatabase wdb  = dbHelper.getWritableDatabase();
			wdb.execSQL(sql);

			//物理削除
			for(File file : files){
				if(file != null){
					if(file.isDirectory()){
						// The rows of everything below the folder go with it
						wdb.delete("item_info", "dir_name = ? OR dir_name LIKE ?",
								new String[]{file.getPath(), file.getPath() + File.separator + "%"});
						recursivelyFileDelete(file);
					}
					// A folder can be removed once recursivelyFileDelete has emptied it; for a
					// file, this is the only delete.
					file.delete();
				}
			}
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			deleteHandler.sendEmptyMessage(0);
		}
	}

	/*
	 * Request 1 : Move
	 * 		  2 : Copy
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker result other than RESULT_OK, such as a back press, starts nothing.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The destination is stored before the thread starts, because ItemMove reads
				// moveToFolder.
				moveToFolder = data.getStringExtra("key_selected_folder");
				movingDialog = new ProgressDialog(this);
				movingDialog.setMessage(getString(R.string.moving_files));
				movingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				movingDialog.setCancelable(false);
				movingDialog.setCanceledOnTouchOutside(false);
				movingDialog.show();
				Thread moveThread = new Thread(new ItemMove());
				moveThread.start();
				break;
			case 2:
				// The destination is stored before the thread starts, because ItemCopy reads
				// copyToFolder.
				copyToFolder = data.getStringExtra("key_selected_folder");
				copyingDialog = new ProgressDialog(this);
				copyingDialog.setMessage(getString(R.string.copying_files));
				copyingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				copyingDialog.setCancelable(false);
				copyingDialog.setCanceledOnTouchOutside(false);
				copyingDialog.show();
				Thread copyThread = new Thread(new ItemCopy());
				copyThread.start();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reloads when the user returns from a player or another screen, since files and rows may
		// have changed there.
		reloadMyCollection();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back climbs one folder at a time and leaves for the main screen only from the app's
		// root, found by comparing against the rebuilt root path string. Every back press is
		// consumed.
		boolean eventConsumed = false;
		String SD_PATH = Environment.getExternalStorageDirectory().getPath();
		String folderPath = SD_PATH + File.separator + getString(R.string.app_name);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentFolder.equals(folderPath)) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				currentFolder = new File(currentFolder).getParent();
				reloadMyCollection();
			}
			eventConsumed = true;
		}
		return eventConsumed;
	}

	// Front has moved
	@Override
	protected void onStart() {
		// The analytics session opened here is closed in onStop, so each visible period is one
		// session.
		super.onStart();
		Logger.heap();

		//Flurry Agent setting
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		//Screen
		FlurryAgent.logEvent("マイコレクション");
	}

	// FG has moved to other
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyUtil.cleanupView(findViewById(R.id.activity_root));
	}

	/*
	 * Advertisement
	 */
	private void getScripts(String key, String url){
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, EntityUtils.toString(response.getEntity(), "UTF-8"));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs getScripts on the background thread that AsyncTask gives doInBackground, saving the
	 * text under key_wall_ad_type.
	 */
	private class AsyncHttpRequest extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			getScripts("key_wall_ad_type", "http://ads.example/clipbox/android/wall_ad_type.txt");
			return null;
		}
	}
}
