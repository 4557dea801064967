/*
 * Animates up to three star views in rising order while a progress bar behind them fills toward a
 * mark for each star. showStars builds a queue of levels, and startNextAnimation takes one at a
 * time; the end of each star's fade-in takes the next, so stars appear one after another.
 * Alongside each fade, a TimerTask on a shared Timer raises the bar by one every 13 ms until it
 * reaches that star's mark. The inflated views, the queue and the timer exist only while the view
 * is attached: onAttachedToWindow creates them and detaching drops them, so showStars must run in
 * between.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.papumba.words.R;

public class MemotestStarSlider extends RelativeLayout {

    private ProgressBar progress;
    private Context context;
    /**
     * Most recently scheduled bar task. Earlier tasks keep running until they reach their own
     * mark.
     */
    private TimerTask progressTask;
    private Timer timer;

    /**
     * Levels still waiting to animate. The head is removed as its animation starts.
     */
    private List<MemotestSuccessPopup.StarLevel> animationList;
    /**
     * Level recorded by the last showStars call with isNewValue false. Calls with isNewValue true
     * filter against it but never change it.
     */
    private MemotestSuccessPopup.StarLevel lastLevel;

    public MemotestStarSlider(Context context) {
        super(context);
        init(context);
    }

    public MemotestStarSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MemotestStarSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.memotest_star_slider_component, this);
        progress = (ProgressBar) findViewById(R.id.background_progress);
        // A fresh queue and timer are made on each attach. Detaching cancels the timer, and a
        // cancelled java.util.Timer accepts no new tasks, so it has to be recreated here.
        animationList = new ArrayList<>();
        timer = new Timer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // destroy reads animationList and the timer, so it has to run before these fields are
        // nulled.
        destroy();
        removeAllViews();
        progress = null;
        animationList = null;
        timer = null;
        context = null;
    }

    /**
     * Needs the queue that onAttachedToWindow creates. Emptying the queue stops any further star
     * from starting. Cancelling and nulling the timer makes later animate calls skip scheduling.
     */
    public void destroy() {
        animationList.clear();
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * With isNewValue false the slider is reset first: every star is hidden, the bar goes to 0 and
     * lastLevel is cleared. Every level up to level then animates, and level becomes the new
     * lastLevel. With isNewValue true nothing is hidden and only levels above lastLevel animate;
     * for example, lastLevel SILVER and level GOLD queue just GOLD.
     */
    public void showStars(MemotestSuccessPopup.StarLevel level, boolean isNewValue) {
        if (!isNewValue) {
            clearStatus(MemotestSuccessPopup.StarLevel.GOLD);
            clearStatus(MemotestSuccessPopup.StarLevel.SILVER);
            clearStatus(MemotestSuccessPopup.StarLevel.BRONCE);
            progress.setProgress(0);
            lastLevel = null;
        }
        animationList.clear();
        if (level != null) {
            List<MemotestSuccessPopup.StarLevel> levels = new ArrayList<>();
            // There are no breaks, so the cases fall through. GOLD collects GOLD, SILVER and
            // BRONCE, while BRONCE collects only BRONCE.
            switch (level) {
                case GOLD:
                    levels.add(MemotestSuccessPopup.StarLevel.GOLD);
                case SILVER:
                    levels.add(MemotestSuccessPopup.StarLevel.SILVER);
                case BRONCE:
                    levels.add(MemotestSuccessPopup.StarLevel.BRONCE);
            }
            // Walking backwards queues the levels lowest first (BRONCE, SILVER, GOLD), matching
            // the bar's rising marks.
            for (int index = levels.size() - 1; index >= 0; index--) {
                MemotestSuccessPopup.StarLevel currentLevel = levels.get(index);
                if (isGreaterThanLast(currentLevel)) {
                    animationList.add(currentLevel);
                }
            }
            startNextAnimation();
        }
        if (!isNewValue) {
            lastLevel = level;
        }
    }

    /**
     * Returns true when lastLevel is null. After BRONCE, the first case accepts SILVER and then
     * falls into the SILVER case, which also accepts GOLD. After SILVER only GOLD passes. GOLD has
     * no case, so nothing passes, and a level equal to lastLevel is always false.
     */
    private boolean isGreaterThanLast(MemotestSuccessPopup.StarLevel currentLevel) {
        boolean currentIsGreater = true;
        if (lastLevel != null) {
            currentIsGreater = false;
            switch(lastLevel) {
                case BRONCE:
                    currentIsGreater = currentLevel.equals(MemotestSuccessPopup.StarLevel.SILVER);
                case SILVER:
                    if (currentIsGreater || currentLevel.equals(MemotestSuccessPopup.StarLevel.GOLD)) {
                        currentIsGreater = true;
                    }
            }
        }
        return currentIsGreater;
    }

    private void startNextAnimation() {
        if (!animationList.isEmpty()) {
            animate(animationList.remove(0));
        }
    }

    private void animate(MemotestSuccessPopup.StarLevel level) {
        ImageView star = (ImageView)findViewById(level.activeViewId);
        // add animation
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next star waits for this fade to end: 450 ms of offset plus 200 ms of fade.
                startNextAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(200);
        animation.setStartOffset(450);
        // Target bar values, one third per star, with GOLD stopping at 99.
        final int lastProgress;
        switch (level) {
            case GOLD:
                lastProgress = 99; break;
            case SILVER:
                lastProgress = 66; break;
            case BRONCE:
                lastProgress = 33; break;
            default:
                lastProgress = 0; break;
        }
        // The task keeps its own bar and cancels only itself: a newer task or a detach may have
        // replaced or cleared the fields meanwhile.
        final ProgressBar bar = progress;
        progressTask = new TimerTask() {
            @Override
            public void run() {
                bar.incrementProgressBy(1);
                if (bar.getProgress() >= lastProgress) {
                    cancel();
                }
            }
        };
        // At 13 ms per step, going from 0 to 33 takes 33 steps, about 429 ms. That is shorter than
        // the 650 ms of offset plus fade, so a bar segment normally finishes before the next star
        // begins.
        long progressRate = 13L;
        // A null timer means destroy already ran, so the task is dropped instead of being
        // scheduled.
        if (timer == null) {
            progressTask.cancel();
            progressTask = null;
        } else {
            timer.scheduleAtFixedRate(progressTask, progressRate, progressRate);
        }
        star.setVisibility(VISIBLE);
        star.startAnimation(animation);
    }

    private void clearStatus(MemotestSuccessPopup.StarLevel level) {
        ImageView star = (ImageView)findViewById(level.activeViewId);
        star.setVisibility(INVISIBLE);
    }

    /**
     * Shows the star at once, with no fade and no bar movement.
     */
    private void showStar(MemotestSuccessPopup.StarLevel level) {
        ImageView star = (ImageView)findViewById(level.activeViewId);
        star.setVisibility(VISIBLE);
    }

}
