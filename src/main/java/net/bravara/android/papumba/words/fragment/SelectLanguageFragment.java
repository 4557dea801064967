/*
 * Shows a popup where the user picks the app language from a spinner and confirms it with a
 * button. onAttach checks the network and the screen width to set up the adapter, and it cancels
 * any pending language download. onActivityCreated reads the hide-splash argument. setView builds
 * the content, preselects a language and wires the listeners. The spinner listener and the button
 * share selectedLanguage. The button saves and applies that language, closes the popup through the
 * parent's onClick, then hands off to MainActivity: it starts the download flow for non-native
 * languages, or notifies the activity directly for native ones.
 */
package net.bravara.android.papumba.words.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.util.CommonUtilities;
import net.bravara.android.papumba.words.util.LanguageAdapter;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.BorderedTextView;
import net.bravara.android.papumba.words.view.CloudyTextView;
import net.bravara.android.papumba.words.widget.compat.AdapterViewICS;
import net.bravara.android.papumba.words.widget.compat.SpinnerICS;

public class SelectLanguageFragment extends PopupFragment {

    /**
     * Argument key. When true, the popup cannot be dismissed until a language is confirmed, and
     * confirming also passes the flag on to MainActivity so the splash flow can end.
     */
    public static final String HIDE_SPLASH_ON_END = "hideSplash";
    private LanguageAdapter adapter;

    /**
     * Read once in onAttach and shared with the adapter. When false, setView narrows the
     * preselected language to a small offline fallback set.
     */
    private boolean internetAvailable;
    /**
     * Code the confirm button will save and apply. setView's preselection sets it first, and
     * spinner clicks replace it later.
     */
    private String selectedLanguage;
    private boolean hideSplash = false;
    private boolean savedLanguage = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Network state is sampled only at attach time, so the list does not change if
        // connectivity changes while the popup is open.
        internetAvailable = CommonUtilities.isNetworkAvailable(activity);
        adapter = new LanguageAdapter(activity, internetAvailable);

        Display display = activity.getWindowManager().getDefaultDisplay();
        int screenWidth;
        // Display.getSize exists only from this API level; older devices use the deprecated
        // getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = display.getWidth();
        }

        // The comparison is strictly greater than, so a 480 px wide screen keeps normal text while
        // 720 px gets large text.
        adapter.setLargeText(screenWidth > 480);

        LanguageManager.getInstance(activity).onCancelDownload();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            hideSplash = args.getBoolean(HIDE_SPLASH_ON_END, false);
        }

        // With hideSplash the user cannot close the popup without choosing; the button handler
        // turns dismissal back on.
        if(hideSplash) {
            setDismissable(false);
        }
    }

    /**
     * Sets the title and button from LanguageManager's localized resources. It runs again in
     * onResume, so the texts follow whatever language is current.
     */
    private void translateText(View baseView) {
        LanguageManager lang = LanguageManager.getInstance(getActivity());

        BorderedTextView title = (BorderedTextView) baseView.findViewById(R.id.title);
        title.setText(lang.getLocalizedResource(R.string.language_select_title));

        CloudyTextView button = (CloudyTextView) baseView.findViewById(R.id.select);
        button.setText(lang.getLocalizedResource(R.string.language_select_ok));
    }

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {
        View baseView = inflater.inflate(R.layout.language_select_fragment, layout, false);

        final SpinnerICS languages = (SpinnerICS) baseView.findViewById(R.id.language_list);

        translateText(baseView);

        LanguageManager lang = LanguageManager.getInstance(getActivity());
        BorderedTextView title = (BorderedTextView) baseView.findViewById(R.id.title);
        title.setText(lang.getLocalizedResource(R.string.language_select_title));

        final CloudyTextView button = (CloudyTextView) baseView.findViewById(R.id.select);
        button.setText(lang.getLocalizedResource(R.string.language_select_ok));

        languages.setAdapter(adapter);

        layout.addView(baseView);
		animalHeader.setImageResource(R.drawable.header_download);

        String currentLanguage=  lang.predictCurrentLanguage();

        // Offline, only a fallback language is preselected: any code containing "es_" becomes
        // es_MX, pt_BR is kept, and everything else becomes en_US. For example, "es_AR" gives
        // "es_MX" and "fr_FR" gives "en_US".
        if(! internetAvailable) {
            if(currentLanguage.contains("es_")){
                currentLanguage = "es_MX";
            } else if (! currentLanguage.equals("pt_BR")) {
                currentLanguage = "en_US";
            }
        }

        // The loop stops at the first match of currentLanguage. If nothing matches, the whole list
        // is scanned, so defaultPosition ends at the en_US entry, or stays -1 when the list has
        // none.
        int currentPosition = -1;
        int defaultPosition = -1;
        for (int index = 0; currentPosition == -1 && index < languages.getCount(); index++) {
            LanguageManager.Language item = (LanguageManager.Language) languages.getItemAtPosition(index);

            if(item.code.equals(currentLanguage)) {
                currentPosition = index;
                selectedLanguage = item.code;
            }

            if(item.code.equals("en_US")) {
                defaultPosition = index;
            }
        }

        // No match: fall back to the en_US row and code.
        if (currentPosition == -1){
            languages.setSelection(defaultPosition);
            selectedLanguage = "en_US";
        } else {
            languages.setSelection(currentPosition);
        }

        // A spinner click only records the code; nothing is saved until the button is pressed.
        languages.setOnItemClickListenerInt(new AdapterViewICS.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterViewICS<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getCount()) {
                    LanguageManager.Language item = (LanguageManager.Language) parent.getItemAtPosition(position);
                    selectedLanguage = item.code;
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves first, then applies. Dismissal is re-enabled before the popup's own
                // onClick(null) runs, because hideSplash may have disabled it in
                // onActivityCreated.
                String language = selectedLanguage;
                Context context = getActivity();
                LanguageManager.getInstance(context).saveLanguage(language);
                LanguageManager.getInstance(context).setLanguage(language);
                savedLanguage = true;
                setDismissable(true);

                final MainActivity activity = (MainActivity) getActivity();
                SelectLanguageFragment.this.onClick(null);
                if(savedLanguage) {
	                // Languages outside NATIVE_LANGUAGES go to MainActivity's download flow, which
	                // gets hideSplash. Native ones call onLanguageSelected only when hideSplash is
	                // set, then always call onConfigurationChanged.
	                if(! LanguageManager.NATIVE_LANGUAGES.contains(language)) {
		                activity.showDownloadingLanguage(hideSplash);
	                }else {
		                if(hideSplash) {
			                activity.onLanguageSelected();
		                }
		                activity.onConfigurationChanged();
	                }
                }
            }
        });
    }


    @Override
	public void onStart() {
		super.onStart();
        // Sends one screen view to the app's analytics tracker on each start.
        Tracker t = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
		t.setScreenName("Elegir-Idioma");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

    @Override
    public void onResume() {
        super.onResume();

        // Re-localizes the title and button on every resume, using the inflated root.
        translateText(getView());
    }
}
