/*
 * Asks the user to rate the app, acting as the popup that AppRater drives through the
 * AppRaterPopup interface. The caller sets the activity and the three listeners before show adds
 * the fragment. setView attaches the listeners as they stand at that moment to the yes, no and
 * later buttons. Close-button and outside taps are treated as "later". dismiss finishes the
 * activity and also pops the back stack.
 */
package net.bravara.android.papumba.words.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.AppRater;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.BorderedTextView;

public class RatePopup extends PopupFragment implements AppRater.AppRaterPopup {

    private FragmentActivity activity;
    private View.OnClickListener cancel;
    private View.OnClickListener rate;
    private View.OnClickListener skip;

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {
        View baseView = inflater.inflate(R.layout.rate_fragment, layout, false);

        LanguageManager manager = LanguageManager.getInstance(getActivity());

        BorderedTextView yesButton = (BorderedTextView) baseView.findViewById(R.id.yes);
        // rate, cancel and skip are read at view creation, so setting them afterwards does not
        // change this view's buttons.
        yesButton.setOnClickListener(rate);
        yesButton.setText(manager.getLocalizedResource(R.string.rate_yes));

        BorderedTextView noButton = (BorderedTextView) baseView.findViewById(R.id.no);
        noButton.setOnClickListener(cancel);
        noButton.setText(manager.getLocalizedResource(R.string.rate_no));

        BorderedTextView laterButton = (BorderedTextView) baseView.findViewById(R.id.later);
        laterButton.setOnClickListener(skip);
        laterButton.setText(manager.getLocalizedResource(R.string.rate_later));

        BorderedTextView title = (BorderedTextView) baseView.findViewById(R.id.title);
        title.setText(manager.getLocalizedResource(R.string.rate_title));

        layout.addView(baseView);

        animalHeader.setImageResource(R.drawable.header_rate);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        // Pulls the header down onto the content by subtracting the content's top padding and an
        // extra dimension from the bottom margin, e.g. 0 - 20 - 10 gives -30. The left, top and
        // right margins are reset to 0.
        params.setMargins(0, 0, 0, params.bottomMargin - baseView.getPaddingTop() - getResources().getDimensionPixelSize(R.dimen.rate_extra_margin_header));
        animalHeader.setLayoutParams(params);
    }

    @Override
    public void onStart() {
        super.onStart();
        PapumbaFirstWordsApp app = (PapumbaFirstWordsApp) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName("Rate Calificacion");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setCancelListener(View.OnClickListener listener) {
        this.cancel = listener;
    }

    @Override
    public void setRateListener(View.OnClickListener listener) {
        this.rate = listener;
    }

    @Override
    public void setRateLaterListener(View.OnClickListener listener) {
        this.skip = listener;
    }

    @Override
    public void onClick(View v) {
        // The close button and outside taps call the later listener instead of closing; the back
        // key still goes through closePopup.
        skip.onClick(v);
    }

    @Override
    public void show() {
        // Adds the popup on top of the main menu base with a back stack entry, which closePopup
        // and dismiss pop.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, this).show(this).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Finishes the activity first, then pops this popup from the back stack.
        activity.finish();
        activity.getSupportFragmentManager().popBackStack();
    }

}
