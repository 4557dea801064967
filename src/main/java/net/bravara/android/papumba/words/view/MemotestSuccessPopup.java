/*
 * Overlay that celebrates a finished round. It shows an animal picture and localized praise for
 * the star level reached, then reveals the earned stars lowest first, each with its own sound.
 * Stars are queued in showStars and played one at a time; the next starts when the sound player
 * reports the current sound finished. Once the queue is empty, the OnAnimationEndListener is told.
 * A restart control appears only on the last level and passes its clicks to the listener given to
 * setOnResetListener, and detaching calls destroy, which drops the listeners and the queue.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.SoundPlayer;

public class MemotestSuccessPopup extends RelativeLayout {

    /**
     * Levels whose star is still to come. The head is removed when it starts.
     */
    private List<StarLevel> animationList;
    private OnAnimationEndListener listener;

    /**
     * Per-level resources, shared with MemotestStarSlider: the active star view id, animal
     * drawable, praise text, star sound and fade length in milliseconds. The declaration order
     * BRONCE, SILVER, GOLD matches rising rank.
     */
    public enum StarLevel {
        BRONCE(R.id.star_bronce_active, R.drawable.memotest_popup_star_bronce_animal, R.string.memotest_very_good, R.raw.memotest_star_bronze, 670),
        SILVER(R.id.star_silver_active, R.drawable.memotest_popup_star_silver_animal, R.string.memotest_excellent, R.raw.memotest_star_silver, 670),
        GOLD(R.id.star_gold_active, R.drawable.memotest_popup_star_gold_animal, R.string.memotest_incredible, R.raw.memotest_star_gold, 650);

        int activeViewId;
        int animalRes;
        int textRes;
        int soundRes;
        int animationDuration;

        StarLevel(int activeViewId, int animalRes, int textRes, int soundRes, int animationDuration) {
            this.activeViewId = activeViewId;
            this.animalRes = animalRes;
            this.textRes = textRes;
            this.soundRes = soundRes;
            this.animationDuration = animationDuration;
        }
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public MemotestSuccessPopup(Context context) {
        super(context);
        init(context);
    }

    public MemotestSuccessPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MemotestSuccessPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.memotest_success_popup_component, this);
        setBackgroundResource(R.color.popup_window_overlay);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // just to ensure the click listener of the layout, so the elements behind don't receive the events
            }
        });

        animationList = new ArrayList<>();
    }

    /**
     * After this, a sound that finishes late finds an empty queue and a null listener, so
     * startNextAnimation does nothing. The overlay also stops taking clicks.
     */
    public void destroy() {
        setOnClickListener(null);
        findViewById(R.id.restart).setOnClickListener(null);
        listener = null;
        animationList.clear();
    }

    public void setOnResetListener(OnClickListener listener) {
        findViewById(R.id.restart).setOnClickListener(listener);
    }

    public void setOnAnimationEndListener(OnAnimationEndListener listener) {
        this.listener = listener;

    }

    /**
     * level must not be null, since its fields are read at once. Each call rebuilds the popup from
     * scratch: all stars hidden and any queued stars dropped before the new ones are queued.
     */
    public void showStars(final StarLevel level, boolean isLastLevel) {
        clearStatus(StarLevel.GOLD);
        clearStatus(StarLevel.SILVER);
        clearStatus(StarLevel.BRONCE);
        animationList.clear();

        ((ImageView)findViewById(R.id.animal)).setImageResource(level.animalRes);
        MemotestBorderedTextView text = (MemotestBorderedTextView) findViewById(R.id.text);
        text.setText(LanguageManager.getInstance(getContext()).getLocalizedResource(level.textRes));

        // Vertical gradient from y 0 to the text size. CLAMP holds the end colours outside that
        // band; with 40 px text, the start colour is at the top and the end colour applies from 40
        // px down.
        Shader textGradient=new LinearGradient(0,0,0, text.getTextSize(),
                getResources().getColor(R.color.gradient_text_start),
                getResources().getColor(R.color.gradient_text_end),
                Shader.TileMode.CLAMP);
        text.getTextPaint().setShader(textGradient);

        List<StarLevel> levels = new ArrayList<>();
        // The cases fall through, so GOLD queues three stars, SILVER two and BRONCE one.
        switch (level) {
            case GOLD:
                levels.add(StarLevel.GOLD);
            case SILVER:
                levels.add(StarLevel.SILVER);
            case BRONCE:
                levels.add(StarLevel.BRONCE);
        }
        // Walking backwards puts BRONCE first, so the stars play lowest to highest.
        for (int index = levels.size() - 1; index >= 0; index--) {
            StarLevel currentLevel = levels.get(index);
            animationList.add(currentLevel);
        }

        int restartVisibility = GONE;
        if (isLastLevel) {
            restartVisibility = VISIBLE;
        }
        findViewById(R.id.restart).setVisibility(restartVisibility);

        startNextAnimation();
    }

    /**
     * Runs both to start the chain and after each sound. An empty queue is the end signal, so the
     * listener fires once per showStars run, after the top star's sound.
     */
    private void startNextAnimation() {
        if (animationList.isEmpty()){
            if (listener != null) {
                listener.onAnimationEnd();
            }
        } else {
            animate(animationList.remove(0));
        }
    }

    private void animate(StarLevel level) {
        // The chain advances on the sound callback, not on the fade, so pacing follows the length
        // of each sound while the fade runs alongside for the level's duration.
        SoundPlayer.getInstance(getContext()).playSoundAndNotify(
            SoundPlayer.getFileFromRes(getContext(), level.soundRes),
            new SoundPlayer.SoundPlayerListener() {
                @Override
                public void onAllSoundsFinished() {
                    startNextAnimation();
                }
            });

        ImageView star = (ImageView)findViewById(level.activeViewId);
        // add animation
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        animation.setDuration(level.animationDuration);
        star.setVisibility(VISIBLE);
        star.startAnimation(animation);
    }

    private void clearStatus(StarLevel level) {
        ImageView star = (ImageView)findViewById(level.activeViewId);
        star.setVisibility(INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy();
    }
}
