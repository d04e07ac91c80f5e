/*
 * Translucent, title-less activity whose only content is a confirmation dialog. OK removes every
 * download that DownloadManager reports as running and then closes the activity; Cancel just
 * closes it.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is attached to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        /* ダイアログタイトル設定 */
        alert.setTitle(R.string.app_name);
        /* ダイアログメッセージ設定 */
        alert.setMessage(R.string.stop_all_downloads);

        /* OKボタン設定 */
        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	DownloadManager.Query query = new DownloadManager.Query();
        		query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            	Cursor cursor = downloadManager.query(query);
            	// The cursor starts before the first row, so moveToNext visits every row, and an
            	// empty result skips the loop.
            	while (cursor.moveToNext()) {
            		long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            		downloadManager.remove(id);
            	}
            	cursor.close();
            	// The activity is finished only after all removals are done and the cursor is
            	// closed.
            	finish();
            }
        });
        /* Cancelボタン設定 */
        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
        });
        // Making the dialog non-cancelable means back presses and outside taps cannot dismiss it
        // and leave an invisible activity on screen.
        alert.setCancelable(false);
        alert.show();
    }
}
