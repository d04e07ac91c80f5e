/*
 * Builds one list from fixed navigation rows, every row of the download_historys table and up to
 * two ad rows, and acts on taps in it. setList rebuilds the whole list each time it is called:
 * from onCreate, when the native ad arrives, and after a delete or after the ad row is hidden.
 * Taps go to onRowClick, which combines the row position with flags the adapter raises when a
 * button inside a row is touched. The key_native_flag preference decides whether the native ad row
 * may appear, and this screen only ever sets it to false.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.ads.NativeAd;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.WebDownloadsAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.DownloadHistoryData;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.RectangleAd;

/**
 * Web画面(ブラウザ、ブックマーク、ダウンロード履歴)を表示するアクティビティクラスです.
 * 行の順: 0 見出し、1 ブラウザ、2 ブックマーク、3 ダウンロード履歴の見出し、4以降 履歴(新しい順)、
 * 5 ネイティブ広告(広告を受け取り、key_native_flag が true の間だけ)、最終行 レクタングル広告.
 */
public class WebDownloadsActivity extends AbstractActivity {

    /**
     * Read for key_native_flag in setList; written when the ad row is trashed or a download is
     * restarted.
     */
    private SharedPreferences preferences;
    /**
     * Holds the rows on screen and the click flags that onRowClick reads and resets.
     */
    private WebDownloadsAdapter adapter;
    /**
     * Created once in onCreate and put into the last row of every rebuild; released in onDestroy.
     */
    private RectangleAd rectangleAd;
    /** ダウンロードバナー枠のネイティブ広告. 届くまでは null で、その行は出さない. */
    private ADG adg;
    /**
     * Set by onReceiveAd and never reset, so once an ad of either type has arrived, every later
     * rebuild may show the ad row.
     */
    private ADGNativeAd adgNativeAd;
    private NativeAd fanNative;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar();
        setContentView(R.layout.activity_web_downloads);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Starts empty; setList fills it at the end of onCreate.
        adapter = new WebDownloadsAdapter(this, new ArrayList<DownloadHistoryData>());
        ListView downloadsList = (ListView) findViewById(R.id.web_downloads_list);
        downloadsList.setAdapter(adapter);
        downloadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });

        rectangleAd = new RectangleAd(this);

        // ネイティブ広告の読み込み. 届いたらリストを作り直して5行目に出す
        adg = new ADG(this);
        adg.setLocationId("YOUR_ADG_NATIVE_LOCATION_ID");
        adg.setUsePartsResponse(true);
        adg.setInformationIconViewDefault(false);
        adg.setAdListener(new ADGListener() {
            @Override
            public void onReceiveAd(Object nativeAd) {
                // The ad may arrive as either type; only the field matching its type is replaced,
                // and the other keeps its earlier value.
                if (nativeAd instanceof ADGNativeAd) {
                    adgNativeAd = (ADGNativeAd) nativeAd;
                }
                if (nativeAd instanceof NativeAd) {
                    fanNative = (NativeAd) nativeAd;
                }
                // Rebuilds with the new ad so the row appears without leaving the screen.
                setList();
            }

            // Neither the no-argument callback nor a failure touches the list, so without an ad
            // there is no ad row.
            @Override
            public void onReceiveAd() {
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
            }
        });
        // Only requests the ad; the result comes later through the listener.
        adg.start();

        setList();
    }

    /**
     * リストを作り直す. 履歴はdownload_historysの新しい順.
     */
    private void setList() {
        List<DownloadHistoryData> objects = new ArrayList<DownloadHistoryData>();
        objects.add(row(0, R.string.home_web));
        objects.add(row(R.drawable.home_web, R.string.webhub_browser));
        objects.add(row(R.drawable.menu_web_bookmark, R.string.bookmark));
        // Kept by reference so its delete-all state can be set after the history rows are counted.
        DownloadHistoryData historyHeader = row(0, R.string.webhub_download_history);
        objects.add(historyHeader);

        String sql = "SELECT download_history_id, download_history_title, download_history_url, download_history_size"
                + " FROM download_historys ORDER BY download_history_id DESC;";
        Logger.d(sql);
        SQLiteDatabase db = ClipboxDBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DownloadHistoryData item = new DownloadHistoryData();
            item.setDownloadHistoryIdData(cursor.getInt(0));
            item.setDownloadHistoryTitleData(cursor.getString(1));
            item.setDownloadHistoryUrlData(cursor.getString(2));
            // The size column is read as a long and turned into display text by
            // MyUtil.getFileSize.
            item.setDownloadHistorySizeData(MyUtil.getFileSize(cursor.getLong(3)));
            objects.add(item);
        }
        cursor.close();
        // 履歴が1件以上あるときだけ「すべて削除」を有効にする
        historyHeader.setIsClipHistoryExist(objects.size() > 4);

        // ダウンロードバナー枠(5行目、最新の履歴の次)にネイティブ広告. クリップ成功後(key_native_flag)のみ
        if ((adgNativeAd != null || fanNative != null) && objects.size() > 4
                && preferences.getBoolean("key_native_flag", false)) {
            DownloadHistoryData nativeItem = new DownloadHistoryData();
            // Either ad field may be null here; the row gets both, plus the ADG instance and the
            // root layout.
            nativeItem.setNativeAd(adgNativeAd);
            nativeItem.setFanNative(fanNative);
            nativeItem.setADGBanner(adg);
            nativeItem.setLayout((LinearLayout) findViewById(R.id.activity_root));
            // Four fixed rows come first, so size > 4 means at least one history row. With exactly
            // one, size is 5 and add(5) appends after it. With three, the ad goes between the
            // newest and the second newest. The rectangle row is added afterwards, so it stays
            // last in both cases.
            objects.add(5, nativeItem);
        }

        // 最終行にレクタングル広告
        DownloadHistoryData rectangleItem = new DownloadHistoryData();
        rectangleItem.rectangleAd = rectangleAd;
        objects.add(rectangleItem);

        adapter.clear();
        adapter.addAll(objects);
    }

    /**
     * Icon 0 means no image, as for the two header rows. Each call decodes the bitmap anew, so
     * every rebuild makes new bitmaps.
     */
    private DownloadHistoryData row(int icon, int text) {
        DownloadHistoryData data = new DownloadHistoryData();
        if (icon != 0) {
            data.setImageData(BitmapFactory.decodeResource(getResources(), icon));
        }
        data.setTextData(getString(text));
        return data;
    }

    /**
     * 行のタップ. 行内のボタンのタッチでアダプタに立ったフラグを読み、すべて下ろしてから処理する.
     */
    private void onRowClick(int position) {
        // The flags are copied and all reset before anything else, so a flag raised by one touch
        // cannot affect a later tap on another row.
        boolean deleteAll = adapter.clickDeleteAll;
        boolean trash = adapter.clickTrash;
        boolean reload = adapter.clickReload;
        boolean nativeTrash = adapter.clickNativeTrash;
        adapter.clickDeleteAll = false;
        adapter.clickTrash = false;
        adapter.clickReload = false;
        adapter.clickNativeTrash = false;

        final DownloadHistoryData item = adapter.getItem(position);
        if (position == 1) {
            // ブラウザの戻るは本画面を新たに開くため、本画面は閉じる
            startActivity(new Intent(getApplicationContext(), BrowserActivity.class));
            finish();
        } else if (position == 2) {
            startActivity(new Intent(getApplicationContext(), BookmarkActivity.class));
        } else if (position == 3) {
            // Only the delete-all button acts here; a tap elsewhere on the header does nothing.
            if (deleteAll) {
                new AlertDialog.Builder(WebDownloadsActivity.this)
                        .setTitle(R.string.DeleteAll)
                        .setMessage(R.string.are_you_sure_proceed)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A null where clause deletes every row of the table.
                                ClipboxDBHelper.getInstance(getApplicationContext()).getWritableDatabase()
                                        .delete("download_historys", null, null);
                                setList();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).setCancelable(false).show();
            }
        } else if (item.getAdgNativeAd() != null || item.getFanNative() != null) {
            // ネイティブ広告のゴミ箱: 次のクリップ成功まで広告行を出さない
            if (nativeTrash) {
                // commit writes at once, so the setList below reads false and leaves out the ad
                // row. A tap on the ad row outside its trash button does nothing.
                preferences.edit().putBoolean("key_native_flag", false).commit();
                setList();
            }
        } else if (position > 3) {
            if (trash) {
                // Deletes by the row's id, not its position, so the ad row shifting later rows
                // does not matter.
                ClipboxDBHelper.getInstance(getApplicationContext()).getWritableDatabase()
                        .delete("download_historys", "download_history_id = ?",
                                new String[] {String.valueOf(item.getDownloadHistoryIdData())});
                setList();
            } else if (reload) {
                // 再クリップ. ブラウザからのクリップと同じくリトライ状態を戻してから開始する
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("key_retry_download", 0);
                editor.putBoolean("key_is_failed", false);
                editor.commit();
                // Starts the download again from the stored URL and title, into the folder named
                // by the download_directory string.
                MyUtil.downloadStart(getApplicationContext(), item.getDownloadHistoryUrlData(),
                        item.getDownloadHistoryTitleData(), getString(R.string.download_directory));
            } else {
                // A plain tap reopens the page in the browser via key_url and closes this screen,
                // as for row 1.
                Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
                intent.putExtra("key_url", item.getDownloadHistoryUrlData());
                startActivity(intent);
                finish();
            }
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is handled on key up with goHome and consumed; other keys return false without
        // calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            result = true;
        }
        return result;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // ActionBarの戻るボタンクリック時の処理
                goHome();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.heap();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the rectangle ad and stops the ADG instance before the views are cleaned up.
        rectangleAd.destroy();
        adg.stop();
        MyUtil.cleanupView(findViewById(R.id.activity_root));
    }
}
