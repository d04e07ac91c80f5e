/*
 * Lists the non-hidden subfolders of the public DCIM directory and opens ImportPicturesActivity
 * for the folder tapped. onCreate turns each folder into a CustomData that holds only its name.
 * The click listener rebuilds the full path from dir and that name, passes it as "key_folder_path"
 * and then finishes this screen. If DCIM doesn't exist, no adapter or listener is set and the list
 * stays empty. Back and Up both return to MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.PicturesFolderAdapter;
import jp.co.raldetia.clipbox4Gp.util.Constants;
import jp.co.raldetia.clipbox4Gp.util.CustomData;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

/**
 * カメラロールのフォルダ選択画面を表示するアクティビティクラスです.
 *
 */
public class PicturesFolderActivity extends AbstractActivity {

    /**
     * Folder names in display order; the click position indexes this list.
     */
    private List<CustomData> objects;
    /**
     * Set only when DCIM exists; the click listener joins it with a folder name.
     */
    private File dir;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLogEvent(Constants.FIREBASE_LOG_HOME_CAMERAROLL);

        // ActionBarのホームアイコンを本画面では非表示とする
        // ActionBarの背景色も設定する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.color.action_bar));
            actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
                    R.color.action_bar_split));
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }
        setContentView(R.layout.activity_pictures_folder);

        // ActionBarの戻るボタンを表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        objects = new ArrayList<CustomData>();
        // The shared camera directory on external storage, not one private to the app.
        final File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if(pathExternalPublicDir.exists()){
            dir = new File(pathExternalPublicDir.getPath() + File.separator);
            File[] files = dir.listFiles();
            // A folder that can't be listed, such as without the storage permission, gives no rows
            if (files == null) {
                files = new File[0];
            }
            for(File file : files){
                // Plain files are skipped, and so are hidden folders, which on Android's file
                // system are those whose names start with a dot.
                if (file.isDirectory() && !file.isHidden()) {
                    CustomData data = new CustomData();
                    data.setTextData(file.getName());
                    objects.add(data);
                }
            }

            // The adapter gets the same list that the click listener reads.
            PicturesFolderAdapter picturesFolderAdapter = new PicturesFolderAdapter(this, objects);
            ListView folderList = (ListView) findViewById(R.id.folder_list);
            folderList.setAdapter(picturesFolderAdapter);
            folderList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getApplicationContext(),
                            ImportPicturesActivity.class);
                    // For a folder named "Camera" this gives the DCIM path, a separator and
                    // "Camera", the form ImportPicturesActivity lists with listFiles.
                    String filePath = dir.getPath() + File.separator + objects.get(position).getTextData();
                    intent.putExtra("key_folder_path", filePath);
                    startActivity(intent);
                    // Finishing here is why ImportPicturesActivity's Back starts this screen again
                    // instead of just closing.
                    PicturesFolderActivity.this.finish();
                }
            });

        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Unlike ImportPicturesActivity, Back here doesn't call finish; CLEAR_TOP removes this
        // screen when MainActivity is already further down the stack.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplicationContext(),
                    MainActivity.class);
            // インテントのフラグにFLAG_ACTIVITY_CLEAR_TOPを指定することで、
            // 遷移先のActivity以外のActivityスタックを削除して、起動するActivityを一番手前にできる
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            result = true;
        }
        return result;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, not only Up.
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
        // Runs on each return to the foreground, not only after onCreate.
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
