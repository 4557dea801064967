/*
 * Base class for the app's popups. It inflates a shared frame holding a header image, a close
 * button and a content container, which subclasses fill in setView. Closing pops the activity's
 * fragment back stack. While attached to MainActivity, the popup registers itself as the
 * activity's back-press listener and on detach unregisters only if it is still the registered one.
 * Closing is gated by canClose, which subclasses change through setDismissable, and the side-view
 * helpers place extra views next to the container inside the outer frame.
 */
package net.bravara.android.papumba.words.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.activity.main.OnBackPressedListener;

public abstract class PopupFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

    /**
     * The outer frame; views added by addBottomView, addLeftView and addRightView go here, beside
     * the container.
     */
    private RelativeLayout baseView;
    private ImageView closeButton;
    protected ImageView animalHeader;
    protected FrameLayout layout;
    /**
     * Defaults to true; closePopup does nothing while it is false.
     */
    private boolean canClose = true;
    /**
     * When true, keeps the close button visible even while closing is blocked.
     */
    private boolean showClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView =  inflater.inflate(R.layout.dialog_fragment, container, false);
        this.baseView = (RelativeLayout) baseView;
        layout = (FrameLayout) baseView.findViewById(R.id.dialog_container);
        // A clickable container consumes taps on the content itself, so only taps outside it reach
        // the outer frame's listener.
        layout.setClickable(true);
        animalHeader = (ImageView) baseView.findViewById(R.id.header);
        closeButton = (ImageView) baseView.findViewById(R.id.close_button);
        // The close button and the outer frame both send clicks to onClick, which subclasses may
        // override.
        closeButton.setOnClickListener(this);
        // Uses the values set by setDismissable before the view existed.
        if(canClose || showClose) {
            closeButton.setVisibility(View.VISIBLE);
        }else{
            closeButton.setVisibility(View.INVISIBLE);
        }
        baseView.setOnClickListener(this);
        // setView runs after layout and animalHeader are assigned, so subclasses can use both.
        setView(inflater, layout);

        return baseView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            // A popup attached later replaces an earlier one as the listener.
            main.listener = this;
        }
    }

    @Override
    public void onDetach() {
        Activity a = getActivity();
        if ((a != null) && (a instanceof MainActivity)) {
            MainActivity main = (MainActivity) a;
            // Clears the listener only if it is still this popup, so detaching an older popup
            // leaves a newer one registered.
            if ((main.listener != null) && equals(main.listener)) {
                main.listener = null;
            }
        }
        super.onDetach();
    }

    protected abstract void setView(LayoutInflater inflater, FrameLayout layout);

    public void addBottomView(View view, RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.BELOW, layout.getId());
        // Shifts the view up by twice the container's top margin. For example, a container top
        // margin of 10 and a view top margin of -90 give -110.
        params.setMargins(params.leftMargin, params.topMargin - ((RelativeLayout.LayoutParams) layout.getLayoutParams()).topMargin * 2, params.rightMargin, params.bottomMargin);
        baseView.addView(view);
        view.setLayoutParams(params);
    }

    /**
     * Places the view left of the container, reducing its right margin once by the container's
     * right margin.
     */
    public void addLeftView(View view, RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.LEFT_OF, layout.getId());
        params.setMargins(params.leftMargin, params.topMargin,
                params.rightMargin - ((RelativeLayout.LayoutParams) layout.getLayoutParams()).rightMargin * 1,
                params.bottomMargin);
        baseView.addView(view);
        view.setLayoutParams(params);
    }

    /**
     * Places the view right of the container, reducing its left margin once by the container's
     * left margin.
     */
    public void addRightView(View view, RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.RIGHT_OF, layout.getId());
        params.setMargins(params.leftMargin - ((RelativeLayout.LayoutParams) layout.getLayoutParams()).leftMargin * 1, params.topMargin,
                params.rightMargin,
                params.bottomMargin);
        baseView.addView(view);
        view.setLayoutParams(params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (layout != null) {
            layout.removeAllViews();
        }
        // Dropped along with the view hierarchy; the next onCreateView assigns them again.
        layout = null;
        animalHeader = null;
    }

    public void setDismissable(boolean canDismiss) {
        setDismissable(canDismiss, false);
    }

    public void setDismissable(boolean canDismiss, boolean forceShowClose) {
        canClose = canDismiss;
        showClose = forceShowClose;
        // Before onCreateView the button is null, so the flags are only stored here and applied
        // when the view is created.
        if (closeButton != null) {
            if (canClose || forceShowClose) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        closePopup();
    }

    @Override
    public boolean onBackPressed() {
        closePopup();
        // Always reports the back press as handled, even when closing is blocked.
        return true;
    }

    protected void closePopup() {
        if ((getActivity() != null) && canClose) {
            // Pops the most recent back stack entry; the popups shown in this code are added with
            // addToBackStack(null).
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

}
