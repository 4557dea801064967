// Stand-in for the SimpleViewPagerIndicator library view (not served by any registry): a row of dots,
// one per page of the bound ViewPager, the current page's dot filled.
package au.com.papercloud.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bound with setViewPager, it is the pager's page change listener: it moves its dot itself and
 * forwards every page event to the listener set with setOnPageChangeListener.
 */
public class SimpleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final int CURRENT_COLOR = Color.WHITE;
    private static final int OTHER_COLOR = 0x80000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int count;
    private int current;

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 6 * density;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /** null stops the forwarding. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Takes the page count and current page from the bound pager; does nothing while unbound. */
    public void notifyDataSetChanged() {
        if (pager == null) {
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        int newCount = adapter == null ? 0 : adapter.getCount();
        current = pager.getCurrentItem();
        if (newCount != count) {
            count = newCount;
            requestLayout();
        }
        invalidate();
    }

    public void setColorFilter(int color) {
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

    public void clearColorFilter() {
        paint.setColorFilter(null);
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private float rowWidth() {
        return count == 0 ? 0 : count * 2 * radius + (count - 1) * spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(rowWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float x = getPaddingLeft() + (innerWidth - rowWidth()) / 2 + radius;
        float y = getPaddingTop() + innerHeight / 2f;
        for (int index = 0; index < count; index++) {
            paint.setColor(index == current ? CURRENT_COLOR : OTHER_COLOR);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + spacing;
        }
    }
}
