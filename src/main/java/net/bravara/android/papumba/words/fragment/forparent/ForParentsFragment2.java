/*
 * Builds the parents' about page inside a PopupFragment. It hides the inherited header and fills
 * the about, age, languages and rights labels with upper-cased localized text. It then wires links
 * to the developer website, an e-mail composer, the social page and more games, and each of the
 * website and e-mail links logs a Google Analytics event first. Afterward, the main about text is
 * resized for a few languages. Like the first parents' page, it needs setPager before onStart so
 * that onStart can bind the page dots to the pager.
 */
package net.bravara.android.papumba.words.fragment.forparent;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.fragment.PopupFragment;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.CloudyTextView;
import net.bravara.android.papumba.words.view.CustomViewPager;

public class ForParentsFragment2 extends PopupFragment {
	private SimpleViewPagerIndicator indicator;
	private CustomViewPager pager;
	
	@Override
	protected void setView(LayoutInflater inflater, FrameLayout layout) {
		
		final View baseView = inflater.inflate(R.layout.for_parents_fragment_2, layout, false);
		layout.addView(baseView);
		
		// Hide the header
		animalHeader.setVisibility(View.GONE);
		
		indicator = (SimpleViewPagerIndicator)baseView.findViewById(R.id.pager_indicator);
		
		LanguageManager manager = LanguageManager.getInstance(getActivity());
		
		final CloudyTextView aboutUsText = (CloudyTextView)baseView.findViewById(R.id.aboutUsTextView);
		aboutUsText.setText(manager.getLocalizedResource(R.string.papumba_about_us).toString().toUpperCase());
		
		final CloudyTextView aboutUsAgeText = ((CloudyTextView)baseView.findViewById(R.id.aboutUsAgeText));
		aboutUsAgeText.setText(manager.getLocalizedResource(R.string.years).toString().toUpperCase());
		
		final CloudyTextView aboutUsFlagsTitle = ((CloudyTextView)baseView.findViewById(R.id.aboutUsFlagsTitle));
		aboutUsFlagsTitle.setText(manager.getLocalizedResource(R.string.available_in_18_languages).toString().toUpperCase());
		
		final CloudyTextView aboutUsFlagsText1 = ((CloudyTextView)baseView.findViewById(R.id.aboutUsFlagsText));
		aboutUsFlagsText1.setText(manager.getLocalizedResource(R.string.about_all_rights).toString().toUpperCase());
		
		final CloudyTextView aboutUsFlagsText2 = ((CloudyTextView)baseView.findViewById(R.id.aboutUsFlagsText2));
		// A ' / ' is appended as a separator ahead of the e-mail label.
		aboutUsFlagsText2.setText(manager.getLocalizedResource(R.string.about_site).toString().toUpperCase() + " / ");
		
		final CloudyTextView aboutUsFlagsText3 = ((CloudyTextView)baseView.findViewById(R.id.aboutUsFlagsText3));
		aboutUsFlagsText3.setText(manager.getLocalizedResource(R.string.about_email).toString().toUpperCase());
		
		CloudyTextView facebookButton = (CloudyTextView)baseView.findViewById(R.id.parents_facebook);
		facebookButton.setText(manager.getLocalizedResource(R.string.like_us_on_facebook).toString().toUpperCase());
		facebookButton.setOnClickListener(new ForParentSliderFragment.FacebookFanpage(getActivity()));
		
		CloudyTextView moreGamesButton = (CloudyTextView)baseView.findViewById(R.id.parents_more_games);
		moreGamesButton.setText(manager.getLocalizedResource(R.string.more_games).toString().toUpperCase());
		moreGamesButton.setOnClickListener(new ForParentSliderFragment.MoreGamesPage(getActivity()));

		// Set the listeners for 'Web page' and 'E-mail'
		aboutUsFlagsText2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker tracker = ((PapumbaFirstWordsApp)getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
					.setCategory("For_Parents")
					.setAction("Webpage")
					.setValue(0)
					.build());
								
				String linkBravara = getResources().getString(R.string.developer_homepage);
				// ACTION_VIEW on the parsed address lets whichever app handles that link open the
				// page.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkBravara));
				startActivity(browserIntent);
			}
		});
		
		aboutUsFlagsText3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker tracker = ((PapumbaFirstWordsApp)getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
					.setCategory("For_Parents")
					.setAction("E-mail")
					.setValue(0)
					.build());
				
				// A plain-text ACTION_SEND with EXTRA_EMAIL as a one-element array prefills the
				// recipient; the address is used without toUpperCase, unlike the label shown on
				// screen.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.about_email).toString() });
				startActivity(emailIntent);
			}
		});
		
		Resources res = getActivity().getResources();
		
		// -1 marks 'no override', so languages not listed keep the size from the layout. For
		// example, ar_SA reuses the Russian dimension, and hi_IN also adds 2 pixels of extra line
		// spacing with a multiplier of 1.
		int aboutUsTextSize = -1;
		String language = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
		switch (language)
		{
			case "ru_RU":
				aboutUsTextSize = R.dimen.about_us_text_size_ru;
				break;
			
			case "zh_CN":
				aboutUsTextSize = R.dimen.about_us_text_size_zh;
				break;
				
			case "hi_IN":
				aboutUsTextSize = R.dimen.about_us_text_size_in;
				aboutUsText.setLineSpacing(2f, 1f);
				break;
				
			case "ja_JP":
				aboutUsTextSize = R.dimen.about_us_text_size_ja;
				break;

			case "ar_SA":
				aboutUsTextSize = R.dimen.about_us_text_size_ru;
				break;
		}

		if (aboutUsTextSize != -1)
		{
			// getDimensionPixelSize converts the dimension to whole pixels, and passing
			// COMPLEX_UNIT_PX stops setTextSize from scaling the value a second time.
			int sizePixes = res.getDimensionPixelSize(aboutUsTextSize);
			aboutUsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixes);
		}
	}
	
	/**
	 * Must receive the hosting pager before onStart, or onStart does not bind the indicator.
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
		tracker.setScreenName("For_Parents_2");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		// Binds only when setView has found the indicator and the pager has been supplied.
		if ((indicator != null) && (pager != null))
		{
			indicator.setViewPager(pager);
		}
	}
	
	@Override
		public void onResume() {
			super.onResume();
			// Refreshes the page dots each time the fragment resumes.
			indicator.notifyDataSetChanged();
		}
		
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			// The hint can arrive before setView has run, so the null check guards the refresh
			// done when the page comes into view.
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
