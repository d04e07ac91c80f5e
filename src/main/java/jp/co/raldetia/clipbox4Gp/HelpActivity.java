/*
 * Shows the help pages in a WebView, loading the Japanese page when the device language is
 * Japanese and the English page otherwise. Its client routes links: mailto opens a mail app
 * prefilled with device, OS, app version and free space; http and https open externally; dlmanager
 * opens the system app-details screen for the downloads provider. A second WebView shows an ad
 * banner only when online, and onDestroy tears down both views.
 */
package jp.co.raldetia.clipbox4Gp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import jp.co.raldetia.clipbox4Gp.util.Constants;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

/**
 * ヘルプ表示Activityクラス.
 */
public class HelpActivity extends AbstractActivity {
	private WebView mWebView;

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is styled only from API 14, and up navigation is enabled only from API
        // 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	ActionBar actionBar = getActionBar();
        	actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
            actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_split));
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }
        setContentView(R.layout.activity_help);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }

		mWebView = (WebView) findViewById(R.id.activity_root);

		// ブラウザの設定をする
		WebSettings webSettings = mWebView.getSettings();

		// キャッシュを使わずに読み込む
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// JavaScriptを有効にする
		webSettings.setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				//mailtoリンクが選択された時の処理
				Intent intent = null;
				// Schemes are matched by prefix, e.g. "mailto:" is compared with the first seven
				// characters of the URL.
				if(url.substring(0, 7).equals("mailto:")){
					setLogEvent(Constants.FIREBASE_LOG_HELP_CONTACT);
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					PackageManager pm = getPackageManager();
					String versionName = "";
					try {
						PackageInfo packageInfo = pm.getPackageInfo(getPackageName(),PackageManager.GET_ACTIVITIES);
						versionName = packageInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					String defMessage = "";
					// Leading blank lines leave room for the user's message above the device
					// information block.
					defMessage += "\n\n\n\n";
					defMessage += getString(R.string.SupportNecessaryInformation)
							+ "\n----------------------------------\n";
					defMessage += "  " + Build.BRAND + " " + Build.MODEL + "\n";
					defMessage += "  OS: " + Build.VERSION.RELEASE + "\n";
					defMessage += "  Ver: " + versionName + "\n";
					defMessage += "  Free space: " + MyUtil.getFileSize(SettingsActivity.getExternalMemoryAvailableSize()) + "\n";
					defMessage += "----------------------------------";
					intent.putExtra(Intent.EXTRA_TEXT, defMessage);

				} else if(url.substring(0, 5).equals("http:") ||
						url.substring(0, 6).equals("https:")){

					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				} else if (url.substring(0, 10).equals("dlmanager:")) {
					Intent _intent = new Intent();
					String packageName = "com.android.providers.downloads";
					_intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", packageName, null);
					_intent.setData(uri);
					// This branch starts its activity directly, so intent stays null and nothing
					// else is launched below.
					startActivity(_intent);
				}

				if (intent != null) {
					startActivity(intent);
				}

				// Returning true means this WebView never follows links itself; URLs that match no
				// branch are simply dropped.
				return true;
			}
		});

		// This default is always overwritten by the language check below.
		String loadUrl = "http://help.example/helps/android2?dlmanager=on&lng=en";
		Resources res = getResources();
		Configuration config = res.getConfiguration();
		Locale locale = config.locale;
		// Only language codes are compared, so Japanese with any region gets the Japanese page.
		if (locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
			loadUrl = "http://help.example/helps/android2/?dlmanager=on";
		} else {
			loadUrl = "http://help.example/helps/android2?dlmanager=on&lng=en";
		}
		mWebView.loadUrl(loadUrl);

		WebView ad_banner = (WebView)findViewById(R.id.ad_banner);
		ad_banner.setHorizontalScrollbarOverlay(true);
		ad_banner.setVerticalScrollbarOverlay(true);
		WebSettings settings = ad_banner.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);

		ad_banner.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = true;
				// Only the banner's own page loads inside the banner; any other link opens in an
				// external viewer.
				if (url.equals("http://ads.example/app/android/ad/ad_help.html") == false) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					// The default WebViewClient lets the WebView load the URL itself.
					ret = super.shouldOverrideUrlLoading(view, url);
				}
				return ret;
			}
		});

		// When offline the banner is hidden with GONE and nothing is loaded into it.
		if (MyUtil.isOnline(getApplicationContext())) {
			ad_banner.loadUrl("http://ads.example/app/android/ad/ad_help.html");
			ad_banner.setVisibility(View.VISIBLE);
		} else {
			ad_banner.setVisibility(View.GONE);
		}
	}

	/**
	 * オプションメニューをアイテムがクリックされた時の処理.
	 * @param item メニューアイテム
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        }
        // true is returned for every item, not only for home.
        return true;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Logs heap usage each time the screen becomes visible.
		Logger.heap();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 当アクティビティを終了する時のコールバック関数.
	 */
	@Override
    protected void onDestroy() {
		super.onDestroy();

		// 当アクティビティを終了する時は、全ての子Viewを取得しViewのリソースを解放する
		MyUtil.cleanupView(findViewById(R.id.activity_root));
		// WebView
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mWebView.destroy();
			mWebView = null;
		}
		((WebView) findViewById(R.id.ad_banner)).destroy();
    }

}
