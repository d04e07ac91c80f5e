/*
 * Lets the user browse the folder rows of the bookmarks table one level per screen, then either
 * add a bookmark into the shown folder or return that folder as a move target. Each folder tap
 * starts a new instance for the child path with the same extras. A RESULT_OK from any child is
 * handed up through onActivityResult until the first instance finishes, so the whole stack of
 * pickers closes together. The key_request_code extra, kept in fromCode, picks the menu label, the
 * logged event and what the select item does: 3 inserts the bookmark and 9 returns the folder
 * path. Folders here exist only as rows whose paths are joined with File.separator and stored in
 * bookmark_dir; nothing is made on disk.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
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
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.SelectBookmarkFolderAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Constants;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.SelectFolderData;

public class SelectBookmarkFolderActivity extends AbstractActivity {

    /**
     * Folder titles by list position, filled in the same order as objects so a tap position gives
     * the child folder's name; the array has one slot more than the query returned.
     */
    private String[] fileNames;
    private List<SelectFolderData> objects;
    /**
     * Path of the folder being shown, e.g. the separator plus the app name at the root; it is both
     * the bookmark_dir value queried and the path returned in mode 9.
     */
    private String currentFolder;
    /**
     * Title and URL of the bookmark to add; they are only forwarded to child pickers until
     * addBookmark stores them.
     */
    private String title;
    private String urlString;
    /**
     * Mode from key_request_code, 0 when absent; it is also the request code for child pickers, so
     * every level keeps the same mode.
     */
    private int fromCode;
    /**
     * Text field of the latest new-folder dialog, read by its OK handler when pressed.
     */
    private EditText newFolderName;
    /**
     * Comma-separated ids of the items being moved, or null; forwarded unchanged to every child so
     * those rows stay out of each listing.
     */
    private String targetBookmarkIds;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
            actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_split));
            // Clearing DISPLAY_SHOW_HOME hides the home icon in the action bar.
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }

        setContentView(R.layout.activity_select_folder);

        final Intent intent = getIntent();
        // Root of the bookmark tree when no folder is passed in: the separator followed by the app
        // name.
        final String folderPath = File.separator + getString(R.string.app_name);

        fromCode = intent.getIntExtra("key_request_code", 0);

        // カレントフォルダ設定
        if (intent.getStringExtra("key_current_folder") != null) {
            currentFolder = intent.getStringExtra("key_current_folder");
            // Shows the last path segment, so "/A/Work" is titled "Work".
            setTitle(new File(currentFolder).getName());
        } else {
            currentFolder = folderPath;
        }

        // ルートフォルダの場合はアプリ名のかわりにブックマークと表示する
        if (new File(currentFolder).getName().equals(getString(R.string.app_name))) {
            setTitle(R.string.bookmark);
        }

        title = intent.getStringExtra("key_bookmark_title");
        urlString = intent.getStringExtra("key_bookmark_url");

        // 移動対象となる項目のIDのリスト
        String query = "";
        targetBookmarkIds = intent.getStringExtra("key_item_ids");
        if (targetBookmarkIds != null) {
            // Ids are rebuilt by toIdList, so only parsed numbers reach the SQL text; "12, x,7"
            // gives " AND bookmark_id NOT IN (12,7)", which keeps the items being moved out of the
            // target list.
            query =  " AND bookmark_id NOT IN (" + toIdList(targetBookmarkIds) + ")";
        }

        // クエリ作成
        final String SELECT_SQL = "SELECT bookmark_title FROM bookmarks WHERE is_dir = 1 AND bookmark_dir = ?" +
                query + " " +
                "ORDER BY bookmark_title ASC;";

        Logger.d(SELECT_SQL);

        ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
        // The folder path is bound as a parameter and compared for equality with bookmark_dir, so
        // only direct children of the current folder are listed.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_SQL, new String[] { currentFolder });

        fileNames = new String[cursor.getCount() + 1];
        objects = new ArrayList<SelectFolderData>();

        int i = 0;
        // Each row adds the same title to both objects and fileNames at the same index, keeping
        // adapter positions and names aligned.
        while (cursor.moveToNext()) {
            SelectFolderData item = new SelectFolderData();
            item.setTextData(cursor.getString(0));
            fileNames[i] = cursor.getString(0);
            objects.add(item);
            i++;
        }
        // The cursor can be closed here because every title has already been copied out.
        cursor.close();

        SelectBookmarkFolderAdapter adapter = new SelectBookmarkFolderAdapter(this, objects);
        ListView lv = (ListView) findViewById(R.id.folder_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new ClickEvent());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A child picker finished with RESULT_OK; its intent is passed on unchanged so each
            // level up finishes in turn.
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

        // Only the label changes: 3 shows add, 9 shows move-here, and any other mode shows select.
        switch (fromCode) {
            case 3:
                selectFolder.setTitle(R.string.add);
                break;
            case 9:
                selectFolder.setTitle(R.string.move_here);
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
            case R.id.menu_new_folder:
                newFolderName = new EditText(this);
                newFolderName.setInputType(InputType.TYPE_CLASS_TEXT);
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.enter_new_folder_name)
                        .setView(newFolderName)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // An event is logged only for modes 3 and 9; the folder is created
                            // from the trimmed text in every mode.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (fromCode) {
                                    case 3:
                                        setLogEvent(Constants.FIREBASE_LOG_ADD_BM_NEW_FOLDER);
                                        break;
                                    case 9:
                                        setLogEvent(Constants.FIREBASE_LOG_BM_NEW_FOLDER);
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

            // Mode 3 stores the bookmark in the current folder and returns RESULT_OK with no
            // folder extra; any mode other than 3 or 9 leaves the screen open.
            case R.id.menu_select_folder:
                // カレントフォルダを返す
                switch (fromCode) {
                    case 3:
                        setLogEvent(Constants.FIREBASE_LOG_ADD_BM_ADD);

                        addBookmark();

                        intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    // Mode 9 returns the shown path under key_selected_folder, which every parent
                    // picker forwards in onActivityResult.
                    case 9:
                        setLogEvent(Constants.FIREBASE_LOG_BM_MOVE_HERE);

                        intent = new Intent();
                        intent.putExtra("key_selected_folder", currentFolder);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }

                break;
        }
        return true;
    }

    /**
     * Inserts a folder row (is_dir 1, empty URL) under the current folder, then reopens the
     * current folder so the new row appears.
     */
    private void createNewFolder(final String folderName) {
        // 作成するフォルダのパス
        String fileName = MyUtil.toZenFileName(folderName);
        // An empty name names no folder; the path below would split into this folder's own name.
        if (fileName.isEmpty()) {
            return;
        }
        // With currentFolder "/A" and name "B", the path is "/A/B", so getName gives "B" and
        // getParent gives "/A" for the row.
        File file = new File(currentFolder + File.separator + fileName);
        final String modifyDate = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());

        ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // INSERT
        ContentValues values = new ContentValues();
        values.put("bookmark_title", file.getName());
        values.put("bookmark_dir", file.getParent());
        values.put("bookmark_url", "");
        values.put("is_dir", 1);
        values.put("modify_date", modifyDate);

        // insert returns -1 on failure; in that case only a log line is written and the picker
        // stays as it is.
        long result = db.insert("bookmarks", null, values);

        if (result == -1) {
            Logger.d("bookmarks insert failed");
        } else {
            Logger.d("bookmarks insert success");

            // フォルダを作成したら、カレントフォルダを再表示
            Intent intent = new Intent(getApplicationContext(), SelectBookmarkFolderActivity.class);
            // On success a fresh picker for the same folder is started with all extras, so its
            // query includes the new folder; this instance stays below it and passes up any
            // RESULT_OK.
            intent.putExtra("key_current_folder", currentFolder);
            intent.putExtra("key_bookmark_title", title);
            intent.putExtra("key_bookmark_url", urlString);
            intent.putExtra("key_item_ids", targetBookmarkIds);
            intent.putExtra("key_request_code", fromCode);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, fromCode);
        }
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
     * Inserts a non-folder row (is_dir 0) with the passed title and URL into the current folder,
     * timestamped now.
     */
    private void addBookmark() {
        final String modifyDate = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());

        ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // INSERT
        ContentValues values = new ContentValues();

        // The title is converted by MyUtil.toZenFileName and then put into Unicode NFC form before
        // it is stored.
        title = MyUtil.toZenFileName(title);
        title = Normalizer.normalize(title, Normalizer.Form.NFC);
        values.put("bookmark_title", title);
        values.put("bookmark_dir", currentFolder);
        values.put("bookmark_url", urlString);
        values.put("is_dir", 0);
        values.put("modify_date", modifyDate);

        long result = db.insert("bookmarks", null, values);

        if (result == -1) {
            Logger.d("bookmarks insert failed");
        } else {
            Logger.d("bookmarks insert success");
        }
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
     * Opens the tapped child folder in a new picker, with the same mode, title, URL and excluded
     * ids.
     */
    class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getApplicationContext(), SelectBookmarkFolderActivity.class);
            // The child path is the current path plus the tapped title, e.g. "/A" and "Work" give
            // "/A/Work".
            intent.putExtra("key_current_folder", currentFolder + File.separator + fileNames[position]);
            intent.putExtra("key_bookmark_title", title);
            intent.putExtra("key_item_ids", targetBookmarkIds);
            intent.putExtra("key_bookmark_url", urlString);
            intent.putExtra("key_request_code", fromCode);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, fromCode);
        }
    }

}
