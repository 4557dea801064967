/*
 * Shows a popup holding only a localized in-app check title inside the shared popup frame, and
 * reports the fixed screen name "Inapp-Check" to the analytics tracker each time it starts.
 */
package net.bravara.android.papumba.words.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.LanguageManager;

public class InappCheckPopup extends PopupFragment {

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout layout) {
		View baseView = inflater.inflate(R.layout.inapp_check_fragment, layout, false);
		layout.addView(baseView);

		TextView title = (TextView) baseView.findViewById(R.id.title);
		// The title is resolved through LanguageManager.getLocalizedResource, like the texts of
		// the other popups.
		title.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.inapp_check_title));
	}

	@Override
	public void onStart() {
		super.onStart();
		PapumbaFirstWordsApp app = (PapumbaFirstWordsApp) getActivity().getApplication();
		Tracker tracker = app.getTracker();
		tracker.setScreenName("Inapp-Check");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
