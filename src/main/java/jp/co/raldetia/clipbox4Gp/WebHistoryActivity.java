/*
 * Reads web_historys into two parallel lists and lets the user open a page or delete a selection
 * of rows. reloadWebHistory refills objects and urls together, so one list position indexes both.
 * The adapter was built on objects, so that list must be changed in place and then notified. The
 * adapter's isEdit flag and selectedWebHistoryIds hold the edit state: the menu toggles the flag,
 * taps in edit mode fill the selection, and deleteWebHistory consumes it.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.WebHistoryAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.WebHistoryData;

/**
 * Lists the pages the browser has finished (web_historys), newest first. A tap opens the page in
 * BrowserActivity. In edit mode a tap selects or deselects the row instead, and Delete removes
 * the selected rows.
 */
public class WebHistoryActivity extends AbstractActivity {

    private WebHistoryAdapter webHistoryAdapter;
    /**
     * The adapter's own list: giving this field a new list would leave the adapter showing the old
     * one.
     */
    private List<WebHistoryData> objects;
    // 各行のURL (objectsと同じ並び)
    private List<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar();
        setContentView(R.layout.activity_web_history);
        setTitle(R.string.web_history);

        objects = new ArrayList<WebHistoryData>();
        // Filled in step with objects; ClickEvent reads it by the same position.
        urls = new ArrayList<String>();
        webHistoryAdapter = new WebHistoryAdapter(this, objects);
        ListView lv = (ListView) findViewById(R.id.web_history_list);
        lv.setAdapter(webHistoryAdapter);
        lv.setOnItemClickListener(new ClickEvent());

        reloadWebHistory();
    }

    /**
     * Reads web_historys again into the adapter's list, newest first, and clears the selection.
     */
    private void reloadWebHistory() {
        final String SELECT_SQL = "SELECT web_history_id, web_history_title, web_history_url"
                + " FROM web_historys ORDER BY web_history_id DESC;";
        Logger.d(SELECT_SQL);

        ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_SQL, null);
        // Both lists are cleared before refilling, which keeps them the same length and order.
        objects.clear();
        urls.clear();
        while (cursor.moveToNext()) {
            WebHistoryData item = new WebHistoryData();
            item.setWebHistoryIdData(cursor.getInt(0));
            item.setTextData(cursor.getString(1));
            objects.add(item);
            // Only the id and title go into the row item; the URL is kept here instead.
            urls.add(cursor.getString(2));
        }
        cursor.close();

        // The selection is cleared on every reload, including the one after a delete, so no id of
        // a removed row stays selected.
        webHistoryAdapter.selectedWebHistoryIds.clear();
        webHistoryAdapter.notifyDataSetChanged();
    }

    private void deleteWebHistory() {
        ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One delete runs per selected id. An id with no matching row deletes nothing, and an
        // empty selection just reloads. Edit mode stays on afterwards.
        for (Integer webHistoryId : webHistoryAdapter.selectedWebHistoryIds) {
            db.delete("web_historys", "web_history_id = ?", new String[] { String.valueOf(webHistoryId) });
        }
        reloadWebHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_web_history, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // 削除は編集モードの時だけ表示する
        menu.findItem(R.id.menu_web_history_delete).setVisible(webHistoryAdapter.isEdit);
        // Returning true lets the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goHome();
                break;
            case R.id.menu_web_history_edit:
                // 編集モードを切り替える。選択はどちらに切り替えても解除する
                webHistoryAdapter.isEdit = !webHistoryAdapter.isEdit;
                webHistoryAdapter.selectedWebHistoryIds.clear();
                webHistoryAdapter.notifyDataSetChanged();
                // Makes the system call onPrepareOptionsMenu again, so Delete shows or hides with
                // the new mode.
                invalidateOptionsMenu();
                break;
            case R.id.menu_web_history_delete:
                // Rows are deleted only after OK in this dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_item)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteWebHistory();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
        }
        // Returns true for every item, including ones not handled here, without calling super.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyUtil.cleanupView(findViewById(R.id.activity_root));
    }

    /**
     * In edit mode a tap selects or deselects the row. Otherwise it opens the row's URL in the
     * browser and closes this screen, as the browser closed itself to open it.
     */
    class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (webHistoryAdapter.isEdit) {
                // Integer, so that remove takes the id and not an index
                Integer webHistoryId = objects.get(position).getWebHistoryIdData();
                // remove returns false when the id was not selected, so one tap toggles the row:
                // an unselected id is added and a selected one is removed.
                if (!webHistoryAdapter.selectedWebHistoryIds.remove(webHistoryId)) {
                    webHistoryAdapter.selectedWebHistoryIds.add(webHistoryId);
                }
                webHistoryAdapter.notifyDataSetChanged();
            } else {
                Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
                // Same index in urls as in objects, since both lists were filled by the same loop.
                intent.putExtra("key_url", urls.get(position));
                startActivity(intent);
                finish();
            }
        }
    }
}
