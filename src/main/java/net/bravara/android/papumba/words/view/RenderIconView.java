/*
 * Arranges FigureIcon children, one per AnimalData element, in fixed row patterns on one custom
 * ViewGroup, with a transparent Button behind them and optional overlays on top. The full
 * constructor builds the button and the icons and wires their listeners. onLayout then picks a
 * pattern by icon count and places every child by hand from this view's measured size.
 * highlightIcon, addHighlightArrow and addSuccessImage each replace one overlay field with a new
 * child, and the next layout pass positions whichever overlays are non-null. recycle, which also
 * runs on detach, drops the icon click listeners and removes the overlays.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.data.AnimalData;

/**
 * Special view to render several words on one canvas
 * It creates several {@link FigureIcon} during initialization and
 * primarily has responsibility to display them
 *
 */
public class RenderIconView extends ViewGroup {

    /**
     * Icons in the order of the elements given to the constructor. onLayout assigns slots by this
     * order, so the first element takes the first slot of each pattern. Stays null when the
     * one-argument constructor is used.
     */
    private ArrayList<FigureIcon> icons;

    public ArrayList<FigureIcon> getIcons() {
        return icons;
    }

    private Context mContext;

    /**
     * Icon raised above the dim overlay by highlightIcon; onLayout also uses it as the anchor for
     * the arrow.
     */
    private FigureIcon mHighlightedIcon;

    /**
     * Overlay children created on demand. Each is null until its add method runs and again after
     * recycle, and onLayout positions only the non-null ones.
     */
    private ImageView dim;
    private ImageView arrow;
    private ZooSuccessView success;

    /**
     * Transparent button added as the first child, so it sits behind the icons; it also receives
     * any touch listener set on this view.
     */
    public Button button;

    public RenderIconView(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Registers the listener on both the button and this view, so it relies on the button created
     * by the five-argument constructor.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        button.setOnTouchListener(l);
        super.setOnTouchListener(l);
    }

    public RenderIconView(Context context, ArrayList<AnimalData> elements,
                          Bitmap baseImage, OnClickListener listener,
                          OnTouchListener touchListener) {
        super(context);

        this.mContext = context;

        icons = new ArrayList<>();
        // The button is added before the icons, so child drawing order keeps it under them.
        button = new Button(getContext());
        addView(button);
        for (AnimalData element : elements) {
            FigureIcon figureIcon = new FigureIcon(context, baseImage, element);
            addView(figureIcon);
            // Either listener may be null, in which case the icon gets none of that kind.
            if (listener != null) {
                figureIcon.setOnClickListener(listener);
            }
            if (touchListener != null) {
                figureIcon.setOnTouchListener(touchListener);
            }
            icons.add(figureIcon);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int totalWidth = getMeasuredWidth();
        final int totalHeight = getMeasuredHeight();

        // Lets children draw beyond this view's bounds, which matters because the button rectangle
        // below can extend past them.
        setClipChildren(false);

        Iterator<FigureIcon> iterator = icons.iterator();
        FigureIcon figureIcon;

        // Button rectangle: horizontally a fixed 518 px on each side of the centre, vertically
        // from two button heights above the three-quarter line down to twice that line. With a
        // 1080x1920 view and a 100 px dimension this gives 22..1058 across and 1240..2880 down.
        final int buttonBackgroundBaseline = totalHeight * 3 / 4;
        final int buttonBackgroundSize = totalWidth;
        final int centerWidth = 518;
        final int centerHeight = getResources().getDimensionPixelSize(R.dimen.multitouch_button_height);
        button.setBackgroundColor(Color.TRANSPARENT);
        // AT_MOST lets the button choose any size up to the full width; layout then overrides its
        // bounds with the rectangle computed above.
        button.measure(MeasureSpec.makeMeasureSpec(buttonBackgroundSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(buttonBackgroundSize, MeasureSpec.AT_MOST));
        button.layout(totalWidth / 2 - centerWidth, buttonBackgroundBaseline - centerHeight * 2, totalWidth / 2 + centerWidth, buttonBackgroundBaseline * 2);

        //layout various number of views
        switch (icons.size()) {
            // Each case measures an icon with an AT_MOST cap, then centres it on a column at a
            // quarter, half or three quarters of the width, with its bottom edge on a row
            // baseline. One icon is capped at the full width and sits on the three-quarter line,
            // e.g. 1440 for height 1920.
            case 1: {
                final int baseline = totalHeight * 3 / 4;
                final int iconSize = totalWidth;

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 2 - figureIcon.getMeasuredWidth() / 2, baseline - figureIcon.getMeasuredHeight(), totalWidth / 2 + figureIcon.getMeasuredWidth() / 2, baseline);
                break;
            }
            // Two icons share one baseline, each capped at half the width and centred at width/4
            // and 3*width/4 (270 and 810 for width 1080).
            case 2: {
                final int baseline = totalHeight * 3 / 4;
                final int iconSize = totalWidth / 2;

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 4 - figureIcon.getMeasuredWidth() / 2, baseline - figureIcon.getMeasuredHeight(), totalWidth / 4 + figureIcon.getMeasuredWidth() / 2, baseline);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth * 3 / 4 - figureIcon.getMeasuredWidth() / 2, baseline - figureIcon.getMeasuredHeight(), totalWidth * 3 / 4 + figureIcon.getMeasuredWidth() / 2, baseline);
                break;
            }
            // Three icons form a triangle. The first is capped at three quarters of half the width
            // (405 px for width 1080) and centred on 3/5 of the height (1152 for 1920). The other
            // two are capped at half the width and sit on the 5/6 line (1600).
            case 3: {
                final int baselineTop = totalHeight * 3 / 5;
                final int baselineBottom = totalHeight * 5 / 6;
                final int iconSize = totalWidth / 2;

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize * 3 / 4, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize * 3 / 4, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 2 - figureIcon.getMeasuredWidth() / 2, baselineTop - figureIcon.getMeasuredHeight(), totalWidth / 2 + figureIcon.getMeasuredWidth() / 2, baselineTop);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 4 - figureIcon.getMeasuredWidth() / 2, baselineBottom - figureIcon.getMeasuredHeight(), totalWidth / 4 + figureIcon.getMeasuredWidth() / 2, baselineBottom);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth * 3 / 4 - figureIcon.getMeasuredWidth() / 2, baselineBottom - figureIcon.getMeasuredHeight(), totalWidth * 3 / 4 + figureIcon.getMeasuredWidth() / 2, baselineBottom);
                break;
            }
            // Four icons form a 2x2 grid. The top pair is capped at two thirds of half the width
            // (360 px for width 1080) and sits on 6/11 of the height (1047 for 1920 after integer
            // division). The bottom pair is capped at half the width and sits on 5/6.
            case 4: {
                final int baselineTop = totalHeight * 6 / 11;
                final int baselineBottom = totalHeight * 5 / 6;
                final int iconSize = totalWidth / 2;

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize * 2 / 3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize * 2 / 3, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 4 - figureIcon.getMeasuredWidth() / 2, baselineTop - figureIcon.getMeasuredHeight(), totalWidth / 4 + figureIcon.getMeasuredWidth() / 2, baselineTop);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize * 2 / 3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize * 2 / 3, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth * 3 / 4 - figureIcon.getMeasuredWidth() / 2, baselineTop - figureIcon.getMeasuredHeight(), totalWidth * 3 / 4 + figureIcon.getMeasuredWidth() / 2, baselineTop);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 4 - figureIcon.getMeasuredWidth() / 2, baselineBottom - figureIcon.getMeasuredHeight(), totalWidth / 4 + figureIcon.getMeasuredWidth() / 2, baselineBottom);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth * 3 / 4 - figureIcon.getMeasuredWidth() / 2, baselineBottom - figureIcon.getMeasuredHeight(), totalWidth * 3 / 4 + figureIcon.getMeasuredWidth() / 2, baselineBottom);
                break;
            }
            // Any other count uses five slots. Two small icons sit on the 6/11 line. One icon
            // capped at 4/5 of half the width (432 px for width 1080) is centred on 7/11 (1221 for
            // height 1920). Two more of that size sit on the 5/6 line.
            default: {
                final int baselineTop = totalHeight * 6 / 11;
                final int baselineMiddle = totalHeight * 7 / 11;
                final int baselineBottom = totalHeight * 5 / 6;
                final int iconSize = totalWidth / 2;

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize * 2 / 3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize * 2 / 3, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 4 - figureIcon.getMeasuredWidth() / 2, baselineTop - figureIcon.getMeasuredHeight(), totalWidth / 4 + figureIcon.getMeasuredWidth() / 2, baselineTop);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize * 2 / 3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize * 2 / 3, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth * 3 / 4 - figureIcon.getMeasuredWidth() / 2, baselineTop - figureIcon.getMeasuredHeight(), totalWidth * 3 / 4 + figureIcon.getMeasuredWidth() / 2, baselineTop);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize * 4 / 5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize * 4 / 5, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 2 - figureIcon.getMeasuredWidth() / 2, baselineMiddle - figureIcon.getMeasuredHeight(), totalWidth / 2 + figureIcon.getMeasuredWidth() / 2, baselineMiddle);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize * 4 / 5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize * 4 / 5, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth / 4 - figureIcon.getMeasuredWidth() / 2, baselineBottom - figureIcon.getMeasuredHeight(), totalWidth / 4 + figureIcon.getMeasuredWidth() / 2, baselineBottom);

                figureIcon = iterator.next();
                figureIcon.measure(MeasureSpec.makeMeasureSpec(iconSize * 4 / 5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(iconSize * 4 / 5, MeasureSpec.AT_MOST));
                figureIcon.layout(totalWidth * 3 / 4 - figureIcon.getMeasuredWidth() / 2, baselineBottom - figureIcon.getMeasuredHeight(), totalWidth * 3 / 4 + figureIcon.getMeasuredWidth() / 2, baselineBottom);
                break;
            }
        }

        if (dim != null) {
            // The dim overlay is given the full bounds of this view without a measure pass, so it
            // covers every child beneath it.
            dim.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        if (success != null) {
            // measure(0, 0) is an UNSPECIFIED spec, so the popup takes its own preferred size
            // before being centred in the view.
            success.measure(0, 0);
            success.layout(totalWidth / 2 - success.getMeasuredWidth() / 2, totalHeight / 2 - success.getMeasuredHeight() / 2, totalWidth / 2 + success.getMeasuredWidth() / 2, totalHeight / 2 + success.getMeasuredHeight() / 2);
        }

        // Placed only when both an arrow and a highlighted icon exist. The arrow's left edge
        // starts at the icon's horizontal centre and its bottom touches the icon's top, so it sits
        // above that centre, extending right.
        if (arrow != null && mHighlightedIcon != null) {
            arrow.measure(0, 0);
            arrow.layout(mHighlightedIcon.getLeft() + mHighlightedIcon.getMeasuredWidth() / 2, mHighlightedIcon.getTop() - arrow.getMeasuredHeight(), mHighlightedIcon.getLeft() + mHighlightedIcon.getMeasuredWidth() / 2 + arrow.getMeasuredWidth(), mHighlightedIcon.getTop());
        }
    }

    /**
     * Function to dim all Views in layout with a cover overlay,
     * except one, that should lay upper the cover overlay
     *
     * @param highlightedIcon view that lays upper the cover overlay
     */
    public void highlightIcon(FigureIcon highlightedIcon) {
        // Any earlier dim overlay is removed first, so at most one exists at a time.
        if (dim != null) {
            removeView(dim);
            dim = null;
        }

        dim = new ImageView(mContext);
        dim.setImageDrawable(getResources().getDrawable(R.drawable.dim_shape));
        addView(dim);
        // The dim is raised first and the icon second, which leaves the icon as the topmost child
        // over the cover; swapping the two calls would hide the icon under the cover. The argument
        // must be non-null.
        dim.bringToFront();

        mHighlightedIcon = highlightedIcon;
        mHighlightedIcon.bringToFront();
    }

    /**
     * Adds the default success message
     */
    public void addSuccessImage() {
        addSuccessImage(ZooSuccessView.ZooSuccess.RESPONSE_OK);
    }

    /**
     * Function to display a success message in a parametrized way
     *
     * @param successData enum specifying properties of success message
     */
    public void addSuccessImage(ZooSuccessView.ZooSuccess successData) {
        // A previous popup is replaced rather than stacked.
        if (success != null) {
            removeView(success);
            success = null;
        }

        success = new ZooSuccessView(mContext);
        // display runs before addView, so the popup's text and image are set before it joins the
        // layout. It is centred on the next layout pass.
        success.display(successData);
        addView(success);

        //animate popup
        success.bringToFront();

        // The fade-in is attached with setAnimation, so it plays when the popup is drawn rather
        // than being started here.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        success.setAnimation(animation);
    }

    /**
     * Function to add an arrow above the highlighted FigureIcon of this view.
     */
    public void addHighlightArrow() {
        // Replaces any existing arrow. onLayout places the arrow only while a highlighted icon is
        // set, so it stays unplaced until highlightIcon has run.
        if (arrow != null) {
            removeView(arrow);
            arrow = null;
        }

        arrow = new ImageView(mContext);
        arrow.setImageDrawable(getResources().getDrawable(R.drawable.zoo_wrong));
        addView(arrow);
        arrow.bringToFront();

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.arrow_fade_rebound);
        arrow.setAnimation(animation);
    }

    /**
     * Recycles all icons in this view, removes their click listener and the overlay views.
     */
    public void recycle() {
        // Listeners are cleared before each icon's own recycle. The icons remain children and
        // remain in the list; only the three overlays are removed and nulled.
        for (FigureIcon icon : icons) {
            icon.setOnClickListener(null);
            icon.recycle();
        }

        if (success != null) {
            removeView(success);
            success = null;
        }

        if (arrow != null) {
            removeView(arrow);
            arrow = null;
        }

        if (dim != null) {
            removeView(dim);
            dim = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every detach recycles, so the icons have no click listeners if this view is attached
        // again.
        recycle();
    }
}
