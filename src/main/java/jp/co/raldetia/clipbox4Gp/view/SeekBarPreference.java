package jp.co.raldetia.clipbox4Gp.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.raldetia.clipbox4Gp.util.Constants;

/**
 * Dialog preference holding an int from 0 to 20 under the preference's key in the default
 * SharedPreferences, with 6 as the default. The seek bar is built with the stored value whenever
 * the dialog view is created, and it is read back when the dialog closes. Only a positive close
 * saves, and saving under two specific keys also logs an analytics event.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SharedPreferences sharedPreferences;
    private Context mContext;
    /**
     * Set in onCreateDialogView and read in onDialogClosed, so the dialog view must have been
     * created before it closes.
     */
    private SeekBar seekBar;

    private FirebaseAnalytics mFirebaseAnalytics;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setPadding(10, 25, 10, 10);
        seekBar = new SeekBar(mContext);
        seekBar.setOnSeekBarChangeListener(this);
        // The range is 0 to 20; a stored value outside it is clamped by the SeekBar when set as
        // progress.
        seekBar.setMax(20);
        seekBar.setProgress(getValue());
        linearLayout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return linearLayout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindView(view);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves the stored value unchanged.
        if (positiveResult) {
            setValue(seekBar.getProgress());
        }
    }

    private void setValue(int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(this.getKey(), value);
        // commit writes synchronously, so the new value is stored before the analytics event is
        // logged.
        editor.commit();
        // Only these two keys log an event, each with an empty Bundle; any other key is saved
        // silently.
        if(this.getKey().equals("key_fast_forward_speed")) {
            mFirebaseAnalytics.logEvent(Constants.FIREBASE_LOG_SET_FORWARD, new Bundle());
        } else if(this.getKey().equals("key_rewind_speed")) {
            mFirebaseAnalytics.logEvent(Constants.FIREBASE_LOG_SET_REWIND, new Bundle());
        }
    }

    private int getValue() {
        // Reads 6 when the key has never been saved.
        return sharedPreferences.getInt(this.getKey(), 6);
    }
}
