/*
 * Draws outlined text by stacking two CloudyTextViews, centered, in a RelativeLayout. The shadow
 * copy is added first and so drawn beneath; it paints only the stroke of the glyphs, and the plain
 * copy fills them on top. Every setter passes the same value to both views so the outline keeps
 * matching the text. After the first layout, a pre-draw listener widens both views once by the
 * stroke width and then removes itself.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import net.bravara.android.papumba.words.R;

public class BorderedTextView extends RelativeLayout implements ViewTreeObserver.OnPreDrawListener {
    private CloudyTextView textShadow;
    private CloudyTextView text;

    public BorderedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public BorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Without attributes the shadow gets no stroke style or width, so both copies draw as plain
     * filled text.
     */
    public BorderedTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        text = new CloudyTextView(context);
        textShadow = new CloudyTextView(context);

        clearAndAddViews();
    }

    private void init(Context context, AttributeSet attrs) {
        text = new CloudyTextView(context, attrs);
        textShadow = new CloudyTextView(context, attrs);

        clearAndAddViews();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.BorderedTextView, 0, 0);
        try {
            // Integer.MAX_VALUE marks a missing color; the shadow then keeps the color it took
            // from attrs.
            int shadowColor = typedArray.getColor(0, Integer.MAX_VALUE);

            if (shadowColor != Integer.MAX_VALUE) {
                textShadow.setTextColor(shadowColor);
            }

            // A missing or non-positive width falls back to 8 px.
            int shadowWidth = typedArray.getDimensionPixelOffset(1, 0);
            if (shadowWidth <= 0){
                shadowWidth = 8;
            }
            textShadow.getPaint().setStrokeWidth(shadowWidth);
        } finally {
            typedArray.recycle();
        }

        textShadow.getPaint().setStyle(Paint.Style.STROKE);
    }

    private void clearAndAddViews() {
        text.setPadding(1, 1, 1, 1);
        textShadow.setPadding(1, 1, 1, 1);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, TRUE);

        text.setBackgroundResource(android.R.color.transparent);
        textShadow.setBackgroundResource(android.R.color.transparent);

        // Added before the fill copy so the outline sits beneath it.
        addView(textShadow, params);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(CENTER_IN_PARENT, TRUE);

        addView(text, textParams);

        // widens both texts by the border width once they have been laid out
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    public void setText(String text) {
        this.text.setText(text);
        this.textShadow.setText(text);
    }
    public void setText(CharSequence text) {
        this.text.setText(text);
        this.textShadow.setText(text);
    }
    public void setText(int resourceId) {
        this.text.setText(resourceId);
        this.textShadow.setText(resourceId);
    }

    /**
     * The size is taken in pixels, not scaled units.
     */
    public void setSize(int size) {
        this.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        this.textShadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setTextGravity(int gravity) {
        this.text.setGravity(gravity);
        this.textShadow.setGravity(gravity);
    }

    @Override
    public boolean onPreDraw() {
        // Width stays 0 until the first layout pass has run.
        boolean isSizeSetted = text.getWidth() > 0;

        if (isSizeSetted) {
            // For example, a stroke of 8.0 and a width of 100 give 108 for both views, leaving
            // room for the stroke that extends past the glyph edges.
            int borderSize = (int) Math.floor(textShadow.getPaint().getStrokeWidth());
            text.setWidth(text.getWidth() + borderSize );
            textShadow.setWidth(textShadow.getWidth() + borderSize );

            // Removed so the widening happens only once; returning false then skips this draw so
            // the frame is drawn again with the new widths.
            this.getViewTreeObserver().removeOnPreDrawListener(this);
        }

        // return true until width is set
        return !isSizeSetted;
    }

    /**
     * Paint of the fill copy, not of the stroke.
     */
    public Paint getTextPaint() {
        return text.getPaint();
    }

    public float getTextSize() {
        return text.getTextSize();
    }
}
