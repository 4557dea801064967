/*
 * A ViewPager whose paging can be switched off, and which reports a leftward swipe made on its
 * last page. Both touch methods first run checkCanSwipe. On the last page it records the drag
 * start in mStartDragX and calls the OnSwipeOutListener on a leftward release. The superclass sees
 * an event only when an adapter is set. IllegalArgumentException and
 * ArrayIndexOutOfBoundsException thrown while handling a touch are caught, and the event is
 * reported as unhandled.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    /**
     * When false, both touch methods return false at once, so no page changes and no swipe-out
     * callback fires.
     */
    private boolean enabled = true;

    //for swipe out at the end
    public interface OnSwipeOutListener {
        void onSwipeOutAtEnd();
    }
    /**
     * X of the last ACTION_DOWN seen on the last page. It is reset to 0 after a release that is
     * not leftward, and whenever another page is current.
     */
    float mStartDragX;
    OnSwipeOutListener mListener;

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled) {
            return false;
        }
        try {
            // The && short-circuits: with no adapter, checkCanSwipe returns false and the
            // superclass is skipped.
            return checkCanSwipe(ev) && super.onTouchEvent(ev);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
            // such touch errors are swallowed and the event is not handled
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabled) {
            return false;
        }
        try {
            return checkCanSwipe(ev) && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
            // such touch errors are swallowed and the event is not handled
            return false;
        }
    }

    /**
     * Returns true exactly when an adapter is set; tracking the swipe is a side effect.
     */
    private boolean checkCanSwipe(MotionEvent ev) {
        boolean result = false;

        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            // For example, with 5 pages tracking runs only at item 4. A down at x=300 and an up at
            // x=120 gives 120 < 300, so the listener fires.
            if (getCurrentItem() == getAdapter().getCount() - 1) {
                final int action = ev.getAction();
                final float x = ev.getX();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mStartDragX = x;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (x < mStartDragX) {
                            // Moved left at end
                            if (mListener != null) {
                                mListener.onSwipeOutAtEnd();
                            }
                            // Leaves this case before the reset, so mStartDragX keeps the old
                            // start after a swipe-out.
                            break;
                        }
                        mStartDragX = 0;
                        break;
                    default:
                        break;
                }
            } else {
                mStartDragX = 0;
            }

            result = true;
        }

        return result;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPagingEnabled() {
        return enabled;
    }
}
