/*
 * Shows one section of the main menu as a ListView of MenuItem rows, under a header image, with
 * chain decorations and optional left and right slider buttons that broadcast a request to switch
 * sections. The inner ArrayAdapter builds the rows from the Parcelable MenuItems passed in the
 * arguments, and each row's lock state comes from PurchasesManager and LevelManager. Row taps are
 * debounced and routed to a listener fragment found by tag. Visibility hints and animation
 * requests that arrive before the views exist are kept in fields and carried out once the views
 * are built. The lock animation is retried until it actually begins.
 */
package net.bravara.android.papumba.words.fragment.mainmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment.Slider;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.view.MenuBorderedTextView;
import net.bravara.android.papumba.words.view.SliderButton;

/**
 *	This class shows all the menu items of one section of the main menu in a list
 */

public class MenuListFragment extends Fragment implements OnItemClickListener {

	// CONSTANTS
	public static final String MENU_ITEMS = "menuItems";
	/**
	 * Argument keys: an int drawable for the header, two Serializable Slider values for the side
	 * buttons, and one more key that this class never reads.
	 */
	public static final String HEADER_DRAWABLE = "animalHeaderDrawable";
	public static final String LEFT_BUTTON = "leftSlider";
	public static final String RIGHT_BUTTON = "rightSlider";
	public static final String BACKGROUND_DRAWABLE = "backgroundDrawable";
	
	/**
	 * The local broadcast action sent by BroadcastSlider; the extra under CHANGE_TO holds the
	 * Slider the user asked to move to.
	 */
	public static final String CLICK_ACTION = "net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment.CLICK";
	public static final String CHANGE_TO = "changeToSlider";
	
	// LIST OF MENU ITEMS
	/**
	 * Holds all the menu items of this section ( topics, trivia, memotest )
	 */
	private ArrayList<MenuItem> items;
	
	// UI HELPER PARAMETERS
	/**
	 * The adapter!
	 */
	private MenuListAdapter adapter;
	
	/**
	 * ListView holding the menu items
	 */
	private ListView view;
	
	/**
	 * ImageView of the animal header on the top of the list
	 */
	private ImageView animalHeader;
	
	/**
	 * List with the decoration views (chains, etc) that should be hide/show with animations
	 */
	private List<View> decorationsToHide;
	
	/**
	 * Wether we should animate the items of the list
	 */
	private boolean animate = false;
	
	/**
	 * Used to show the locked level animation
	 */
	private boolean animateLock = false;
	/**
	 * Starts true, so the retry loop in animateLockIfNecesary stops at once. animateLock() sets it
	 * to false, and only onAnimationStart of the border animation sets it back to true.
	 */
	private boolean animateLockStarted = true;
	/**
	 * Refreshed from LevelManager in onActivityCreated, onStart, reloadResources and
	 * newPurchasedItem. getView uses it to work out lockedPosition; -1 means it has not been read
	 * yet.
	 */
	private int currentLevel = -1;
	
	/**
	 * Button showing the left connector
	 */
	private SliderButton leftImage;
	
	/**
	 * Button showing the right connector
	 */
	private SliderButton rightImage;
	
	/**
	 * Slider shown on the left side
	 */
	private Slider leftSlider;
	
	/**
	 * Slider shown on the right side
	 */
	private Slider rightSlider;
	
	/**
	 * The fragment tagged "Item List" in the activity's support FragmentManager, looked up in
	 * onAttach. It stays null if no fragment has that tag, and it is cleared in onDetach.
	 */
	private OnMenuItemSelectionListener mCallback;

	/**
	 * The overlay colour used as a colour filter by highlightItem; it is read in onCreateView
	 * because resources are needed.
	 */
	private int dimColor;

	/**
	 * Image views tinted together with the rows while highlighting; in the code here it only ever
	 * holds the header.
	 */
	private List<ImageView> viewsToFilter;
	
	/**
	 * A tri-state value: null means nothing is pending, and true or false is a visibility hint
	 * that came while animalHeader was null, applied in onCreateView or onResume.
	 */
	private Boolean unhandledVisibility;
	
	/**
	 * Time of the last accepted click in elapsedRealtime milliseconds; rejected clicks do not
	 * update it.
	 */
	private long lastClickTime = 0;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The adapter is created here, before any view exists, so onActivityCreated can fill it.
		// Clearing unhandledVisibility drops any hint stored during an earlier attachment.
		unhandledVisibility = null;
		adapter = new MenuListAdapter(activity);
		// The cast assumes the tagged fragment implements OnMenuItemSelectionListener. onItemClick
		// calls mCallback without a null check.
		mCallback = (OnMenuItemSelectionListener) getActivity().getSupportFragmentManager().findFragmentByTag("Item List");
	}
	
	/**
	 * This gets called each time of the activity gets recreated, eg
	 * rotating the phone
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dimColor = getResources().getColor(R.color.popup_window_overlay);
		int chainMargin;
		RelativeLayout.LayoutParams params;
		// The root must be a RelativeLayout, because the slider buttons' margins are changed
		// through RelativeLayout.LayoutParams below.
		RelativeLayout baseView = (RelativeLayout) inflater.inflate(
				R.layout.menu_list, container, false);

		viewsToFilter = new ArrayList<ImageView>();
		// LIST OF MENU ITEMS
		
		view = (ListView) baseView.findViewById(android.R.id.list);
		// Raising the list above its siblings keeps rows on top of the chain decorations drawn in
		// the same RelativeLayout.
		view.bringToFront();
		view.setAdapter(adapter);
		// ANIMAL ANIMATION HEADER
		animalHeader = (ImageView) baseView.findViewById(R.id.animal_header);
		if(getArguments() != null && getArguments().containsKey(HEADER_DRAWABLE))
			animalHeader.setImageResource(getArguments().getInt(HEADER_DRAWABLE));
		// END ANIMAL ANIMATION HEADER
		
		viewsToFilter.add(animalHeader);
		
		// The header becomes visible only if a visible hint was stored before the view existed.
		// Otherwise it starts invisible until setUserVisibleHint(true) or animateHeader shows it.
		if (unhandledVisibility != null && unhandledVisibility) {
			animalHeader.setVisibility(View.VISIBLE);
		} else {	
			animalHeader.setVisibility(View.INVISIBLE);
		}
		
		// LEFT-RIGHT SLIDERS
		leftImage = (SliderButton) baseView.findViewById(R.id.left_button);
		rightImage = (SliderButton) baseView.findViewById(R.id.right_button);
		
		// Unlike the header check above, these reads assume arguments were set. The sliders are
		// wired only when both are present, otherwise both buttons are hidden.
		leftSlider = (Slider) getArguments().getSerializable(LEFT_BUTTON);
		rightSlider = (Slider) getArguments().getSerializable(RIGHT_BUTTON);
		
		if(leftSlider != null && rightSlider != null){
			leftImage.setOnClickListener(new BroadcastSlider(false));
			rightImage.setOnClickListener(new BroadcastSlider(true));
			
			leftImage.changeSlide(leftSlider);
			rightImage.changeSlide(rightSlider);
			
			// MARGIN CALCULATIONS!
			ImageView itemBackground = (ImageView) baseView.findViewById(R.id.list_position_item);
			// Ceil rounds toward zero for negative values. For an item drawable 50 px high, -1.09
			// × 50 = -54.5, which becomes -54. The list then gets 54 px of bottom padding and both
			// buttons move 54 px up.
			chainMargin = (int) Math.ceil(-1.09 * itemBackground.getDrawable().getIntrinsicHeight());
			view.setPadding(0, 0, 0, chainMargin*-1);
			
			// END MARGIN CALCULATIONS!
			
			RelativeLayout.LayoutParams params2;
			
			// Each button keeps its layout margins and only its top margin is shifted by the
			// negative chainMargin. The params are set back so the button is laid out again.
			params = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
			params.setMargins(params.leftMargin, (params.topMargin + chainMargin), params.rightMargin, params.bottomMargin);
			leftImage.setLayoutParams(params);
			
			params2 = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
			params2.setMargins(params2.leftMargin, (params2.topMargin + chainMargin), params2.rightMargin, params2.bottomMargin);
			rightImage.setLayoutParams(params2);
			
			// END  LEFT-RIGHT SLIDERS
			
			leftImage.bringToFront();
			rightImage.bringToFront();
		}else{
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
		}
		
		// Both slider buttons go into this list even when they are GONE. animateFirstTime hides
		// every entry here and later fades each one in.
		decorationsToHide = new ArrayList<View>();
		decorationsToHide.add(baseView.findViewById(R.id.list_chains_left));
		decorationsToHide.add(baseView.findViewById(R.id.list_chains_right));
		decorationsToHide.add(leftImage);
		decorationsToHide.add(rightImage);
		
		return baseView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// items is only read here; generateItems copies its contents into the adapter.
		items = getArguments().getParcelableArrayList(MENU_ITEMS);
		generateItems();
		currentLevel = LevelManager.getInstance(getActivity()).getCurrentLevel();
	}

	public void generateItems(){
		adapter.clear();
		
		if(items != null)
			for(MenuItem item : items){
				adapter.add(item);
			}
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The level is read again on each start, so a level reached in another screen changes
		// lockedPosition in getView.
		currentLevel = LevelManager.getInstance(getActivity()).getCurrentLevel();
		
		// Tells the listener fragment this section has started; no animation of this class is tied
		// to the call.
		if(mCallback != null)
			mCallback.onAnimationEnd();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A stored hint is applied once and then cleared, so a later resume does not override
		// setUserVisibleHint.
		if(unhandledVisibility != null && animalHeader != null){
			if(!unhandledVisibility){
				animalHeader.setVisibility(View.INVISIBLE);
			}else{
				animalHeader.setVisibility(View.VISIBLE);
			}
			
			unhandledVisibility = null;
		}
		
		// This picks up a call to animateFirstTime that came before the decorations existed, which
		// left animate set to true.
		if(isVisible() && animate){
			animateFirstTime();
		}
		
		if(animateLock){
			animateLockIfNecesary();
		}
	}
	
	/**
	 * Only sets flags. The animation itself starts from onResume or from setUserVisibleHint(true),
	 * whichever runs first while animateLock is still true.
	 */
	public void animateLock(){
		Log.i("LockAnimation", "animateLock. level: " + currentLevel);
		animateLockStarted = false;
		animateLock = true;
	}
	
	private void animateLockIfNecesary(){
		Log.i("LockAnimation", "Trying animation...");
		// The lock animation works on the rows at positions 1 and 2. In each row, the border, the
		// lock view (given the left-border drawable) and the right-stars view flash together with
		// fade_in_out_border. When it starts, the row's background cross-fades to the unlocked
		// trivia or memotest image.
		if(view != null && adapter != null){
			
			for(int i = 1; i <= 2; i++){
				// j copies the loop index so the listener can tell the second row (j == 2,
				// memotest image) from the first (trivia image).
				final int j = i;
				
				// getLevelTag rebinds the row through the adapter before its holder is returned,
				// so these views belong to the row currently shown at that child index.
				final ImageView itemBackgroundBorder = getLevelTag(i).border;
				itemBackgroundBorder.setVisibility(View.VISIBLE);
				
				final ImageView itemBackgroundBorderLeft = getLevelTag(i).lock;
				itemBackgroundBorderLeft.setImageResource(R.drawable.menu_item_border_left);
				itemBackgroundBorderLeft.setVisibility(View.VISIBLE);
				
				final ImageView itemBackgroundBorderRight = getLevelTag(i).starsRight;
				itemBackgroundBorderRight.setVisibility(View.VISIBLE);
				
				final ImageView itemBackground = getLevelTag(i).itemBackground;
				final ImageView itemBackgroundAnimation = getLevelTag(i).itemBackgroundAnimation;
				// One Animation object is started on all three views of the row, and its single
				// listener handles start and end for them.
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out_border);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						Log.i("LockAnimation", "Real start anim.");
						// Clearing animateLock here, rather than when the animation is requested,
						// lets the retry runnable and later onResume calls try again until a row
						// animation has really begun.
						animateLockStarted = true;
						
						animateLock = false;
						
						animateLockBackground(j == 2, itemBackground, itemBackgroundAnimation);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {;}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Each border view is hidden again and its animation and listener are
						// dropped, so the views do not keep a reference to this fragment.
						itemBackgroundBorder.setVisibility(View.INVISIBLE);
						if(itemBackgroundBorder.getAnimation() != null){
							itemBackgroundBorder.getAnimation().setAnimationListener(null);
							itemBackgroundBorder.setAnimation(null);
						}
						
						itemBackgroundBorderLeft.setVisibility(View.INVISIBLE);
						if(itemBackgroundBorderLeft.getAnimation() != null){
							itemBackgroundBorderLeft.getAnimation().setAnimationListener(null);
							itemBackgroundBorderLeft.setAnimation(null);
						}
						
						itemBackgroundBorderRight.setVisibility(View.INVISIBLE);
						if(itemBackgroundBorderRight.getAnimation() != null){
							itemBackgroundBorderRight.getAnimation().setAnimationListener(null);
							itemBackgroundBorderRight.setAnimation(null);
						}
					}
				});
				
				Log.i("LockAnimation", "Start anim");
				itemBackgroundBorder.startAnimation(animation);
				itemBackgroundBorderLeft.startAnimation(animation);
				itemBackgroundBorderRight.startAnimation(animation);
			}
			
			// Retries every 500 ms until onAnimationStart sets animateLockStarted, since the
			// animation may not start on a view that has not been drawn yet. One check is posted
			// per try, after both rows.
			view.getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Log.i("LockAnimation", "Checking anim " + animateLockStarted);
					if(!animateLockStarted)
						animateLockIfNecesary();
				}
			}, 500);
		}else{
			Log.i("LockAnimation", "Views are null!!. view: " + (view == null) + " adapter: " + (adapter == null));
		}
	}
	
	/**
	 * The overlay view first fades in over 300 ms showing the unlocked image. Its end handler puts
	 * the same image on the real background, then fades the overlay out over 300 ms and sets it to
	 * GONE. The net effect is a cross-fade from the locked to the unlocked picture.
	 */
	private void animateLockBackground(final boolean second, final ImageView background, final ImageView backgroundToAnimate){
		Animation animationLongTime = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		animationLongTime.setDuration(300);
		animationLongTime.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				Log.i("LockAnimation", "Animating background ");
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {;}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				if(second)
					background.setImageResource(R.drawable.menu_memotest);
				else
					background.setImageResource(R.drawable.menu_trivia);
				
				Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				animation2.setDuration(300);
				animation2.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {;}
					
					@Override
					public void onAnimationRepeat(Animation animation) {;}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						backgroundToAnimate.setVisibility(View.GONE);
					}
				});
				
				backgroundToAnimate.startAnimation(animation2);
			}
		});
		
		// The overlay image must be set before startAnimation, or the fade-in would show whatever
		// image the overlay held before.
		if(second)
			backgroundToAnimate.setImageResource(R.drawable.menu_memotest);
		else
			backgroundToAnimate.setImageResource(R.drawable.menu_trivia);
		
		backgroundToAnimate.startAnimation(animationLongTime);
		// Made visible after the fade-in starts, since getView hides the overlay on unlocked rows.
		backgroundToAnimate.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// With the header already built, the hint is applied at once. Otherwise it is kept in
		// unhandledVisibility for onCreateView or onResume.
		if(animalHeader != null){
			if(!isVisibleToUser){
				animalHeader.setVisibility(View.INVISIBLE);
			}else{
				animalHeader.setVisibility(View.VISIBLE);
				
				if(getActivity() != null){
					// runOnUiThread runs the check right away when already on the UI thread, and
					// otherwise posts it.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.i("LockAnimation", "Start animation? :" + animateLock);
							if(animateLock)
								animateLockIfNecesary();
						}
					});
				}
			}
		}else{
			unhandledVisibility = isVisibleToUser;
		}
	}
	
	public void animateHeader(){
		animalHeader.setVisibility(View.VISIBLE);
		
		// Only a section with exactly two rows gets the header_margin_all bottom margin. The
		// params object is changed in place, and the change takes effect on the header's next
		// layout pass.
		if(view.getCount() == 2){
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
			int marginBottom = getResources().getDimensionPixelSize(R.dimen.header_margin_all);
			lp.setMargins(0, 0, 0, marginBottom);
		}
		
	}
	
	public void animateFirstTime(){
		// When called before onCreateView, the request is only recorded; onResume replays it once
		// the fragment is visible.
		if(decorationsToHide == null || decorationsToHide.isEmpty()){
			animate = true;
			return;
		}else{
			animate = false;
		}
		
		// The decorations are hidden first, so they can fade in only after the rows finish their
		// layout animation, as driven by the listener below.
		hideDecorations();
		animateHeader();
		
		view.setLayoutAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				;
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				animateDecorations();
			}
		});
		// A layout animation runs when the ListView next lays out its children, and its end
		// triggers animateDecorations.
		view.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.list_layout_controller));
	}
	
	private void animateDecorations(){
		// Each view gets its own Animation instance, and it is made VISIBLE only when its fade-in
		// ends.
		for (final View toShow : decorationsToHide) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {;}
				
				@Override
				public void onAnimationRepeat(Animation animation) {;}
				
				@Override
				public void onAnimationEnd(Animation animation){
					toShow.setVisibility(View.VISIBLE);
				}
			});
			toShow.startAnimation(animation);
		}
	}
	
	private void hideDecorations(){
		for(View view : decorationsToHide){
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Views and listeners are dropped here because the fragment instance can outlive its view.
		// Listeners registered on the old views would otherwise keep this fragment and its views
		// referenced.
		animalHeader = null;
		
		if(leftImage != null){
			leftImage.setOnClickListener(null);
			leftImage = null;
		}
		if(rightImage != null){
			rightImage.setOnClickListener(null);
			rightImage = null;
		}
		
		leftSlider = null;
		rightSlider = null;
		
		if(view != null){
			// The layout animation's listener calls back into this fragment, so it is detached
			// before the animation is removed.
			if(view.getLayoutAnimation() != null){
				if(view.getLayoutAnimation().getAnimation() != null){
					view.getLayoutAnimation().getAnimation().setAnimationListener(null);
				}
				view.setLayoutAnimation(null);
			}
			view.setAdapter(null);
			view.setOnItemClickListener(null);
			view = null;
		}
		
		if(viewsToFilter != null){
			viewsToFilter.clear();
			viewsToFilter = null;
		}
		
		if(decorationsToHide != null){
			for (View toShow : decorationsToHide) {
				if(toShow.getAnimation() != null){
					toShow.getAnimation().setAnimationListener(null);
					toShow.setAnimation(null);
				}
			}
			
			decorationsToHide.clear();
			decorationsToHide = null;
		}
		
		// The root view is removed from its container in case the container still holds it after
		// teardown.
		if(getView() != null && getView().getParent() != null){
			((ViewGroup) getView().getParent()).removeView(getView());
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// After detach, items and adapter are null. generateItems, reloadResources,
		// newPurchasedItem and the click and highlight methods need the fragment attached and its
		// view created.
		if(items != null){
			items.clear();
			items = null;
		}
		
		if(adapter != null){
			adapter.clear();
			adapter = null;
		}
		
		mCallback = null;
		
		unhandledVisibility = null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
		Log.i("onItemClick", "Position: " + position);
		// This guards positions outside the adapter, since MenuItemClick passes a position saved
		// when the row was bound.
		if(position >= 0 && position < adapter.getCount() ){
			// Clicks less than 700 ms after the last accepted one are dropped. For clicks at 1000,
			// 1500 and 1800 ms, the second is rejected (500 ms) and the third is accepted (800 ms
			// after 1000), because rejected clicks leave lastClickTime unchanged.
			if(SystemClock.elapsedRealtime() - lastClickTime < 700){
				Log.i("onItemClick", "Click avoided on position " + position);
				return;
			}
			
			Log.i("onItemClick", "Click consumed on position " + position);
			
			lastClickTime = SystemClock.elapsedRealtime();
			
			MenuItem item = adapter.getItem(position);

			// Routing order: a locked premium item goes to onPremiumLockedItemSelected, and any
			// other locked item goes to onLockedItemSelected. Unlocked items go by type: trivia to
			// onZooItemSelected, memotest to onMemotestItemSelected, and everything else to
			// onMuseumItemSelected.
			if(item.isLocked(getActivity())){
				if(item.isPremium){
					mCallback.onPremiumLockedItemSelected(item);
					trackEventBlocked(item, true);
				}else{
					trackEventBlocked(item, false);
					mCallback.onLockedItemSelected();
				}
			}else {
				if(item.isTrivia)
					mCallback.onZooItemSelected(item);
				else if(item.isMemotest)
					mCallback.onMemotestItemSelected(item);
				else
					mCallback.onMuseumItemSelected(item);
			}
		}
	}
	
	/**
	 * Sends an analytics event for a tap on a locked item. For a premium trivia item named
	 * level_x, the action is "Level-Premium" and the label is "Trivia-level_x". A non-premium
	 * plain item gives "Level-Bloqueado" and "Museo-level_x". The value is always 0.
	 */
	private void trackEventBlocked(MenuItem item, boolean premium){
		String category = "Menu";
		String action = "Bloqueado";
		String name = "Museo";
		
		if(premium)
			action = "Premium";
		
		if(item.isTrivia)
			name = "Trivia";
		else if(item.isMemotest)
			name = "Memotest";
		
		// Assumes the application object is PapumbaFirstWordsApp and that the fragment is
		// attached.
		Tracker t = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
		
		t.send(new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction("Level-" + action)
		.setLabel(name + "-" + item.levelName)
		.setValue(0)
		.build());
	}
	
	/**
	 * Returns the clickable button of the row at child index 0, after rebinding it through
	 * getLevelTag.
	 */
	public View getCurrentLevelItem(){
		return getLevelTag(0).button;
	}
	
	private MenuItemViewHolder getLevelTag(int position){
		// The same number is used as the ListView child index and as the adapter position, and
		// these agree only while the first visible position is 0. If no child has that index,
		// getView inflates a new row that is not attached. Positions at or past the item count
		// come back with an unbound holder.
		View view = adapter.getView(position, this.view.getChildAt(position), this.view);
		return (MenuItemViewHolder) view.getTag();
	}
	
	/**
	 * Adds the row's offset within the ListView to the ListView's offset within its parent. The
	 * result is in the coordinates of the list's parent. For a list at (20, 100) with the row at
	 * (0, 0), it returns (20, 100).
	 */
	public Point getCurrentLevelPosition(){
		Point p = new Point();
		int x = view.getLeft();
		p.x = ((View) getCurrentLevelItem().getParent()).getLeft() + x;
		
		int y = view.getTop();
		p.y = ((View) getCurrentLevelItem().getParent()).getTop() + y;
		
		return p;
	}
	
	/**
	 * Uses a new adapter instead of reusing the old one, so every row is inflated again and picks
	 * up resources reloaded for the current language. The old adapter is invalidated first, so it
	 * stops serving its data.
	 */
	public void reloadResources(){
		if(getActivity() != null){
			adapter.notifyDataSetInvalidated();
			currentLevel = LevelManager.getInstance(getActivity()).getCurrentLevel();
			
			adapter = new MenuListAdapter(getActivity());
			view.setAdapter(adapter);
			
			generateItems();
			
			if(leftSlider != null && rightSlider != null){
				leftImage.reloadResources();
				rightImage.reloadResources();
			}
		}
	}
	
	/**
	 * The new purchase state is shown because getView rebinds any row whose computed lock differs
	 * from the holder.locked value stored when it was last bound.
	 */
	public void newPurchasedItem(){
		currentLevel = LevelManager.getInstance(getActivity()).getCurrentLevel();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * This defines all the properties of an MenuItem
	 */
	public static class MenuItem implements Parcelable{
		/**
		 * The level name!
		 */
		public String levelName;
		/**
		 * The level nuemric identifier
		 */
		public int level;
		/**
		 * The background drawable of this item
		 */
		public int buttonDrawable;
		/**
		 * Wether this is a premium level (to buy)
		 */
		public boolean isPremium;
		/**
		 * Wether this leads to the trivia or not
		 */
		public boolean isTrivia;
		/**
		 * Wether this leads to the memotest game
		 */
		public boolean isMemotest = false;
		
		public int levelRes = 0;
		public int levelResSec = 0;
		
		/**
		 * Rules, checked in order: an item that is none of memotest, trivia or premium is never
		 * locked, and the super-pack item whose levelName equals the long joined name is never
		 * locked. A premium item is locked until that level is bought. Any other item is unlocked
		 * by an individual purchase of its name, or else by isLevelUnlocked(level). For example, a
		 * non-premium trivia item with level 3 that has not been bought alone is locked unless
		 * level 3 is unlocked.
		 */
		public boolean isLocked(Context c){
			if(!(isMemotest || isTrivia || isPremium))
				return false;
			else if(levelName.equals("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers"))
				return false;
			else if(isPremium){
				return !PurchasesManager.getInstance(c).isLevelHabilited(levelName);
			}else {
				
				//If the person has purchased individually this item, skip!!!
				if(PurchasesManager.getInstance(c).isLevelHabilited(levelName))
					return false;
				
				return !PurchasesManager.getInstance(c).isLevelUnlocked(level);
			}
		}
		
		/**
		 * Builds the display name from localized resources. With levelResSec set, the result is
		 * "first connector second", the connector being the menu_connector string with single
		 * spaces around it. A levelResSec of 0 gives the first name alone.
		 */
		public String getItemName(Context context){
			String itemName = LanguageManager.getInstance(context).getLocalizedResource(levelRes).toString();
			if(levelResSec > 0){
				String itemName2 = LanguageManager.getInstance(context).getLocalizedResource(levelResSec).toString();
				String connector = LanguageManager.getInstance(context).getLocalizedResource(R.string.menu_connector).toString();
				itemName += " " + connector + " " + itemName2;
			}
			
			return itemName;
		}
		
		// PARCELABLE STUFF
		public static final Parcelable.Creator<MenuItem> CREATOR = new Parcelable.Creator<MenuItem>() {
	        // Fields must be read in exactly the order writeToParcel writes them. The booleans
	        // travel as ints, and 1 means true.
	        public MenuItem createFromParcel(Parcel in) {
	            MenuItem toReturn = new MenuItem();
	            toReturn.levelName = in.readString();
	            toReturn.level = in.readInt();
	            toReturn.isPremium = in.readInt() == 1;
	            toReturn.isTrivia = in.readInt() == 1;
	            toReturn.isMemotest = in.readInt() == 1;
	            
	            toReturn.buttonDrawable = in.readInt();
	            
	            toReturn.levelRes = in.readInt();
	            toReturn.levelResSec = in.readInt();
	            
	            return toReturn;
	        }

	        public MenuItem[] newArray(int size) {
	            return new MenuItem[size];
	        }
	    };
	    
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writing order: levelName, level, isPremium, isTrivia, isMemotest, buttonDrawable,
			// levelRes, levelResSec. Adding a field means adding it at the same place in
			// createFromParcel.
			dest.writeString(levelName);
			dest.writeInt(level);
			dest.writeInt(isPremium ? 1 : 0);
			dest.writeInt(isTrivia ? 1 : 0);
			dest.writeInt(isMemotest ? 1 : 0);
			
			dest.writeInt(buttonDrawable);
			
			dest.writeInt(levelRes);
			dest.writeInt(levelResSec);
		}
	}
	
	/**
	 * The adapter of all the items menu
	 */
	class MenuListAdapter extends ArrayAdapter<MenuItem>{
		LayoutInflater inflater;
		
		public MenuListAdapter(Context context) {
			// The resource id passed here is 0, because rows are inflated from menu_list_item in
			// the overridden getView.
			super(context, 0);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItemViewHolder holder;
			
			// A convertView is reused only if its tag is a MenuItemViewHolder; anything else is
			// replaced with a freshly inflated row.
			if(convertView == null || !(convertView.getTag() instanceof MenuItemViewHolder)){
				convertView = inflater.inflate(R.layout.menu_list_item, parent, false);
				
				holder = new MenuItemViewHolder();
				holder.button = (ViewGroup) convertView.findViewById(R.id.itemButton);
				holder.itemBackground = (ImageView) holder.button.findViewById(R.id.itemBackground);
				holder.itemBackgroundAnimation = (ImageView) holder.button.findViewById(R.id.itemBackgroundForAnimation);
				holder.itemName = (MenuBorderedTextView) holder.button.findViewById(R.id.itemName);
				holder.itemNameTrivia = (MenuBorderedTextView) holder.button.findViewById(R.id.itemNameTrivia);
				holder.itemNameTriviaSuper = (TextView) holder.button.findViewById(R.id.itemNameTriviaSuper);
				
				holder.dim = convertView.findViewById(R.id.dim);
				// The dim overlay starts hidden; highlightItem shows it and removeHighlight hides
				// it again.
				holder.dim.setVisibility(View.GONE);
				holder.lock = (ImageView) convertView.findViewById(R.id.itemLock);
				holder.border = (ImageView) convertView.findViewById(R.id.itemBackgroundBorder);
				holder.starsRight = (ImageView) convertView.findViewById(R.id.itemBorderStarsRight);
				
				holder.itemSpace = convertView.getPaddingTop();
				convertView.setTag(holder);
			}else{
				holder = (MenuItemViewHolder) convertView.getTag();
			}
			
			// Positions past the data, which getLevelTag can request, return the row without
			// binding any item to it.
			if(position < getCount()){
				MenuItem item = getItem(position);
				// Text styles are applied on every call, even when the row is not rebound below.
				// The reduced size is used only for the plain professions item.
				holder.setLanguageStyles(getContext(), item.levelName.equals("level_professions") && !item.isMemotest && !item.isTrivia);
				
				boolean isLocked = item.isLocked(getContext());
				
				// Java's remainder keeps the sign. A currentLevel of 1 gives 0 and 4 gives 0,
				// while 0 gives -1 and the initial -1 gives -2. Only non-negative results let
				// animateLock force rows to show as locked.
				int lockedPosition = (currentLevel-1) %3;
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.lock.getLayoutParams();
				
				int margin = R.dimen.menu_item_lock_margin;
				
				holder.itemBackground.setScaleType(ScaleType.CENTER);
				
				// The lock icon's right margin is reset from menu_item_lock_margin on every call;
				// its other margins are kept.
				params.setMargins(params.leftMargin, params.topMargin, getResources().getDimensionPixelSize(margin), params.bottomMargin);
				
				boolean lock = false;
				
				// During a pending lock animation, every row is drawn locked, so the animation
				// starts from the locked pictures.
				if(item.isLocked(getContext()) || (animateLock && lockedPosition >= 0)){
					lock = true;
				}
					
				
				// A recycled row is rebound only when it shows another level name, when the lock
				// animation forces a lock the item itself does not have, or when its lock changed
				// since it was bound, as after a purchase. Any other change to an item with the
				// same name is not redrawn by notifyDataSetChanged.
				if(holder.item == null || (!item.levelName.equals(holder.item.levelName) || (isLocked != lock) || (holder.locked != lock))){
					
					holder.item = item;
					holder.locked = lock;
					
					// The click listener saves the position from this binding and is only replaced
					// when the row is rebound.
					holder.button.setOnClickListener(new MenuItemClick(position));
					
					holder.itemBackground.setImageResource(item.buttonDrawable);
					
					LanguageManager lm = LanguageManager.getInstance(getActivity());
					RelativeLayout.LayoutParams triviaParams = (RelativeLayout.LayoutParams) holder.itemNameTrivia.getLayoutParams();
					
					holder.itemName.setVisibility(View.GONE);
					holder.itemNameTrivia.setVisibility(View.VISIBLE);
					
					boolean isSuperPack = false;
					
					// The super-pack item gets a two-line title: a "super trivia" or "super memory
					// game" heading above the "includes all unlocked levels" line. The heading is
					// no longer centred vertically; its top margin is computed instead so the two
					// texts sit together in the middle.
					if(item.levelName.equals("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers")){
						isSuperPack = true;
						
						triviaParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.menu_item_trivia_margin_top);
						triviaParams.rightMargin = triviaParams.leftMargin;
						triviaParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						
						RelativeLayout.LayoutParams superParams = (RelativeLayout.LayoutParams) holder.itemNameTriviaSuper.getLayoutParams();
						
						// For ar_SA, the sub-line is right-aligned to the heading with the side
						// margins swapped; other languages align it on the left. Clearing one rule
						// and adding the other keeps a recycled row from holding both alignments.
						if(lm.getCurrentLanguage().equals("ar_SA")){
							superParams.rightMargin = 0;
							superParams.leftMargin = triviaParams.leftMargin;
							
							superParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
							superParams.addRule(RelativeLayout.ALIGN_RIGHT, holder.itemNameTrivia.getId());
							
						}else{
							superParams.rightMargin = triviaParams.rightMargin;
							superParams.leftMargin = 0;
							
							superParams.addRule(RelativeLayout.ALIGN_LEFT, holder.itemNameTrivia.getId());
							superParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
						}
						
						holder.itemNameTriviaSuper.setVisibility(View.VISIBLE);
						holder.itemNameTriviaSuper.setText(lm.getLocalizedResource(R.string.menu_includes_all_unlocked_levels).toString().toUpperCase());
						
						int resourceFont = R.dimen.menu_item_name_trivia_big;
						
						switch(lm.getCurrentLanguage()){
						case "tr_TR":
							resourceFont = R.dimen.menu_item_name_trivia_super;
							break;
						case "ru_RU":
							resourceFont = R.dimen.menu_item_name_trivia_super_hd;
							break;
						default:
						
							break;
						}
						
						holder.itemNameTriviaSuper.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(resourceFont));
						
						if(item.isTrivia)
							holder.itemNameTrivia.setText(lm.getLocalizedResource(R.string.menu_super).toString().toUpperCase() + " " + lm.getLocalizedResource(R.string.menu_trivia).toString().toUpperCase());
						else
							holder.itemNameTrivia.setText(lm.getLocalizedResource(R.string.menu_super).toString().toUpperCase() + " " + lm.getLocalizedResource(R.string.menu_memory_game).toString().toUpperCase());
						
						// Example: a background measured at 200 px, with texts of 60 and 40 px,
						// gets a top margin of (200 − 100) / 2 = 50 px.
						if(holder.itemBackground.getMeasuredHeight() > 0){
							triviaParams.topMargin = (holder.itemBackground.getMeasuredHeight() - (holder.itemNameTrivia.getMeasuredHeight() + holder.itemNameTriviaSuper.getMeasuredHeight()))/2;
							holder.itemNameTrivia.setLayoutParams(triviaParams);
						}else{
							// Not measured yet: center the texts right before drawing
							holder.itemBackground.getViewTreeObserver().addOnPreDrawListener(new CenterSuperSlideText(holder));
						}
					}else{
						// Rows that are not the super pack undo any super-pack layout left on a
						// recycled row: no top margin, vertical centring restored and the sub-line
						// hidden.
						triviaParams.topMargin = 0;
						triviaParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.menu_item_trivia_margin_bottom);
						
						if(lm.getCurrentLanguage().equals("ar_SA"))
							triviaParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.menu_item_trivia_margin_top);
						else
							triviaParams.rightMargin = 0;
						
						triviaParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						
						holder.itemNameTriviaSuper.setVisibility(View.GONE);
						
						if(item.isTrivia)
							holder.itemNameTrivia.setText(lm.getLocalizedResource(R.string.menu_trivia).toString().toUpperCase());
						else{
							if(item.isMemotest)
								holder.itemNameTrivia.setText(lm.getLocalizedResource(R.string.menu_memory_game).toString().toUpperCase());
							else{
								// Plain items use the other text view with their localized name
								// and hide the trivia text view.
								holder.itemName.setText(item.getItemName(getContext()).toUpperCase());
								holder.itemNameTrivia.setVisibility(View.GONE);
								holder.itemName.setVisibility(View.VISIBLE);
							}
						}
					}
					
					// The heading's text size starts from menu_item_name_trivia. For the super
					// pack it is replaced according to the language, and languages not listed keep
					// the default. Other rows change it only for Turkish, or for memotest rows in
					// the languages listed.
					int resourceFont = R.dimen.menu_item_name_trivia;
					
					if(isSuperPack){
						switch(lm.getCurrentLanguage()){
						case "ru_RU":
						case "vi_VN":
							resourceFont = R.dimen.menu_super_memotest_ru;
							break;
						case "de_DE":
						case "en_US":
						case "en_GB":
						case "ja_JP":
						case "zh_CN":
						case "hi_IN":
						case "es_ES":
						case "es_MX":
						case "fil_PH":
							resourceFont = R.dimen.menu_item_name_trivia_big;
							break;
						case "tr_TR":
						case "pt_BR":
						case "it_IT":
						case "fr_FR":
						case "ml_MY":
							resourceFont = R.dimen.menu_super_trivia_vi;
							break;
						case "id_ID":
							resourceFont = R.dimen.menu_item_name_trivia_ru;
							break;
						}
					}else{
						switch(lm.getCurrentLanguage()){
							case "ru_RU":
								if(item.isMemotest)
									resourceFont = R.dimen.menu_item_name_trivia_small;
								break;
							case "vi_VN":
								if(item.isMemotest)
									resourceFont = R.dimen.menu_item_name_trivia_small;
								break;
							case "it_IT":
								if(item.isMemotest)
									resourceFont = R.dimen.menu_item_name_trivia_small;
								break;
							case "tr_TR":
								resourceFont = R.dimen.menu_item_name_trivia_super_tr;
								break;
							case "fr_FR":
								if(item.isMemotest)
									resourceFont = R.dimen.menu_item_name_trivia_small;
								break;
							case "id_ID":
								if(item.isMemotest)
									resourceFont = R.dimen.menu_item_name_trivia_small;
								break;
							case "pt_BR":
								if(item.isMemotest)
									resourceFont = R.dimen.menu_item_name_trivia_small;
								break;
							case "fil_PH":
								if(item.isMemotest)
									resourceFont = R.dimen.menu_item_name_trivia_small;
								break;
							case "ml_MY":
								if(item.isMemotest)
									resourceFont = R.dimen.menu_item_name_trivia_small;
								break;
							default:
								break;
						}
					}
					
					holder.itemNameTrivia.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(resourceFont));
					
					// Locked premium rows show the orange lock icon, while other locked rows hide
					// it. Locked memotest and trivia rows swap to their locked backgrounds, and
					// plain rows keep buttonDrawable.
					if(lock){
						if(item.isPremium){
							holder.lock.setImageResource(R.drawable.mainmenu_lock_orange);
							holder.lock.setVisibility(View.VISIBLE);
						}else{
							holder.lock.setVisibility(View.INVISIBLE);
						}
						
						if(item.isMemotest){
							holder.itemBackground.setImageResource(R.drawable.menu_memotest_locked);
						}else if(item.isTrivia){
							holder.itemBackground.setImageResource(R.drawable.menu_trivia_locked);
						}
					}else{
						// Unlocked rows hide the cross-fade overlay and restore the normal
						// memotest or trivia background. The super pack keeps its own
						// buttonDrawable.
						holder.itemBackgroundAnimation.setVisibility(View.GONE);
						
						if(!item.levelName.equals("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers")){
							if(item.isMemotest)
								holder.itemBackground.setImageResource(R.drawable.menu_memotest);
							else if(item.isTrivia)
								holder.itemBackground.setImageResource(R.drawable.menu_trivia);
						}
						
						holder.lock.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			return convertView;
		}
	}

	/**
	 * Caches a row's child views. item and locked record what the row was last bound to, so
	 * getView can skip rebinding rows that have not changed.
	 */
	static class MenuItemViewHolder{
		ViewGroup button;
		ImageView itemBackground, itemBackgroundAnimation, lock, border, starsRight;
		MenuBorderedTextView itemName, itemNameTrivia;
		TextView itemNameTriviaSuper;
		public View dim;
		MenuItem item;
		boolean locked;
		int itemSpace;
		
		/**
		 * Chooses the name text size and alignment for the current language: Arabic is
		 * right-aligned, and all other languages are left-aligned. For longText the size is cut to
		 * four fifths with integer division, so 50 px becomes 40 px and 33 px becomes 26 px.
		 */
		private void setLanguageStyles(Context c, boolean longText){
			int resourceFont = R.dimen.menu_item_name;
			String language = LanguageManager.getInstance(c).getCurrentLanguage();
			int gravity = Gravity.LEFT;
			switch(language){
			case "ar_SA":
				resourceFont = R.dimen.menu_item_name_ru;
				gravity = Gravity.RIGHT;
				break;
			case "vi_VN":
			case "id_ID":
			case "ml_MY":
				resourceFont = R.dimen.menu_item_name_ru;
				break;
			case "fr_FR":
				resourceFont = R.dimen.menu_item_name_fr;
				break;
			case "fil_PH":
				resourceFont = R.dimen.menu_item_name_ph;
				break;
			case "tr_TR":
			case "ru_RU":
				resourceFont = R.dimen.menu_item_name_tr;
				break;
			case "de_DE":
				resourceFont = R.dimen.menu_item_name_de;
				break;
			default:
				resourceFont = R.dimen.menu_item_name;
				break;
			}
			
			Resources res = c.getResources();
			
			int textSize = res.getDimensionPixelSize(resourceFont);
			
			if(longText)
				textSize = (textSize * 4)/5;
			
			itemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			
			itemName.setGravity(gravity);
			itemNameTrivia.setGravity(gravity);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemNameTrivia.getLayoutParams();
			
			// The trivia text is aligned to the right edge of the background for ar_SA and to the
			// left edge otherwise. The opposite rule is cleared so a recycled row never holds
			// both.
			if(language.equals("ar_SA")){
				params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.itemBackground);
				params.addRule(RelativeLayout.ALIGN_LEFT, 0);
			}else{
				params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
				params.addRule(RelativeLayout.ALIGN_LEFT, R.id.itemBackground);
			}
			
			itemNameTrivia.setLayoutParams(params);
		}
	}
	
	/**
	 * Does the super-pack centring for rows drawn before their background was measured. It runs
	 * before each frame until a measured height is seen, then sets the top margin once and removes
	 * itself.
	 */
	private static class CenterSuperSlideText implements ViewTreeObserver.OnPreDrawListener{
		
		private MenuItemViewHolder finalHold;
		
		private CenterSuperSlideText(MenuItemViewHolder hold){
			this.finalHold = hold;
		}
		
		@Override
		public boolean onPreDraw() {
			// wait is true once the background has a height, which is when the margin can be
			// computed; before that, frames are drawn normally.
			boolean wait = finalHold.itemBackground.getMeasuredHeight() > 0;
			
			if(wait){
				RelativeLayout.LayoutParams triviaParams = (RelativeLayout.LayoutParams) finalHold.itemNameTrivia.getLayoutParams();
				triviaParams.topMargin = (finalHold.itemBackground.getMeasuredHeight() - (finalHold.itemNameTrivia.getMeasuredHeight() + finalHold.itemNameTriviaSuper.getMeasuredHeight()))/2;
				
				finalHold.itemNameTrivia.setLayoutParams(triviaParams);
				
				finalHold.itemBackground.getViewTreeObserver().removeOnPreDrawListener(this);
			}
			
			// Skip this frame once the margins were changed
			return !wait;
		}
	}
	
	//LISTENER STUFF!
	private class MenuItemClick implements OnClickListener{
		/**
		 * The adapter position saved when the row was last bound.
		 */
		private int position;
		
		private MenuItemClick(int position){
			this.position = position;
		}

		@Override
		public void onClick(View v){
			// The views are passed as null because onItemClick only reads the position, so these
			// taps get the same debounce and lock routing.
			onItemClick(null, null, position, 0);
		}
	}
	
	public void highlightItem(View view){
		// The view passed must be a row's button; its parent is the row root that carries the
		// holder tag. The index of that holder's item in the adapter decides which row stays
		// undimmed.
		MenuItemViewHolder holder = (MenuItemViewHolder) ((View)view.getParent()).getTag();
		int position = adapter.getPosition(holder.item);
		
		int first = this.view.getFirstVisiblePosition();
		
		// i runs over the adapter positions on screen; child 0 shows position first.
		for(int i = first; i < first + this.view.getChildCount(); i++) {
			
			View viewL = this.view.getChildAt(i - first);
			
			MenuItemViewHolder menuItem = (MenuItemViewHolder) viewL.getTag();
			
			// Lock icons are dimmed on every row, and the dim overlay covers every row except the
			// one at position.
			menuItem.lock.setColorFilter(dimColor);
			
			if(position != i)
				menuItem.dim.setVisibility(View.VISIBLE);
		}
		
		// The header and the slider buttons are dimmed too, leaving the chosen row as the only
		// part not darkened.
		for(ImageView iv : viewsToFilter){
			iv.setColorFilter(dimColor);
		}
		
		leftImage.dim();
		rightImage.dim();
	}
	
	/**
	 * Undoes highlightItem: lock icons and the header lose their filters, all dim overlays become
	 * GONE, and the slider buttons are undimmed.
	 */
	public void removeHighlight(){
		int first = this.view.getFirstVisiblePosition();
		
		for(int i = first; i < first + this.view.getChildCount(); i++) {
			
			View viewL = this.view.getChildAt(i - first);
			
			MenuItemViewHolder menuItem = (MenuItemViewHolder) viewL.getTag();
			
			menuItem.lock.clearColorFilter();
			
			menuItem.dim.setVisibility(View.GONE);
		}
		
		for(ImageView iv : viewsToFilter){
			iv.clearColorFilter();
		}
		
		leftImage.removeDim();
		rightImage.removeDim();
	}

	/**
	 * Sends a local broadcast asking to switch to the Slider shown on this button's side. That
	 * Slider travels as a Serializable extra under CHANGE_TO.
	 */
	private class BroadcastSlider implements OnClickListener{

		private boolean isRight;
		
		public BroadcastSlider(boolean isRight) {
			this.isRight = isRight;
		}
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(); 
            i.setAction(CLICK_ACTION); 
            if(isRight)
            	i.putExtra(CHANGE_TO, rightSlider);
            else
            	i.putExtra(CHANGE_TO, leftSlider);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
		}
	}
}
