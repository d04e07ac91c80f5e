/*
 * Two-page panel in a ViewFlipper, switched by back and forward buttons or by a fast horizontal
 * fling. canGoNext is true while the first page is showing, and it decides which moves are
 * allowed. On each page, the button that leads to the other page pulses. A scheduled executor
 * posts to the UI handler every 4 s to make that button visible and run a 2 s fade-in followed by
 * a 2 s fade-out. Every page change shuts the running executor down and schedules a new one for
 * the other button, and detaching from the window shuts it down. Intercepted and direct touch
 * events both pass through the gesture detector.
 */
package jp.co.raldetia.clipbox4Gp.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.raldetia.clipbox4Gp.R;

public class ActionPanelView extends LinearLayout implements GestureDetector.OnGestureListener {

    private ViewFlipper viewFlipper;
    private Button actionBack, actionForward;
    private TextView page1TextLabel, page2TextLabel;
    private GestureDetector gestureDetector;
    private boolean canGoNext;
    /**
     * Created on the constructing thread, which is the UI thread, so runnables posted from the
     * executor touch views there.
     */
    private Handler mHandler = new Handler();
    /**
     * Replaced on every page change; only the newest executor is referenced, so the old one must
     * be shut down before the field is overwritten.
     */
    private ScheduledExecutorService mScheduledExecutor;

    public ActionPanelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        View convertView = LayoutInflater.from(context).inflate(R.layout.action_panel, this);
        viewFlipper = (ViewFlipper)convertView.findViewById(R.id.view_flipper);
        actionBack = (Button)convertView.findViewById(R.id.action_back);
        actionForward = (Button)convertView.findViewById(R.id.action_forward);
        page1TextLabel = (TextView)convertView.findViewById(R.id.page1TextLabel);
        page2TextLabel = (TextView)convertView.findViewById(R.id.page2TextLabel);

        inFromLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.left_in);
        outToLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.left_out);
        inFromRightAnimation = AnimationUtils.loadAnimation(context, R.anim.right_in);
        outToRightAnimation = AnimationUtils.loadAnimation(context, R.anim.right_out);

        // The panel opens on the first page, with back hidden and the forward button pulsing.
        canGoNext = true;
        page1TextLabel.setVisibility(TextView.VISIBLE);
        page2TextLabel.setVisibility(TextView.INVISIBLE);
        actionBack.setVisibility(Button.INVISIBLE);

        this.setAnimationSchedule(actionForward);

        gestureDetector = new GestureDetector(context, this);
        actionBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only from the second page; the first page has nothing before it.
                if(!canGoNext){
                    viewFlipper.setInAnimation(inFromLeftAnimation);
                    viewFlipper.setOutAnimation(outToRightAnimation);
                    viewFlipper.showPrevious();
                    canGoNext = true;
                    page1TextLabel.setVisibility(TextView.VISIBLE);
                    page2TextLabel.setVisibility(TextView.INVISIBLE);
                    actionBack.setVisibility(Button.INVISIBLE);
                    // shutdown cancels the executor's periodic task, so the old button stops
                    // pulsing before the new schedule replaces the field.
                    mScheduledExecutor.shutdown();
                    setAnimationSchedule(actionForward);
                }
            }
        });
        actionForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only from the first page, mirroring the back guard.
                if(canGoNext){
                    viewFlipper.setInAnimation(inFromRightAnimation);
                    viewFlipper.setOutAnimation(outToLeftAnimation);
                    viewFlipper.showNext();
                    canGoNext = false;
                    page1TextLabel.setVisibility(TextView.INVISIBLE);
                    page2TextLabel.setVisibility(TextView.VISIBLE);
                    actionForward.setVisibility(Button.INVISIBLE);
                    mScheduledExecutor.shutdown();
                    setAnimationSchedule(actionBack);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone: the hint loop ends with it.
        mScheduledExecutor.shutdown();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every event headed for a child, such as the two buttons, also goes through the detector,
        // so a fling that starts on a button is still seen. A true result from a handled fling
        // takes the rest of the gesture away from the child.
        return onTouchEvent(event);
    }

    Animation inFromLeftAnimation;
    Animation outToLeftAnimation;
    Animation inFromRightAnimation;
    Animation outToRightAnimation;
    AlphaAnimation alphaAnimation;

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        boolean handled = false;
        // A fling counts only if it is more horizontal than vertical and faster than 300 px/s
        // horizontally: vx = -500, vy = 100 qualifies, while vx = 250 does not.
        boolean horizontal = (Math.abs(vx) > Math.abs(vy));
        if(horizontal && (Math.abs(vx)> 300)){
            // A finger moving right, with start x below end x, goes back to the first page; moving
            // left goes forward.
            if(e1.getX() < e2.getX()){
                if(!canGoNext){
                    viewFlipper.setInAnimation(inFromLeftAnimation);
                    viewFlipper.setOutAnimation(outToRightAnimation);
                    viewFlipper.showPrevious();
                    canGoNext = true;
                    actionBack.setVisibility(Button.INVISIBLE);
                    page1TextLabel.setVisibility(TextView.VISIBLE);
                    page2TextLabel.setVisibility(TextView.INVISIBLE);
                    mScheduledExecutor.shutdown();
                    setAnimationSchedule(actionForward);
                }
            }else{
                if(canGoNext){
                    viewFlipper.setInAnimation(inFromRightAnimation);
                    viewFlipper.setOutAnimation(outToLeftAnimation);
                    viewFlipper.showNext();
                    canGoNext = false;
                    actionForward.setVisibility(Button.INVISIBLE);
                    page1TextLabel.setVisibility(TextView.INVISIBLE);
                    page2TextLabel.setVisibility(TextView.VISIBLE);
                    mScheduledExecutor.shutdown();
                    setAnimationSchedule(actionBack);
                }
            }
            // Any qualifying fling reports handled, even on a page where no move is possible.
            handled = true;
        }
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private void setAnimationSchedule(final Button button) {
        // A fresh pool is created on every call because an executor that has been shut down
        // rejects new tasks.
        mScheduledExecutor = Executors.newScheduledThreadPool(2);
        // With an initial delay of 0 the button shows at once. The 4000 ms delay is counted from
        // the end of a run that only posts, so ticks are about 4 s apart, matching the 2 s fade-in
        // plus 2 s fade-out.
        mScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Views may only be changed on the UI thread, while this runnable runs on an
                // executor thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        button.setVisibility(Button.VISIBLE);
                        // ObjectAnimator needs Honeycomb; below it the button is only made
                        // visible, with no fade.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            animateAlpha(button);
                        }
                    }
                });
            }
        }, 0, 4000, TimeUnit.MILLISECONDS);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateAlpha(Button button){
        List<Animator> animationList = new ArrayList<>();
        ObjectAnimator animeFadeIn = ObjectAnimator.ofFloat(button, "alpha", 0.0f, 1.0f);
        animeFadeIn.setDuration(2000); //2秒
        // The sequence ends at alpha 0, so between pulses the button is transparent but still
        // VISIBLE and clickable.
        ObjectAnimator animeFadeOut = ObjectAnimator.ofFloat(button, "alpha", 1.0f,0.0f);
        animeFadeOut.setDuration(2000); //2秒
        animationList.add(animeFadeIn);
        animationList.add(animeFadeOut);
        AnimatorSet animeSet = new AnimatorSet();
        animeSet.playSequentially(animationList);
        animeSet.start();
    }
}
