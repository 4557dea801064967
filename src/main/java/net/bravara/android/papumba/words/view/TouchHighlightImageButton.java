package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import net.bravara.android.papumba.words.R;

/**
 * An image button with a transparent background. It clears padding and displays any image
 * inside at the center of the view.
 */
public class TouchHighlightImageButton extends ImageButton {

    /**
     * dim color to be applied for this button while dimmed
     */
    private int dimColor;

    /**
     * Flag to indicate that this button is reserved (dimmed and not clickable)
     */
    private boolean dimmed = false;

    public TouchHighlightImageButton(Context context) {
        super(context);
        init();
    }

    public TouchHighlightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchHighlightImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0, 0, 0, 0);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dimColor = getContext().getResources().getColor(R.color.popup_window_overlay);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // While dimmed, press changes are ignored, so the dim tint is neither swapped for
        // greyscale nor cleared on release.
        if (!isDimmed()) { //if reserved, button cannot be highlighted
            if (isPressed()) {
                desaturate();
            } else {
                clearColorFilter();
            }
        }
    }

    /**
     * Function to highlight the button on touch down
     */
    public void desaturate() {
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 renders the image in greyscale while it is pressed.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        setColorFilter(filter);
    }

    /**
     * Function to make a button dim
     */
    public void dim() {
        // The tint replaces any filter already set, and setClickable(false) blocks clicks until
        // removeDim is called.
        this.setColorFilter(dimColor);
        this.dimmed = true;
        setClickable(false);
    }

    /**
     * Function to remove the dimming effect of a button
     */
    public void removeDim() {
        // This clears whatever filter is active, even mid-press, and makes the button clickable
        // again.
        this.clearColorFilter();
        this.dimmed = false;
        setClickable(true);
    }

    /**
     * Returns if this button currently dimmed and cannot be clicked due to it.
     *
     * @return True, if this view dimmed. False otherwise.
     */
    public boolean isDimmed() {
        return dimmed;
    }
}
