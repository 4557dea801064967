/*
 * Shows the startup tutorial as a pager on the activity's back stack. Every way out pops that back
 * stack: the skip label, the right arrow on the last page, a tap on the last page, and a swipe
 * past the end. onCreateView reads a preference flag that chooses between a one-page update
 * tutorial and the four-page intro. It loads the tutorial translations before any page asks for
 * them, then wires the pager, indicator and arrows. The inner adapter reads the fragment's fields.
 * It creates TutorialFragment pages with their index and flag, and gives every page one shared
 * click listener that advances the pager.
 */
package net.bravara.android.papumba.words.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.BorderedTextView;
import net.bravara.android.papumba.words.view.CustomViewPager;

public class StartupTutorialFragment extends Fragment implements CustomViewPager.OnSwipeOutListener {

	public static final String LAST_APP_VERSION = "appVersion";
    private TutorialSliderAdapter adapter;
    private CustomViewPager pager;
    private SimpleViewPagerIndicator indicator;
    private BorderedTextView skip;
	/**
	 * True when GeneralPreferences holds "HighlightShownV2". The adapter then reports one page,
	 * and each page renders the update layout.
	 */
	private boolean tutorialIsUpdate;


	@Override
	public void onStart() {
		super.onStart();
		Tracker t = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
		t.setScreenName("Tutorial");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.tutorial_fragment, container,false);
        baseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// consumes clicks so they don't reach the views below
			}
		});
		// Read before the adapter is created, because getCount and getItem depend on it.
		tutorialIsUpdate = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getBoolean("HighlightShownV2", false);

	    // Must run before the adapter makes pages and before the skip label below asks for
	    // tutorial strings.
	    LanguageManager.getInstance(getActivity()).initializeTutorialTraductions();
	    // The child fragment manager makes the page fragments belong to this fragment rather than
	    // to the activity.
	    adapter = new TutorialSliderAdapter(getChildFragmentManager());
        pager = (CustomViewPager) baseView.findViewById(R.id.tutorial_pager);
        pager.setAdapter(adapter);
        pager.setOnSwipeOutListener(this);

        indicator = (SimpleViewPagerIndicator) baseView.findViewById(R.id.pager_indicator);
        indicator.setViewPager(pager);
	    indicator.notifyDataSetChanged();

	    ImageView indicatorLeft = (ImageView) baseView.findViewById(R.id.pager_indicator_left);
	    ImageView indicatorRight = (ImageView) baseView.findViewById(R.id.pager_indicator_right);

	    indicatorLeft.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    int currentPage = pager.getCurrentItem();
			    // The left arrow does nothing on the first page. Passing false jumps to the page
			    // without a smooth scroll.
			    if(currentPage != 0) {
				    pager.setCurrentItem(currentPage - 1, false);
			    }
		    }
	    });

	    indicatorRight.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    int currentPage = pager.getCurrentItem();
			    // On the last page the right arrow leaves the tutorial. In the intro that is index
			    // 3; in the update tutorial index 0 is already last, so one tap exits.
			    if(currentPage != adapter.getCount()-1) {
				    pager.setCurrentItem(currentPage + 1, false);
			    } else {
				    getActivity().getSupportFragmentManager().popBackStack();
			    }
		    }
	    });

	    skip = (BorderedTextView) baseView.findViewById(R.id.tutorial_skip);
	    // The skip label comes from the tutorial strings and is shown in upper case.
	    skip.setText(LanguageManager.getInstance(getActivity()).getTutorialLocalizedString("","skip").toString().toUpperCase());
	    skip.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    getActivity().getSupportFragmentManager().popBackStack();
		    }
	    });

	    return baseView;
    }

	/**
	 * CustomViewPager calls this when the user swipes beyond the last page; it exits like the skip
	 * label.
	 */
	@Override
	public void onSwipeOutAtEnd() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * A non-static inner class, so it reads pager, adapter, indicator and tutorialIsUpdate
	 * straight from the enclosing fragment.
	 */
	class TutorialSliderAdapter extends FragmentPagerAdapter {

        public TutorialSliderAdapter(FragmentManager fm) {
        	super(fm); 
        }

        // One listener for every page. instantiateItem sets it, so pages the system restores,
        // which it finds without calling getItem, get it too.
        private final View.OnClickListener pageClickListener = new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        // Guards against a tap arriving before pager and adapter are assigned in
			        // onCreateView.
			        if(pager != null && adapter != null) {
				        int currentPage = pager.getCurrentItem();
				        if (currentPage != adapter.getCount() - 1) {
					        pager.setCurrentItem(currentPage + 1, false);
				        } else {
					        getActivity().getSupportFragmentManager().popBackStack();
				        }
			        }
		        }
	        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either reuses an existing page fragment or calls getItem. The cast
            // holds because getItem only creates TutorialFragment.
            TutorialFragment fragment = (TutorialFragment) super.instantiateItem(container, position);
            fragment.setOnClickListener(pageClickListener);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Index and flag are set before the page's view exists, since onCreateView renders
            // from them.
            TutorialFragment fragment = new TutorialFragment();
	        fragment.setCurrentPage(position);
	        fragment.setTutorialUpdate(tutorialIsUpdate);

	        // Refreshes the indicator each time a page is created.
	        indicator.notifyDataSetChanged();

            return fragment;
        }

        @Override
        public int getCount() {
	        // One page for the update tutorial, four for the intro; renderPage handles indices 0
	        // to 3.
	        if(tutorialIsUpdate) {
		        return 1;
	        }
	        return 4;
        }

    }
}
