/*
 * Shows the download progress of the current language and receives progress, error and completion
 * callbacks from LevelDownloadManager as a listener that is registered in onStart and removed in
 * onStop. The user cannot close the popup while the download runs. On error it opens an ErrorPopup
 * with hideSplash set and closes itself; on completion it records the finish, sends an analytics
 * event and closes itself. onDetach then picks the next screen from haveFinished, haveError and
 * hideSplash.
 */
package net.bravara.android.papumba.words.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelDownloadManager;
import net.bravara.android.papumba.words.view.BorderedTextView;
import net.bravara.android.papumba.words.view.CloudyTextView;

public class LanguageDownloadingProgress extends PopupFragment implements LevelDownloadManager.AsyncDownloadProgress {

    private ProgressBar progress;
    private TextView progressText;
    /**
     * When true, a finished download also calls main.onLanguageSelected before the configuration
     * change.
     */
    private boolean hideSplash = false;
    /**
     * Lets only the first error open an ErrorPopup, and stops onDetach from showing language
     * selection afterwards.
     */
    private boolean haveError = false;

    private String languageCode;
    /**
     * Set only in onDownloadFinished and reset in onActivityCreated.
     */
    private boolean haveFinished;

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {
        View baseView = inflater.inflate(R.layout.language_downloading_progress_fragment, layout, false);

        BorderedTextView title = (BorderedTextView) baseView.findViewById(R.id.title);
        progress = (ProgressBar) baseView.findViewById(R.id.progress);
        progressText = (TextView) baseView.findViewById(R.id.progress_text);
        progress.setProgress(0);
        progressText.setText("0%");
        CloudyTextView cancel = (CloudyTextView) baseView.findViewById(R.id.cancel_button);

        layout.addView(baseView);

        title.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.language_update_title));
        cancel.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.language_select_cancel));
        // The cancel button is routed through this fragment's onClick, where its id is matched
        // against cancel_button.
        cancel.setOnClickListener(this);

        animalHeader.setImageResource(R.drawable.header_download);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With canClose false, back presses and taps do not close the popup, but forceShowClose
        // keeps the close button visible. Tapping it passes the id check in onClick, which makes
        // the popup dismissable before closing.
        setDismissable(false, true);
        haveFinished = false;

        // Captured once; it labels the analytics events and is returned from getLevelName.
        languageCode = LanguageManager.getInstance(getActivity()).getCurrentLanguage();

        if (getArguments() != null) {
            hideSplash = getArguments().getBoolean("hideSplash", false);
        }
    }

    /**
     * A null view means a programmatic close, used by onError and onDownloadFinished. Those closes
     * also take this branch, but only the user's cancel sends the cancel event.
     */
    @Override
    public void onClick(View v) {
        // Other views skip this block, so they close the popup only if it was already made
        // dismissable.
        if (v == null || (v.getId() == R.id.cancel_button) || (v.getId() == R.id.close_button)) {
            PapumbaFirstWordsApp app = (PapumbaFirstWordsApp) getActivity().getApplication();
            Tracker tracker = app.getTracker();
            if (v != null) tracker.send(new HitBuilders.EventBuilder().setCategory("Descarga-Idioma").setAction("Descarga-Cancelada").setLabel(languageCode).setValue(0).build());
            setDismissable(true);
        }

        super.onClick(v);
    }

    @Override
    public void onDetach() {
        MainActivity main = (MainActivity) getActivity();
        if (main != null) {
            Log.i("TEST", "haveFinished: " + haveFinished + " hideSplash: " + hideSplash);
            // haveFinished takes priority over haveError. If neither is set the user cancelled, so
            // language selection is shown again.
            if (haveFinished) {
                if (hideSplash) {
                    main.onLanguageSelected();
                }
                main.onConfigurationChanged();
            } else if (!haveError) {
                main.showSelectLanguage();
            }
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        PapumbaFirstWordsApp app = (PapumbaFirstWordsApp) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName("Ver-Descarga-Idioma-" + languageCode);
        tracker.send(new HitBuilders.AppViewBuilder().build());
        // Callbacks arrive only between onStart and onStop, because registration is limited to
        // that window.
        LevelDownloadManager.getInstance(getActivity()).addLanguageListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LevelDownloadManager.getInstance(getActivity()).removeLanguageListener(this);
    }

    @Override
    public String getLevelName() {
        return languageCode;
    }

    @Override
    public void onProgressChange(int newProgress) {
        // Values of 100 and above pin the bar at 100 and replace the percentage with the
        // decompression message. For example, 42 shows "42%" and 100 shows the decompress text.
        if (newProgress < 100) {
            progress.setProgress(newProgress);
            progressText.setText(newProgress + "%");
        } else {
            progress.setProgress(100);
            progressText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.download_decompress));
        }
    }

    @Override
    public void onError(ErrorPopup.ErrorTypes error) {
        if (!haveError) {
            haveError = true;
            ErrorPopup popup = new ErrorPopup();
            Bundle b = new Bundle();
            b.putSerializable(ErrorPopup.ERROR_TYPE, error);
            // ErrorPopup reads this key with getBoolean, which turns on its retry button and its
            // language reset on detach.
            b.putSerializable("hideSplash", true);
            popup.setArguments(b);
            // Closes this popup before the error popup is added. haveError is already true, so
            // onDetach will not also show language selection.
            onClick(null);
            // commitAllowingStateLoss lets the transaction go through even if the callback arrives
            // after the activity has saved its state.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_main_menu_base, popup).show(popup).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDownloadFinished() {
        haveFinished = true;

        // The completed-progress drawable is swapped in only from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progress.setProgressDrawable(getResources().getDrawable(R.drawable.download_progress_complete));
        }

        progressText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.download_completed));

        PapumbaFirstWordsApp app = (PapumbaFirstWordsApp) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("Descarga-Idioma").setAction("Descarga-Completa").setLabel(languageCode).setValue(0).build());
        // Closing with a null view makes the popup dismissable and pops it; onDetach then sees
        // haveFinished.
        onClick(null);
    }
}
