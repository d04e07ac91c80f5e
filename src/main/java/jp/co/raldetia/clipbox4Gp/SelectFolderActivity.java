/*
 * Lets the user browse folders recorded in item_info one level per screen and return the shown
 * folder as the target of a move, copy or other pick. A row is listed only when the path it names
 * exists on storage, and a new folder is made both with File.mkdir and as an item_info row. Each
 * folder tap starts a new instance for the child path with the same mode and id extras. A
 * RESULT_OK from any child is passed up through onActivityResult until the first picker finishes.
 * The key_request_code extra, kept in fromCode, picks the menu label and the logged events; the
 * select item returns the current path in every mode.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.SelectFolderAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Constants;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.SelectFolderData;

public class SelectFolderActivity extends AbstractActivity {

    /**
     * Names by list position, written only for rows kept by the existence check, so they stay
     * aligned with objects.
     */
    private String[] fileNames;
    private List<SelectFolderData> objects;
    /**
     * Helper and cursor are kept as fields because onPause closes both.
     */
    private ClipboxDBHelper dbHelper;
    private Cursor cursor;
    private SharedPreferences preferences;
    private String currentFolder;
    /**
     * Mode from key_request_code, 0 when absent; it is also the request code for child pickers.
     */
    private int fromCode;
    private EditText newFolderName;
    /**
     * Comma-separated ids of the items being moved, or null; forwarded to each child so those rows
     * are never offered as targets.
     */
    private String targetItemIds;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
            actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_split));
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }

        setContentView(R.layout.activity_select_folder);

        // From Honeycomb on, the home icon acts as an up button, handled in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ホームボタンを戻るボタンとして表示する
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final Intent intent = getIntent();
        final String SD_PATH = Environment.getExternalStorageDirectory().getPath();
        // Default root: the app-name folder directly under the external storage directory.
        String folderPath = SD_PATH + File.separator + getString(R.string.app_name);

        fromCode = intent.getIntExtra("key_request_code", 0);

        // カレントフォルダ設定
        if (intent.getStringExtra("key_current_folder") != null) {
            currentFolder = intent.getStringExtra("key_current_folder");
            // Shows the last path segment, so ".../A/Work" is titled "Work".
            setTitle(new File(currentFolder).getName());
        } else {
            currentFolder = folderPath;
        }

        // ルートフォルダの場合はアプリ名のかわりにマイコレクションと表示する
        if (new File(currentFolder).getName().equals(getString(R.string.app_name))) {
            setTitle(R.string.my_collection);
        }

        // 移動対象となる項目のIDのリスト
        targetItemIds = intent.getStringExtra("key_item_ids");

        // クエリ作成
        String queryIsLocked = "";
        // The preference defaults to true, so locked folders stay hidden unless it has been set to
        // false.
        if (preferences.getBoolean("key_is_locked", true)) {
            queryIsLocked = " AND is_locked = 0";
        }

        String query = "";
        if (targetItemIds != null) {
            // toIdList keeps only numeric tokens, so "4,x,9" adds " AND item_id NOT IN (4,9)".
            query =  " AND item_id NOT IN (" + toIdList(targetItemIds) + ")";
        }

        final String SELECT_SQL = "SELECT file_name,dir_name FROM item_info WHERE file_type = 1 AND dir_name = ?" +
                queryIsLocked + query + " " +
                "ORDER BY file_name ASC;";

        Logger.d(SELECT_SQL);

        dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
        // Binding currentFolder matches only rows whose dir_name equals it, so only direct
        // children are listed.
        cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_SQL, new String[] { currentFolder });

        fileNames = new String[cursor.getCount() + 1];
        objects = new ArrayList<SelectFolderData>();

        int i = 0;
        while (cursor.moveToNext()) {
            // Joins the two selected columns, dir_name and file_name, into the path checked on
            // storage.
            final String filePath = cursor.getString(1) + File.separator + cursor.getString(0);

            // Rows whose path is missing on storage are skipped, and i advances only for kept
            // rows, so fileNames and objects keep matching positions.
            if(new File(filePath).exists()) {
                SelectFolderData item = new SelectFolderData();

                item.setTextData(cursor.getString(0));

                fileNames[i] = cursor.getString(0);
                objects.add(item);
                i++;
            }
        }

        SelectFolderAdapter adapter = new SelectFolderAdapter(this, objects);
        ListView lv = (ListView) findViewById(R.id.folder_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new ClickEvent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A child picker returned RESULT_OK; its intent is passed on unchanged so each level
            // up finishes in turn.
            currentFolder = data.getStringExtra("key_selected_folder");
            data.putExtra("key_selected_folder", currentFolder);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_select_folder, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem selectFolder = menu.findItem(R.id.menu_select_folder);

        // Only the label changes: 1 shows move-here, 2 shows copy-here, and any other mode shows
        // select.
        switch (fromCode) {
            case 1:
                selectFolder.setTitle(R.string.move_here);
                break;
            case 2:
                selectFolder.setTitle(R.string.copy_here);
                break;
            default:
                selectFolder.setTitle(R.string.select);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent;

        switch (item.getItemId()) {
            // Up returns to MainActivity; FLAG_ACTIVITY_CLEAR_TOP clears activities above an
            // existing MainActivity instead of stacking a new one.
            case android.R.id.home:
                // MainActivityを起動
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.menu_new_folder:
                newFolderName = new EditText(this);
                newFolderName.setInputType(InputType.TYPE_CLASS_TEXT);
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.enter_new_folder_name)
                        .setView(newFolderName)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Events are logged for modes 1, 2, 4 and 5 only; the folder is
                            // created from the trimmed text in every mode.
                            public void onClick(DialogInterface dialog, int which) {
                               switch (fromCode) {
                                   case 1:
                                       setLogEvent(Constants.FIREBASE_LOG_MC_MOVE_NEW_FOLDER);
                                       break;
                                   case 2:
                                       setLogEvent(Constants.FIREBASE_LOG_MC_COPY_NEW_FOLDER);
                                       break;
                                   case 4:
                                       setLogEvent(Constants.FIREBASE_LOG_DL_NEW_FOLDER);
                                       break;
                                   case 5:
                                       setLogEvent(Constants.FIREBASE_LOG_CLIP_NEW_FOLDER);
                                       break;
                               }
                                // OKボタンでフォルダ追加
                                createNewFolder(newFolderName.getText().toString().trim());
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setCancelable(false)
                        .create();

                // When the field gains focus, the dialog's window is set to keep the soft keyboard
                // visible.
                newFolderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                alertDialog.show();
                break;

            case R.id.menu_select_folder:
                // Only the logged event depends on the mode; the current path is returned with
                // RESULT_OK for any mode, including 0.
                switch (fromCode) {
                    case 1:
                        setLogEvent(Constants.FIREBASE_LOG_MC_MOVE_HERE);
                        break;
                    case 2:
                        setLogEvent(Constants.FIREBASE_LOG_MC_COPY_HERE);
                        break;
                    case 4:
                        setLogEvent(Constants.FIREBASE_LOG_DL_SELECT);
                        break;
                    case 5:
                        setLogEvent(Constants.FIREBASE_LOG_CLIP_SELECT);
                        break;
                }
                // カレントフォルダを返す
                intent = new Intent();
                intent.putExtra("key_selected_folder", currentFolder);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

        return true;
    }

    /**
     * Keeps only tokens that parse as longs after trimming and joins them with commas, so " 3,a,
     * 5" becomes "3,5"; an input with no numbers gives an empty string.
     */
    private static String toIdList(final String ids) {
        StringBuilder sb = new StringBuilder();
        for (String token : ids.split(",")) {
            try {
                long id = Long.parseLong(token.trim());
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            } catch (NumberFormatException e) {
                // 数値でない要素は無視する
            }
        }
        return sb.toString();
    }

    /**
     * Makes the directory on storage, records it as a folder row (file_type 1) in item_info, and
     * reopens the current folder so it is listed.
     */
    private void createNewFolder(final String folderName) {
        // ファイル作成
        String fileName = MyUtil.toZenFileName(folderName);
        // With currentFolder ".../A" and name "B", the path is ".../A/B", giving file_name "B" and
        // dir_name ".../A" below.
        File file = new File(currentFolder + File.separator + fileName);

        // フォルダ名重複チェック
        if (file.exists()) {
            // フォルダ名重複していた
            new AlertDialog.Builder(this)
                    .setMessage(R.string.folder_name_not_unique)
                    .setPositiveButton("OK", null)
                    .setCancelable(false)
                    .show();
        } else {
            // フォルダ名重複していない場合

            // ディレクトリを作成. A folder that can't be made gets no row.
            if (!file.mkdir()) {
                // mkdir makes only the last path segment and returns false if it cannot, for
                // example when the parent is missing.
                return;
            }

            String extensionStr = "";

            final String modifyDate = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());

            dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // INSERT
            ContentValues values = new ContentValues();
            // Name and parent come from the File object, so they match the path split that
            // onCreate rejoins for its existence check.
            values.put("file_name", file.getName() );
            values.put("file_type", 1);
            values.put("dir_name", file.getParent() );
            values.put("thumbnail", "");
            values.put("extension", extensionStr);
            values.put("size", 0);
            // A new folder is stored unlocked, so the is_locked filter in onCreate never hides it.
            values.put("is_locked", 0);
            values.put("is_favorite", 0);
            values.put("is_protected", 0);
            values.put("modify_date", modifyDate);
            values.put("playlist_no", 9999);

            // insert returns -1 on failure; the directory made above is then kept on storage with
            // no row.
            long result = db.insert("item_info", null, values);

            if (result == -1) {
                Logger.d("item_info insert failed");
            } else {
                Logger.d("item_info insert success");

                // フォルダを作成したら、カレントフォルダを再表示
                Intent intent = new Intent(getApplicationContext(), SelectFolderActivity.class);
                // On success a fresh picker for the same folder is started with the same ids and
                // mode; this instance stays below it and passes up any RESULT_OK.
                intent.putExtra("key_current_folder", currentFolder);
                intent.putExtra("key_item_ids", targetItemIds);
                intent.putExtra("key_request_code", fromCode);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, fromCode);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the cursor opened in onCreate and the shared helper whenever the activity pauses.
        cursor.close();
        dbHelper.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start, not only the first.
        Logger.heap();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the root view to MyUtil.cleanupView when the activity is destroyed.
        MyUtil.cleanupView(findViewById(R.id.activity_root));
    }

    /**
     * Opens the tapped child folder in a new picker, with the same mode and excluded ids.
     */
    class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getApplicationContext(), SelectFolderActivity.class);
            // The child path is the current path plus the tapped name, e.g. ".../A" and "Work"
            // give ".../A/Work".
            intent.putExtra("key_current_folder", currentFolder + File.separator + fileNames[position]);
            intent.putExtra("key_item_ids", targetItemIds);
            intent.putExtra("key_request_code", fromCode);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, fromCode);
        }
    }



}
