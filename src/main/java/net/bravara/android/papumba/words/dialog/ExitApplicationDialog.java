/*
 * Shows a full-screen, untitled exit confirmation by reusing a shared dialog layout, inflating the
 * exit menu into its container and filling every text through LanguageManager. A yes tap builds a
 * RatePopup and lets AppRater decide whether to show it. The host activity finishes only when no
 * rating prompt is shown. Either button dismisses the dialog.
 */
package net.bravara.android.papumba.words.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.fragment.RatePopup;
import net.bravara.android.papumba.words.util.AppRater;
import net.bravara.android.papumba.words.util.LanguageManager;

public class ExitApplicationDialog extends Dialog implements View.OnClickListener {

	/**
	 * Kept so onClick can host the rating popup and finish the activity that opened this dialog.
	 */
	public FragmentActivity activity;

	public ExitApplicationDialog(FragmentActivity activity) {
		super(activity, R.style.ExitDialogTheme);
		this.activity = activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_fragment);

		// The shared layout is made transparent and its close button hidden, so the dialog can
		// only be left through the yes and no buttons.
		findViewById(R.id.background).setBackgroundResource(android.R.color.transparent);
		findViewById(R.id.close_button).setVisibility(View.GONE);

		((ImageView) findViewById(R.id.header)).setImageResource(R.drawable.header_exit);

		getLayoutInflater().inflate(R.layout.exit_menu, (FrameLayout) findViewById(R.id.dialog_container));
		// The current window attributes are copied first so that only width and height change; the
		// other attributes keep their theme values.
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		LanguageManager manager = LanguageManager.getInstance(getContext());

		TextView title = (TextView) findViewById(R.id.exit_title);
		title.setText(manager.getLocalizedResource(R.string.exit_title));
		String language = LanguageManager.getInstance(getContext()).getCurrentLanguage();
        // Only Hindi (India) gets a dedicated title size from resources, set in raw pixels; every
        // other language keeps the size from the layout.
        switch (language) {
            case "hi_IN": {
                int exit_title_size = getContext().getResources().getDimensionPixelSize(R.dimen.exit_tittle_in);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, exit_title_size);
                break;
            }
        }

        TextView yes = (TextView) findViewById(R.id.yes);
        yes.setText(manager.getLocalizedResource(R.string.yes));
        yes.setOnClickListener(this);
        TextView no = (TextView) findViewById(R.id.no);
        no.setText(manager.getLocalizedResource(R.string.no));
        no.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if( view.getId() == R.id.yes ) {
			RatePopup popup = new RatePopup();
			popup.setActivity(activity);
			// When AppRater returns false no rating prompt is shown, so the app exits at once;
			// when it returns true the activity stays open behind the prompt.
			if( !AppRater.showRateDialogIfShould(activity, popup) ) {
				activity.finish();
			}
		}
		// Runs for both buttons, so a no tap simply closes the dialog.
		dismiss();
	}
}
