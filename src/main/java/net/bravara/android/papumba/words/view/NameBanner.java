/*
 * Banner that shows a name in two text views from the table_name layout, a main one and a shadow
 * copy, with both set uppercased from one string. For the ru_RU language, both take the same
 * dedicated pixel size so the copies still match.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.LanguageManager;

public class NameBanner extends RelativeLayout {

    private TextView text;
    private TextView textShadow;

    public NameBanner(Context context) {
        super(context);
        init(context);
    }

    public NameBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NameBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.table_name, this);

        text = (TextView) findViewById(R.id.table_name);
        textShadow = (TextView) findViewById(R.id.table_name_shadow);

        String language = LanguageManager.getInstance(getContext()).getCurrentLanguage();
        switch (language) {
            case "ru_RU":
                int table_name_size = getResources().getDimensionPixelSize(R.dimen.museum_tablename_ru);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, table_name_size);
                textShadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, table_name_size);
                break;
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        text.setOnClickListener(listener);
    }

    /**
     * name must not be null. Locale.ENGLISH keeps the uppercasing independent of the device
     * language.
     */
    public void setName(String name) {
        text.setText(name.toUpperCase(Locale.ENGLISH));
        textShadow.setText(name.toUpperCase(Locale.ENGLISH));
    }

}
