package jp.co.raldetia.clipbox4Gp;

import android.app.Activity;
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
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}
}
