/*
 * Stacks an AnimalImageButton, built from an AnimalData item, above a base bitmap shown in an
 * ImageView, and sizes the two together. onMeasure scales the button by the ratio of the base's
 * measured width to its drawable's intrinsic width. onLayout centers the button at the top and
 * places the base so that its upper five eighths overlap the button's bottom. Click and touch
 * listeners go to the button instead of the group. init must run before measuring or setting
 * listeners, because those use the children it creates; the three framework constructors don't
 * call it.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.bravara.android.papumba.words.data.AnimalData;

public class FigureIcon extends ViewGroup {
    private Context mContext;
    private Bitmap base;
    private ImageView mBase;
    private AnimalImageButton mImageButton;

    public AnimalImageButton getImageButton() {
        return mImageButton;
    }

    public ImageView getBase() {
        return mBase;
    }

    public FigureIcon(Context context) {
        super(context);
        this.mContext = context;
    }


    public FigureIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }


    public FigureIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }


    public FigureIcon(Context context, Bitmap baseImage, AnimalData item) {
        this(context);
        init(baseImage, item);
    }


    /**
     * The base is added after the button, so bringToFront is needed to move the button last in
     * drawing order and draw it over the base.
     */
    public void init(Bitmap baseImage, AnimalData item) {
        mImageButton = new AnimalImageButton(mContext, item);
        mImageButton.displayNormalImage();
        mBase = new ImageView(mContext);
        base = baseImage;
        mBase.setImageBitmap(base);
        this.addView(mImageButton);
        this.addView(mBase);
        mImageButton.bringToFront();

        mImageButton.setScaleType(ImageView.ScaleType.FIT_END);
        mBase.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mImageButton.setOnClickListener(l);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mImageButton.setOnTouchListener(onTouchListener);
    }


    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b){
        // Example: a group 200 wide with a button 80 wide gives left 60 and right 140.
        mImageButton.layout(getMeasuredWidth() / 2 - mImageButton.getMeasuredWidth() / 2, 0,
                getMeasuredWidth() / 2 + mImageButton.getMeasuredWidth() / 2, mImageButton.getMeasuredHeight());
        // Example: a button 100 tall and a base 80 tall give base top 100 - 50 = 50 and bottom 100
        // + 30 = 130, so 50 px overlap the button.
        mBase.layout(0, mImageButton.getMeasuredHeight() - mBase.getMeasuredHeight() * 5 / 8,
                mBase.getMeasuredWidth(), mImageButton.getMeasuredHeight() + mBase.getMeasuredHeight() * 3 / 8);
    }


    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        mBase.measure(widthMeasureSpec, heightMeasureSpec);

        // The mask drops the measured-state bits. For example, a base measured 300 wide from a
        // 150-wide drawable gives a factor of 2.0, so a 60x90 button image gets at most 120x180.
        double scaleFactorX = (mBase.getMeasuredWidth() & MEASURED_SIZE_MASK) / (double)mBase.getDrawable().getIntrinsicWidth();

        mImageButton.measure(
                MeasureSpec.makeMeasureSpec((int)(mImageButton.getDrawable().getIntrinsicWidth() * scaleFactorX), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec((int)(mImageButton.getDrawable().getIntrinsicHeight()* scaleFactorX), MeasureSpec.AT_MOST)
        );

        // Width follows the base. Height is the button plus half the base, which holds the lower
        // three eighths of the base that onLayout puts below the button.
        setMeasuredDimension(mBase.getMeasuredWidth(),  mImageButton.getMeasuredHeight() + mBase.getMeasuredHeight() / 2);
    }


    /**
     * Recycles the button's images and the base bitmap; the bitmap can't be drawn after this.
     * onDetachedFromWindow calls it on every detach.
     */
    public void recycle(){
        mImageButton.recycle();
        if (base != null) {
            base.recycle();
            base = null;
        }
    }


    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        recycle();
    }


}
