/*
 * Shows a card as either its back, a drawable resource, or its front, a blank card background with
 * the animal bitmap layered inside. A flip plays the to_middle animation and swaps the image at
 * its end. It then plays from_middle and runs the caller's callback after that. The animal bitmap
 * is held only through a WeakReference, and destroy, run on detach, clears the image and the
 * animation listener.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.SoundPlayer;

/**
 * ImageView that contains 2 images (Front and Back)
 * and can play flip animations
 */
public class CardView extends ImageView {
    private int cardBack;
    /**
     * Weak, so the card does not itself keep the bitmap alive; null after destroy.
     */
    private WeakReference<Bitmap> animalImage;
    /**
     * Set to the target side as soon as a flip starts, so during an animation it reports the side
     * being turned to.
     */
    private boolean showingFront = true;

    public CardView(Context context) {
        super(context);
        init(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Always starts on the back; the front shows only after flipCardFront.
     */
    public void setCardInfo(int cardBack, Bitmap animal) {
        this.cardBack = cardBack;
        this.showingFront = false;
        this.setImageResource(cardBack);

        this.animalImage = new WeakReference<Bitmap>(animal);
    }

    public boolean isShowingFront() {
        return showingFront;
    }

    /**
     * Plays the flip sound through the shared SoundPlayer, which stops whatever main sound was
     * playing; flipping back is silent.
     */
    public void flipCardFront(Runnable onAnimationEnd) {
        this.showingFront = true;
        SoundPlayer.getInstance(getContext()).playSound(R.raw.memotest_flip_card);
        animateCard(true, onAnimationEnd);
    }

    public void flipCardBack(Runnable onAnimationEnd) {
        this.showingFront = false;
        animateCard(false, onAnimationEnd);
    }

    private void animateCard(final boolean isFront, final Runnable onAnimationEnd) {
        // Without a parent there is nothing to animate, so the image swaps at once and the
        // callback runs before this method returns.
        if (getParent() == null) {
            changeImage(isFront);
            if (onAnimationEnd != null) {
                onAnimationEnd.run();
            }
        } else {
            // animate this card
            if (getHandler() == null) {
                requestLayout();
            }

            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.to_middle);
            animation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The image swaps at the midpoint, between the two halves of the flip.
                    changeImage(isFront);

                    Animation secondary = AnimationUtils.loadAnimation(getContext(), R.anim.from_middle);
                    secondary.setAnimationListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (onAnimationEnd != null) {
                                onAnimationEnd.run();
                            }
                        }
                    });

                    startAnimation(secondary);
                }
            });
            startAnimation(animation);
        }
    }

    private void changeImage(boolean isFront) {
        // After destroy the animal is gone, so a front request shows the back and showingFront
        // turns false.
        if (isFront && animalImage != null) {
            this.showingFront = true;
            Drawable[] layers = {
                    getResources().getDrawable(R.drawable.card_back_blank),
                    new BitmapDrawable(getResources(), animalImage.get())
            };
            LayerDrawable animalDrawable = new LayerDrawable(layers);
            // creates a border 2 pixels around card background
            animalDrawable.setLayerInset(0, 2, 2, 2, 2);
            // animal image drawn inside the blank card background
            animalDrawable.setLayerInset(1, 22, 22, 22, 22);
            setImageDrawable(animalDrawable);
        } else {
            this.showingFront = false;
            this.setImageResource(cardBack);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        destroy();
        super.onDetachedFromWindow();
    }

    /**
     * Clears the image, the bitmap reference and any animation's listener so no flip callback
     * fires after the view is gone; a later setCardInfo is needed before a front can show again.
     */
    public void destroy() {
        if (animalImage != null) {
            // remove image
            setImageDrawable(null);
            animalImage.clear();
            animalImage = null;
        }

        if (getAnimation() != null) {
            getAnimation().setAnimationListener(null);
            setAnimation(null);
        }
    }

    /**
     * Adapter so the flip code only has to override onAnimationEnd.
     */
    private static abstract class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }

        @Override
        abstract public void onAnimationEnd(Animation animation);
    }
}
