/*
 * Builds the first page of the parents' section inside a PopupFragment. It hides the inherited
 * header, fills the labels with upper-cased localized text from LanguageManager, and wires buttons
 * for music, restoring purchases, the about page, the social page and more games. Most taps send a
 * Google Analytics event before acting. The music toggle flips BackgroundSoundPlayer, updates its
 * icon and label, and stores the result in shared preferences. The page dots and the About button
 * both depend on the pager handed in through setPager, which onStart links to the indicator once
 * setView has found it.
 */
package net.bravara.android.papumba.words.fragment.forparent;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.fragment.PopupFragment;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.CloudyTextView;
import net.bravara.android.papumba.words.view.CustomViewPager;
import net.bravara.android.papumba.words.view.TouchHighlightImageButton;

public class ForParentsFragment1 extends PopupFragment
{
	/**
	 * Page dots found in setView; onStart links them to the pager, and they are refreshed on
	 * resume and when the page becomes visible.
	 */
	private SimpleViewPagerIndicator indicator;
	/**
	 * Pager that holds this page, supplied through setPager rather than found in the layout; the
	 * About button and the indicator both need it.
	 */
	private CustomViewPager pager;

	@Override
	protected void setView(LayoutInflater inflater, FrameLayout layout)
	{
		// Inflating with attachToRoot false returns the page's own root, which the lookups below
		// search, and addView then places it in the popup container.
		View baseView = inflater.inflate(R.layout.for_parents_fragment_1, layout, false);
		layout.addView(baseView);
		
		// Hide the header
		animalHeader.setVisibility(View.GONE);
		
		indicator = (SimpleViewPagerIndicator)baseView.findViewById(R.id.pager_indicator);
		
		LanguageManager manager = LanguageManager.getInstance(getActivity());
		
		CloudyTextView textTitle = (CloudyTextView) baseView.findViewById(R.id.for_parents_title);
		textTitle.setText(manager.getLocalizedResource(R.string.menu_for_parents).toString().toUpperCase());
		
		final CloudyTextView textMusic = (CloudyTextView) baseView.findViewById(R.id.imageViewOptionsMenuMusicText);
		final TouchHighlightImageButton musicButton = (TouchHighlightImageButton) baseView.findViewById(R.id.imageButtonOptionsMenuMusicButton);
		final BackgroundSoundPlayer backPlayer = BackgroundSoundPlayer.getInstance(getActivity());
		
		// The label names the action a tap would perform, so a muted player shows the off icon
		// with the 'music on' text, and the reverse.
		if (backPlayer.isMuted())
		{
			musicButton.setImageResource(R.drawable.optionsmenu_music_button_off);
			textMusic.setText(manager.getLocalizedResource(R.string.music_on).toString().toUpperCase());
		}
		else
		{
			musicButton.setImageResource(R.drawable.optionsmenu_music_button_on);
			textMusic.setText(manager.getLocalizedResource(R.string.music_off).toString().toUpperCase());
		}
		
		final CloudyTextView textPurchase = (CloudyTextView) baseView.findViewById(R.id.text_purchase);
		textPurchase.setText(manager.getLocalizedResource(R.string.purchase_refresh).toString().toUpperCase());
		
		final CloudyTextView textAboutUs = (CloudyTextView) baseView.findViewById(R.id.text_about_us);
		textAboutUs.setText(manager.getLocalizedResource(R.string.about_us_title).toString().toUpperCase());
		
		final CloudyTextView textAboutUsSec = (CloudyTextView) baseView.findViewById(R.id.text_about_us_sec);
		textAboutUsSec.setText(manager.getLocalizedResource(R.string.about_us_description).toString().toUpperCase());
		
		CloudyTextView facebookButton = (CloudyTextView)baseView.findViewById(R.id.parents_facebook);
		facebookButton.setText(manager.getLocalizedResource(R.string.like_us_on_facebook).toString().toUpperCase());
		// These click handlers are nested classes of ForParentSliderFragment, and the second
		// parents' page uses the same ones, so the two buttons behave alike on both pages.
		facebookButton.setOnClickListener(new ForParentSliderFragment.FacebookFanpage(getActivity()));
		
		CloudyTextView moreGamesButton = (CloudyTextView)baseView.findViewById(R.id.parents_more_games);
		moreGamesButton.setText(manager.getLocalizedResource(R.string.more_games).toString().toUpperCase());
		moreGamesButton.setOnClickListener(new ForParentSliderFragment.MoreGamesPage(getActivity()));
		
		musicButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BackgroundSoundPlayer backPlayer = BackgroundSoundPlayer.getInstance(getActivity());

				// Flips the mute state and then reads it back; an unmute starts the menu ambience
				// only if nothing is already playing, so a running track is not restarted.
				backPlayer.mute(!backPlayer.isMuted());
				if (!backPlayer.isMuted() && !backPlayer.isPlaying())
				{
					backPlayer.playBackgroundSound(R.raw.sonido_ambiente_menu);
				}

				LanguageManager manager = LanguageManager.getInstance(getActivity());
				
				// Example: the player is unmuted and a tap mutes it, so the event label is 'off',
				// the icon switches to off and the label offers 'music on'.
				if (backPlayer.isMuted())
				{
					Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
					tracker.send(new HitBuilders.EventBuilder()
						.setCategory("For_Parents")
						.setAction("Turn-Music")
						.setLabel("off")
						.setValue(0)
						.build());
					
					musicButton.setImageResource(R.drawable.optionsmenu_music_button_off);
					textMusic.setText(manager.getLocalizedResource(R.string.music_on).toString().toUpperCase());
				}
				else
				{
					Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
					tracker.send(new HitBuilders.EventBuilder()
						.setCategory("For_Parents")
						.setAction("Turn-Music")
						.setLabel("on")
						.setValue(0)
						.build());
					
					musicButton.setImageResource(R.drawable.optionsmenu_music_button_on);
					textMusic.setText(manager.getLocalizedResource(R.string.music_off).toString().toUpperCase());
				}
				
				// Saves the new state under 'Mute' in 'GeneralPreferences'; commit writes
				// synchronously, so the value is stored before the click handler returns.
				SharedPreferences.Editor muteEditor = getActivity().getSharedPreferences("GeneralPreferences",
						Context.MODE_PRIVATE).edit();
				muteEditor.putBoolean("Mute", backPlayer.isMuted());
				muteEditor.commit();
			}
	
		});
		
		TouchHighlightImageButton refreshPurchasesButton = (TouchHighlightImageButton) baseView.findViewById(R.id.button_purchase);
		refreshPurchasesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Logs the start of a restore, then hands the work to the hosting activity, which
				// must be a MainActivity for the cast to succeed.
				Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
					.setCategory("For_Parents")
					.setAction("Restore-Purchases")
					.setLabel("started")
					.setValue(0)
					.build());
				
				((MainActivity)getActivity()).refreshPurchases();
			}
	
		});
		
		TouchHighlightImageButton aboutUsButton = (TouchHighlightImageButton) baseView.findViewById(R.id.button_about_us);
		aboutUsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
					.setCategory("For_Parents")
					.setAction("About-Us")
					.setValue(0)
					.build());
				
				// Moves the shared pager to index 2, its third page, so setPager must have been
				// called before this button is tapped.
				pager.setCurrentItem(2);
			}
	
		});
		
		// Hindi text gets a top padding of -15 pixels on these three labels; all other languages
		// keep the padding from the layout.
		String language = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
		switch (language)
		{
			case "hi_IN":
				textMusic.setPadding(0, -15, 0, 0);
				textPurchase.setPadding(0, -15, 0, 0);
				textAboutUs.setPadding(0, -15, 0, 0);
				break;
		}
	}
	
	/**
	 * Must be called with the hosting pager before onStart so the indicator can be linked, and
	 * before the About button is tapped.
	 */
	public void setPager(CustomViewPager pager)
	{
		this.pager = pager;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Google Analytics
		Tracker tracker = ((PapumbaFirstWordsApp)getActivity().getApplication()).getTracker();
		tracker.setScreenName("For_Parents_1");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		// The indicator is linked only when setView has found it and setPager has supplied the
		// pager; otherwise the dots stay unattached.
		if ((indicator != null) && (pager != null))
		{
			indicator.setViewPager(pager);
		}
	}
	
	@Override
			public void onResume() {
				super.onResume();
				// Asks the indicator to refresh each time the fragment resumes.
				indicator.notifyDataSetChanged();
			}
			
			@Override
			public void setUserVisibleHint(boolean isVisibleToUser) {
				super.setUserVisibleHint(isVisibleToUser);
				// The visibility hint can arrive before setView has run, hence the null check;
				// when the page comes into view, the dots are refreshed.
				if (isVisibleToUser && indicator != null) {
					indicator.notifyDataSetChanged();
				}
			}
	
			@Override
			public void onDestroyView()
			{
				super.onDestroyView();
			}
}
