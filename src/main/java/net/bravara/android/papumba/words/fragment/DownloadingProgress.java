/*
 * Shows a popup that reports download progress for one level or museum item, named by the
 * SHOW_LEVEL argument. From onStart to onStop it is registered as a listener on
 * LevelDownloadManager, which drives it through onProgressChange, onDownloadFinished or onError.
 * Once finished, a tap opens the downloaded item through the hosting activity. On error, it
 * replaces itself with an ErrorPopup.
 */
package net.bravara.android.papumba.words.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.OnMenuItemSelectionListener;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelDownloadManager;
import net.bravara.android.papumba.words.util.LevelManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.view.BorderedTextView;

/**
 * Listener for a single level download; getLevelName exposes which level it is tracking.
 */
public class DownloadingProgress extends PopupFragment implements LevelDownloadManager.AsyncDownloadProgress {

	private ProgressBar progress;
	private BorderedTextView description;
	private ImageView image;
	private TextView progressText;
	
	public static final String SHOW_LEVEL = "levelToShow";
	private String levelName;
	
	/**
	 * Set only by onDownloadFinished, and it gates onClick so taps during the download do nothing
	 * extra.
	 */
	private boolean haveFinished;
	
	/**
	 * A single flag in "GeneralPreferences", not one per level, so only the first download ever
	 * shown gets the purchase screen name.
	 */
	public static final String LEVEL_FIRST_TIME_SHOWN = "levelFirstTimeShown";
	
	
	@Override
	protected void setView(LayoutInflater inflater, FrameLayout layout) {
		View v = inflater.inflate(R.layout.downloading_progress_fragment, layout, false);
		description = (BorderedTextView) v.findViewById(R.id.description);
		image = (ImageView) v.findViewById(R.id.image);
		progress = (ProgressBar) v.findViewById(R.id.progress);
		progressText = (TextView) v.findViewById(R.id.progress_text);
		
		// By default...
		progress.setProgress(0);
		progressText.setText("0%");
		
		layout.addView(v);
		
		BorderedTextView text = (BorderedTextView) v.findViewById(R.id.title);
		text.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.download_title));

		animalHeader.setImageResource(R.drawable.header_download);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is reset each time the activity is created, and the image and description use
		// the views found in setView, which must already exist.
		haveFinished = false;
	    levelName = getArguments().getString(SHOW_LEVEL);
		PurchasesManager purchaseManager = PurchasesManager.getInstance(getActivity());
		image.setImageResource(purchaseManager.getDownloadImage(levelName));
		description.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(purchaseManager.getDownloadDescription(levelName)));
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (haveFinished) {
			// User tapped, open the Item (Level or Museum)
			MenuListFragment.MenuItem item = new MenuListFragment.MenuItem();
			item.levelName = levelName;
			// Level -1 is passed with only the name filled in, so the receiver has to locate the
			// item by levelName.
			item.level = -1;
			
			// Zoo or Museum?
			if (levelName.contains("|")) {
				((OnMenuItemSelectionListener) getActivity()).onZooItemSelected(item);
			} else {
				((OnMenuItemSelectionListener) getActivity()).onMuseumItemSelected(item);
			}
			
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication())
				.getTracker();
		String levelToTrack = LevelManager.getInstance(getActivity()).getLevelName(levelName);
		
		SharedPreferences pref = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		
		// The flag defaults to true, so the first time the purchase screen name is used and the
		// flag is written false. After that, every view uses the "Ver-Descarga-Nivel-" name.
		if(!pref.getBoolean(LEVEL_FIRST_TIME_SHOWN,true))
            // Set screen name.
            tracker.setScreenName("Ver-Descarga-Nivel-" + levelToTrack);
        else {
            if (levelToTrack.equals("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers"))
                levelToTrack = "Todos";

            tracker.setScreenName("Ver-Descarga-Compra" + "-" + levelToTrack);

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(LEVEL_FIRST_TIME_SHOWN,false);
            editor.commit();
        }
			
		// Send a screen view.
		tracker.send(new HitBuilders.AppViewBuilder().build());
		// ...and track downloads
		LevelDownloadManager.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LevelDownloadManager.getInstance(getActivity()).removeListener(this);
	}
	
	@Override
	public String getLevelName() {
		return levelName;
	}

	@Override
	public void onProgressChange(int newProgress) {
		// Values below 100 are shown as a percentage, for example 42 shows "42%". At 100 or more
		// the bar is pinned at 100 and the text switches to the decompressing message, because
		// unpacking still follows.
		if (newProgress < 100) {
			progress.setProgress(newProgress);
			progressText.setText(newProgress + "%");
		} else {
			progress.setProgress(100);
			progressText.setText(LanguageManager.getInstance(getActivity())
					.getLocalizedResource(R.string.download_decompress));
		}
	}

	@Override
	public void onDownloadFinished() {
		// Change the look of the progress bar
		haveFinished = true;
		// The completed-style drawable is swapped in only on Honeycomb and later; older versions
		// keep the normal bar at 100.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			progress.setProgressDrawable(getResources().getDrawable(
					R.drawable.download_progress_complete));
		}
		progress.setProgress(100);
		// Change the message
		progressText.setText(LanguageManager.getInstance(getActivity())
				.getLocalizedResource(R.string.download_completed));
		
		// Track event of download finished
		Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication())
				.getTracker();
		// Build and send an Event.
		tracker.send(new HitBuilders.EventBuilder()
		    .setCategory("Descarga-Level")
		    .setAction("Descarga-Completa")
		    .setLabel(levelName)
		    .setValue(0)
		    .build());

	}

	@Override
	public void onError(ErrorPopup.ErrorTypes error) {
		// Create the new popup to show
		ErrorPopup popup = new ErrorPopup();
		Bundle bundle = new Bundle();
		bundle.putSerializable("errorType", error);
		popup.setArguments(bundle);

		// Remove this popup
		getActivity().getSupportFragmentManager().popBackStack();
		// Add the new popup
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.layout_main_menu_base, popup).show(popup)
				.addToBackStack(null).commitAllowingStateLoss();
		
		// Track event of download errored
		Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication())
				.getTracker();
		// Build and send an Event.
		tracker.send(new HitBuilders.EventBuilder()
		    .setCategory("Descarga-Level")
		    .setAction("Descarga-Error")
		    .setLabel(levelName)
		    .setValue(0)
		    .build());
	}
	
	
	
	
}
