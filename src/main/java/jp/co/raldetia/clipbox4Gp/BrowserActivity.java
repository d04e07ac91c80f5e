/*
 * Runs an in-app web browser in which the user can save media found on a page into a chosen
 * folder. onCreate wires the WebView to a client that tracks loading, switches user agents and
 * records history, and to titleChromeClient, which keeps the page title. The add menu, long
 * presses and related-file requests each inject a javascript: URL and swap in a chrome client that
 * reads the script's alert and then restores titleChromeClient. The fields fileTitle,
 * downloadFolder and titleStr carry values from those scripts and dialogs to folderSelectDialog
 * and publicDownloadStart, and publicDownloadStart clears fileTitle after every download it
 * starts. The folder picker returns through onActivityResult under request code 4.
 */
package jp.co.raldetia.clipbox4Gp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.BrowserUtils;
import jp.co.raldetia.clipbox4Gp.util.Constants;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;
import jp.co.raldetia.clipbox4Gp.util.RemoteConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The lint warning for enabling JavaScript is suppressed because every media lookup and the
 * long-press link lookup run as injected javascript: URLs that report back through alert(), and
 * these need JavaScript turned on.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends AbstractActivity {
    /**
     * Shows the stop icon while a page loads and the refresh icon afterwards. onClickRefreshBtn
     * uses isLoading, not this icon, to choose between stopLoading and reload.
     */
    private ImageButton refreshButton;
    /**
     * The folder label inside whichever download dialog was built last. It stays null until
     * folderSelectDialog first runs, and onActivityResult only relabels it when it is non-null.
     */
    private TextView folderToDownload;
    /**
     * The address bar. onPageStarted fills it for ordinary pages, and setCurrentUrl refreshes it
     * one second after back or forward. Pressing Enter loads its trimmed text.
     */
    private EditText urlText;
    private WebView mWebView;
    private SharedPreferences preferences;
    /**
     * The latest title reported through onReceivedTitle. onPageFinished writes history only while
     * it is non-empty, and addBookmarkDialog uses it to prefill the title field.
     */
    private String titleStr;
    /**
     * The start and home page: a Google search home chosen by locale, unless the key_home_page
     * preference overrides it. Store links and the menu's home item also load it.
     */
    private String homePage;
    /**
     * Set true in shouldOverrideUrlLoading and onPageStarted, and set false only in
     * onPageFinished.
     */
    private boolean isLoading;
    /**
     * The target folder of the current download. folderSelectDialog resets it to the default
     * directory string, and onActivityResult replaces it with the absolute path chosen in the
     * picker. publicDownloadStart then converts it through MyUtil.getDownloadPath.
     */
    private String downloadFolder;
    /**
     * The name to save the next download under. It can come from a showReally alert, from a site
     * rule in onPageFinished or onLongClick, or from the user's edit in the folder dialog. It is
     * cleared when showReally starts and again after each publicDownloadStart.
     */
    private String fileTitle;
    /**
     * The finger-down position divided by scaledDensity, kept as a string so it can be pasted
     * straight into the elementFromPoint script. For example, x = 300 px at a scaledDensity of 2.0
     * is stored as "150.0".
     */
    private String touchX;
    private String touchY;
    /**
     * Chooses the search URL and the search hint: 0, 1 and 2 pick the three engines, and any other
     * value falls back to the same URL and hint as 0.
     */
    private int searchEngine;
    /**
     * The URL-decoded address shown as the download dialog's title. If decoding throws, the value
     * from the previous dialog stays.
     */
    private String publicDownloadTitle;
    // Tracks page titles; a client set for one script's alert hands back to it after that alert
    private WebChromeClient titleChromeClient;
    /**
     * The WebView's default user agent with its Chrome token removed. changeUserAgent and the
     * tablet branch of onPageFinished fall back to it when no other agent applies.
     */
    private String baseUA;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window, action bar and content view are set before any findViewById call, because those
        // lookups return null until setContentView has run.
        super.onCreate(savedInstanceState);

        //いきなりキーボードが出てくるのを抑えたい場合
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The action bar colours and the hidden home icon are applied from API 14 on. The up arrow
        // enabled below (API 11 and later) sends clicks to the android.R.id.home case of
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar actionBar = getActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
            actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_split));
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }

        setContentView(R.layout.activity_browser);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Every preference key used in this class is read from and written to this default
        // shared-preferences file, including the script texts that getScripts downloads.
        preferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        refreshButton = (ImageButton) findViewById(R.id.refresh_btn);

        mWebView = (WebView) findViewById(R.id.browser_webview);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading is flagged here, before onPageStarted, so that a press on the refresh
                // button during a redirect stops the load instead of reloading.
                isLoading = true;

                if (BrowserUtils.exclusionUrl(url)) {
                    // ダウンロード除外Url
                    // ダウンロード処理を行わず画面もloadUrlせず停止する。
                    mWebView.stopLoading();
                    return false;
                }
                if (url.contains("intent://")) {
                    mWebView.stopLoading();
                    url = url.replaceFirst("#.*", "").replaceAll("intent://", "https://");
                    mWebView.loadUrl(url);
                }
                // Store links are handed to the system with ACTION_VIEW. The WebView is then sent
                // back to homePage and the activity finishes, so the store page never shows in
                // this browser.
                if (url.contains("https://play.google.com/store/app") || url
                        .contains("market://")) {
                    // ストア。インストールするアクセスなのでログ出さない。
                    Uri uri = Uri.parse(url);

                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    startActivity(intent);
                    mWebView.stopLoading();
                    mWebView.loadUrl(homePage);
                    finish();
                }

                // The default WebViewClient returns false, so any URL that reaches this line is
                // loaded by the WebView itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                Logger.d(url);
                isLoading = true;
                refreshButton.setImageResource(R.drawable.menu_stop);

                // A URL whose extracted file name has an extension that MyUtil.getFileType maps to
                // a nonzero type is treated as a media file and opens the download dialog instead
                // of updating the address bar. For example, .../dir/clip.mp4?x=1 is judged by the
                // name clip.mp4.
                if (MyUtil.getFileType(MyUtil.getExtension(
                        getFileNameFromUrl(url))) != 0) {
                    publicDownloadDialog(url);
                } else {
                    urlText.setText(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebSettings settings=mWebView.getSettings();
                // Phones, and any device below Lollipop, take the user agent that RemoteConfig
                // gives for the finished page's URI, and changeUserAgent falls back to baseUA when
                // none is given. Lollipop tablets instead get a fixed iPad agent on the three
                // listed mobile sites and baseUA everywhere else. A changed agent only affects
                // requests made after this point.
                if (!isTablet(getApplicationContext()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = Uri.parse(url);
                    changeUserAgent(new RemoteConfig().getUserAgent(uri));
                } else {
                    // getWebViewUrl turns a missing URL into an empty string, so these startsWith
                    // checks never run on null.
                    if (getWebViewUrl().startsWith("http://m.youtube.com") || getWebViewUrl()
                            .startsWith("https://m.youtube.com")
                            ||getWebViewUrl()
                            .startsWith("https://mobile.twitter.com/")) {
                        //PC用サイト
                        String ipadUa = "Mozilla/5.0 (iPad; CPU OS 9_3_2 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13F69 Safari/601.1";
                        settings.setUserAgentString(ipadUa);
                        Logger.d("ipadUa: " + settings.getUserAgentString());
                    } else {
                        //通常のUAに
                        settings.setUserAgentString(baseUA);
                        Logger.d("baseUa: " + settings.getUserAgentString());
                    }
                }
                // Loading ends here, so the icon goes back to refresh. invalidateOptionsMenu makes
                // onPrepareOptionsMenu recompute whether back and forward are enabled for the new
                // history.
                isLoading = false;
                refreshButton.setImageResource(R.drawable.menu_refresh);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }

                // History is written only after a title has arrived through onReceivedTitle. If
                // the WebView's own title is present it replaces that one. 3gp files and store
                // pages are never recorded.
                if (titleStr != null && !titleStr.isEmpty()) {
                    if (mWebView.getTitle() != null && !mWebView.getTitle().isEmpty()) {
                        titleStr = mWebView.getTitle();
                    }
                    if (!url.contains(".3gp") && !url.contains(
                            "https://play.google.com/store/app") && !url
                            .contains("market://")) {
                        String newTitle = new String(titleStr);
                        //アプリのwebHistory履歴へinsert
                        insertWebHistory(url, newTitle);
                    }

                    // ニコニコ静画の場合はjpg決め打ちっぽい
                    if (mWebView.getUrl().startsWith("http://seiga.nicovideo.jp")) {
                        // On pages of this image site the save name becomes the page title plus
                        // .jpg. The long-press branch for the site's lohas host checks this
                        // extension.
                        fileTitle = titleStr + ".jpg";
                    }
                }

                mWebView.requestFocus(View.FOCUS_DOWN);

                // On Lollipop and later, mobile YouTube pages run youtubeHq one second after
                // loading. The call is posted through a Handler, so it runs on the main thread
                // where the WebView must be used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mWebView != null && (
                        mWebView.getUrl().startsWith("http://m.youtube.com")
                                || mWebView.getUrl().startsWith("https://m.youtube.com"))) {
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            youtubeHq();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Load errors are only logged: no error page is shown, and isLoading is left as it
                // is.
                Logger.d(errorCode + " " + description + " " + failingUrl);
            }
        });

        titleChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleStr = title;
            }
        };
        mWebView.setWebChromeClient(titleChromeClient);

        // JavaScript stays on because every script here returns its result through alert(). With
        // multiple windows off, links that ask for a new window open in this same view. Overview
        // mode together with a wide viewport makes pages open zoomed out to their full width.
        WebSettings settings = mWebView.getSettings();
        // ファイルアクセスを許可する。(デフォルトで許可)
        settings.setAllowFileAccess(true);
        settings.setBlockNetworkImage(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setNeedInitialFocus(true);
        settings.setSaveFormData(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        
        // enable remote debug
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19 on, this enables remote debugging of the contents of every WebView in
            // the process, not only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //MixedContentModes with https/https
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The Chrome token is cut out of the default agent. The lazy pattern removes the shortest
        // run from " Chrome/" to the next space, so "... Version/4.0 Chrome/<version> Mobile
        // Safari/..." becomes "... Version/4.0 Mobile Safari/...". The result is stored in baseUA.
        String beforeUa = settings.getUserAgentString();
        Logger.d("beforeUa: " + beforeUa);

        //UAからChrome部分を削除
        String afterUa = beforeUa.replaceAll(" Chrome/.+? ", " ");
        Logger.d("afterUa: " + afterUa);
        baseUA = afterUa;

        settings.setUserAgentString(afterUa);
        homePage = "http://www.google.com/";
        // A Japanese-language locale gets the .co.jp home page. A saved key_home_page preference
        // overrides both defaults.
        if (getResources().getConfiguration().locale.getLanguage()
                .equals(Locale.JAPAN.getLanguage())) {
            homePage = "http://www.google.co.jp/";
        }
        homePage = preferences.getString("key_home_page", homePage);

        // The start URL is chosen in this order: the intent's key_url extra, then the last URL
        // that onPause saved, then homePage. Both a null and an empty string fall through to the
        // next choice.
        String urlString = getIntent().getStringExtra("key_url");
        if (urlString == null || urlString.isEmpty()) {
            urlString = preferences.getString("key_last_url", "");
            if (urlString == null || urlString.isEmpty()) {
                urlString = homePage;
            }
        }
        mWebView.loadUrl(urlString);

        // A long press on a link or image with a known media extension, or any long press on the
        // two listed sites, opens the download dialog for the hit-test URL and consumes the press.
        // Any other long press injects a script that asks for the src of the element under the
        // last touch point.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView webView = (WebView) v;
                WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                // The hit-test extra holds the link or image URL under the finger. It can be null,
                // for example on plain text.
                String url = hitTestResult.getExtra();

                if (MyUtil.getFileType(MyUtil.getExtension(
                        getFileNameFromUrl(url))) != 0
                        || mWebView.getUrl().startsWith("http://lohas.nicoseiga.jp")
                        || mWebView.getUrl().startsWith("http://twitcasting.tv/")) {

                    // On the lohas pages the save name becomes the page's file name plus .jpg
                    // unless it already has a jpg extension. A fileTitle with no extension at all
                    // is kept as it is.
                    if ((fileTitle == null || (MyUtil.getExtension(
                            fileTitle) != null && !MyUtil
                            .getExtension(fileTitle).equals("jpg")))
                            && mWebView.getUrl().startsWith("http://lohas.nicoseiga.jp")) {
                        fileTitle = getFileNameFromUrl(mWebView.getUrl()) + ".jpg";
                    }

                    // A null hit-test URL opens no dialog, but the press is still consumed by the
                    // return true below.
                    if (url != null) {
                        publicDownloadDialog(url);
                    }
                } else {
                    // タッチ座標からURL抜き出して表示する。
                    String script = "javascript: var result = document.elementFromPoint" +
                            "(" + touchX + "," + touchY + ");alert(result.src);";
                    // The touch point recorded in onTouch is passed to elementFromPoint. An
                    // element without a src attribute makes the alert show "undefined", which the
                    // handler below ignores.
                    mWebView.loadUrl(script);

                    // This client catches only the next alert. An empty message returns false so
                    // the WebView handles that alert itself. In every case the finally block
                    // confirms the JavaScript result and puts titleChromeClient back.
                    mWebView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onJsAlert(WebView webView, String url, String message,
                                                 JsResult result) {
                            try {
                                if (message == null || message.length() == 0) {
                                    return false;
                                }

                                if (!message.equals("undefined")) {
                                    openLinkDialog(message);
                                }

                                return true;
                            } finally {
                                result.confirm();
                                mWebView.setWebChromeClient(titleChromeClient);
                            }
                        }
                    });
                    // Returning false leaves the long press unconsumed, so the WebView's own
                    // long-press handling still runs.
                    return false;
                }

                return true;
            }
        });

        // Only ACTION_DOWN is recorded, and returning false lets every touch continue to the
        // WebView for scrolling, clicks and the long-click listener.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        Display disp = wm.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        disp.getMetrics(metrics);

                        // Pixels are divided by scaledDensity, which also includes the user's font
                        // scale, so the stored point changes with font size as well as with screen
                        // density.
                        touchX = String.valueOf(event.getX() / metrics.scaledDensity);
                        touchY = String.valueOf(event.getY() / metrics.scaledDensity);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        urlText = (EditText) findViewById(R.id.url_bar);
        // Enter on key-up loads the trimmed text exactly as typed, with no scheme added, after
        // choosing an agent from RemoteConfig for that URI. Blank input loads nothing, yet the key
        // is still consumed. Any other key returns false and reaches the EditText normally.
        urlText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    setLogEvent(Constants.FIREBASE_LOG_BR_URL);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    // Input Close
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                    // Keyboard Close
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    if (urlText.getText().toString().trim() != null && urlText.getText()
                            .toString().trim().length() != 0) {
                        Uri uri = Uri.parse(urlText.getText().toString().trim());
                        changeUserAgent(new RemoteConfig().getUserAgent(uri));
                        mWebView.loadUrl(urlText.getText().toString().trim());
                    }
                    ret = true;
                }

                return ret;
            }
        });

        // The engine index is stored as a string preference and parsed only here, so a change in
        // settings takes effect the next time this activity is created.
        searchEngine = Integer.parseInt(preferences.getString(
                "key_search_engine", "0"));
        final EditText searchText = (EditText) findViewById(R.id.search_bar);
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    // Input Close
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                    // Keyboard Close
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    setLogEvent(Constants.FIREBASE_LOG_BR_SEARCH);

                    if (searchText.getText().toString().trim() != null && searchText.getText()
                            .toString().trim().length() != 0) {
                        String url;

                        // The trimmed query is percent-encoded by Uri.encode before it is
                        // appended. For example, "cat videos" becomes q=cat%20videos on engine 0.
                        switch (searchEngine) {
                            case 0:
                                url = "http://www.google.co.jp/search?q=" + Uri.encode(searchText
                                        .getText()
                                        .toString().trim());
                                break;
                            case 1:
                                url = "http://search.yahoo.co.jp/search?p=" + Uri.encode(searchText
                                        .getText()
                                        .toString().trim());
                                break;
                            case 2:
                                url = "http://m.bing.com/search/search.aspx?a=results&Q=" +
                                        "" + Uri.encode(searchText.getText()
                                        .toString().trim());
                                break;
                            default:
                                url = "http://www.google.co.jp/search?q=" + Uri.encode(searchText
                                        .getText()
                                        .toString().trim());
                                break;
                        }

                        mWebView.loadUrl(url);
                    }
                    ret = true;
                }

                return ret;
            }
        });

        // The hint uses the same index mapping as the search switch above, with the same fallback
        // to engine 0.
        switch (searchEngine) {
            case 0:
                searchText.setHint(R.string.search_engine_google);
                break;
            case 1:
                searchText.setHint(R.string.search_engine_yahoo);
                break;
            case 2:
                searchText.setHint(R.string.search_engine_bing);
                break;
            default:
                searchText.setHint(R.string.search_engine_google);
                break;
        }
    }

    /**
     * The menu inflated here supplies the back, forward, home, add, bookmark and history items
     * that onPrepareOptionsMenu looks up by id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_browser, menu);
        return true;
    }

    /**
     * Runs each time the menu is shown and after each invalidateOptionsMenu call from
     * onPageFinished. Back and forward are enabled only when the WebView has history in that
     * direction, and each gets its on or off drawable to match.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem forward = menu.findItem(R.id.menu_forward);
        forward.getIcon().setAlpha(255);
        MenuItem back = menu.findItem(R.id.menu_back);
        back.getIcon().setAlpha(255);
        MenuItem home = menu.findItem(R.id.menu_home);
        home.getIcon().setAlpha(255);
        MenuItem add = menu.findItem(R.id.menu_add);
        add.getIcon().setAlpha(255);
        MenuItem bookmark = menu.findItem(R.id.menu_bookmark);
        bookmark.getIcon().setAlpha(255);
        MenuItem history = menu.findItem(R.id.menu_history);
        history.getIcon().setAlpha(255);

        // setIcon puts in a new drawable, so its alpha is set again after the swap.
        if (mWebView.canGoBack()) {
            back.setEnabled(true);
            back.setIcon(R.drawable.menu_back_on);
            back.getIcon().setAlpha(255);
        } else {
            back.setEnabled(false);
            back.setIcon(R.drawable.menu_back_off);
            back.getIcon().setAlpha(255);
        }

        if (mWebView.canGoForward()) {
            forward.setEnabled(true);
            forward.setIcon(R.drawable.menu_forward_on);
            forward.getIcon().setAlpha(255);
        } else {
            forward.setEnabled(false);
            forward.setIcon(R.drawable.menu_forward_off);
            forward.getIcon().setAlpha(255);
        }

        return true;
    }

    /**
     * Home, bookmarks and history set an intent and leave the browser: the target activity starts,
     * the WebView's clients are detached and this activity finishes. Back, forward, home and add
     * act inside the browser and leave intent null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case android.R.id.home:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and closes the activities
                // stacked above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_back:
                if (mWebView.canGoBack()) {
                    setLogEvent(Constants.FIREBASE_LOG_BR_BACK);
                    mWebView.goBack();
                    // setCurrentUrl copies the WebView's URL into the address bar one second after
                    // the history move.
                    new Handler().postDelayed(setCurrentUrl, 1000);
                }
                break;
            case R.id.menu_forward:
                if (mWebView.canGoForward()) {
                    setLogEvent(Constants.FIREBASE_LOG_BR_FORWARD);
                    mWebView.goForward();
                    new Handler().postDelayed(setCurrentUrl, 1000);
                }
                break;
            case R.id.menu_home:
                setLogEvent(Constants.FIREBASE_LOG_BR_HOME);
                urlText.setText(homePage);
                mWebView.loadUrl(homePage);
                break;
            case R.id.menu_add:
                // On mobile YouTube pages the stored title script is refetched first, when
                // key_every_time_get starts with "true", which is its default. The fetch runs in
                // the background alongside the dialogs below, so showReally may still read the
                // previous script if the fetch has not finished.
                if (mWebView != null && (mWebView.getUrl().startsWith(
                        "http://m.youtube.com") || mWebView.getUrl().startsWith(
                        "https://m.youtube.com"))) {
                    if (preferences.getString("key_every_time_get", "true")
                            .startsWith("true")) {
                        AsyncHttpRequest task = new AsyncHttpRequest();
                        task.execute();
                    }
                }
                // Dialog positions map to the switch below: 0 adds a bookmark, and 1, added
                // whenever isCanDownload is true, starts showReally.
                ArrayList<String> items = new ArrayList<>();
                items.add(getString(R.string.add_bookmark_1));
                if (isCanDownload()) {
                    items.add("Are you ok?");
                }
                new AlertDialog.Builder(this)
                        .setNegativeButton(R.string.cancel, null)
                        .setItems(items.toArray(new String[0]),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                setLogEvent(Constants.FIREBASE_LOG_DL_ADD_BOOKMARK);
                                                addBookmarkDialog();
                                                break;
                                            case 1:
                                                setLogEvent(Constants.FIREBASE_LOG_DL_AREYOUOK);
                                                showReally();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).show();
                // Shown on mobile YouTube pages until the user chooses do_not_show, which saves
                // false. The dialog cannot be cancelled, so one of its two buttons must be
                // pressed.
                if (preferences.getBoolean("key_firsttime_youtube", true)
                        && (mWebView.getUrl().startsWith("http://m.youtube.com")
                        || mWebView.getUrl().startsWith("https://m.youtube.com"))) {
                    // 初回だけメッセージを出す
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.press_play_first)
                            .setMessage(R.string.show_next_time)
                            .setPositiveButton(R.string.show,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 次回もメッセージを出す
                                        }
                                    })
                            .setNegativeButton(R.string.do_not_show,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 二度と出さない
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean("key_firsttime_youtube",
                                                    false);
                                            editor.commit();
                                        }
                                    }).setCancelable(false).show();
                }
                // From API 19 on, three kinds of page get a script that finds an embedded player
                // URL, and the alert handler loads that URL as the new page. For example, a clip
                // element id "clip_item_123" becomes the player URL ending in /video/123.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String script = null;

                    if (mWebView.getUrl().contains("https://vimeo.com/")) {
                        //js loadUrlでhtmlに対して評価
                        script =
                                "javascript:try{var result = document.getElementsByName('twitter:player')[0].content;alert(result);" +
                                        " }catch(h){var id = document.getElementsByClassName('clip_page')[0].id;var playurl = " +
                                        "id.replace(/clip_item_/,\"https://player.vimeo.com/video/\");alert(playurl);}";
                    } else if (mWebView.getUrl().contains("http://wav.tv/m/")) {
                        //js loadUrlでhtmlに対して評価
                        script =
                                "javascript:var html = document.getElementsByTagName('iframe')[1]"
                                        + ".contentWindow.document;var result = html.getElementsByTagName" +
                                        "('iframe')[0].src;alert(result)";
                    } else if (mWebView.getUrl().matches("https?://.*share-videos.se/auto/video/.*")) {
                        //js loadUrlでhtmlに対して評価
                        script = "javascript:var result = document.querySelector('.media iframe').src;alert(result);";
                    }

                    // With no matching page, no script is injected and the title client stays in
                    // place.
                    if (script != null) {
                        mWebView.loadUrl(script);
                        mWebView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public boolean onJsAlert(WebView webView, String url, String message,
                                                     JsResult result) {
                                try {
                                    if (message == null || message.length() == 0) {
                                        return false;
                                    }
                                    // A non-empty alert message is treated as a URL and loaded
                                    // directly, with no check on its scheme.
                                    mWebView.loadUrl(message);
                                    return true;
                                } finally {
                                    result.confirm();
                                    mWebView.setWebChromeClient(titleChromeClient);
                                }
                            }
                        });
                    }
                }
                break;
            case R.id.menu_bookmark:
                intent = new Intent(getApplicationContext(), BookmarkActivity.class);
                break;
            case R.id.menu_history:
                intent = new Intent(getApplicationContext(), WebHistoryActivity.class);
                break;
            default:
                break;
        }

        // The clients are detached before finish, so page callbacks arriving later cannot reach
        // this activity.
        if (intent != null) {
            startActivity(intent);
            finishWebView();
            finish();
        }

        return true;
    }

    /**
     * getScripts performs a network request, so it runs on an AsyncTask worker: Android rejects
     * network access on the main thread. The result is stored under the preference key that
     * showReally reads for the title script.
     */
    private class AsyncHttpRequest extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            getScripts("key_youtube_title_script",
                    "https://scripts.example/clipbox/yt.js");
            return null;
        }
    }

    /**
     * Fetches url and commits the UTF-8 body under key. A non-200 status throws into the same
     * catch as network errors, so any failure only prints a stack trace and leaves the stored
     * value unchanged.
     */
    private void getScripts(String key, String url) {

        // get script for title
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // get urls on
            HttpGet request = new HttpGet(url);
            // get responses
            HttpResponse response = httpClient.execute(request);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, EntityUtils.toString(response.getEntity(), "UTF-8"));
                editor.commit();
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true, so the add menu always shows its second item.
     */
    private boolean isCanDownload() {
        return true;
    }

    /**
     * Appends a history row unless url equals the URL of the row with the highest web_history_id.
     * A reload of the same page therefore adds nothing, while a page visited earlier in the
     * history is added again. A failed insert, where insert returns -1, is only logged.
     */
    private void insertWebHistory(String url, String title) {
        String modifyDate = (String) DateFormat.format(
                "yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
        // The helper is obtained through getInstance, and the database it returns is not closed
        // here.
        ClipboxDBHelper helper = ClipboxDBHelper.getInstance(getApplicationContext());

        SQLiteDatabase db = helper.getWritableDatabase();

        if (!getPreviousUrl(db).equals(url)) {
            ContentValues values = new ContentValues();

            values.put("web_history_title", title);
            values.put("web_history_url", url);
            values.put("modify_date", modifyDate);
            if (db.insert("web_historys", null, values) == -1) {
                Logger.d("web_historys insert failed");
            } else {
                Logger.d("web_historys insert success");
            }
        }
    }

    /**
     * Reads the URL of the newest history row. An empty table yields "", so the first page is
     * always inserted.
     */
    private String getPreviousUrl(SQLiteDatabase db) {
        String sqlQuery =
                "SELECT web_history_url FROM web_historys"
                        + " " + "ORDER BY web_history_id DESC LIMIT 1";
        Cursor c = db.rawQuery(sqlQuery, null);
        // moveToFirst returns false on an empty result; getCount is checked before reading so no
        // row is read from an empty cursor.
        c.moveToFirst();
        String result = "";
        if (c.getCount() > 0) {
            result = c.getString(0);
        }
        c.close();

        return result;
    }

    /**
     * Lists a single item that opens the URL, with the URL itself as the dialog title. Cancel
     * closes the dialog with no action.
     */
    private void openLinkDialog(final String url) {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.open_weblink));

        new AlertDialog.Builder(this)
                .setTitle(url)
                .setNegativeButton(R.string.cancel, null)
                .setItems(items.toArray(new String[0]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        setLogEvent(Constants.FIREBASE_LOG_DL_OPENLINK);
                                        mWebView.loadUrl(url);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).show();
    }

    /**
     * Offers download choices for url. Video and audio types get a play option in front, which
     * shifts the download and related-files choices to positions 1 and 2. The decoded URL becomes
     * the title, for example a%20b.mp4 shows as "a b.mp4".
     */
    private void publicDownloadDialog(final String url) {
        ArrayList<String> items = new ArrayList<String>();
        String downloadUrl = url;
        String decodeUrl = null;

        try {
            decodeUrl = URLDecoder.decode(url, "UTF-8");
            publicDownloadTitle = decodeUrl;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // For fc2.com URLs the type is judged without the query string, so .../v.mp4?token=1 is
        // read as having the extension mp4. The listeners still pass on the original url with its
        // query.
        if (BrowserUtils.isRequestBy("fc2.com/", downloadUrl)) {
            downloadUrl = MyUtil.removeQueryString(downloadUrl);
        }
        final int filetype = MyUtil.getFileType(MyUtil.getExtension(downloadUrl));

        // The default listener matches the two-item list: 0 downloads the file itself and 1
        // downloads related files, through folderSelectDialog's relatedFlg.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        folderSelectDialog(url, false);
                        break;
                    case 1:
                        folderSelectDialog(url, true);
                        break;
                    default:
                        break;
                }
            }
        };

        // 2: 動画, 3: 音楽
        if (filetype == 2 || filetype == 3) {
            // Type 2 is video and type 3 is music, as the Japanese comment above notes. Item order
            // must match the case numbers in the listener below.
            items.add(getString(R.string.open_weblink));
            items.add(getString(R.string.download));
            //Relation files download
            items.add(getString(R.string.related_files_download));

            // Playerから始める
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            intentPlayer(url);
                            break;
                        case 1:
                            folderSelectDialog(url, false);
                            break;
                        case 2:
                            folderSelectDialog(url, true);
                            break;
                        default:
                            break;
                    }
                }
            };
        } else {
            // Other file types, image included, drop the play item, so the default listener's 0
            // and 1 apply.
            items.add(getString(R.string.download));
            items.add(getString(R.string.related_files_download));
        }

        new AlertDialog.Builder(this)
                .setTitle(publicDownloadTitle)
                .setNegativeButton(R.string.cancel, null)
                .setItems(items.toArray(new String[0]), listener).show();

    }

    // Player起動
    private void intentPlayer(String url) {
        // Type 2 opens the in-app VideoPlayerActivity with the original URL. Type 3 hands the URI
        // to the system as audio/mpeg. Any other type does nothing. As in publicDownloadDialog,
        // fc2.com URLs are judged without their query.
        Uri uri = Uri.parse(url);
        String downloadUrl = url;

        if (BrowserUtils.isRequestBy("fc2.com/", downloadUrl)) {
            downloadUrl = MyUtil.removeQueryString(downloadUrl);
        }

        if (MyUtil.getFileType(MyUtil.getExtension(
                downloadUrl)) == 2) {
            Intent intent = new Intent(
                    getApplicationContext(),
                    VideoPlayerActivity.class);
            intent.putExtra("key_url", url);
            startActivity(intent);
        } else if (MyUtil.getFileType(MyUtil.getExtension(downloadUrl)) == 3) {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.setDataAndType(uri, "audio/mpeg");
            startActivity(intent);
        }
    }

    /**
     * Posted with a one-second delay after back and forward. It checks both views for null before
     * copying the WebView's URL into the address bar.
     */
    private Runnable setCurrentUrl = new Runnable() {
        @Override
        public void run() {
            if (urlText != null && mWebView != null) {
                urlText.setText(mWebView.getUrl());
            }
        }
    };

    /**
     * Builds a bookmark editor prefilled with titleStr, or a default title, and with the current
     * URL, each with the cursor at the end. OK passes both trimmed fields to addBookmark. Cancel
     * hides the keyboard, and the dialog cannot be dismissed any other way.
     */
    private void addBookmarkDialog() {
        setLogEvent(Constants.FIREBASE_LOG_BR_ADDBOOKMARK);

        if (mWebView != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.add_bookmark_dialog,
                    (ViewGroup) findViewById(R.id.root));
            EditText webBookmarkTitle = (EditText) layout
                    .findViewById(R.id.title);
            if (titleStr != null) {
                webBookmarkTitle.setText(titleStr);
                webBookmarkTitle.setSelection(titleStr.length());
            } else {
                String str = getString(R.string.sub_bookmark_title);
                webBookmarkTitle.setText(str);
                webBookmarkTitle.setSelection(str.length());
            }
            final EditText title = webBookmarkTitle;

            EditText webBookmarkUrl = (EditText) layout
                    .findViewById(R.id.url_string);
            webBookmarkUrl.setText(mWebView.getUrl());
            webBookmarkUrl.setSelection(mWebView.getUrl().length());
            final EditText urlString = webBookmarkUrl;

            final AlertDialog alertDialog = new AlertDialog.Builder(
                    this)
                    .setTitle(R.string.add_bookmark_2)
                    .setView(layout)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    addBookmark(title.getText().toString().trim(),
                                            urlString.getText().toString().trim());
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    InputMethodManager imm = (InputMethodManager)
                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(layout.getWindowToken(),
                                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                                    imm.hideSoftInputFromWindow(layout.getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                            }).setCancelable(false)
                    .create();
            alertDialog.show();

            // When the title field gains focus, the keyboard is forced visible for this dialog's
            // window.
            title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        alertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            // Each watcher logs its event once, on the first edit. The counter belongs to the
            // watcher instance, so every new dialog logs again. The watchers are added after
            // setText, so the prefill is not counted as an edit.
            title.addTextChangedListener(new TextWatcher() {
                int inputCnt = 0;
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (inputCnt == 0) {
                        setLogEvent(Constants.FIREBASE_LOG_ADD_BM_TITLE);
                    }
                    inputCnt++;
                }
            });
            urlString.addTextChangedListener(new TextWatcher() {
                int inputCnt = 0;
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (inputCnt == 0) {
                        setLogEvent(Constants.FIREBASE_LOG_ADD_BM_URL);
                    }
                    inputCnt++;
                }
            });
        }
    }

    /**
     * Sends the bookmark to SelectBookmarkFolderActivity under request code 3. onActivityResult
     * handles only code 4, so this result takes its default branch.
     */
    private void addBookmark(String title, String url) {
        Intent intent = new Intent(getApplicationContext(),
                SelectBookmarkFolderActivity.class);
        intent.putExtra("key_request_code", 3);
        intent.putExtra("key_bookmark_title", title);
        intent.putExtra("key_bookmark_url", url);
        startActivityForResult(intent, 3);
    }

    // ダイアログ作成
    private void showReally() {
        // Starts the two-step download. A page-specific script reports a title or media URL, the
        // user confirms, and getDownloadUrl then finds the file. fileTitle is cleared first so
        // that a name from an earlier page is not reused.
        fileTitle = null;
        String script = null;

        // Several scripts are read from preferences with built-in defaults, so getScripts can
        // replace them. For mobile YouTube the title script is tried first, and its catch falls
        // back to the playlist-title script.
        if (mWebView.getUrl().startsWith("http://m.youtube.com")
                || mWebView.getUrl().startsWith("https://m.youtube.com")) {
            // Youtube再生中のページでのタイトル取得スクリプト
            // mbxを優先して取得する
            script =
                    "javascript:var result;try { result =" + preferences.getString
                            ("key_youtube_title_script",
                                    "encodeURIComponent(document.getElementsByClassName('_mbx')[0].innerHTML.replace(/<span" +
                                            " class=\"_[0-9a-zA-Z]+\"><span class=\"\">/, '').replace(/<\\/span><\\/span>/, " +
                                            "'').replace(/%EF%BB%BF/g , '')).replace(/%EF%BB%BF/g , '');") +
                            "} catch(e) { result =" + preferences.getString
                            ("key_youtube_playlist_title_script",
                                    "encodeURIComponent(document.getElementsByTagName('video')[document.getElementsByTagName("
                                            + "'video').length-1].title).replace(/%EF%BB%BF/g , '');") +
                            "} alert(result);";

        } else if (mWebView.getUrl().startsWith("http://m.pandora.tv")) {
            script =
                    "javascript:var result = document.getElementsByTagName('video')[1].src;"
                            + "alert(result);";
        } else if (mWebView.getUrl().startsWith("http://touch.dailymotion.com") || mWebView
                .getUrl().matches("https?://www.dailymotion.com.*")) {
            // The default script reads the heading in the last video-info block and
            // percent-encodes it. The alert handler decodes the text back.
            script =
                    "javascript:var result = " + preferences.getString
                            ("key_dailymotion_title_script",
                                    "encodeURIComponent(document.getElementsByClassName('video" +
                                            "-infos')[document.getElementsByClassName('video-info" +
                                            "s').length-1].getElementsByTagName('h2')[0]" +
                                            ".innerText);") + " " + "alert(result);";
        } else if (mWebView.getUrl().startsWith("http://sp.nicovideo.jp")) {
            // The page title is percent-encoded by the script, and the handler decodes it and
            // takes off a trailing site suffix.
            script =
                    "javascript:var result = encodeURIComponent(document.title);" +
                            "alert(result);";

        } else if (mWebView.getUrl().matches("http://(en.|)ero-video.net/blogframe.*")) {
            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var html = document.getElementsByTagName('html')[0].innerHTML;" +
                            "var result = new RegExp('http://[0-9a-zA-Z-]+" +
                            ".ero-video.net[0-9a-zA-Z-:/_]+" +
                            ".[0-9a-zA-Z-:/_]+.mp4\\\\\\\\?" +
                            ".st=[[0-9a-zA-Z=?&_|-]+', 'g');alert(result.exec" +
                            "(html)[0]);";
        } else if (mWebView.getUrl().contains("xvideos.com")) {
            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var result = (function(){for(var e=/html5player.setVideoUrlHigh" +
                            "\\('(https?:\\/\\/[0-9a-zA-Z.\\/_?=&-]+)'\\)/,t=document.getElementsByTag" +
                            "Name('script'),r=0;r<t.length;r++){var n=t[r].text.match(e);" +
                            "if(n&&2==n.length)return n[1]}var a=document.getElementsB" +
                            "yTagName('video')[0].src;return a&&a.length?a:''})();" +
                            "if (result != null && result.length > 0) alert(result);";

        } else if (mWebView.getUrl().contains("https://player.vimeo.com/video/") || (mWebView
                .getUrl().contains("https://vimeo.com/") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            // Player pages always use the title tag. Regular clip pages use it only up to API 18,
            // because from API 19 on the add menu has already loaded the player page for them.
            script =
                    "javascript:var result  = document.getElementsByTagName(\"title\")[0].innerHTML;alert(result);";
        } else if (mWebView.getUrl().matches("https?://nana-music.com.*")) {
            // The script appends ".m4a" to the title, so the suggested name already carries an
            // audio extension.
            script =
                    "javascript:var result = document.getElementsByTagName('title')[0].innerHTML.replace(' | nana','');" +
                            "alert(result + \".m4a\");";
        } else if (mWebView.getUrl().contains("http://m.anitube.se")
                || mWebView.getUrl().contains("http://www.anitube.se")) {
            // Uses the first h4 heading, and falls back to the first h1 when reading h4 throws.
            script =
                    "javascript:try{var result = document.getElementsByTagName('h4')[0].innerHTML;" +
                            "alert(result);} catch(h) {var result = document.getElementsByTagName('h1')[0].innerHTML;alert(result);}";
        } else if (mWebView.getUrl().contains("gigafile.nu")) {
            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var result = document.getElementById('dl').innerHTML;alert(result);";
        } else if (mWebView.getUrl().matches("https?://(www|m).bilibili.com/.*")) {
            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var result =document.title;" +
                            "alert(result)";
        } else if (mWebView.getUrl().contains("https://mobile.twitter.com/")) {
            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var count = document.getElementsByTagName('source').length;for " +
                            "(var i = 0; i<count; i++){var reg=/(.*)(?:\\.([^.]+$))/;var " +
                            "url= document.getElementsByTagName('source')[i].src;" +
                            "\tif(url.match(reg)[2] == 'mp4'){alert(url);break;}}";
        } else if (mWebView.getUrl().contains("http://twitcasting.tv/")) {
            // js loadUrlでhtmlに対して評価
            script = "javascript:var result = document.getElementsByTagName('source')[0].src;"
                    + "alert(result);";
        } else if (mWebView.getUrl().contains("http://m.youku.com/video/")) {
            // Uses the page's title tag as the suggested name.
            script = "javascript:var result = document.getElementsByTagName('title')[0].innerHTML;"
                    + "alert(result);";
        } else if (mWebView.getUrl().contains("https://mixch.tv/")) {
            // js loadUrlでhtmlに対して評価
            script = "javascript:var result = document.getElementsByTagName('source')[0].src;"
                    + "alert(result);";
        } else if (mWebView.getUrl().contains("http://smv.to/smart/")) {
            // Uses the first h1 heading as the suggested name.
            script = "javascript:var result = document.getElementsByTagName('h1')[0].innerHTML;"
                    + "alert(result);";
        } else if (mWebView.getUrl().matches("http://asg.to/(blogFrame|contentsPage)")) {
            // js loadUrlでhtmlに対して評価
            script = "javascript:var html = document.getElementsByTagName('html')[0].innerHTML;"
                    + "var re = new RegExp('http://[0-9a-zA-Z-]+"
                    + ".asg.to[0-9a-zA-Z-:/_]+.[0-9a-zA-Z-:/_]+.mp4.[[0-9a-zA-Z=?&_|-]+"
                    + "', 'g');alert(re.exec(html)[0]);";
        } else {
            // The generic script alerts the src of the first video, embed, source or audio element
            // with a non-empty src, checking them in that order. If none is found no alert fires,
            // so no dialog appears and the title client stays swapped out until the next alert.
            script =
                    "javascript: function kPublicVideoDownload() {"
                            + "var result1 = document.getElementsByTagName('video')[0];"
                            +
                            "if (result1 != null && result1.src.length > 0) {alert(result1.src);return;}"
                            + "var result2 = document.getElementsByTagName('embed')[0];"
                            +
                            "if (result2 != null && result2.src.length > 0) {alert(result2.src);return;}"
                            + "var result3 = document.getElementsByTagName('source')[0];"
                            +
                            "if (result3 != null && result3.src.length > 0) {alert(result3.src);return;}"
                            + "var result4 = document.getElementsByTagName('audio')[0];"
                            +
                            "if (result4 != null && result4.src.length > 0) {alert(result4.src);return;}"
                            + "}kPublicVideoDownload();";
        }

        Logger.d(script);
        // The javascript: URL runs in the current page, and its alert arrives at the client
        // installed just below.
        mWebView.loadUrl(script);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message,
                                     JsResult result) {
                try {
                    if (message == null || message.length() == 0) {
                        return false;
                    }

                    try {
                        // Percent-encoded text is decoded, so "My%20Clip" becomes "My Clip". Text
                        // that is not valid percent-encoding throws IllegalArgumentException, and
                        // the raw message is kept. The suffix " - niconico" is then removed
                        // through MyUtil.replaceLast.
                        fileTitle = URLDecoder.decode(message, "UTF-8");
                        fileTitle = MyUtil.replaceLast(fileTitle, " - niconico", "");
                        Logger.d(fileTitle);
                    } catch (IllegalArgumentException e) {
                        fileTitle = message;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } finally {
                        result.cancel();
                    }

                    // The only item continues to getDownloadUrl, with the decoded name shown as
                    // the dialog title. Cancel keeps fileTitle as it is until the next showReally.
                    String[] items = {"Really?"};
                    new AlertDialog.Builder(BrowserActivity.this)
                            .setTitle(fileTitle)
                            .setNegativeButton(R.string.cancel, null)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            setLogEvent(Constants.FIREBASE_LOG_DL_REALLY);
                                            getDownloadUrl();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            })
                            .show();
                    return true;
                } finally {
                    // Whatever the outcome, this alert is answered and titleChromeClient put back,
                    // so each showReally intercepts exactly one alert.
                    result.confirm();
                    mWebView.setWebChromeClient(titleChromeClient);
                }
            }
        });
    }

    //ダウンロードURLを取得する
    private void getDownloadUrl() {
        // Second step after showReally: the page URL picks a script that reports the media URL,
        // and the handler below passes that URL to folderSelectDialog, except in the cases it
        // treats specially. The gigafile case builds the URL in Java and returns without any
        // script.
        String script = null;

        if (mWebView.getUrl().startsWith("http://m.youtube.com")
                || mWebView.getUrl().startsWith("https://m.youtube.com")) {
            // The download script for mobile YouTube comes from key_youtube_download_script. Its
            // default reads the src of the last video element.
            script =
                    "javascript:var result = " + preferences.getString
                            ("key_youtube_download_script",
                                    "document.getElementsByTagName('video')[document.getElementsByTagName('video')"
                                            + ".length-1].src;") + " alert(result);";

        } else if (mWebView.getUrl().startsWith("http://m.pandora.tv")) {
            script =
                    "javascript:var result = document.getElementsByTagName('video')[1].src;"
                            + "alert(result);";
        } else if (mWebView.getUrl().startsWith("http://touch.dailymotion.com") || mWebView
                .getUrl().matches("https?://www.dailymotion.com.*")) {

            // On Lollipop and later the script reports the page address itself, and the handler
            // passes it to downloadDailymotion, which searches the page's HTML in a hidden
            // WebView. Older devices read the last video element's src directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                script =
                        "javascript:var result = "+preferences.getString
                                ("key_dailymotion_download_script",
                                        "window.location.href;") + " alert(result);";
            } else {
                script =
                        "javascript:var result = "+preferences.getString
                                ("key_dailymotion_download_script_under_kitkat",
                                        "document.getElementsByTagName('video')[document.getElementsByTagName('video').length-1].src;")+" alert(result);";
            }
        } else if (mWebView.getUrl().matches("http://(en.|)ero-video.net/blogframe.*")) {

            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var html = document.getElementsByTagName('html')[0].innerHTML;"
                            + "var result = new RegExp('http://[0-9a-zA-Z-]+"
                            + ".ero-video.net[0-9a-zA-Z-:/_]+.[0-9a-zA-Z-:/_]+.mp4\\\\\\\\?.st=[[0-9a-zA-Z=?&_|-]+"
                            + "', 'g');alert(result.exec(html)[0]);";

        } else if (mWebView.getUrl().contains("xvideos.com")) {
            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var result = (function(){for(var e=/html5player.setVideoUrlHigh" +
                            "\\('(https?:\\/\\/[0-9a-zA-Z.\\/_?=&-]+)'\\)/,t=document.getElementsByTagName('" +
                            "script'),r=0;r<t.length;r++){var n=t[r].text.match(e);" +
                            "if(n&&2==n.length)return n[1]}var a=document.getElementsBy" +
                            "TagName('video')[0].src;return a&&a.length?a:''})();" +
                            "if (result != null && result.length > 0) alert(result);";

        } else if (mWebView.getUrl().contains("https://player.vimeo.com/video/")) {
            // js loadUrlでhtmlに対して評価
            script = "javascript:var html = document.documentElement.outerHTML;"
                    + "var array = html.replace(/\\\\\\\\/g, '').split('\\\\n');for (var i=0;"
                    + " i < array.length; i++) {var str = array[i].toString();"
                    + "var regex = new RegExp('https://[0-9a-zA-Z/|-]+"
                    + ".vimeocdn.com/[0-9a-zA-Z/|-]+.mp4[0-9a-zA-Z_?=&|-]+', 'g');"
                    + "var result = str.match(regex);if (result != null && result.length > 0) {"
                    + "alert(result); break; }}";

        } else if (mWebView.getUrl().matches("https?://nana-music.com.*")) {
            // The audio element's src is reported. The handler changes https to http up to API 18.
            script =
                    "javascript:var result = document.getElementsByTagName('audio')[0].src;" +
                            "alert(result);";

        } else if (mWebView.getUrl().contains("gigafile.nu")) {
            //head=https://??.gigafile.nu/
            //mid=download.php?file=
            //last=??&t=??
            String url = mWebView.getUrl();
            String searchWord = "https?://[a-z0-9]+.gigafile.nu/";
            Pattern pattern = Pattern.compile(searchWord);
            Matcher matcher = pattern.matcher(url);
            String mid = "download.php?file=";
            if (matcher.find()) {
                String head = matcher.group(0);
                // replaceAll treats head as a regex, where each dot matches any character. For a
                // URL that matched above, this only removes that leading host part.
                String last = url.replaceAll(head, "");
                String dl = head + mid + last;
                folderSelectDialog(dl, false);
            }
            // Returning here skips the script injection, so the title client stays in place. An
            // unmatched URL opens no dialog.
            return;
        } else if (mWebView.getUrl().matches("https?://(www|m).bilibili.com/.*")) {
            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var result = document.getElementsByTagName('source')[0].src;" +
                            "alert(result);";
        } else if (mWebView.getUrl().contains("https://mobile.twitter.com/")) {
            // The script loops over the source elements and alerts the first src whose extension
            // after the last dot is mp4.
            script =
                    "javascript:var count = document.getElementsByTagName('source').length;for (var i = 0;"
                            + " i<count; i++){var reg=/(.*)(?:\\.([^.]+$))/;"
                            + "var url= document.getElementsByTagName('source')[i].src;\t"
                            + "if(url.match(reg)[2] == 'mp4'){alert(url);break;}}";
        } else if (mWebView.getUrl().contains("http://twitcasting.tv/")) {
            // js loadUrlでhtmlに対して評価
            script = "javascript:var result = document.getElementsByTagName('source')[0].src;"
                    + "alert(result);";
        } else if (mWebView.getUrl().contains("https://mixch.tv/")) {
            // js loadUrlでhtmlに対して評価
            script = "javascript:var result = document.getElementsByTagName('source')[0].src;"
                    + "alert(result);";
        } else if (mWebView.getUrl().contains("http://smv.to/smart/")) {
            // The first link inside the content_detail block is reported as the download URL.
            script = "javascript:var result = document.getElementsByClassName" +
                    "('content_detail')[0].getElementsByTagName('a')[0].href;alert(result);";
        } else if (mWebView.getUrl().matches("http://asg.to/(blogFrame|contentsPage)")) {
            // js loadUrlでhtmlに対して評価
            script =
                    "javascript:var html = document.getElementsByTagName('html')[0].innerHTML;"
                            + "var re = new RegExp('http://[0-9a-zA-Z-]+.asg.to[0-9a-zA-Z-:/_]+."
                            + "[0-9a-zA-Z-:/_]+.mp4.[[0-9a-zA-Z=?&_|-]+', 'g');alert(re.exec(html)[0]);";

        } else {
            script =
                    "javascript: function kPublicVideoDownload() {"
                            + "var result1 = document.getElementsByTagName('video')[0];"
                            +
                            "if (result1 != null && result1.src.length > 0) {alert(result1.src);return;}"
                            + "var result2 = document.getElementsByTagName('embed')[0];"
                            +
                            "if (result2 != null && result2.src.length > 0) {alert(result2.src);return;}"
                            + "var result3 = document.getElementsByTagName('source')[0];"
                            +
                            "if (result3 != null && result3.src.length > 0) {alert(result3.src);return;}"
                            + "var result4 = document.getElementsByTagName('audio')[0];"
                            +
                            "if (result4 != null && result4.src.length > 0) {alert(result4.src);return;}"
                            + "}kPublicVideoDownload();";
        }

        Logger.d(script);
        mWebView.loadUrl(script);
        // The page URL is checked again when the alert arrives, so routing depends on the page
        // shown at that moment.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message,
                                     JsResult result) {
                try {
                    if (message == null || message.length() == 0) {
                        return false;
                    }
                    Logger.d(message);
                    if (mWebView.getUrl().startsWith("http://touch.dailymotion.com") || mWebView
                            .getUrl().matches("https?://www.dailymotion.com.*")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // On Lollipop and later the message is the page address, which
                            // downloadDailymotion loads again to search its HTML for the file
                            // link.
                            downloadDailymotion(message);
                        } else {
                            folderSelectDialog(message, false);
                        }
                    } else if (mWebView.getUrl().contains("https://player.vimeo.com/video/")) {
                        // The player-page script alerts a match array, which JavaScript joins with
                        // commas. "a.mp4,b.mp4" picks b.mp4. A single URL makes index 1 throw, and
                        // the catch uses index 0.
                        String[] downloadUrl = message.split(",", 0);
                        try {
                            folderSelectDialog(downloadUrl[1], false);
                        } catch (Exception ex) {
                            // カンマがない場合は要素が一つ
                            folderSelectDialog(downloadUrl[0], false);
                        }
                    } else if (mWebView.getUrl().matches("https?://nana-music.com.*")) {
                        // Up to API 18 the first "https" in the URL becomes "http" before the
                        // dialog opens.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            message = message.replaceFirst("https", "http");
                        }
                        folderSelectDialog(message, false);
                    } else {
                        folderSelectDialog(message, false);
                    }

                    return true;
                } finally {
                    // The alert is cancelled rather than confirmed, and the title client is
                    // restored whichever branch ran.
                    result.cancel();
                    mWebView.setWebChromeClient(titleChromeClient);
                }
            }
        });
    }


    /**
     * Loads message in a WebView that is never attached to the screen, with caching off. After
     * each page finishes it injects a script that splits the HTML into lines and alerts the regex
     * matches for an mp4 link with an auth parameter from the first matching line. The alert
     * handler sends the last match to folderSelectDialog.
     */
    private void downloadDailymotion(String message) {
        Logger.d("downloadDailymotion: " + message);

        WebView tmpWebView = null;
        // The hidden WebView is built on the application context. Its alert client is never
        // swapped, so each non-empty alert it gets opens a folder dialog.
        tmpWebView = new WebView(getApplicationContext());

        tmpWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String script = "javascript:var html = document.documentElement.outerHTML;"
                        + "var array = html.replace(/\\\\/g, '').split('\\n');for (var i=0; i < array.length; i++) {"
                        + "var str = array[i].toString();var regex = new RegExp('(https?://www\\\\.dailymotion\\\\"
                        + ".com/cdn/[0-9a-zA-Z|-]+/video/[0-9a-zA-Z]+\\\\.mp4\\\\?auth=[0-9a-zA-Z|-]+)', 'g');var result = str.match(regex);if (result != null && result.length > 0) {"
                        + "alert(result);break;}}";
                Logger.d("script: " + script);
                view.loadUrl(script);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.d("errorCode: " + errorCode + "\n" + description + "\n" + failingUrl);
            }
        });

        tmpWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                try {
                    if (message == null || message.length() == 0) {
                        return false;
                    }
                    Logger.d("message: " + message);
                    // Matches arrive joined by commas, and the last one is used. A message without
                    // commas gives a single-element array, so the last match is that whole
                    // message.
                    String[] resultArray = message.split(",");
                    folderSelectDialog(resultArray[resultArray.length - 1], false);
                    return true;
                } finally {
                    result.cancel();
                }
            }
        });

        // WebViewの設定をより細かくする
        WebSettings settings = tmpWebView.getSettings();
        // With caching off, the page, and the link found in it, is fetched fresh each time.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        tmpWebView.loadUrl(message);
    }


    // ファイルダウンロード時に保存するフォルダ選択ダイアログ表示と、ファイル名設定
    private void folderSelectDialog(final String url, final boolean relatedFlg) {
        // The folder resets to the default on every dialog, so a folder picked for an earlier
        // download is not carried over.
        downloadFolder = getString(R.string.download_directory);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.download_dialog,
                (ViewGroup) findViewById(R.id.root));
        EditText editText = (EditText) layout.findViewById(R.id.download_url);
        String initialText = fileTitle;
        // ファイル関連の場合はURLを設定する。
        if (relatedFlg || initialText == null || initialText.length() < 1) {
            // Related-file mode and an empty fileTitle prefill the URL; otherwise the suggested
            // name is prefilled. In plain mode the label asks for a file name, so the edited text
            // renames the file and does not change the URL.
            initialText = url;
        }
        if (!relatedFlg) {
            TextView mText = (TextView) layout.findViewById(R.id.enter_url_to_download);
            mText.setText(R.string.enter_filename_to_download);
        }

        editText.setText(initialText);
        editText.setSelection(initialText.length());

        final EditText downloadUrl = editText;

        folderToDownload = (TextView) layout.findViewById(R.id.folder_to_save);
        // Touching the folder label opens SelectFolderActivity under request code 4, whose result
        // relabels this dialog through onActivityResult. Returning false lets the touch continue
        // to the view.
        folderToDownload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent intent = new Intent(getApplicationContext(),
                        SelectFolderActivity.class);
                intent.putExtra("key_request_code", 4);
                startActivityForResult(intent, 4);
                v.performClick();
                setLogEvent(Constants.FIREBASE_LOG_BR_FOLDER);

                return false;
            }
        });

        new AlertDialog.Builder(this)
                .setTitle(R.string.download)
                .setView(layout)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = preferences
                                        .edit();
                                // In related mode the edited text is used as the seed URL for
                                // relatedDownloadStart.
                                if (relatedFlg) {
                                    setLogEvent(Constants.FIREBASE_LOG_DL_RELATION_FILE_CLIP);
                                    editor.putBoolean("key_related_flg", true);
                                    relatedDownloadStart(downloadUrl.getText().toString()
                                            .trim());
                                } else {
                                    setLogEvent(Constants.FIREBASE_LOG_DL_CLIP);
                                    //Rename
                                    String beforeTitle = fileTitle;
                                    // An edited name without a known extension takes the URL's
                                    // extension when that one is known. For example, "holiday"
                                    // with a URL ending in .mp4 becomes "holiday.mp4", provided
                                    // getFileType recognises mp4. An empty edit keeps the previous
                                    // fileTitle.
                                    if (downloadUrl.getText().length() > 0) {
                                        fileTitle = downloadUrl.getText().toString()
                                                .trim();
                                        if ((MyUtil.getExtension(fileTitle) == null
                                                || MyUtil.getFileType(
                                                MyUtil.getExtension(fileTitle)) == 0)
                                                && MyUtil.getFileType(MyUtil.getExtension(url)) != 0) {
                                            // タイトルに拡張子がない場合自動取得したファイルタイプをつける
                                            fileTitle = MyUtil.removeFileExtension(fileTitle)
                                                    + "." + MyUtil.getExtension(url);
                                        }
                                    }
                                    // A rename is logged only when there was a previous name and
                                    // the new one differs from it.
                                    if (beforeTitle != null && fileTitle != null && !beforeTitle.equals(fileTitle)) {
                                        setLogEvent(Constants.FIREBASE_LOG_BR_RENAME);
                                    }
                                    editor.putBoolean("key_related_flg", false);
                                    publicDownloadStart(url.trim());
                                }
                                // key_related_flg is committed only after relatedDownloadStart or
                                // publicDownloadStart has returned.
                                editor.commit();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(layout.getWindowToken(),
                                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                                imm.hideSoftInputFromWindow(layout.getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }).setCancelable(false).create().show();
    }

    /**
     * Only request code 4, the folder picker, is handled. downloadFolder takes the absolute path,
     * and the label shows its last segment, or the my_collection text when that segment equals the
     * app name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    downloadFolder = data
                            .getStringExtra("key_selected_folder");
                    File folder = new File(downloadFolder);
                    if (folderToDownload != null && folder != null) {
                        if (folder.getName()
                                .equals(
                                        getString(R.string.app_name))) {
                            folderToDownload
                                    .setText(R.string.my_collection);
                        } else {
                            folderToDownload.setText(folder.getName());
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stops the page while isLoading is true and reloads it otherwise. The icon switch happens in
     * the page callbacks, not here.
     */
    public void onClickRefreshBtn(View view) {
        setLogEvent(Constants.FIREBASE_LOG_BR_RELOAD);

        if (isLoading) {
            mWebView.stopLoading();
        } else {
            mWebView.reload();
        }
    }

    /**
     * Starts one download. URLs that are null, empty or do not start with "http" are ignored. The
     * folder is made relative to external storage and then resolved by MyUtil.getDownloadPath. The
     * file name is settled before the preference flags are reset and MyUtil.downloadStart is
     * called.
     */
    private void publicDownloadStart(String url) {
        if (url == null || url.isEmpty() || !url.startsWith("http")) {
            return;
        }
        // Download処理
        Uri uri = Uri.parse(mWebView.getUrl());
        // The host logged is that of the page being viewed, not that of the file being downloaded.
        setSelectLogEvent(uri.getHost(), "webSite");

        if (downloadFolder == null) {
            downloadFolder = getString(R.string.download_directory);
        } else {
            String SD_PATH = Environment.getExternalStorageDirectory()
                    .getPath();
            // The external-storage root and its separator are removed, so
            // "/storage/emulated/0/Clips" becomes "Clips" when that is the root. The root is used
            // as a regex pattern.
            downloadFolder = downloadFolder.replaceAll(SD_PATH + File.separator, "");
            downloadFolder = MyUtil.getDownloadPath(this, downloadFolder);
        }

        if (fileTitle == null || fileTitle.startsWith("http://")
                || fileTitle.startsWith("https://")) {
            fileTitle = getFileNameFromUrl(url);
        }

        // ".mp4" is appended on mobile YouTube pages whatever the name is, and on other pages when
        // the name's extension is not a known type. For example, "Song" becomes "Song.mp4".
        if (mWebView.getUrl().startsWith("http://m.youtube.com")
                || mWebView.getUrl().startsWith("https://m.youtube.com")
                || MyUtil.getFileType(MyUtil
                .getExtension(fileTitle)) == 0) {
            // ファイルタイトルに拡張子がない場合自動的に.mp4をつける
            fileTitle = fileTitle + ".mp4";
        }

        fileTitle = MyUtil.replaceLast(fileTitle, " - ニコニコ静画 (イラスト)", "");

        // Download処理
        SharedPreferences.Editor editor = preferences.edit();
        // The retry counter and failure flag are reset before each new download.
        editor.putInt("key_retry_download", 0);
        editor.putBoolean("key_is_failed", false);
        editor.commit();
        MyUtil.downloadStart(getApplicationContext(), url, fileTitle, downloadFolder);
        // Cleared so that the next download, including later related files in splitRelatedUrls,
        // takes its name from its own URL.
        fileTitle = null;
    }

    private void relatedDownloadStart(final String urlString) {
        // Finds links on the current page whose URLs share the seed URL's extension. A seed with
        // no extension does nothing.
        String ext = MyUtil.getExtension(urlString);
        if (ext != null) {
            Uri uri = Uri.parse(mWebView.getUrl());
            setSelectLogEvent(uri.getHost(), "webSite");

            String script = null;

            // 4: 画像
            if (MyUtil.getFileType(ext) == 4) {
                // The image branch (type 4) collects anchors and img sources whose text matches
                // the extension anywhere, ignoring case. The other branch takes only http(s)
                // anchors that match "." plus the extension before any "?". In both, '.' is a
                // regex wildcard, so for mp3 a link containing "xmp3" also matches.
                script =
                        String.format("javascript: function CBgetRelatedLinks() {" +
                                "var alinks = document.getElementsByTagName('a');" +
                                "var imgs = document.getElementsByTagName('img');" +
                                "var result = '';" +
                                "var re = new RegExp('%s', 'i');" +
                                "var re2 = new RegExp('^https?:\\/\\/', 'i');" +

                                "for (var i = 0; i < alinks.length; i++) {" +
                                "var alink = alinks[i].toString();" +
                                "if (alink.match(re)) {" +
                                "if (result.length > 0) {" +
                                "result += ',';" +
                                "}" +
                                "result += alink;" +
                                "}" +
                                "}" +

                                "for (var j = 0; j < imgs.length; j++) {" +
                                "var img = imgs[j].src;" +
                                "if (img.match(re)) {" +
                                "if (result.length > 0) {" +
                                "result += ',';" +
                                "}" +
                                "result += img;" +
                                "}" +
                                "}" +

                                "return result;" +
                                "}" +

                                "alert(CBgetRelatedLinks());", ext);
            } else {
                script = String.format
                        ("javascript: function CBgetRelatedLinks() {var elements = document.getElementsByTagName('a');" +
                                "var result = '';" +
                                "var len = elements.length;" +
                                "var tmp = '%s'.split('?');" +
                                "var re = new RegExp('.' + tmp[0], 'i');" +
                                "var re2 = new RegExp('^https?:\\/\\/', 'i');" +
                                "for (var i = 0; i < len; i++) {" +
                                "var link = elements[i].toString();" +
                                "if (link.match(re) && link.match(re2)) {" +
                                "if (result.length > 0) {" +
                                "result += ',';" +
                                "}" +
                                "result += link;" +
                                "}" +
                                "}" +
                                "return result;" +
                                "}" +
                                "alert(CBgetRelatedLinks());", ext);
            }

            Logger.d(script);
            // The page's JavaScript returns every match joined by commas in a single alert. If
            // nothing matches, the alert is empty and the handler below returns without starting a
            // download.
            mWebView.loadUrl(script);

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView webView, String url, String message,
                                         JsResult result) {
                    try {
                        if (message == null || message.length() == 0) {
                            return false;
                        }
                        // Every URL reported by the script goes to splitRelatedUrls, which keeps
                        // only those on the seed's host.
                        Logger.d(message);
                        // 関連ファイル取得のみ実行
                        splitRelatedUrls(message, urlString);
                        return true;
                    } finally {
                        result.cancel();
                        mWebView.setWebChromeClient(titleChromeClient);
                    }
                }
            });
        }
    }

    private void splitRelatedUrls(String message, String url) {
        URL targetUrl = null;
        try {
            // A seed that is not a valid URL stops the whole batch before any download starts.
            targetUrl = new URL(url);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return;
        }

        //関連ファイルURLリストを配列に
        String[] array = message.split(",");
        List<String> urlList = Arrays.asList(array);

        //重複するURLを削除する
        HashSet<String> hashSet = new HashSet<>();
        // The HashSet removes duplicates but not in a fixed order, so files start in no particular
        // sequence.
        hashSet.addAll(urlList);
        ArrayList<String> urls = new ArrayList<>(hashSet);

        for (int i = 0; i < urls.size(); i++) {
            if (urls.get(i).startsWith(targetUrl.getProtocol() + "://" + targetUrl.getHost())) {
                publicDownloadStart(urls.get(i));
            }
            // ファイルDLを少し休ませる
            try {
                // The 100 ms pause runs in onJsAlert on the main thread, so n URLs block the
                // interface for about n × 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // URLから適切なファイル名を作成
    private String getFileNameFromUrl(String url) {
        String filename = null;

        try {
            URL mUrl = new URL(url);
            filename = mUrl.getFile();
            String[] filenames = filename.split("/");
            if (filenames.length > 0) {
                filename = filenames[filenames.length - 1];
            }

            if (filename.indexOf("?") > -1) {
                filename = filename.substring(0, filename.indexOf("?"));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return filename;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back moves through WebView history and refreshes the address bar after one second. With
        // no history left, it opens WebDownloadsActivity and closes the browser. Back is always
        // consumed here, and other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                new Handler().postDelayed(setCurrentUrl, 1000);
            } else {
                Intent intent = new Intent(getApplicationContext(),
                        WebDownloadsActivity.class);
                startActivity(intent);
                finishWebView();
                finish();
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Stops loading and detaches both clients so that later page events reach no callbacks in this
     * finishing activity. It also undoes any context-menu registration on the WebView.
     */
    private void finishWebView() {
        mWebView.stopLoading();
        mWebView.setWebViewClient(null);
        mWebView.setWebChromeClient(null);
        unregisterForContextMenu(mWebView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.heap();

        Intent startIntent = getIntent();
        String action = startIntent.getAction();
        // Handles links opened from other apps. onNewIntent stores the newest intent, so a later
        // VIEW link is also loaded when the activity comes back to the foreground. The agent for
        // the link is chosen before it is loaded.
        if (Intent.ACTION_VIEW.equals(action)) {
            RemoteConfig manager = new RemoteConfig();
            manager.setUp();

            Uri uri = startIntent.getData();
            if (uri != null) {
                changeUserAgent(new RemoteConfig().getUserAgent(uri));
                mWebView.loadUrl(uri.toString());
                // The link is opened once; a later start keeps the page the user is on.
                startIntent.setAction(null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // WebView.onResume is called by reflection. It is public from API 11, and each failure
            // is only printed.
            WebView.class.getMethod("onResume")
                    .invoke(mWebView);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = preferences.edit();
        // The URL saved here is what onCreate reloads when the activity starts without a key_url
        // extra.
        editor.putString("key_last_url", mWebView.getUrl());
        editor.commit();

        try {
            // WebView.onPause is reached by reflection in the same way as onResume.
            WebView.class.getMethod("onPause")
                    .invoke(mWebView);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the root view to MyUtil.cleanupView after the framework's own teardown.
        MyUtil.cleanupView(findViewById(R.id.activity_root));
    }

    private void youtubeHq() {
        // The script body comes from key_youtube_hq_script, with a built-in default, and runs in
        // the current page.
        String script =
                "javascript:" + preferences.getString("key_youtube_hq_script",
                        "if('false'===document.getElementsByClassName(\"_mpb _mqb" +
                                " _mrb\")[0].getAttribute(\"aria-pressed\")){var num =document.getElementsByClassName(\"_mpb " +
                                "_mqb _mrb\")[0].getAttribute(\"onclick\").split(\"'\")[1];function myfunc () {return koya" +
                                ".onEvent(arguments[0]||window.event,num);} myfunc();}");
        mWebView.loadUrl(script);
    }

    /**
     * A smallest screen width of at least 600 dp counts as a tablet, whatever the orientation.
     */
    private static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }

    /**
     * Returns "" when there is no WebView or no URL yet, so callers can use string tests without
     * null checks.
     */
    private String getWebViewUrl() {
        return mWebView != null && mWebView.getUrl() != null ? mWebView.getUrl():"";
    }

    /**
     * A null or empty agent from RemoteConfig falls back to baseUA, so an override never stays on
     * after leaving a listed site.
     */
    private void changeUserAgent(String userAgent) {
        WebSettings settings=mWebView.getSettings();
        if (TextUtils.isEmpty(userAgent)) {
            settings.setUserAgentString(baseUA);
        } else {
            settings.setUserAgentString(userAgent);
        }
    }
}
