/*
 * Searches the item_info table for non-folder entries whose file name contains the typed word,
 * lists them, and opens the tapped one in a player, a viewer or an external app. Pressing Enter in
 * the search bar shows a spinner and starts a SearchStart thread. That thread fills the static
 * result fields and sends an empty message to a static SearchResultHandler, which binds the list
 * on the main thread and dismisses the spinner. ClickEvent then reads the parallel fileTypes and
 * filePaths arrays, which the thread fills in the same order as the listed rows.
 */
package jp.co.raldetia.clipbox4Gp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import jp.co.raldetia.clipbox4Gp.adapter.SearchResultAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Constants;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.SearchResultData;

public class SearchActivity extends AbstractActivity {

	/**
	 * Static so that the static SearchResultHandler and the search thread can reach the dialog,
	 * results, list and current handler without holding the activity.
	 */
	private static ProgressDialog progressDialog;
	private static ArrayList<SearchResultData> objects;
	private static ListView listView;
	private static Handler handler;
	private SharedPreferences preferences;
	private EditText searchText;
	private String searchWord;
	/**
	 * Parallel to the listed rows: entry k holds the type and full path of list position k.
	 */
	private int fileTypes[];
	private String filePaths[];
	/**
	 * Paths of every type-4 result, handed to the image viewer so it can page through them.
	 */
	private ArrayList<String>imageList;
	/**
	 * Full paths of locked type-1 rows, filled only when the lock preference is on.
	 */
	private ArrayList<String>lockedFolders;
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Colours the action bar and clears only the show-home display flag, leaving the other
		// options as they are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar actionBar = getActionBar();
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.color.action_bar));
			actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
					R.color.action_bar_split));
			getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		}

		// ビューを表示
		setContentView(R.layout.activity_search);

		// 3.0以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			// ActionBarにアイコンを表示
			getActionBar().setDisplayHomeAsUpEnabled(true);

		}

		// フィールドを初期化
		progressDialog = null;
		// Resetting the statics matters most for handler: once it no longer refers to an earlier
		// instance's handler, that handler's results are ignored by its own identity check.
		objects = null;
		listView = null;
		handler = null;      
		
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        listView = (ListView) findViewById(R.id.search_result);
        listView.setOnItemClickListener(new ClickEvent());
        searchText = (EditText) findViewById(R.id.search_bar);
        searchText.setOnKeyListener(new View.OnKeyListener() {
             @Override
             public boolean onKey(View v, int keyCode, KeyEvent event) {
               	// Only the key-up of Enter acts, so one press starts one search instead of one for
               	// the down event and one for the up event.
               	if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	            	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	                 
               
	                // Blank input, or input made only of spaces, just hides the keyboard, yet the
	                // Enter key is still consumed.
	                if (searchText.getText().toString().trim() != null &&
	                		searchText.getText().toString().trim().length() != 0 ) {
	                    searchWord = searchText.getText().toString().trim();
	                    //ダイアログ表示
	                	progressDialog = new ProgressDialog(SearchActivity.this);
	                	progressDialog.setMessage(getString(R.string.searching));
	                	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                	// The spinner cannot be dismissed by the user; only SearchResultHandler
	                	// dismisses it when results arrive.
	                	progressDialog.setCancelable(false);
	                	progressDialog.setCanceledOnTouchOutside(false);
	                	progressDialog.show();
	                    
	            		// Must be assigned before SearchStart is constructed, because SearchStart
	            		// captures the current handler in a field initializer.
	            		handler = new SearchResultHandler(SearchActivity.this);
	                    Thread thread = new Thread(new SearchStart());
	                    thread.start();
	                 }
	                 return true;
               }
               return false;
             }
        });       
    }
        
	/**
	 * Runs on the search thread. It appends dir_name plus separator plus file_name for each locked
	 * type-1 row, so lockedFolders must already be a fresh list.
	 */
	private void getLockedFolders() {
		
 		String sql = "SELECT " +
 					 "item_id, " +
 					 "file_name, " +
 					 "file_type, " +
 					 "dir_name, " +
 					 "thumbnail, " +
 					 "extension, " +
 					 "size, " +
 					 "is_locked, " +
 					 "is_favorite, " +
 					 "is_protected, " +
 					 "modify_date, " +
 					 "playlist_no " +
 					 "FROM item_info " +
					 "WHERE file_type = 1 " +
 					 "AND is_locked = 1;";
 					 
 		Logger.d(sql);
 		ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
 		Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
 		while (c.moveToNext()) {

			// Column 3 is dir_name and column 1 is file_name, so dir "/sd/clips" and name "old"
			// give "/sd/clips/old".
			String filePath = c.getString(3) + File.separator + c.getString(1);
 			lockedFolders.add(filePath);
 		}
 		c.close();
 	}
	
	/**
	 * A path inside a locked folder, at any depth, is hidden; the separator is added so that a
	 * sibling folder whose name merely starts the same way is not. After that, the file must also
	 * exist.
	 */
	private boolean canShow(String path) {
		
		for (int i=0; i<lockedFolders.size(); i++) {
			if (path.startsWith(lockedFolders.get(i) + File.separator)) {
				return false;
			}
		}
		// With the lock preference off, the list is empty and only the file's existence decides.
		return (new File(path)).exists();
	}	
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, not only for home.
		switch (item.getItemId()) {

		case android.R.id.home:

			// メイン 画面に戻る
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// If MainActivity is already in the back stack, the activities above it are finished
			// rather than a second copy being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		default:
			break;
		}
		return true;
	}

	// ==========================================================================
	// 画面の状態遷移
	// ==========================================================================
	// ----------------------------------------------------------------
	// onStart
	// ----------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
		Logger.heap();
	}

	// ----------------------------------------------------------------
	// onStop
	// ----------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();
	}

	// ----------------------------------------------------------------
	// onDestroy
	// ----------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyUtil.cleanupView(findViewById(R.id.activity_root));
	}
    
    class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){                   	 

        	Intent intent = null;
			// Position indexes the parallel arrays directly. This holds because they and the
			// adapter's list were filled from the same kept rows in the same order.
			switch (fileTypes[position]) {
			
			// Types 2, 3 and 4 go to the in-app video player, music player and image viewer; each
			// gets the same path and source extras.
			case 2:
				
				intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
				intent.putExtra("key_file_path", filePaths[position]);
				intent.putExtra("key_from_activity", 6);
				setSelectLogEvent(Constants.DisplayID.IN_APP_SEARCH.getId(),
						Constants.SELECT_CONTENT_VIDEO_FROM_WHERE);
				break;
				
			case 3:

				intent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
				intent.putExtra("key_file_path", filePaths[position]);
				intent.putExtra("key_from_activity", 6);
				setSelectLogEvent(Constants.DisplayID.IN_APP_SEARCH.getId(),
						Constants.SELECT_CONTENT_MUSIC_FROM_WHERE);
				break;
			
			case 4:
				
				intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
				intent.putStringArrayListExtra("key_image_list", imageList);
				intent.putExtra("key_file_path", filePaths[position]);
				intent.putExtra("key_from_activity", 6);
				setSelectLogEvent(Constants.DisplayID.IN_APP_SEARCH.getId(),
						Constants.SELECT_CONTENT_PHOTO_FROM_WHERE);
				break;

			// For type 5 the MIME type comes from the extension; for example "plan.pptx" is sent
			// as PowerPoint, and any unlisted extension as text/plain.
			case 5:

				File file = new File(filePaths[position]);
				intent = new Intent(Intent.ACTION_VIEW);
				
				if (MyUtil.getExtension(file.getName()).equals("pdf")) {
					
					intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/pdf");
					setSelectLogEvent(Constants.DisplayID.IN_APP_SEARCH.getId(),
							Constants.SELECT_CONTENT_PDF_FROM_WHERE);
					
				} else if (MyUtil.getExtension(file.getName()).equals("xls") ||
						   MyUtil.getExtension(file.getName()).equals("xlsx")) {
					
					intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.ms-excel");
					setSelectLogEvent(Constants.DisplayID.IN_APP_SEARCH.getId(),
							Constants.SELECT_CONTENT_EXCEL_FROM_WHERE);
					
				} else if (MyUtil.getExtension(file.getName()).equals("ppt") ||
						   MyUtil.getExtension(file.getName()).equals("pptx")) {
					
					intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.ms-powerpoint");
					setSelectLogEvent(Constants.DisplayID.IN_APP_SEARCH.getId(),
							Constants.SELECT_CONTENT_POWERPOINT_FROM_WHERE);
					
				} else {
					
					intent.setDataAndType(Uri.parse("file://" + file.getPath()), "text/plain");
					setSelectLogEvent(Constants.DisplayID.IN_APP_SEARCH.getId(),
							Constants.SELECT_CONTENT_TEXT_FROM_WHERE);
				}
				break;
			}
			
			// Types without a case here leave intent null, so tapping them opens nothing.
			if (intent != null) {
				startActivity(intent);
			} 
        }
    }
    
	private static class SearchResultHandler extends Handler {

		private Context mContext;

		/**
		 * The implicit Handler constructor binds to the looper of the creating thread. It is built
		 * in the key listener on the main thread, so handleMessage runs where views may be
		 * touched.
		 */
		private SearchResultHandler(Context context) {
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg) {

			// A search begun by a screen that has since been made anew (a turn) has no list or
			// dialog left to fill.
			if (this != handler) {
				return;
			}
			SearchResultAdapter searchResultAdapter = new SearchResultAdapter(mContext, objects);
			listView.setAdapter(searchResultAdapter);
			progressDialog.dismiss();
			// An empty result still replaces the list with an empty adapter, then shows a notice
			// whose OK button only closes it.
			if (objects.size() == 0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				alertDialogBuilder.setTitle(R.string.search_results);
				alertDialogBuilder.setMessage(R.string.not_found);
				alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
	}     
    
    /**
     * Runs on a worker thread; it queries the database, decodes thumbnails and finally posts one
     * message back.
     */
    private class SearchStart implements Runnable {
		// The handler and list of the screen that began this search. A screen made anew meanwhile
		// resets the static ones for itself.
		private final Handler resultHandler = handler;
		/**
		 * A new list for each search, so a later search never adds to an earlier one's rows.
		 */
		private final ArrayList<SearchResultData> found = new ArrayList<SearchResultData>();

		@Override
		public void run() {
			// Published at the start, since the handler reads the static objects field when the
			// message arrives.
			objects = found;
			SearchResultData item = null;
			imageList = new ArrayList<String>();
			lockedFolders = new ArrayList<String>();
			String whereLocked = "";
			
	        // The lock preference defaults to on when unset.
	        if (preferences.getBoolean("key_is_locked", true)) {
	        	
	        	// With the lock preference on, the clause becomes "WHERE file_type <> 1 AND
	        	// is_locked = 0 AND file_name LIKE ?".
	        	whereLocked = " AND is_locked = 0";
	        	getLockedFolders();
	        }
			
			String sql = "SELECT " +
					 "item_id, " +
					 "file_name, " +
					 "file_type, " +
					 "dir_name, " +
					 "thumbnail, " +
					 "extension, " +
					 "size, " +
					 "is_locked, " +
					 "is_favorite, " +
					 "is_protected, " +
					 "modify_date, " +
					 "playlist_no " +
					 "FROM item_info " +
					 "WHERE file_type <> 1" + whereLocked + " " +
					 "AND file_name LIKE ?;";			
			
			Logger.d(sql);
	
			ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());	
			// 検索語はバインド引数で渡す
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, new String[] { "%" + searchWord + "%" });

	        // Sized from the raw row count plus one. Rows dropped by canShow leave trailing slots
	        // unused; for example, 3 rows with one missing file give arrays of 4 with slots 0 and
	        // 1 filled.
	        fileTypes = new int[c.getCount()+1];
	        filePaths = new String[c.getCount()+1];
			int i = 0;
			
			while (c.moveToNext()) {
				
				item = new SearchResultData();
				
				String filePath = c.getString(3) + File.separator + c.getString(1);
				
	            // A skipped row does not advance i, which keeps the arrays aligned with found.
	            if (!canShow(filePath)) {
	    			continue;
	            }
				
				switch (c.getInt(2)) {
	
					case 1:
						item.setThumbnailData(BitmapFactory.decodeResource(getResources(), R.drawable.file_folder));
						break;
				
					case 2:
						
						// A stored video thumbnail is decoded only if the blob is present and the
						// video-thumbnail preference, which defaults to on, allows it; otherwise
						// an icon chosen from the path is used.
						if (c.getBlob(4) != null && preferences.getBoolean("key_video_thumbnail", true)) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							item.setThumbnailData(BitmapFactory.decodeByteArray(c.getBlob(4), 0, c.getBlob(4).length, options));
						} else {
							item.setThumbnailData(BitmapFactory.decodeResource(getResources(), MyUtil.getFileIcon(filePath)));
						}
						
						break;
						
					case 3:
						item.setThumbnailData(BitmapFactory.decodeResource(getResources(), MyUtil.getFileIcon(filePath)));
						break;
	
					case 4:
						item.setThumbnailData(BitmapFactory.decodeResource(getResources(), MyUtil.getFileIcon(filePath)));
						// Only type 4 results are collected for the image viewer's list.
						imageList.add(filePath);
						break;
	
					case 5:
						item.setThumbnailData(BitmapFactory.decodeResource(getResources(), MyUtil.getFileIcon(filePath)));
						break;
	
					case 6:
						item.setThumbnailData(BitmapFactory.decodeResource(getResources(), MyUtil.getFileIcon(filePath)));
						break;
								
					// Type 7 and any unlisted type both end with the icon chosen from the path.
					case 7:
						item.setThumbnailData(BitmapFactory.decodeResource(getResources(), MyUtil.getFileIcon(filePath)));
	
					default:
	
						item.setThumbnailData(BitmapFactory.decodeResource(getResources(), MyUtil.getFileIcon(filePath)));
						break;
				}

				item.setFileNameData(c.getString(1));
				item.setFilePathData(filePath);
				// Column 10 is modify_date, shown as stored; column 6 is size, formatted by
				// MyUtil.
				item.setFileDateData(c.getString(10));
				item.setFileSizeData(MyUtil.getFileSize(c.getLong(6)));
				
				found.add(item);	

	            fileTypes[i] = c.getInt(2);
	            filePaths[i] = filePath;
	            i++;
	            
			}
			c.close();
			
			// Sends to the handler captured at construction. If the screen has been recreated
			// since, that handler no longer matches the static one and drops the message.
			resultHandler.sendEmptyMessage(0);
		}
	}
}
