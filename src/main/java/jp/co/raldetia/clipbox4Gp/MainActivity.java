/*
 * Builds the start screen as a list of three rows, each with an icon, a title and two lines of
 * text from resources. A tap opens the screen class at the same position in SCREENS. Before the
 * list is built, it creates the folder named after the app on external storage when that folder is
 * missing.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.clipbox4Gp.adapter.MainAdapter;
import jp.co.raldetia.clipbox4Gp.util.CustomData;

/**
 * 起動画面(トップ画面)を表示するアクティビティクラスです.
 * 行の順: マイコレクション、Web、カメラロール.
 */
public class MainActivity extends AbstractActivity {

	/**
	 * Indexed by list position, so this order must match the order in which onCreate adds the
	 * rows.
	 */
	private static final Class<?>[] SCREENS = {
			MyCollectionActivity.class, WebDownloadsActivity.class, PicturesFolderActivity.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ActionBarの背景色を設定
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_split));
		setContentView(R.layout.activity_main);

		// コレクションの各画面はこのフォルダへ mkdir やコピーで書き込むため、無ければ作成する
		File collection = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
		// The result of mkdirs is not checked, so the screen opens either way.
		if (!collection.exists()) {
			collection.mkdirs();
		}

		List<CustomData> objects = new ArrayList<CustomData>();
		objects.add(row(R.drawable.home_my_collection, R.string.my_collection,
				R.string.home_my_collection_topics_main, R.string.home_my_collection_topics_sub));
		objects.add(row(R.drawable.home_web, R.string.home_web,
				R.string.home_web_topics_main, R.string.home_web_topics_sub));
		objects.add(row(R.drawable.home_camera_roll, R.string.home_camera_roll,
				R.string.home_camera_roll_topics_main, R.string.home_camera_roll_topics_sub));

		ListView mainList = (ListView) findViewById(R.id.main_list);
		mainList.setAdapter(new MainAdapter(this, objects));
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position picks the class, so a row without a matching entry here would
				// throw.
				startActivity(new Intent(getApplicationContext(), SCREENS[position]));
			}
		});
	}

	/**
	 * Makes one list row: it decodes the icon and looks up the three strings by resource id.
	 */
	private CustomData row(int icon, int title, int topicsMain, int topicsSub) {
		CustomData data = new CustomData();
		data.setImageData(BitmapFactory.decodeResource(getResources(), icon));
		data.setTextData(getString(title));
		data.setTopicsMainText(getString(topicsMain));
		data.setTopicsSubText(getString(topicsSub));
		return data;
	}
}
