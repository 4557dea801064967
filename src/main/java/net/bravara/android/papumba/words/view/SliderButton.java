/*
 * Shows one menu slide as an inflated image with a gradient-filled, outlined text label and a dim
 * cover view that can be toggled. init inflates the layout, binds the three children and picks a
 * starting text size for the current language. changeSlide then loads a slide's image and
 * localized name, plus a gradient chosen by whether the slide is premium. reloadResources repeats
 * both steps for the stored slide, so changeSlide must have run once before it.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.papumba.words.util.LanguageManager;

/**
 * Button of the {@link net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment}
 * containing a scalable text of {@link net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment.Slider}
 */
public class SliderButton extends RelativeLayout {

    private BorderedTextView text;
    private ImageView image;
    private View dim;

    /**
     * Last slide passed to changeSlide, kept so reloadResources can redraw it after re-inflating.
     */
    private MenuSliderFragment.Slider currentSlider;

    public SliderButton(Context context) {
        super(context);
        init(context);
    }

    public SliderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SliderButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor and again by reloadResources after removeAllViews. Each call
     * inflates a fresh copy of the layout into this view and rebinds the fields to the new
     * children.
     */
    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.slider_button, this);

        image = (ImageView) findViewById(R.id.button_image);
        text = (BorderedTextView) findViewById(R.id.button_text);
        dim = findViewById(R.id.dim);

        String language = LanguageManager.getInstance(getContext()).getCurrentLanguage();
        // Starts at the default dimension, which is replaced only for the language codes listed
        // below; any other code keeps R.dimen.starter_size.
        int starter_size = R.dimen.starter_size;
        //some languages use their own font size
        switch (language) {
            case "ru_RU":
                starter_size = R.dimen.starter_size_ru;
                break;
            case "vi_VN":
            case "ml_MY":
                starter_size = R.dimen.starter_size_vn;
                break;
            case "it_IT":
                starter_size = R.dimen.starter_size_it;
                break;
            case "tr_TR":
                starter_size = R.dimen.starter_size_tr;
                break;
            case "fil_PH":
                starter_size = R.dimen.starter_size_fil;
                break;
        }
        // The dimension resource is converted to whole pixels before it reaches the text view.
        text.setSize(getContext().getResources().getDimensionPixelSize(starter_size));
    }

    public void changeSlide(MenuSliderFragment.Slider slider) {
        currentSlider = slider;
        Resources res = getContext().getResources();
        image.setImageDrawable(null);
        image.setImageResource(slider.getDrawable());

        text.setText("");
        text.setText(LanguageManager.getInstance(getContext()).getLocalizedResource(slider.getName()));

        int gradientStart = R.color.gradient_text_start;
        int gradientEnd = R.color.gradient_text_end;

        // Non-premium slides get the starter gradient, while premium slides keep the default text
        // gradient set above.
        if (slider != null) {
            if (!slider.isPremium()) {
                gradientStart = R.color.starter_gradient_start;
                gradientEnd = R.color.starter_gradient_end;
            }
        }

        // The gradient runs vertically from y = 0 down one text size; CLAMP extends the edge
        // colours beyond that range, so taller glyph parts keep the end colour.
        Shader textGradient = new LinearGradient(0, 0, 0, text.getTextSize(),
                res.getColor(gradientStart), res.getColor(gradientEnd), Shader.TileMode.CLAMP);
        text.getTextPaint().setShader(textGradient);
    }

    /**
     * Function to put the view to darkness
     */
    public void dim() {
        dim.setVisibility(VISIBLE);
    }

    /**
     * Function to remove the darkness and put the view back to lightness
     */
    public void removeDim() {
        dim.setVisibility(GONE);
    }

    public void reloadResources() {
        // Removing all children first keeps init from inflating a second copy beside the old one.
        removeAllViews();
        init(getContext());
        changeSlide(currentSlider);
    }
}
