/*
 * Shows a localized new-version notice in the shared popup frame, where a tap on the content opens
 * the app's store page. On each resume it tells AppVersionChecker the popup has been shown. Once
 * per view, it also adds an arrow image below the content that is pulled upward by 45% of the
 * image height. The arrow reference is cleared in onDestroyView, so a recreated view gets its own
 * arrow.
 */
package net.bravara.android.papumba.words.fragment;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.AppVersionChecker;
import net.bravara.android.papumba.words.util.LanguageManager;

public class NewVersionPopupFragment extends PopupFragment {

    private ImageView arrow;

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {
        View baseView = inflater.inflate(R.layout.new_version_fragment, layout, false);
        layout.addView(baseView);
        // The listener keeps the activity it is given here and uses it later to build and start
        // the store intent.
        baseView.setOnClickListener(new ShowAppInStore(getActivity()));

        animalHeader.setImageResource(R.drawable.header_new_version);
        LanguageManager manager = LanguageManager.getInstance(getActivity());

        TextView title = (TextView) baseView.findViewById(R.id.title);
        title.setText(manager.getLocalizedResource(R.string.new_version_title));

        TextView description = (TextView) baseView.findViewById(R.id.description);
        description.setText(manager.getLocalizedResource(R.string.new_version_description));

    }

    @Override
    public void onStart() {
        super.onStart();
        PapumbaFirstWordsApp app = (PapumbaFirstWordsApp) getActivity().getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName("Nueva-Version-Disponible");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first one.
        AppVersionChecker.haveShownPopup(getActivity());
        // arrow is null only for a fresh view, so the arrow is added once per view even if
        // onResume runs again.
        if (arrow==null) {
            arrow = new ImageView(getActivity());
            arrow.setImageResource(R.drawable.popup_download_new_version);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // A negative top margin pulls the arrow up over the content. With a 200 px drawable,
            // 200 * 0.45 = 90, so the margin is -90 before addBottomView subtracts twice the
            // container's top margin.
            params.setMargins(0, (int) (arrow.getDrawable().getIntrinsicHeight() * 0.45) * -1, 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            addBottomView(arrow, params);
            // params.topMargin now includes the addBottomView adjustment and is negative, so
            // subtracting a third of it grows the bottom padding. For example, a final top margin
            // of -90 adds 30 px.
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom() - params.topMargin / 3);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        arrow = null;
    }

    private static class ShowAppInStore implements View.OnClickListener {

        private FragmentActivity activity;

        public ShowAppInStore(FragmentActivity act) {
            activity = act;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Builds the store page address from this package name plus an encoded referrer query;
            // ACTION_VIEW lets the system choose the handler.
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()
                    + "&referrer=utm_source%3Dapplication%26utm_medium%3Dupdate-popup%26utm_campaign%3DApp%2520Update%2520Version%2520Popup"));
            activity.startActivity(intent);
        }
    }
}
