package jp.co.raldetia.clipbox4Gp;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.BookmarkAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.BookmarkData;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

/**
 * ブックマーク画面を表示するアクティビティクラスです.
 * Folders are rows of the bookmarks table with is_dir = 1; a folder's path is its bookmark_dir,
 * the separator and its title, and the rows inside it have that path as their bookmark_dir.
 */
public class BookmarkActivity extends AbstractActivity {

    // Request code of the folder picker's move, which returns the folder as key_selected_folder.
    private static final int REQUEST_MOVE = 9;
    // bookmark_dir is the folder given in the last two parameters (path + separator) or lies below
    // it; the first parameter is the separator.
    private static final String IN_FOLDER = "substr(bookmark_dir || ?, 1, length(?)) = ?";

    private String rootFolder;
    private String currentFolder;
    private BookmarkAdapter bookmarkAdapter;
    // Rows in list order: objects is what the adapter shows, urls and isDirs go with it by
    // position.
    private List<BookmarkData> objects;
    private List<String> urls;
    private List<Boolean> isDirs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar();
        setContentView(R.layout.activity_bookmark);

        // The root is the same path string SelectBookmarkFolderActivity starts from.
        rootFolder = File.separator + getString(R.string.app_name);
        currentFolder = rootFolder;

        objects = new ArrayList<BookmarkData>();
        urls = new ArrayList<String>();
        isDirs = new ArrayList<Boolean>();
        bookmarkAdapter = new BookmarkAdapter(this, objects);
        ListView listView = (ListView) findViewById(R.id.bookmark_list);
        listView.setAdapter(bookmarkAdapter);
        listView.setOnItemClickListener(new ClickEvent());

        reloadBookmark();
    }

    /**
     * Lists the current folder again: folders first, then bookmarks, each by title. The selection
     * is left as it is.
     */
    private void reloadBookmark() {
        // ルートフォルダの場合はアプリ名のかわりにブックマークと表示する
        if (currentFolder.equals(rootFolder)) {
            setTitle(R.string.bookmark);
        } else {
            setTitle(new File(currentFolder).getName());
        }

        final String SELECT_SQL = "SELECT bookmark_id, bookmark_title, bookmark_url, is_dir FROM bookmarks " +
                "WHERE bookmark_dir = ? ORDER BY is_dir DESC, bookmark_title ASC;";
        Logger.d(SELECT_SQL);
        ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_SQL, new String[] { currentFolder });

        objects.clear();
        urls.clear();
        isDirs.clear();
        while (cursor.moveToNext()) {
            boolean isDir = cursor.getInt(3) == 1;
            BookmarkData item = new BookmarkData();
            item.setBookmarkIdData(cursor.getInt(0));
            item.setTextData(cursor.getString(1));
            item.setImageData(BitmapFactory.decodeResource(getResources(),
                    isDir ? R.drawable.file_folder : R.drawable.menu_web_bookmark));
            objects.add(item);
            urls.add(cursor.getString(2));
            isDirs.add(isDir);
        }
        cursor.close();
        bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Shows another folder. The selection belongs to the folder left, so it is dropped.
     */
    private void openFolder(String folder) {
        currentFolder = folder;
        bookmarkAdapter.selectedBookmarkIds.clear();
        reloadBookmark();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_bookmark, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem edit = menu.findItem(R.id.menu_bookmark_edit);
        if (bookmarkAdapter.isEdit) {
            edit.setIcon(R.drawable.bookmark_menu_edit_on);
        } else {
            edit.setIcon(R.drawable.bookmark_menu_edit_off);
        }
        menu.findItem(R.id.menu_bookmark_delete).setVisible(bookmarkAdapter.isEdit);
        menu.findItem(R.id.menu_bookmark_move).setVisible(bookmarkAdapter.isEdit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goHome();
                break;
            case R.id.menu_bookmark_edit:
                // 編集モードの切り替え。選択は毎回クリアする
                bookmarkAdapter.isEdit = !bookmarkAdapter.isEdit;
                bookmarkAdapter.selectedBookmarkIds.clear();
                bookmarkAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();
                break;
            case R.id.menu_bookmark_delete:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_item)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteBookmarks();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setCancelable(false)
                        .show();
                break;
            case R.id.menu_bookmark_move:
                // The picker leaves the listed ids out, so a folder cannot be moved into itself.
                Intent moveIntent = new Intent(getApplicationContext(), SelectBookmarkFolderActivity.class);
                moveIntent.putExtra("key_request_code", REQUEST_MOVE);
                moveIntent.putExtra("key_item_ids", TextUtils.join(",", bookmarkAdapter.selectedBookmarkIds));
                startActivityForResult(moveIntent, REQUEST_MOVE);
                break;
        }
        return true;
    }

    /**
     * Returns the path a folder row stands for, or null when the row is a bookmark.
     */
    private String getFolderPath(SQLiteDatabase db, int bookmarkId) {
        Cursor cursor = db.rawQuery("SELECT bookmark_dir, bookmark_title FROM bookmarks WHERE bookmark_id = ? AND is_dir = 1;",
                new String[] { String.valueOf(bookmarkId) });
        String folderPath = null;
        if (cursor.moveToNext()) {
            folderPath = cursor.getString(0) + File.separator + cursor.getString(1);
        }
        cursor.close();
        return folderPath;
    }

    /**
     * Deletes the selected rows, and for a folder every row below it.
     */
    private void deleteBookmarks() {
        SQLiteDatabase db = ClipboxDBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        for (Integer bookmarkId : bookmarkAdapter.selectedBookmarkIds) {
            String folderPath = getFolderPath(db, bookmarkId);
            if (folderPath != null) {
                String prefix = folderPath + File.separator;
                db.delete("bookmarks", IN_FOLDER, new String[] { File.separator, prefix, prefix });
            }
            db.delete("bookmarks", "bookmark_id = ?", new String[] { String.valueOf(bookmarkId) });
        }
        bookmarkAdapter.selectedBookmarkIds.clear();
        reloadBookmark();
    }

    /**
     * Puts the selected rows into toFolder. The rows below a moved folder keep their place under
     * it: the folder's old path at the start of their bookmark_dir becomes its new path.
     */
    private void moveBookmarks(String toFolder) {
        SQLiteDatabase db = ClipboxDBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        for (Integer bookmarkId : bookmarkAdapter.selectedBookmarkIds) {
            String folderPath = getFolderPath(db, bookmarkId);
            if (folderPath != null) {
                String prefix = folderPath + File.separator;
                String newPath = toFolder + File.separator + new File(folderPath).getName();
                db.execSQL("UPDATE bookmarks SET bookmark_dir = ? || substr(bookmark_dir, length(?) + 1) WHERE " + IN_FOLDER + ";",
                        new Object[] { newPath, folderPath, File.separator, prefix, prefix });
            }
            ContentValues values = new ContentValues();
            values.put("bookmark_dir", toFolder);
            db.update("bookmarks", values, "bookmark_id = ?", new String[] { String.valueOf(bookmarkId) });
        }
        bookmarkAdapter.selectedBookmarkIds.clear();
        reloadBookmark();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MOVE && resultCode == RESULT_OK) {
            moveBookmarks(data.getStringExtra("key_selected_folder"));
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Folders made in the picker show even when the move was cancelled.
        reloadBookmark();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back goes up one folder; at the root it closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFolder.equals(rootFolder)) {
                finish();
            } else {
                openFolder(new File(currentFolder).getParent());
            }
            result = true;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.heap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyUtil.cleanupView(findViewById(R.id.activity_root));
    }

    /**
     * In edit mode a tap selects or deselects the row. Otherwise a folder opens and a bookmark is
     * loaded in the browser.
     */
    class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookmarkData item = objects.get(position);
            if (bookmarkAdapter.isEdit) {
                Integer bookmarkId = item.getBookmarkIdData();
                if (!bookmarkAdapter.selectedBookmarkIds.remove(bookmarkId)) {
                    bookmarkAdapter.selectedBookmarkIds.add(bookmarkId);
                }
                bookmarkAdapter.notifyDataSetChanged();
            } else if (isDirs.get(position)) {
                openFolder(currentFolder + File.separator + item.getTextData());
            } else {
                Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
                intent.putExtra("key_url", urls.get(position));
                startActivity(intent);
                finish();
            }
        }
    }
}
