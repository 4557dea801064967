/*
 * Shows a localized error message in the shared popup frame, taking its texts and analytics screen
 * name from an ErrorTypes constant stored in the arguments under ERROR_TYPE. When the arguments
 * also hold hideSplash as true, a retry button is shown. Tapping it clears that flag, closes the
 * popup and restarts the full download of the current language. If the popup detaches with
 * hideSplash still true, the saved language is reset to "default" and the main activity returns to
 * language selection. Whether hideSplash was cleared before detaching is what separates the retry
 * path from the give-up path.
 */
package net.bravara.android.papumba.words.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.util.LanguageManager;

public class ErrorPopup extends PopupFragment {

    /**
     * Argument key for the ErrorTypes value. Both setView and onStart read it, so it has to be in
     * the arguments before the fragment is added.
     */
    public static final String ERROR_TYPE = "errorType";

    /**
     * Read from the arguments in setView; LanguageDownloadingProgress.onError passes it as true.
     * It controls both the retry button and the language reset in onDetach.
     */
    private boolean hideSplash = false;

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {
        View baseView = inflater.inflate(R.layout.error_popup_fragment, layout, false);
        layout.addView(baseView);

        // The over-title, title and description resource ids below all come from this constant.
        ErrorPopup.ErrorTypes type = (ErrorPopup.ErrorTypes) getArguments().getSerializable(ERROR_TYPE);

        if (getArguments() != null) {
            hideSplash = getArguments().getBoolean("hideSplash", false);
        }

        LanguageManager manager = LanguageManager.getInstance(getActivity());

        TextView overTitle = (TextView) baseView.findViewById(R.id.overTitle);
        overTitle.setText(manager.getLocalizedResource(type.getOverTitleRes()));

        TextView title = (TextView) baseView.findViewById(R.id.title);
        title.setText(manager.getLocalizedResource(type.getTitleRes()));

        TextView description = (TextView) baseView.findViewById(R.id.description);
        description.setText(manager.getLocalizedResource(type.getDescriptionRes()));

        animalHeader.setImageResource(R.drawable.header_error);

        TextView retryButton = (TextView) baseView.findViewById(R.id.retry_button);
        // Only the hideSplash case offers a retry; otherwise GONE removes the button from the
        // layout entirely.
        if (hideSplash) {
            retryButton.setText(manager.getLocalizedResource(R.string.adult_gate_result_fail_button));
            retryButton.setOnClickListener(new RetryDownload());
            retryButton.setVisibility(View.VISIBLE);
            retryButton.bringToFront();
        } else {
            retryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen name is "Error-" plus the constant's track name, e.g. DOWNLOAD gives
        // "Error-Descarga".
        ErrorPopup.ErrorTypes type = (ErrorPopup.ErrorTypes) getArguments().getSerializable(ERROR_TYPE);

        PapumbaFirstWordsApp app = (PapumbaFirstWordsApp) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName("Error-" + type.getTrackName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onDetach() {
        MainActivity main = (MainActivity) getActivity();
        // Runs on every detach, including after the close button or back press. Arriving here with
        // hideSplash still true means the user did not retry, so the language choice is reset and
        // selection is shown again.
        if ((main != null) && hideSplash) {
            LanguageManager manager = LanguageManager.getInstance(main);
            manager.saveLanguage("default");
            main.showSelectLanguage();
        }
        super.onDetach();
    }

    /**
     * Clears hideSplash first so that the onDetach caused by the close below skips the language
     * reset. It then shows the downloading popup and starts the download of the current language.
     */
    private class RetryDownload implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MainActivity main = (MainActivity) getActivity();
            if (main != null) {
                hideSplash = false;
                // A null view goes through PopupFragment.onClick, which pops the back stack while
                // canClose is true, its default here.
                ErrorPopup.this.onClick(null);
                main.showDownloadingLanguage(true);
				LanguageManager.getInstance(main)
						.initializeFullLanguageDownload(LanguageManager.getInstance(main).getCurrentLanguage());
            }
        }
    }

    /**
     * Each constant bundles three string resources with an analytics track name. As an enum it can
     * be stored in a Bundle with putSerializable.
     */
    public enum ErrorTypes implements Serializable {
        GENERIC(R.string.error_ups, R.string.error_title, R.string.error_description, "Generico"),
        NO_SPACE(R.string.error_ups, R.string.error_space_title, R.string.error_space_description, "FaltaEspacio"),
        DOWNLOAD(R.string.error_ups, R.string.error_conection_title, R.string.error_conection_description, "Descarga"),
        INAPP_UNAVAILABLE(R.string.error_ups, R.string.error_conection_title, R.string.error_inapp_conection_description, "Inapp-Unavailable"),
        INAPP(R.string.error_ups, R.string.error_inapp_title, R.string.error_inapp_description, "Inapp-Transaction"),
        DOWNLOAD_LANGUAGE(R.string.error_ups, R.string.error_conection_title, R.string.error_conection_description, "Descarga-Idioma");

        private int overTitle;
        private int title;
        private int description;
        private String trackName;

        private ErrorTypes(int overTitleRes, int titleRes, int descriptionRes, String trackName) {
            overTitle = overTitleRes;
            title = titleRes;
            description = descriptionRes;
            this.trackName = trackName;
        }

        public int getOverTitleRes() {
            return overTitle;
        }

        public int getTitleRes() {
            return title;
        }

        public int getDescriptionRes() {
            return description;
        }

        public String getTrackName() {
            return trackName;
        }
    }
}
