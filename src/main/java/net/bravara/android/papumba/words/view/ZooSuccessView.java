/*
 * Builds a popup of an image plus up to two outlined, gradient-filled text lines from a ZooSuccess
 * value. init inflates the layout and binds one image view and four text views. display loads the
 * value's image and shows the top text only when its resource id is positive. It then routes the
 * bottom text to one of three lower text views, chosen by the value. Detaching removes all
 * children, and reattaching inflates them again with the layout's defaults.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.LanguageManager;

public class ZooSuccessView extends RelativeLayout {

    private ImageView image;
    private BorderedTextView textTop, textBottom, textBanner, textMiddle;

    public ZooSuccessView(Context context) {
        super(context);
        init(context);
    }

    public ZooSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZooSuccessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.zoo_success, this);

        image = (ImageView) findViewById(R.id.button_image);

        textTop = (BorderedTextView) findViewById(R.id.button_text_top);
        textMiddle = (BorderedTextView) findViewById(R.id.button_text_middle);
        textBottom = (BorderedTextView) findViewById(R.id.button_text_bottom);
        textBanner = (BorderedTextView) findViewById(R.id.button_text_banner);
    }

    public void display(ZooSuccess data) {
        LanguageManager manager = LanguageManager.getInstance(getContext());
        Resources res = getContext().getResources();

        image.setImageDrawable(null);
        image.setImageResource(data.getImage());
        // Zero marks "no text" in the enum, so every value except LEVEL_UP_RANDOM hides the top
        // line.
        if (data.getTextTop() > 0) {
            textTop.setVisibility(VISIBLE);
            textTop.setText(manager.getLocalizedResource(data.getTextTop()));
            applyGradient(res, textTop);
        } else {
            textTop.setVisibility(GONE);
        }

        //hide all lower text views, then show only the one that fits this message
        textBottom.setVisibility(GONE);
        textBanner.setVisibility(GONE);
        textMiddle.setVisibility(GONE);
        // Every enum value has a positive bottom id, so this branch runs for each of them.
        if (data.getTextBottom() > 0) {
            // textBottom is the fallback and is kept only by LEVEL_UP_SOUNDS. LEVEL_UP_RANDOM goes
            // to the banner, while RESPONSE_OK and LEVEL_UP_3, 4 and 5 go to the middle view.
            BorderedTextView toShow = textBottom;
            if (data.equals(ZooSuccess.LEVEL_UP_RANDOM))
                toShow = textBanner;
            if (data.equals(ZooSuccess.RESPONSE_OK))
                toShow = textMiddle;
            if (data.equals(ZooSuccess.LEVEL_UP_3) || data.equals(ZooSuccess.LEVEL_UP_4) || data.equals(ZooSuccess.LEVEL_UP_5)) {
                toShow = textMiddle;
            }
            toShow.setVisibility(VISIBLE);
            toShow.setText(manager.getLocalizedResource(data.getTextBottom()));
            applyGradient(res, toShow);
            // For LEVEL_UP_3, 4 and 5, the middle view receives its text and gradient but is
            // hidden again; with no top text, these values show only the image.
            if (data.equals(ZooSuccess.LEVEL_UP_3) || data.equals(ZooSuccess.LEVEL_UP_4) || data.equals(ZooSuccess.LEVEL_UP_5)) {
                toShow.setVisibility(GONE);
            }
        }
    }

    private void applyGradient(Resources res, BorderedTextView text) {
        // Reads the view's current text size, so the gradient height matches whatever size the
        // layout gave that view; CLAMP keeps the end colour below it.
        Shader textGradient = new LinearGradient(0, 0, 0, text.getTextSize(),
                res.getColor(R.color.gradient_text_start), res.getColor(R.color.gradient_text_end), Shader.TileMode.CLAMP);
        text.getTextPaint().setShader(textGradient);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach removed the children, so attached again the view inflates them anew.
        if (getChildCount() == 0) {
            init(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the children leaves the fields pointing at views no longer in this layout until
        // init rebinds them on the next attach.
        super.onDetachedFromWindow();
        removeAllViews();
    }

    /**
     * Each constant pairs a drawable with a top and a bottom string resource id, where 0 means no
     * text for that slot.
     */
    public enum ZooSuccess {
        RESPONSE_OK(R.drawable.zoo_success, 0, R.string.well_done),
        LEVEL_UP_3(R.drawable.zoolevelup_3, 0, R.string.trivia_animals),
        LEVEL_UP_4(R.drawable.zoolevelup_4, 0, R.string.trivia_animals),
        LEVEL_UP_5(R.drawable.zoolevelup_5, 0, R.string.trivia_animals),
        LEVEL_UP_SOUNDS(R.drawable.zoolevelup_sounds, 0, R.string.trivia_sounds),
        LEVEL_UP_RANDOM(R.drawable.zoolevelup_random, R.string.trivia_animals_sounds, R.string.tiger);

        private int image;
        private int textTop;
        private int textBottom;

        /**
         * Passes 0 as the bottom id, which display treats as no bottom text.
         */
        private ZooSuccess(int image, int textTop) {
            this(image, textTop, 0);
        }

        private ZooSuccess(int image, int textTop, int textBottom) {
            this.image = image;
            this.textTop = textTop;
            this.textBottom = textBottom;
        }

        public int getImage() {
            return image;
        }

        public int getTextTop() {
            return textTop;
        }

        public int getTextBottom() {
            return textBottom;
        }
    }
}
