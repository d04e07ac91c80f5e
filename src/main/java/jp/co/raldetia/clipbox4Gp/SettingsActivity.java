/*
 * Builds the app's settings screen from a preference resource and wires each entry to a listener.
 * List choices are checked against a summary lookup before they are stored, while check boxes and
 * actions are reported to Firebase Analytics. Destructive actions sit behind confirmation dialogs.
 * A password reset runs ItemDelete on a worker thread, which empties the item table, the app
 * folder on external storage and the stored password, then posts to a static handler that
 * dismisses the static progress dialog opened before the thread started. The password dialogs, the
 * worker and onPause all share the default shared preferences, and ContactUsDialogFragment offers
 * an email draft and a store link with device details.
 */
package jp.co.raldetia.clipbox4Gp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

import jp.co.raldetia.clipbox4Gp.db.ClipboxDBHelper;
import jp.co.raldetia.clipbox4Gp.util.Constants;
import jp.co.raldetia.clipbox4Gp.util.FileSearch;
import jp.co.raldetia.clipbox4Gp.util.Logger;
import jp.co.raldetia.clipbox4Gp.util.MyUtil;

/**
 * Suppresses deprecation warnings for the whole class, which relies on PreferenceActivity,
 * ProgressDialog, the StatFs block getters and other deprecated framework calls.
 */
@SuppressWarnings("deprecation")

// ***********************************************************************************
//
// 設定画面
//
// ***********************************************************************************
public class SettingsActivity extends PreferenceActivity {
    /**
     * Default shared preferences, set in onCreate. The password dialogs, onPause and the
     * ItemDelete worker all read or write it, so it must be set before any listener can fire.
     */
    private SharedPreferences preferences;
    /**
     * Set at the start of onCreate; every logging helper and listener below dereferences it, so
     * nothing may log before that line.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    // 削除のプログレスダイアログ用
    private static ProgressDialog deletingDialog;
    /**
     * Made with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that initializes this class. The worker only posts an empty message, and the dismissal then
     * runs on that looper's thread instead of on the worker.
     */
    private static Handler deleteHandler = new Handler() {
        public void handleMessage(Message msg) {
            // finish削除中ダイアログ. A screen made anew while the reset ran has no dialog of its own.
            if (deletingDialog != null) {
                deletingDialog.dismiss();
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: analytics is obtained before any listener can log, the preference
        // resource is loaded before any findPreference call, and preferences is assigned before a
        // password listener can run.
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Actionbar カスタマイズ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Action bar styling runs only on API 14 or later; older versions keep the default
            // bar. The two backgrounds are colour resources loaded as drawables.
            ActionBar ab = getActionBar();
            // 全体の背景色
            ab.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
            // Actionbarがsplitされた際の背景色
            ab.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_split));
            // ホーム(logo)を表示させない
            ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }

        // PreferenceScreenをロード
        addPreferencesFromResource(R.layout.activity_settings);

        // Shows the up arrow from API 11. A tap on it reaches onOptionsItemSelected as
        // android.R.id.home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each new screen starts with no progress dialog. The field is assigned again only when a
        // reset is confirmed, just before the worker starts. A reset that an earlier screen started
        // finds no dialog here when it ends, and the handler dismisses nothing.
        deletingDialog = null;

        // This is the same default preferences file that the preference screen persists to, so the
        // values the lists and check boxes store are the ones the password code and onPause see.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // [ボリューム情報]
        Preference informationPreference = findPreference("key_information");
        // Builds the information list anew on each tap, so the sizes reflect the moment of the
        // tap. appUseSize sums the item table here on the main thread.
        informationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ログ
                setLogEvent(Constants.FIREBASE_LOG_SET_INFORMATION);
                // ボリューム
                String total = MyUtil.getFileSize(getExternalMemorySize());
                // 残り
                String free = MyUtil.getFileSize(getExternalMemoryAvailableSize());
                // App使用量
                String appUse = MyUtil.getFileSize(appUseSize());
                // Version
                PackageManager packageManager = getPackageManager();
                // Stays empty if the package lookup fails, so the version row then shows only its
                // label and the separator.
                String versionName = "";
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                            getPackageName(), PackageManager.GET_ACTIVITIES);
                    versionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // 格納場所
                String SD_PATH = Environment.getExternalStorageDirectory().getPath();
                // Same path that ItemDelete empties during a password reset. It is built and shown
                // whether or not storage is mounted.
                String folderPath = SD_PATH + File.separator + getString(R.string.app_name);

                // The sizes come from getExternalMemorySize and getExternalMemoryAvailableSize,
                // which give -1 when storage is not mounted. That -1 is passed to
                // MyUtil.getFileSize as is.
                CharSequence[] items = {
                        getString(R.string.maximum_disk_volume) + " : " + total,
                        getString(R.string.remaining_disk_volume) + " : " + free,
                        getString(R.string.volume_usage) + " : " + appUse,
                        getString(R.string.version) + " : " + versionName,
                        getString(R.string.data_storage) + " : " + folderPath};

                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.information).setItems(items, new DialogInterface.OnClickListener() {
                    // Rows are for display only. The empty handler means a tap does nothing beyond
                    // closing the list.
                    public void onClick(DialogInterface dialog, int item) {
                    }
                }).show();
                // Returning false leaves the click unconsumed, so the preference's own default
                // handling still runs. The other click listeners below do the same.
                return false;
            }
        });

        // [表示順]
        final ListPreference mItemSort = (ListPreference) findPreference("key_item_sort");
        // The stored value must be a numeric string, because Integer.parseInt throws on anything
        // else. An index outside 0 to 7 yields 0, and the summary from the resource is then kept.
        int summaryResId = getItemSortSummary(Integer.parseInt(mItemSort.getValue()));
        if (summaryResId != 0) {
            mItemSort.setSummary(summaryResId);
        }
        mItemSort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;

                // 適当なものを選択させない
                int summaryResId = getItemSortSummary(Integer.parseInt((String) newValue));
                // Returning true lets the framework store the new value; returning false leaves
                // both value and summary unchanged. For example, "5" maps to sort_by_size_desc and
                // is stored, while "9" maps to 0 and is rejected.
                if (summaryResId != 0) {
                    preference.setSummary(summaryResId);
                    // The summary is read back after it is set, so the logged item id is the
                    // localized label text, not the index.
                    setSelectLogEvent(preference.getSummary().toString(), Constants.SELECT_CONTENT_FILE_SELECT_SORT);
                    result = true;
                }
                return result;
            }
        });

        // [パスワード設定]
        Preference preferencePassSetting = findPreference("key_password_setting");
        preferencePassSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Passing false means the first dialog shows no error line. setPassword itself
                // decides between registering a new password and checking the old one.
                setPassword(false);
                return false;
            }
        });

        // [パスワードリセット]
        Preference preferenceResetPassword = findPreference("key_reset_password");
        preferenceResetPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Two confirmations in a row are required, and cancel on either ends the flow with
                // no change. setCancelable(false) stops the back key and outside taps from closing
                // them.
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.sure_to_reset_password)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setMessage(R.string.are_you_sure_proceed)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                setLogEvent(Constants.FIREBASE_LOG_SET_PASSWORD_RESET);
                                                // The dialog goes into the static field before the
                                                // worker starts, so the handler finds it when the
                                                // worker posts its message.
                                                deletingDialog = new ProgressDialog(SettingsActivity.this);
                                                deletingDialog.setMessage(getString(R.string.deleting));
                                                deletingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                // The dialog cannot be cancelled in any way. It
                                                // closes only when the handler dismisses it after
                                                // ItemDelete finishes.
                                                deletingDialog.setCancelable(false);
                                                deletingDialog.setCanceledOnTouchOutside(false);

                                                deletingDialog.show();
                                                // The deletion runs off the main thread. No
                                                // reference to the thread is kept, and its only
                                                // report back is the handler message.
                                                Thread deleteTh = new Thread(new ItemDelete());
                                                deleteTh.start();

                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null).setCancelable(false).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).setCancelable(false).show();
                return false;
            }
        });

        // [評価/お問い合わせ]
        Preference reviewForm = findPreference("key_write_review");
        // The entry is enabled or disabled by MyUtil.isJapanese. While it is disabled, its click
        // listener cannot fire.
        reviewForm.setEnabled(MyUtil.isJapanese(getApplicationContext()));

        reviewForm.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Shown as a DialogFragment under the tag contact_us, so the fragment
                        // manager owns its lifetime rather than this listener.
                        DialogFragment newFragment = new ContactUsDialogFragment();
                        newFragment.show(getFragmentManager(), "contact_us");
                        return false;
                    }
                });

        // [ホームページ]
        final EditTextPreference mHomePage = (EditTextPreference) findPreference("key_home_page");
        // An empty or blank stored home page is replaced by the default string before the summary
        // is set, so the summary is not blank at startup.
        if (mHomePage.getText().toString().trim().isEmpty()) {
            mHomePage.setText(getString(R.string.default_home_page));
        }
        mHomePage.setSummary(mHomePage.getText().toString().trim());
        mHomePage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;

                // Only an exactly empty string is rejected. A value of spaces is stored and shown
                // as entered, whereas at startup a blank value is replaced by the default.
                if (!((String) newValue).isEmpty()) {
                    setLogEvent(Constants.FIREBASE_LOG_SET_HOME_PAGE);
                    preference.setSummary((String) newValue);
                    result = true;
                }
                return result;
            }
        });

        // [検索エンジン]
        final ListPreference mSearchEngine = (ListPreference) findPreference("key_search_engine");
        // Same lookup pattern as the sort order, with indices 0 to 2. Any other index gives 0 and
        // leaves the resource summary in place.
        summaryResId = getSearchEngineSummary(Integer.parseInt(mSearchEngine.getValue()));
        if (summaryResId != 0) {
            mSearchEngine.setSummary(summaryResId);
        }

        mSearchEngine.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;

                int summaryResId = getSearchEngineSummary(Integer.parseInt((String) newValue));
                if (summaryResId != 0) {
                    preference.setSummary(summaryResId);
                    setSelectLogEvent(preference.getSummary().toString(), Constants.SELECT_CONTENT_SET_SEARCH_ENGINE);
                    result = true;
                }
                return result;
            }
        });

        // [すべてのCookieを削除]
        Preference preferenceDeleteAllCookies = findPreference("key_delete_all_cookies");
        preferenceDeleteAllCookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // After confirmation, deleteWebViewData clears the WebView data on the main thread
                // before the dialog's click handler returns.
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.delete_browser_cookies)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setLogEvent(Constants.FIREBASE_LOG_SET_COOKIE_ALL_DELETE);
                                deleteWebViewData();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).setCancelable(false).show();
                return false;
            }
        });

        // [ダウンロード履歴の消去]
        Preference preferenceDeleteAllDownloadHistory = findPreference("key_delete_all_download_history");
        preferenceDeleteAllDownloadHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.delete_download_history)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setLogEvent(Constants.FIREBASE_LOG_SET_CLIPHISTORY_ALL_DELETE);
                                // Removes every row of the download history table in one
                                // statement, directly on the main thread. Nothing else in this
                                // class reads that table.
                                String sql = "DELETE  FROM download_historys;";
                                Logger.d(sql);
                                ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                db.execSQL(sql);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).setCancelable(false).show();
                return false;
            }
        });

        // [ダウンロードの強制終了]
        Preference preferenceCancelDownload = findPreference("key_cancel_download");
        preferenceCancelDownload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.sure_to_cancel_download)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setLogEvent(Constants.FIREBASE_LOG_SET_CLIP_FORCED_STOP);
                                Intent intent = new Intent();
                                // Opens the system app details screen for the downloads provider
                                // package, where the user can stop it. The app does not stop
                                // anything itself, and the second event is logged as soon as that
                                // screen is requested.
                                String packageName = "com.android.providers.downloads";
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", packageName, null);
                                intent.setData(uri);
                                startActivity(intent);
                                setLogEvent(Constants.FIREBASE_LOG_SET_FORCED_STOP);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).setCancelable(false).show();
                return false;
            }
        });

        // [動画サムネイル表示]
        CheckBoxPreference videoThumbnail = (CheckBoxPreference) findPreference("key_video_thumbnail");
        // Each check box gets the same logging listener from checkboxLogEvent. The framework still
        // stores the value, because that listener accepts every non-null change.
        checkboxLogEvent(videoThumbnail, Constants.SELECT_CONTENT_SET_VIDEO_THUMBNAIL);

        // [動画連続再生]
        CheckBoxPreference videoRepeat = (CheckBoxPreference) findPreference("key_video_repeat");
        checkboxLogEvent(videoRepeat, Constants.SELECT_CONTENT_SET_VIDEO_CONTINUOUS_PLAY);

        // [動画終了時刻保存]
        CheckBoxPreference videoTimeMemory = (CheckBoxPreference) findPreference("key_video_time_memory");
        checkboxLogEvent(videoTimeMemory, Constants.SELECT_CONTENT_SET_VIDEO_ENDED_TIME_MEMORY);

        // [楽曲連続再生]
        CheckBoxPreference musicRepeat = (CheckBoxPreference) findPreference("key_music_repeat");
        checkboxLogEvent(musicRepeat, Constants.SELECT_CONTENT_SET_MUSIC_CONTINUOUS_PLAY);

        // [楽曲終了時刻保存]
        CheckBoxPreference musicTimeMemory = (CheckBoxPreference) findPreference("key_music_time_memory");
        checkboxLogEvent(musicTimeMemory, Constants.SELECT_CONTENT_SET_MUSIC_ENDED_TIME_MEMORY);

        // [タイマー設定(cm)]
        final ListPreference mTimerSetting = (ListPreference) findPreference("key_timer_setting");
        // Indices 0 to 5 map to the timer labels. The same numeric-string rule as the other lists
        // applies.
        summaryResId = getTimerSettingSummary(Integer.parseInt(mTimerSetting.getValue()));
        if (summaryResId != 0) {
            mTimerSetting.setSummary(summaryResId);
        }
        mTimerSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;

                int summaryResId = getTimerSettingSummary(Integer.parseInt((String) newValue));
                if (summaryResId != 0) {
                    preference.setSummary(summaryResId);
                    setSelectLogEvent(preference.getSummary().toString(), Constants.SELECT_CONTENT_SET_TIMER_SETTING);
                    result = true;
                }
                return result;
            }
        });

        // [スライドショー時間]
        final ListPreference mSlideshowDuration = (ListPreference) findPreference("key_slideshow_duration");
        // Indices 0 to 7 are known; an unknown stored index keeps the summary from the resource.
        summaryResId = getSlideshowDurationSummary(Integer.parseInt(mSlideshowDuration.getValue()));
        if (summaryResId != 0) {
            mSlideshowDuration.setSummary(summaryResId);
        }
        mSlideshowDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;

                int summaryResId = getSlideshowDurationSummary(Integer.parseInt((String) newValue));
                if (summaryResId != 0) {
                    preference.setSummary(summaryResId);
                    // This list and the next one log with literal content type strings rather than
                    // Constants values.
                    setSelectLogEvent(preference.getSummary().toString(), "SlideshowDuration");
                    result = true;
                }

                return result;
            }
        });

        // [閲覧方向]
        final ListPreference mViewingDirections = (ListPreference) findPreference("key_viewing_directions");
        // Only indices 0 and 1 are known; any other stored value keeps the summary from the
        // resource.
        summaryResId = getViewingDirectionsSummary(Integer.parseInt(mViewingDirections.getValue()));
        if (summaryResId != 0) {
            mViewingDirections.setSummary(summaryResId);
        }
        mViewingDirections.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;

                int summaryResId = getViewingDirectionsSummary(Integer.parseInt((String) newValue));
                if (summaryResId != 0) {
                    preference.setSummary(summaryResId);
                    setSelectLogEvent(preference.getSummary().toString(), "setting_feed_viewing_directions");
                    result = true;
                }

                return result;
            }
        });

    }

    /**
     * Chooses the dialog by whether a password is stored: an empty stored value means register,
     * otherwise the current password is checked first. error only adds the invalid-password line.
     * Each retry builds a fresh dialog by calling back into this method.
     */
    private void setPassword(boolean error) {
        if (preferences.getString("key_lock_password", "").isEmpty()) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.password_register_dialog, (ViewGroup) findViewById(R.id.root));
            final EditText password1 = (EditText) layout.findViewById(R.id.new_password_1);
            final EditText password2 = (EditText) layout.findViewById(R.id.new_password_2);
            TextView errorText = (TextView) layout.findViewById(R.id.invalid_password);
            if (error) {
                errorText.setText(R.string.invalid_password);
            }
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.enter_password_2)
                    .setView(layout)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // Both fields are trimmed before they are compared, so leading or
                            // trailing spaces never end up in the stored value. If both fields are
                            // empty, the empty string is stored, which the next call still reads
                            // as no password.
                            String strPass1 = password1.getText().toString().trim();
                            String strPass2 = password2.getText().toString().trim();

                            if (strPass1.equals(strPass2)) {
                                setLogEvent(Constants.FIREBASE_LOG_SET_PASSWORD_SETTING);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("key_lock_password", strPass1);
                                editor.commit();
                            } else {
                                // On a mismatch this method runs again with error set. Nothing was
                                // stored, so the register branch shows again.
                                setPassword(true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).setCancelable(false).create();

            alertDialog.show();
            // The focus listener is attached after show. When the first field gains focus, it asks
            // for the soft keyboard to stay visible.
            password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        alertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

        } else {
            // A password is stored, so the user must first enter the current one in a single
            // field.
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.password_auth_dialog, (ViewGroup) findViewById(R.id.root));
            TextView enterPassword1 = (TextView) layout.findViewById(R.id.enter_password_1);
            final EditText password1 = (EditText) layout.findViewById(R.id.password_1);
            TextView errorText = (TextView) layout.findViewById(R.id.invalid_password);

            enterPassword1.setText(R.string.enter_old_password);
            if (error) {
                errorText.setText(R.string.invalid_password);
            }

            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.enter_password_2)
                    .setView(layout)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            String preferencePass = preferences.getString("key_lock_password", "");
                            String strPass1 = password1.getText().toString().trim();

                            // Compares against the trimmed stored value. A match opens
                            // passwordChangeDialog, which does not ask for the old password again.
                            if (strPass1.equals(preferencePass.trim())) {
                                passwordChangeDialog(false);
                            } else {
                                // A wrong entry calls back into setPassword with error set. That
                                // call reads the stored value again and shows this same check.
                                setPassword(true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).setCancelable(false).create();

            alertDialog.show();
            password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        alertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

        }
    }

    /**
     * Reached only after the old password matched. It uses the register layout, and on a mismatch
     * it calls itself with error set, so the user stays at the new-password step instead of going
     * back to the old-password check.
     */
    private void passwordChangeDialog(boolean error) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.password_register_dialog, (ViewGroup) findViewById(R.id.root));
        final EditText password1 = (EditText) layout.findViewById(R.id.new_password_1);
        final EditText password2 = (EditText) layout.findViewById(R.id.new_password_2);
        TextView errorText = (TextView) layout.findViewById(R.id.invalid_password);
        if (error) {
            errorText.setText(R.string.invalid_password);
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.enter_password_2)
                .setView(layout).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        String strPass1 = password1.getText().toString().trim();
                        String strPass2 = password2.getText().toString().trim();

                        if (strPass1.equals(strPass2)) {
                            setLogEvent(Constants.FIREBASE_LOG_SET_PASSWORD_SETTING);
                            // commit writes synchronously, so the new password is in place by the
                            // time the click handler returns.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("key_lock_password", strPass1);
                            editor.commit();
                        } else {
                            passwordChangeDialog(true);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null).setCancelable(false).create();

        alertDialog.show();

        password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    //****************************************************************************************
    //
    // Method:      canUseExternalMemory
    //
    // Description: 外部ストレージが使用可能か判別する
    //
    // Parameters:  none
    //
    // Returns:     boolean    ストレージ使用可否（true:YES、false:NO）
    //
    //****************************************************************************************
    private static boolean canUseExternalMemory() {
        // Only the MEDIA_MOUNTED state counts. A read-only mount and every other state return
        // false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    //****************************************************************************************
    //
    // Method:      getExternalMemoryMountedPath
    //
    // Description: 外部ストレージのパスを返します。
    //
    // Parameters:  none
    //
    // Returns:     File    ストレージのフォルダ(未検出の場合nullを返します。)
    //
    //****************************************************************************************
    private static File getExternalMemoryMountedPath() {
        // Returns null whenever canUseExternalMemory is false.
        if (canUseExternalMemory()) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    //****************************************************************************************
    //
    // Method:      getExternalMemorySize
    //
    // Description: 外部ストレージの容量を取得します。
    //
    // Parameters:  none
    //
    // Returns:     long    ストレージの容量
    //
    //****************************************************************************************
    private static long getExternalMemorySize() {
        // Stays -1 when storage is not mounted, and callers pass that value on unchanged.
        long size = -1;

        if (canUseExternalMemory()) {
            File exmemPath = getExternalMemoryMountedPath();
            if (exmemPath != null) {
                // 外部ストレージのサイズを取得。
                StatFs fs = new StatFs(exmemPath.getPath());
                // The int block size is widened to long before the multiply, so the product is
                // computed in long. For example, 4096-byte blocks times 3,000,000 blocks gives
                // 12,288,000,000 bytes, which would not fit in an int.
                long bkSize = fs.getBlockSize();
                long bkCount = fs.getBlockCount();
                size = bkSize * bkCount;
            }
        }
        return size;
    }

    //****************************************************************************************
    //
    // Method:      getExternalMemoryAvailableSize
    //
    // Description: 外部ストレージの利用可能容量を取得します。
    //
    // Parameters:  none
    //
    // Returns:     long    ストレージの利用可能な容量
    //
    //****************************************************************************************
    public static long getExternalMemoryAvailableSize() {
        // Same steps as getExternalMemorySize, but counts only the blocks available to the app. It
        // is public and static because ContactUsDialogFragment reports it as free space.
        long size = -1;

        if (canUseExternalMemory()) {
            File exmemPath = getExternalMemoryMountedPath();
            if (exmemPath != null) {
                // 外部ストレージのサイズを取得。
                StatFs fs = new StatFs(exmemPath.getPath());
                long bkSize = fs.getBlockSize();
                long avaBlocks = fs.getAvailableBlocks();
                // For example, 4096 bytes times 250,000 available blocks gives 1,024,000,000
                // bytes.
                size = bkSize * avaBlocks;
            }
        }

        return size;
    }

    /**
     * Sums the size column over every row of item_info; an empty table returns 0. It runs on the
     * calling thread, which for the information dialog is the main thread.
     */
    private long appUseSize() {
        // 全アイテムのサイズを合計する
        String sql = "SELECT size FROM item_info;";
        Logger.d(sql);
        ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        long totalSize = 0;
        while (cursor.moveToNext()) {
            totalSize = totalSize + cursor.getLong(0);
        }
        cursor.close();

        return totalSize;
    }

    /**
     * Recursively delete item in a directory.
     *
     * @param targetDir
     */
    private void recursivelyFileDelete(File targetDir) {
        // 指定したフォルダ内のファイルをすべて削除
        FileSearch search = new FileSearch();

        // The results of delete are ignored, so a file that cannot be removed stays where it is,
        // and the folders holding it stay too.
        File[] removeTargetFiles = search.listFiles(targetDir.getPath(), null);
        for (File file : removeTargetFiles) {
            file.delete();
        }
        search.clear();

        // 残ったフォルダを深い方から削除
        removeTargetFiles = search.listFiles(targetDir.getPath(), null, 1, true, 0);
        // Walked from the end of the list so that, as the comment above says, deeper folders
        // are removed before their parents. A parent is only empty once its children are gone.
        for (int i = removeTargetFiles.length - 1; i >= 0; i--) {
            // File.delete removes a directory only when it is empty, which is why files are
            // deleted before any folder. A failed folder delete is ignored like a failed file
            // delete.
            removeTargetFiles[i].delete();
        }

        search.clear();
    }

    /**
     * Maps a sort list index to its summary string resource. 0 means unknown and makes both
     * callers keep the old summary, and the change listener also rejects the value. For example, 2
     * gives sort_by_name_asc, while -1 or 8 give 0.
     */
    private int getItemSortSummary(int index) {
        int returnResId = 0;
        switch (index) {
            case 0:
                returnResId = R.string.sort_by_date_asc;
                break;
            case 1:
                returnResId = R.string.sort_by_date_desc;
                break;
            case 2:
                returnResId = R.string.sort_by_name_asc;
                break;
            case 3:
                returnResId = R.string.sort_by_name_desc;
                break;
            case 4:
                returnResId = R.string.sort_by_size_asc;
                break;
            case 5:
                returnResId = R.string.sort_by_size_desc;
                break;
            case 6:
                returnResId = R.string.sort_by_extension_asc;
                break;
            case 7:
                returnResId = R.string.sort_by_extension_desc;
                break;
        }

        return returnResId;
    }

    /**
     * Maps a search engine index from 0 to 2 to its label resource, and returns 0 for any other
     * index.
     */
    private int getSearchEngineSummary(int index) {
        int returnResId = 0;
        switch (index) {
            case 0:
                returnResId = R.string.search_engine_google;
                break;
            case 1:
                returnResId = R.string.search_engine_yahoo;
                break;
            case 2:
                returnResId = R.string.search_engine_bing;
                break;
        }

        return returnResId;
    }

    /**
     * Maps timer indices 0 to 5 to the resources suffixed 5, 10, 15, 30, 45 and 60. Index 3 gives
     * timer_setting_30 and index 6 gives 0.
     */
    private int getTimerSettingSummary(int index) {
        int returnResId = 0;
        switch (index) {
            case 0:
                returnResId = R.string.timer_setting_5;
                break;
            case 1:
                returnResId = R.string.timer_setting_10;
                break;
            case 2:
                returnResId = R.string.timer_setting_15;
                break;
            case 3:
                returnResId = R.string.timer_setting_30;
                break;
            case 4:
                returnResId = R.string.timer_setting_45;
                break;
            case 5:
                returnResId = R.string.timer_setting_60;
                break;
        }

        return returnResId;
    }

    /**
     * Indices 0 to 7 are known, and they are not the resource suffixes. Index 5 gives
     * slideshow_duration_10, while 8 gives 0.
     */
    private int getSlideshowDurationSummary(int index) {
        int returnResId = 0;
        switch (index) {
            case 0:
                returnResId = R.string.slideshow_duration_1;
                break;
            case 1:
                returnResId = R.string.slideshow_duration_2;
                break;
            case 2:
                returnResId = R.string.slideshow_duration_3;
                break;
            case 3:
                returnResId = R.string.slideshow_duration_4;
                break;
            case 4:
                returnResId = R.string.slideshow_duration_5;
                break;
            case 5:
                returnResId = R.string.slideshow_duration_10;
                break;
            case 6:
                returnResId = R.string.slideshow_duration_15;
                break;
            case 7:
                returnResId = R.string.slideshow_duration_20;
                break;
        }

        return returnResId;
    }

    /**
     * Only indices 0 and 1 are known; anything else returns 0, as with the other lookups.
     */
    private int getViewingDirectionsSummary(int index) {
        int returnResId = 0;
        switch (index) {
            case 0:
                returnResId = R.string.viewing_directions_r2l;
                break;
            case 1:
                returnResId = R.string.viewing_directions_l2r;
                break;
        }
        return returnResId;
    }

    /**
     * Delete WebView cache, cookie and web storage data.
     */
    private void deleteWebViewData() {
        // Delete Application Cache
        deleteCacheDir(getApplicationContext());

        // Delete All Cookies
        CookieManager.getInstance().removeAllCookie();

        // Saved HTTP auth credentials are cleared only when the WebView database reports that some
        // exist.
        if (WebViewDatabase.getInstance(getApplicationContext()).hasHttpAuthUsernamePassword()) {
            WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
        }

        // Initial WebView
        WebView webView = new WebView(getApplicationContext());

        // Delete WebView Cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A throwaway WebView is created on the application context only to reach its clearing
        // calls. WebView must be built on the main thread, which is where the OK handler that
        // calls this method runs.
        webView.clearSslPreferences();
        webView.clearFormData();
        webView.clearHistory();
        // Passing true also removes the cache files on disk, not only the in-memory cache.
        webView.clearCache(true);
        webView.clearMatches();

        // Delete WebView web storage
        deleteDatabase(getDatabasePath("webview.db").getPath());
        deleteDatabase(getDatabasePath("webviewCache.db").getPath());
        webView.freeMemory();
        // The WebView is destroyed last, after the two database files are removed, so none of it
        // outlives this method.
        webView.destroy();

    }

    /**
     * Removes the app cache directory by starting a shell rm -R process. Runtime.exec returns
     * without waiting, so the removal may still be running while deleteWebViewData continues, and
     * the process's exit code and output are not read.
     */
    private void deleteCacheDir(Context context) {
        String cmd;
        String targetDir;
        Runtime runtime = Runtime.getRuntime();
        targetDir = context.getCacheDir().getPath();
        cmd = "rm -R " + targetDir;
        try {
            // The command starts only if the directory exists. An IOException from exec is printed
            // and the method goes on.
            if ((new File(targetDir)).exists()) {
                runtime.exec(cmd);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action Barのボタンを押した時
        switch (item.getItemId()) {
            // Action Barの戻るボタン
            case android.R.id.home:
            // Goes back to MainActivity. CLEAR_TOP removes the activities above an existing
            // MainActivity instead of stacking a new one on top of this screen.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // MainActivity以外をすべて削除して新しいMainActivityを起動
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        }
        // Returns true for every item, including items not handled here, so no menu selection
        // falls through to the default handling.
        return true;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // Sets key_from_settings each time this screen pauses, including when another activity it
        // opened covers it. commit finishes writing before onPause returns, and nothing in this
        // class clears the flag.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("key_from_settings", true);
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.heap();
    }

    /**
     * アクティビティが停止した時の処理.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * アクティビティ終了時の処理.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // *******************************************
        // * Viewクリーンアップ
        // *******************************************
        MyUtil.cleanupView(findViewById(R.id.activity_root));

    }

    // ****************************************************************
    //
    // Firebase
    //
    // ****************************************************************
    private void setLogEvent(String event) {
        // Logs a bare event under the given name, with no parameters.
        mFirebaseAnalytics.logEvent(event, null);
    }

    /**
     * Logs the standard select-content event. The item id is the label or the ON/OFF text, and the
     * content type says which setting changed.
     */
    protected void setSelectLogEvent(String itemId, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Attaches a listener that accepts every non-null new value, so the framework stores it, and
     * logs ON or OFF with the given content type. contentType is final because the anonymous
     * listener captures it.
     */
    private void checkboxLogEvent(CheckBoxPreference checkBoxPreference, final String contentType) {
        checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;

                if (newValue != null) {
                    String checkValue;
                    // A check box change carries a Boolean, which is unboxed here. A null value is
                    // rejected and not stored.
                    if ((boolean) newValue) {
                        checkValue = "ON";
                    } else {
                        checkValue = "OFF";
                    }
                    setSelectLogEvent(checkValue, contentType);
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Runs on the worker thread started by the password reset. As an inner class it reaches this
     * activity's preferences, getString and recursivelyFileDelete. Its steps run in order:
     * database, files, password, then the handler message, and an exception in any step skips the
     * steps after it.
     */
    private class ItemDelete implements Runnable {

        @Override
        public void run() {
            // DBから全部削除
            String sql = "DELETE  FROM item_info;";
            Logger.d(sql);
            ClipboxDBHelper dbHelper = ClipboxDBHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Every row of item_info is removed, so appUseSize reports 0 afterwards.
            db.execSQL(sql);

            // ファイル削除
            String SD_PATH = Environment.getExternalStorageDirectory().getPath();
            String folderPath = SD_PATH + File.separator + getString(R.string.app_name);
            // Empties the same folder the information dialog shows. The path is built the same way
            // there, whether or not storage is mounted.
            recursivelyFileDelete(new File(folderPath));

            // パスワード削除
            SharedPreferences.Editor editor = preferences.edit();
            // The empty string is what setPassword reads as no password, so the next set shows the
            // register dialog. commit finishes writing before the message is sent.
            editor.putString("key_lock_password", "");
            editor.commit();

            // The message carries nothing used; its arrival alone makes the handler dismiss
            // whatever progress dialog the static field holds.
            deleteHandler.sendEmptyMessage(0);
        }

    }

    /**
     * A static nested fragment, so it holds no reference to the outer activity and reaches it
     * through getActivity. The only outer member it calls is the static storage helper.
     */
    public static class ContactUsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Index 0 is a message row with no action, 1 opens an email draft and 2 opens the
            // store listing. The switch below depends on this order.
            final CharSequence[] items = {
                    getString(R.string.write_review_message),
                    getString(R.string.inquiry),
                    getString(R.string.write_review)};
            // Captured once so the analytics calls inside the click listener use this activity.
            final Activity activity = getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(R.string.cancel, null);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    Bundle bundle;

                    switch (which) {
                        // Logs the choice, then builds an email body that starts with blank lines
                        // for the user's own text, followed by brand, model, OS release, app
                        // version and free space.
                        case 1: // inquiry
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Contact");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants
                                    .SELECT_CONTENT_SET_REVIEW);
                            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                            String contactMessage = "\n\n\n\n" +
                                    getString(R.string.SupportNecessaryInformation) +
                                    "\n------------------------------------" +
                                    "\n  " + Build.BRAND + " " + Build.MODEL +
                                    "\n  OS: " + Build.VERSION.RELEASE +
                                    "\n  Ver: " + MyUtil.getVersionName(getActivity()) +
                                    "\n  Free space: " + MyUtil.getFileSize(getExternalMemoryAvailableSize()) +
                                    "\n------------------------------------";

                            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                            intent.putExtra(Intent.EXTRA_TEXT, contactMessage);
                            startActivity(intent);
                            break;

                        case 2: // write review
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Review");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants
                                    .SELECT_CONTENT_SET_REVIEW);
                            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                            // Opens this app's store listing through the market scheme, using the
                            // package id.
                            Uri uri = Uri.parse("market://details?id=jp.co.raldetia.clipbox4Gp");
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            break;

                        // Index 0, the message row, lands here and does nothing, although the tap
                        // still closes the list.
                        default:
                            break;
                    }

                }
            });
            return builder.create();
        }

    }

}
