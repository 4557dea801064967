/*
 * Shows three parent-facing pages in a swipeable pager and provides click handlers those pages
 * reuse. onCreateView inflates the layout and attaches an adapter, built on the child fragment
 * manager, to the pager. The adapter creates a page fragment per position and gives each one the
 * same pager reference, so a page can bind its indicator to it. Each of the two static listeners
 * logs an analytics event and then opens an external page with an ACTION_VIEW intent.
 */
package net.bravara.android.papumba.words.fragment.forparent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.fragment.PopupFragment;
import net.bravara.android.papumba.words.view.CustomViewPager;

public class ForParentSliderFragment extends Fragment {

    private ForParentsSliderAdapter adapter;
    private CustomViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View baseView = inflater.inflate(R.layout.for_parents_fragment, container, false);

        // The pages live inside this fragment, so they go through its child fragment manager and
        // follow this fragment's lifecycle.
        adapter = new ForParentsSliderAdapter(getChildFragmentManager());

        pager = (CustomViewPager) baseView.findViewById(R.id.pager);
        // The pager field is assigned before the adapter is attached, so getItem, which reads that
        // field, hands pages a non-null pager.
        pager.setAdapter(adapter);

        return baseView;
    }

    /**
     * Keeps the activity so the click can reach the application's tracker, the resources and
     * startActivity.
     */
    public static class MoreGamesPage implements View.OnClickListener {
        private Activity activity;

        public MoreGamesPage(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Assumes the application object is a PapumbaFirstWordsApp.
            Tracker tracker = ((PapumbaFirstWordsApp)activity.getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("For_Parents")
                    .setAction("More-Games")
                    .setValue(0)
                    .build());
            String uri = activity.getResources().getString(R.string.developer_more_games_page);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            activity.startActivity(intent);
        }
    }


    /**
     * Tries the Facebook app scheme first and falls back to the web page.
     */
    public static class FacebookFanpage implements View.OnClickListener {
        private Activity activity;

        public FacebookFanpage(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Tracker tracker = ((PapumbaFirstWordsApp)activity.getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("For_Parents")
                    .setAction("Like-Facebook")
                    .setValue(0)
                    .build());

            try {
                String uri = "fb://page/".concat(activity.getResources().getString(R.string.developer_fanpage_id));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                activity.startActivity(intent);
            }catch (ActivityNotFoundException e) {
                String uri = activity.getResources().getString(R.string.developer_fanpage_url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                activity.startActivity(intent);
            }

        }
    }


    public interface OnConfigurationChangedListener {
        void onConfigurationChanged();
        void showDownloadingLanguage();
    }

    /**
     * Non-static inner class, so getItem can read the outer pager field.
     */
    class ForParentsSliderAdapter extends FragmentPagerAdapter {

        public ForParentsSliderAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PopupFragment fragment;
            // Position 1 maps to ForParentsFragment1 and 2 to ForParentsFragment2. Any other
            // value, including 0, yields ForParentsFragment0.
            switch (position) {
                case 1:
                    fragment = new ForParentsFragment1();
                    ((ForParentsFragment1)fragment).setPager(pager);
                    break;
                case 2:
                    fragment = new ForParentsFragment2();
                    ((ForParentsFragment2)fragment).setPager(pager);
                    break;
                default:
                    fragment = new ForParentsFragment0();
                    ((ForParentsFragment0)fragment).setPager(pager);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching positions 0 to 2 in getItem.
            return 3;
        }
    }


}
