/*
 * A button that calls OnHoldListener.onHold only after being held for about two seconds, and shows
 * the progress in a bar. A touch down shows the hold text as a toast, starts the fade animation
 * and starts a Timer. The timer's InternalTimer adds one to the bar every 20 ms. A release, cancel
 * or outside touch stops the timer and resets the bar. When progress reaches 100, the task posts
 * onHold to the activity's UI thread and stops the count. Touches are handled only after
 * setOnHoldListener supplies a listener; onDestroy or detaching clears it. mirrorComponent flips
 * the inflated layout to a right-side variant.
 */
package net.bravara.android.papumba.words.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.papumba.words.R;

public class HoldButtonView extends RelativeLayout implements View.OnTouchListener {

    private static final String TAG = "HoldButtonView";

    public interface OnHoldListener {
        public void onHold(View view);
    }

    private static final int HOLD_MILLIS = 2000;
    /**
     * Period in ms of InternalTimer; going from 0 to 100 takes about 100 × 20 = 2000 ms.
     */
    private static final int TIMER_TICK = 20;

    private CloudyTextView buttonText;
    private CloudyTextView holdText;
    private ProgressBar progressBar;
    private ImageView buttonImage;
    /**
     * Written by touches and read on the timer thread; progress advances only while it is true.
     */
    private boolean holdingButton;
    private Timer timer;
    private OnHoldListener listener;
    private Animation fadeText;
    /**
     * Used only to post onHold to the UI thread. Without it the hold completes and stops without
     * calling the listener.
     */
    private Activity activity;
    private View dim;
    private String toastText;

    public HoldButtonView(Context context) {
        super(context);
        init(context);
    }

    public HoldButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HoldButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setFontLanguage(String language) {
        buttonText.setFontLanguage(language);
        holdText.setFontLanguage(language);
    }

    /**
     * Inflates into this group, so the child ids are found here, and registers the view as its own
     * touch listener.
     */
    protected void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.hold_button_component, this);
        buttonText = (CloudyTextView) findViewById(R.id.progress_text);
        holdText = (CloudyTextView) findViewById(R.id.hold_text);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        buttonImage = (ImageView) findViewById(R.id.image);
        dim = findViewById(R.id.dim);
        fadeText = AnimationUtils.loadAnimation(context, R.anim.hold_button_fade_text);
        holdingButton = false;
        setOnTouchListener(this);
    }

    public void mirrorComponent() {
        buttonImage.setBackgroundResource(R.drawable.hold_button_image_shadow_right);
        progressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.hold_button_progress_right));
        progressBar.setBackgroundResource(R.drawable.menu_top_progress_blank_right);

        // Index 0 is the left drawable; it is moved to the right slot.
        Drawable rightDrawable = holdText.getCompoundDrawables()[0];
        holdText.setCompoundDrawables(null, null, rightDrawable, null);
        holdText.setGravity(Gravity.RIGHT);
        LayoutParams params;
        params = (LayoutParams) holdText.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.progress);

        params = (LayoutParams) buttonImage.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);

        params = (LayoutParams) buttonText.getLayoutParams();
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.parents_button_margin_center);
        // setMargins receives the right margin as left and the left margin as right, swapping
        // them. buttonText therefore ends with parents_button_margin_center as its right margin.
        params.setMargins(params.rightMargin, params.topMargin, params.leftMargin, params.bottomMargin);

        params = (LayoutParams) progressBar.getLayoutParams();
        params.addRule(RIGHT_OF, 0);
        params.addRule(LEFT_OF, R.id.image);
        // Same swap for the bar, after it is re-anchored to the left of the image.
        params.setMargins(params.rightMargin, params.topMargin, params.leftMargin, params.bottomMargin);

        params = (LayoutParams) dim.getLayoutParams();
        params.addRule(ALIGN_LEFT, R.id.progress);
        params.addRule(ALIGN_RIGHT, R.id.image);
    }

    public void setTextSize(int pixelSize){
        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
        holdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
    }

    public void setProgressWidth(int width){
        LayoutParams params = (LayoutParams) progressBar.getLayoutParams();
        // Only the params change; the new width applies on the next layout pass.
        params.width = width;
    }

    public void setButtonImage(int resource){
        buttonImage.setImageResource(resource);
    }

    public void setButtonText(CharSequence text){
        buttonText.setText(text);
    }

    public void setHoldText(CharSequence text){
        holdText.setText(text);
        // Kept as the toast for each press; a null text throws here at toString.
        toastText = text.toString();
    }

    public void setOnHoldListener(Activity activity, OnHoldListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // Without a listener this returns false, so presses do nothing.
        if (listener != null && event != null) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case (MotionEvent.ACTION_DOWN):
                    startCount();
                    break;
                case (MotionEvent.ACTION_CANCEL):
                case (MotionEvent.ACTION_OUTSIDE):
                case (MotionEvent.ACTION_UP):
                    endCount();
                    break;
            }

            // Returns true for every action so the view keeps getting the rest of the gesture,
            // including ACTION_UP.
            handled = true;
        }
        return handled;
    }

    /**
     * Synchronized with endCount so that replacing the timer doesn't interleave. Any earlier timer
     * is cancelled, so only one task advances the bar.
     */
    private synchronized void startCount() {
        Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
        holdText.startAnimation(fadeText);
        holdingButton = true;
        Log.i(TAG, "start count");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // First tick after 20 ms, then every 20 ms at fixed rate, on the Timer's background
        // thread.
        timer.scheduleAtFixedRate(new InternalTimer(),
                TIMER_TICK, TIMER_TICK);
    }

    /**
     * May run on the timer thread, so the bar reset is posted to the bar. With no timer running,
     * progress is left as it is.
     */
    private synchronized void endCount() {
        holdingButton = false;
        if (timer != null){
            Log.i(TAG, "end count: stop timer");
            timer.cancel();
            timer = null;
            this.progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(0);
                }
            });
        }else {
            Log.i(TAG, "end count: no timer");
        }
    }

    /**
     * After this, touches are ignored until setOnHoldListener is called again.
     */
    public void onDestroy(){
        Log.i(TAG, "on destroy");
        endCount();
        listener = null;
    }

    private class InternalTimer extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "timer task");
            int current = progressBar.getProgress();
            if (holdingButton){
                // Starting from 0, tick 100 sets 100 and tick 101 fires, about 2.02 s after the
                // press.
                if (current >= 100){
                    Log.i(TAG, "execute hold listener");
                    if (activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onDestroy or a detach may have dropped the listener meanwhile.
                                if (listener != null) {
                                    listener.onHold(HoldButtonView.this);
                                }
                            }
                        });
                    }
                    // Cancelling from inside the task stops its later runs and posts the bar
                    // reset.
                    endCount();
                }else {
                    Log.i(TAG, "set progress");
                    current ++;
                    progressBar.setProgress(current);
                }
            }
        }
    }

    public void addDim(){
        dim.setVisibility(View.VISIBLE);
    }

    public void removeDim(){
        dim.setVisibility(View.GONE);
    }

    /**
     * Unlike endCount, this cancels the timer without resetting progress or clearing
     * holdingButton.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        activity = null;
        listener = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
