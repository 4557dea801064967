/*
 * Image button for one AnimalData item that swaps between its normal and alternative bitmaps and
 * records which one is showing. Before each swap, and when the view leaves the window, the bitmap
 * it showed is recycled. Bitmaps fetched from the data item are therefore owned by this button
 * alone.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import net.bravara.android.papumba.words.data.AnimalData;

public class AnimalImageButton extends TouchHighlightImageButton {
    private AnimalData mItemData;
    private boolean imageIsActive;
    private Bitmap currentBitmap;

    public AnimalData getItemData() {
        return mItemData;
    }

    /**
     * Only this constructor sets the data; buttons made by the view constructors below have none,
     * and both display methods need it.
     */
    public AnimalImageButton(Context context, AnimalData data) {
        super(context);
        mItemData = data;
        imageIsActive = false;
    }

    /************************************************************
     * View constructor overrides
     **********************************************************/

    public AnimalImageButton(Context context) {
        super(context);
    }

    public AnimalImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimalImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /************************************************************
     * Flipping functions
     ***********************************************************/

    public boolean isCurrentActive() {
        return imageIsActive;
    }

    public void setCurrentActive(boolean isActive) {
        imageIsActive = isActive;
    }

    public void displayNormalImage() {
        recycle();
        setCurrentActive(false);
        currentBitmap = mItemData.getImage();
        setImageBitmap(currentBitmap);
    }

    public void displayAlternativeImage() {
        recycle();
        setCurrentActive(true);
        currentBitmap = mItemData.getImageAlt();
        setImageBitmap(currentBitmap);
    }

    /**
     * Frees the shown bitmap's memory; once recycled, that bitmap cannot be drawn again by anyone
     * holding it.
     */
    public void recycle() {
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }
}
