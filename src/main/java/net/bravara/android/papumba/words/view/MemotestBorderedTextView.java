/*
 * Draws outlined text by stacking two CloudyTextViews that hold the same text. textShadow is added
 * first with a stroked paint, and the text is drawn on top with a normal paint, so the stroke
 * shows as a border. XML textSize, textColor and gravity go to both views. The BorderedTextView
 * styleable then supplies an optional border color and a stroke width that defaults to 12 px. The
 * setText overloads keep both views' text equal.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import net.bravara.android.papumba.words.R;

public class MemotestBorderedTextView extends RelativeLayout {
    private CloudyTextView text, textShadow;

    public MemotestBorderedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public MemotestBorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MemotestBorderedTextView(Context context) {
        super(context);
        init(context);
    }

    /**
     * No attributes here, so the shadow's paint is never switched to STROKE and both views draw
     * filled text.
     */
    private void init(Context context) {
        text = new CloudyTextView(context);
        textShadow = new CloudyTextView(context);

        clearAndAddViews();
    }

    private void init(Context context, AttributeSet attrs) {
        text = new CloudyTextView(context);
        textShadow = new CloudyTextView(context);

        clearAndAddViews();

        // Lookups below use this array's order: 0 textSize, 1 textColor, 2 gravity.
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                new int[]{
                        android.R.attr.textSize,
                        android.R.attr.textColor,
                        android.R.attr.gravity});

        ColorStateList textColors = attributes.getColorStateList(1);
        if (textColors != null) {
            text.setTextColor(textColors);
            textShadow.setTextColor(textColors);
        }

        // -1 marks an attribute that is absent, leaving the default size.
        int textSize = attributes.getDimensionPixelSize(0, -1);
        if (textSize != -1) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textShadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        int textGravity = attributes.getInt(2, -1);
        if (textGravity != -1) {
            text.setGravity(textGravity);
            textShadow.setGravity(textGravity);
        }

        attributes.recycle();

        attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BorderedTextView, 0, 0);
        try {
            // When present, the first styleable value recolors only the shadow, which is the
            // border.
            if (attributes.hasValue(0)) {
                textShadow.setTextColor(attributes.getColor(0, 0));
            }
            int width = attributes.getDimensionPixelOffset(1, 0);
            // A missing or non-positive width becomes a 12 px stroke.
            if (width <= 0) {
                width = 12;
            }
            textShadow.getPaint().setStrokeWidth(width);
        } finally {
            attributes.recycle();
        }

        // Changes the shadow's own Paint, so only the shadow draws as an outline.
        textShadow.getPaint().setStyle(Paint.Style.STROKE);
    }

    /**
     * The shadow spans the width and is centered vertically; the text wraps its content and is
     * centered. The outline lines up with the text when gravity centers the shadow's text
     * horizontally. Adding the shadow first draws it behind.
     */
    private void clearAndAddViews() {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        text.setBackgroundResource(android.R.color.transparent);
        textShadow.setBackgroundResource(android.R.color.transparent);

        addView(textShadow, params);

        params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        addView(text, params);
    }

    public void setText(String text) {
        this.text.setText(text);
        textShadow.setText(text);
    }

    public void setText(CharSequence text) {
        this.text.setText(text);
        textShadow.setText(text);
    }

    public void setText(int resourceId) {
        this.text.setText(resourceId);
        textShadow.setText(resourceId);
    }


    /**
     * Returns the fill text's paint, not the stroked shadow's.
     */
    public Paint getTextPaint(){
        return text.getPaint();
    }

    /**
     * Size in pixels, read from the fill text only.
     */
    public float getTextSize(){
        return text.getTextSize();
    }

}
