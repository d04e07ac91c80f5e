/*
 * Shows the image files of one folder in a grid and, on a tap, registers the picked image in the
 * item_info table and copies it into the app's folder on external storage. onCreate reads the
 * folder path from the "key_folder_path" extra, keeps the paths whose extension MyUtil classes as
 * type 4 in imageList, and gives that list to the adapter, so a grid position indexes it directly.
 * A tap puts the chosen path in saveTargetPath, shows a spinner that can't be cancelled and starts
 * a thread running saveImage. saveImage reads that field, inserts the row, calls copyExec and
 * closes the dialog.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.raldetia.clipbox4Gp.adapter.ImportPicturesAdapter;
import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

/**
 * カメラロールからファイルを取り込むアクティビティクラスです.
 *
 */
public class ImportPicturesActivity extends Activity {

    /**
     * Replaced on every tap and closed only by saveImage at the end of its run.
     */
    private ProgressDialog progressDialog;
    /**
     * Hands the tapped path to the save thread; it is set before the thread starts, and saveImage
     * reads it once at the top of run.
     */
    private String saveTargetPath;
    /**
     * Holds paths in the order the adapter shows them, which is what lets onItemClick turn a
     * position into a path.
     */
    private ArrayList<String> imageList;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ActionBarのホームアイコンを本画面では非表示とする
        // ActionBarの背景色も設定する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.color.action_bar));
            actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
                    R.color.action_bar_split));
            // Passing 0 with the DISPLAY_SHOW_HOME mask clears only that bit and leaves the other
            // display options as they are.
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }
        setContentView(R.layout.activity_import_pictures);

        // ActionBarの戻るボタンを表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // The extra is put by PicturesFolderActivity as the full path of one DCIM subfolder.
        File dir = new File(intent.getStringExtra("key_folder_path"));
        // フォルダ内のファイル一覧を取得
        File[] files = dir.listFiles();
        // 画像ファイルのみSDカードのパスを保持しておく
        imageList = new ArrayList<String>();
        for(File file : files){
            // Only the extension decides; type 4 is the same code saveImage writes to file_type.
            if (MyUtil.getFileType(MyUtil.getExtension(file.getName())) == 4) {
                imageList.add(file.getPath());
            }
        }
        // The adapter gets the same list instance that onItemClick indexes into.
        ImportPicturesAdapter adapter = new ImportPicturesAdapter(this, imageList);

        GridView mGridView = (GridView)findViewById(R.id.grid_view);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new ClickEvent());
    }

    /**
     * アイテムをクリックしたときのListenerクラスです.
     *
     */
    class ClickEvent implements AdapterView.OnItemClickListener{
        /**
         * The position indexes imageList, since the adapter was built from that list.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // 前回の保存時に保持したパスをリセット
            saveTargetPath = null;
            // 画像のファイルパスをセット
            saveTargetPath = imageList.get(position);
            // プログレスダイアログを初期化
            progressDialog = new ProgressDialog(ImportPicturesActivity.this);
            progressDialog.setMessage(getString(R.string.saving_image));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Both cancel paths are turned off so the spinner stays until saveImage dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show(); // ダイアログを表示
            // クリックした画像をアプリのフォルダに保存する
            Thread thread = new Thread(new saveImage());
            // The insert and copy run off the UI thread; each tap starts its own thread and
            // replaces progressDialog.
            thread.start();
        }
    }

    /**
     * 画像ファイルをアプリのフォルダに保存する際に使用するクラスです.
     * このクラス内でプログレスダイアログを閉じます.
     * 処理は以下のとおり。
     *     1. SQLiteにファイルを登録する
     *     2. 登録に成功したら選択した画像ファイルをコピーしてアプリのフォルダに保存する
     */
    private class saveImage implements Runnable {
        /* (非 Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // DBに登録するファイルの情報を取得
            File fromFile = new File(saveTargetPath); // コピー元
            byte[] thumbnail = null; // サムネイル(使ってないのでnull固定)
            int size = 0;
            try {
                FileInputStream fileInputStream = new FileInputStream(fromFile);
                // available() on a freshly opened stream is taken as the size; if opening fails,
                // size stays 0 and the row is still inserted.
                size = fileInputStream.available(); // サイズを取得
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Calendar calendar = Calendar.getInstance(); // 更新日
            // Both strings come from the same Calendar, so modify_date and the new file name share
            // one instant; kk is the 1–24 hour, so a file "a.jpg" becomes "photo(" plus 14 digits
            // plus ").jpg".
            String modifyDate = (String)DateFormat.format("yyyy/MM/dd kk:mm:ss", calendar);
            String toFileName = "photo(" + DateFormat.format("yyyyMMddkkmmss", calendar) + ")."
                    + MyUtil.getExtension(fromFile.getName());

            String SD_PATH = Environment.getExternalStorageDirectory().getPath();
            // The same folder path goes into dir_name and into the copy target, so the row points
            // where the file is written.
            String folderPath = SD_PATH + File.separator
                    + getString(R.string.app_name);

            // ファイル登録処理
            ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(ImportPicturesActivity.this);
            // ClipboxDBHelper is obtained through getInstance, so every call shares that one
            // helper.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("file_name", toFileName);
            // Matches the type-4 filter used in onCreate.
            values.put("file_type", 4);
            values.put("dir_name", folderPath);
            values.put("thumbnail", thumbnail);
            values.put("extension", MyUtil.getExtension(fromFile.getName()));
            values.put("size", size);
            values.put("is_locked", 0);
            values.put("is_favorite", 0);
            values.put("is_protected", 0);
            values.put("modify_date", modifyDate);
            // プレイリスト番号はカメラロールからのファイル取込では一律9999とする
            values.put("playlist_no", 9999);

            // insert returns -1 on failure, and in that case nothing is copied. The file is copied
            // only after its row exists, and a copy that fails takes the row away again.
            long rowId = db.insert("item_info", null, values);
            if (rowId == -1) {
                Logger.d("item_info insert failed");
            } else {
                Logger.d("item_info insert success");
                try {
                    // アプリのフォルダに画像をコピーする
                    File toFile = new File(folderPath + File.separator + toFileName);
                    // copyExec rethrows only errors from opening the source or target; errors
                    // inside the transfer are handled within it, so the delete below runs for the
                    // opening case.
                    copyExec(fromFile, toFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    db.delete("item_info", "item_id = ?", new String[]{String.valueOf(rowId)});
                }
            }

            // ダイアログを閉じる前に1秒待つ
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reached on every path, after a failed insert as well as after a copy, so the dialog
            // always closes.
            progressDialog.dismiss();// ダイアログを消す
        }
    }

    /**
     * ファイルをコピーするメソッド。
     * (コピー元ファイル、コピー先保存用ファイルを指定してコピーする)
     */
    private void copyExec(File fromFile, File toFile) throws IOException {
        // Opens a channel on each file, then moves the whole source in one transferTo from
        // position 0; FileOutputStream truncates an existing target.
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(fromFile).getChannel();
            outChannel = new FileOutputStream(toFile).getChannel();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing can be copied: the caller hears of it, and a channel already open is closed.
            if (inChannel != null) {
                // Only the input side can be open here, since the output channel is assigned last.
                inChannel.close();
            }
            throw e;
        }
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both channels are closed whether the transfer succeeded or not.
            inChannel.close();
            outChannel.close();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes to the folder list and finishes this screen, so returning from there builds it
        // fresh; other keys return false and keep their default handling.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplicationContext(),
                    PicturesFolderActivity.class);
            startActivity(intent);
            finish();
            result = true;
        }
        return result;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only Up starts an activity, and this screen is not finished
        // there.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // ActionBarの戻るボタンクリック時の処理
                Intent intent = new Intent(getApplicationContext(),
                        MainActivity.class);
                // インテントのフラグにFLAG_ACTIVITY_CLEAR_TOPを指定することで、
                // 遷移先のActivity以外のActivityスタックを削除して、起動するActivityを一番手前にできる
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
        return result;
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
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on the root view after super.onDestroy, when the screen is going away.
        MyUtil.cleanupView(findViewById(R.id.activity_root));
    }
}
