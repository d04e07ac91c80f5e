/*
 * Base activity for the app's screens. onCreate fetches the Firebase Analytics instance that both
 * logging helpers use, so those helpers work only after super.onCreate has run. It also provides
 * shared action-bar styling and a home navigation that brings MainActivity back to the front of
 * the task.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class AbstractActivity extends Activity {
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	/**
	 * ページトラッキング
	 * @param event
     */
	protected void setLogEvent(String event){
		// An empty Bundle is sent, so the event is recorded by name alone, with no parameters.
		Bundle bundle = new Bundle();
		mFirebaseAnalytics.logEvent(event, bundle);
	}

	/**
	 * ページトラッキング
	 * @param event
	 * @param type
     */
	protected void setSelectLogEvent(String event, String type){
		Bundle bundle = new Bundle();
		// Logs the standard select-content event with the given event as item id and type as
		// content type; e.g. ("menu", "tap") gives one select_content event carrying both values.
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	/**
	 * ActionBarの背景色を設定し、ホームアイコンを非表示にして戻るボタンを表示する
	 */
	protected void setUpActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_split));
		// A mask of DISPLAY_SHOW_HOME with value 0 clears just that option and leaves the other
		// display options as they were.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * ActionBarの戻るボタン: MainActivity以外のActivityスタックを削除してMainActivityを一番手前にする
	 */
	protected void goHome() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// If MainActivity is already in the task, CLEAR_TOP closes every activity above it before
		// this intent reaches it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
