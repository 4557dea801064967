/*
 * Fills a spinner adapter with every language from the LanguageManager singleton and draws each
 * one as a flag plus a name set in that language's font. The closed view and the drop-down rows
 * share one renderer, which recycles rows through a holder kept in the view tag; drop-down rows
 * stretch to the parent width and hide the arrow. While offline, languages outside the native set
 * are dimmed on API 11 and later. setLargeText changes how two Spanish variants are labelled on
 * the renders that follow.
 */
package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.view.CloudyTextView;

/**
 * This class renders a view from the language list to be used in the
 * {@link android.widget.Spinner} control
 */
public class LanguageAdapter extends ArrayAdapter<LanguageManager.Language> {
    private LayoutInflater inflater;
    private boolean isLargeText = false;
    /**
     * Fixed at construction; the one-argument constructor passes true, so that adapter never dims
     * an item.
     */
    private boolean hasInternet;

    public LanguageAdapter(Context context, boolean hasInternet) {
        super(context, 0);
        this.hasInternet = hasInternet;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LanguageManager manager = LanguageManager.getInstance(context);
        for (LanguageManager.Language lang : manager.getLanguageList()) {
            add(lang);
        }
    }

    public LanguageAdapter(Context context) {
        this(context, true);
    }

    public void setLargeText(boolean largeText) {
        isLargeText = largeText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return renderView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return renderView(position, convertView, parent, true);
    }

    private View renderView(int position, View convertView, ViewGroup parent,
                            boolean dropDownItem) {
        LanguageViewHolder holder;
        // A recycled view whose tag is not a LanguageViewHolder is inflated afresh rather than
        // cast, so a foreign view handed back never causes a ClassCastException.
        if (convertView == null || !(convertView.getTag() instanceof LanguageViewHolder)) {
            convertView = inflater.inflate(R.layout.language_select_item, parent, false);
            holder = new LanguageViewHolder(convertView);
            if (dropDownItem) {
                // Layout params are present here because the inflate call was given the parent;
                // only freshly inflated drop-down rows get the full width.
                convertView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            convertView.setTag(holder);
        } else {
            holder = (LanguageViewHolder) convertView.getTag();
        }

        LanguageManager.Language item = getItem(position);

        holder.name.setFontLanguage(item.code);
        holder.name.setText(item.name);

        if (isLargeText) {
            // Large text swaps in fixed uppercase labels for the two Spanish codes only; every
            // other language keeps its list name.
            if ("es_MX".equals(item.code)) {
                holder.name.setText("ESPAÑOL (LATINO)");
            } else if ("es_ES".equals(item.code)) {
                holder.name.setText("ESPAÑOL (ESPAÑA)");
            }
        }

        holder.flag.setImageResource(item.flagResource);
        if (dropDownItem) {
            holder.arrow.setVisibility(View.INVISIBLE);
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
        }

        // setAlpha exists only from API 11, so older devices show every language at full opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Languages that need a download are dimmed while offline
            boolean grayItem = !hasInternet && !LanguageManager.NATIVE_LANGUAGES.contains(item.code);
            // Both branches set alpha because a recycled row may still carry the dimmed state of
            // an earlier item.
            if (grayItem) {
                holder.name.setAlpha(0.5f);
                holder.flag.setAlpha(0.5f);
            } else {
                holder.name.setAlpha(1);
                holder.flag.setAlpha(1);
            }
        }

        return convertView;
    }

    private static class LanguageViewHolder {
        private CloudyTextView name;
        private ImageView flag;
        private ImageView arrow;

        public LanguageViewHolder(View baseView) {
            name = (CloudyTextView) baseView.findViewById(R.id.name);
            flag = (ImageView) baseView.findViewById(R.id.flag);
            arrow = (ImageView) baseView.findViewById(R.id.arrow);
        }
    }

}
