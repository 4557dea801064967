/*
 * Text view that draws its text as an outlined fill: a stroke-style copy in the border colour,
 * then the filled text on top. Both are StaticLayouts built by createShadowLayout with the same
 * width and alignment, taken from the gravity that setGravity recorded. onMeasure widens the view
 * by padding and stroke and builds or resizes the layouts. onTextChanged rebuilds them once a
 * width exists, and onDraw paints only the two layouts.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import net.bravara.android.papumba.words.R;

public class MenuBorderedTextView extends CloudyTextView {

    private TextPaint shadowPaint;
    private TextPaint textPaint;
    private StaticLayout shadowLayout, textLayout;
    /**
     * Last size passed to setMeasuredDimension, padding and stroke included. It keeps onMeasure
     * from adding them twice.
     */
    private int lastMeasuredWidth = 0;
    private int lastMeasuredHeight = 0;

    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_CENTER = 2;
    private static final int GRAVITY_RIGHT = 3;

    // Left by default, as 0. No initializer: it would run after TextView's constructor and undo
    // the gravity that a layout sets through setGravity.
    private int gravity;

    public MenuBorderedTextView(Context context) {
        super(context);
        init();
    }

    public MenuBorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MenuBorderedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init() {
        // Both paints copy the view's paint so font settings start the same. The outline defaults
        // to transparent and 8 px wide.
        shadowPaint = new TextPaint(getPaint());
        shadowPaint.setColor(getResources().getColor(android.R.color.transparent));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(8);
        textPaint = new TextPaint(getPaint());
        textPaint.setColor(getCurrentTextColor());
    }

    private void init(Context context, AttributeSet attrs) {
        init();
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BorderedTextView, 0, 0);
        try {
            // With no colour given the shadow stays transparent.
            if (array.hasValue(0)) {
                shadowPaint.setColor(array.getColor(0, 0));
            }
            // Attribute 1 is read in pixels. Zero or less keeps the 8 px default.
            int shadowWidth = array.getDimensionPixelOffset(1, 0);
            if (shadowWidth > 0) {
                shadowPaint.setStrokeWidth(shadowWidth);
            }
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before layout getWidth is 0 and createShadowLayout builds nothing; onMeasure builds the
        // layouts later.
        createShadowLayout(getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Right gravity moves the origin to the right edge; otherwise it moves by half the stroke.
        // It always moves down by a full stroke. The superclass's drawing is not called, so only
        // the two layouts appear.
        canvas.translate(
                gravity == GRAVITY_RIGHT ? getWidth() : shadowPaint.getStrokeWidth() / 2,
                shadowPaint.getStrokeWidth());
        shadowLayout.draw(canvas);
        textLayout.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredWidth() > 0) {
            int stroke = (int) shadowPaint.getStrokeWidth();
            int measuredWidth = getMeasuredWidth();
            // Example with zero padding and stroke 8: super gives 100, which becomes 108 and is
            // stored. A later pass where super again gives 100 again yields 108. A pass where
            // super gives 108 keeps 108 instead of growing to 116.
            if (measuredWidth != lastMeasuredWidth) {
                measuredWidth += getPaddingLeft() + getPaddingRight() + stroke;
            }
            int measuredHeight = getMeasuredHeight();
            if (measuredHeight != lastMeasuredHeight) {
                measuredHeight += getPaddingTop() + getPaddingBottom() + stroke;
            }
            Log.i("TEST", "measuring width: " + measuredWidth);
            if (shadowLayout == null) {
                createShadowLayout(measuredWidth);
            } else if (shadowLayout.getWidth() != measuredWidth) {
                // Wider layouts are stretched in place. Narrower ones are rebuilt, because
                // increaseWidthTo can only grow a layout.
                if (measuredWidth > shadowLayout.getWidth()) {
                    shadowLayout.increaseWidthTo(measuredWidth);
                    textLayout.increaseWidthTo(measuredWidth);
                } else {
                    createShadowLayout(measuredWidth);
                }
            }
            lastMeasuredWidth = measuredWidth;
            lastMeasuredHeight = measuredHeight;
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        // Only bare Gravity.LEFT or Gravity.RIGHT match; a combined value such as
        // LEFT|CENTER_VERTICAL falls to centre. The layouts are not rebuilt here, so the new
        // alignment applies at the next createShadowLayout.
        switch (gravity) {
            case Gravity.LEFT:
                this.gravity = GRAVITY_LEFT;
                break;
            case Gravity.RIGHT:
                this.gravity = GRAVITY_RIGHT;
                break;
            default:
                this.gravity = GRAVITY_CENTER;
                break;
        }
    }

    /**
     * Does nothing for a width of 0 or less. It copies the current size and typeface into both
     * paints so the outline matches the fill. Both layouts get the same width and alignment, so
     * their lines break at the same places and overlap exactly.
     */
    private void createShadowLayout(int width) {
        if (width > 0) {
            shadowPaint.setTextSize(getTextSize());
            shadowPaint.setTypeface(getTypeface());
            textPaint.setTextSize(getTextSize());
            textPaint.setTypeface(getTypeface());
            Paint.Align align;
            Layout.Alignment alignment;
            switch (gravity) {
                case GRAVITY_LEFT:
                    align = Paint.Align.LEFT;
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case GRAVITY_RIGHT:
                    align = Paint.Align.RIGHT;
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    align = Paint.Align.CENTER;
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
            }
            shadowPaint.setTextAlign(align);
            textPaint.setTextAlign(align);
            shadowLayout = new StaticLayout(getText(), shadowPaint, width, alignment, 1.0F, 0.0F, true);
            textLayout = new StaticLayout(getText(), textPaint, width, alignment, 1.0F, 0.0F, true);
        }
    }
}
