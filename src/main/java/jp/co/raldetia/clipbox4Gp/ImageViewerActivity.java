/*
 * Shows one image at a time from the path list passed in the intent, starting at the tapped path.
 * showImage is the only method that changes position: it decodes the file scaled down toward the
 * screen size and sets the title to the file name. Horizontal flings and the slideshow task both
 * step through showImage, and neither goes past either end of the list. The slideshow is
 * slideshowTask posted on a main-looper Handler at the interval set in preferences. A tap,
 * choosing the menu item again, reaching the last image or destroying the screen removes it.
 */
package jp.co.raldetia.clipbox4Gp;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

/**
 * 画像を1枚ずつ表示するアクティビティクラスです.
 * key_image_list(表示元の画像パス一覧)と key_file_path(タップされた画像)を受け取ります。
 * 横フリックで前後の画像へ移り(端で止まる)、メニューからスライドショーを開始/停止します。
 */
public class ImageViewerActivity extends AbstractActivity {

	/** key_slideshow_duration の値(インデックス)ごとの秒数. */
	private static final int[] SLIDESHOW_SECONDS = {1, 2, 3, 4, 5, 10, 15, 20};

	private ImageView imageView;
	private ArrayList<String> imageList;
	/**
	 * Index into imageList of the image shown.
	 */
	private int position;
	/** key_viewing_directions: 0 = 右から左(右フリックで次へ), 1 = 左から右(左フリックで次へ). */
	private int viewingDirection;
	private long slideshowMillis;
	/**
	 * True while slideshowTask is posted, so the menu item knows whether to start or stop.
	 */
	private boolean isSlideshow = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** スライドショー: 次の画像を表示し、最後の画像に着いたら止まる. */
	private final Runnable slideshowTask = new Runnable() {
		@Override
		public void run() {
			// The position is checked a second time after stepping so the show ends on the last
			// image without one more wait. With 3 images at position 1: image 2 is shown, 2 < 2
			// fails, and the show stops.
			if (position < imageList.size() - 1) {
				showImage(position + 1);
			}
			if (position < imageList.size() - 1) {
				handler.postDelayed(this, slideshowMillis);
			} else {
				stopSlideshow();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setUpActionBar();
		setContentView(R.layout.activity_image_viewer);

		// 設定画面の ListPreference は文字列のインデックスで保存される
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With the default "2" this gives SLIDESHOW_SECONDS[2] = 3 seconds, so 3000 ms.
		slideshowMillis = SLIDESHOW_SECONDS[Integer.parseInt(
				preferences.getString("key_slideshow_duration", String.valueOf(2)))] * 1000L;
		viewingDirection = Integer.parseInt(preferences.getString("key_viewing_directions", String.valueOf(0)));

		imageList = getIntent().getStringArrayListExtra("key_image_list");
		imageView = (ImageView) findViewById(R.id.image_viewer_image);

		final GestureDetector gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// trueを返さないと後続のイベントが届かない
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Any tap on the image ends a running slideshow.
				stopSlideshow();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings that are at least as vertical as horizontal are left unhandled.
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// 右フリックで次へ進むのは右から左(0)の時
				if ((velocityX > 0) == (viewingDirection == 0)) {
					if (position < imageList.size() - 1) {
						showImage(position + 1);
					}
				} else if (position > 0) {
					showImage(position - 1);
				}
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// The tapped path must be in the list; indexOf gives -1 otherwise, and imageList.get(-1)
		// throws.
		showImage(imageList.indexOf(getIntent().getStringExtra("key_file_path")));
	}

	/**
	 * 一覧の index 番目の画像を表示し、タイトルをファイル名にする.
	 * 画面より大きな画像は2のべき乗で間引いて読み込む(表示は fitCenter で画面に合わせる).
	 */
	private void showImage(int index) {
		position = index;
		String filePath = imageList.get(index);
		Logger.d("ImageViewer: " + filePath);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only reads the image's width and height into options.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		int imageSize = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// inSampleSize is doubled while the halved image still covers the screen's long side.
		// Screen 1920, image 4000: 4000/2 = 2000 ≥ 1920 gives 2, and 4000/4 = 1000 stops the loop,
		// so the bitmap is decoded at 2000.
		while (imageSize / (options.inSampleSize * 2) >= screenSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		imageView.setImageBitmap(BitmapFactory.decodeFile(filePath, options));
		setTitle(new File(filePath).getName());
	}

	private void stopSlideshow() {
		isSlideshow = false;
		handler.removeCallbacks(slideshowTask);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_image_viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome();
			break;
		case R.id.menu_slideshow:
			// 再度選ぶと停止する
			if (isSlideshow) {
				stopSlideshow();
			} else {
				isSlideshow = true;
				// The first step comes after one full interval, not at once.
				handler.postDelayed(slideshowTask, slideshowMillis);
			}
			break;
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.heap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending step so the task cannot run after the screen is gone.
		stopSlideshow();
		MyUtil.cleanupView(findViewById(R.id.activity_root));
	}
}
