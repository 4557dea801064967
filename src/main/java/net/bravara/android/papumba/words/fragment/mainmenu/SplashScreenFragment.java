/*
 * Shows a splash screen partly inside the activity's own main menu layout. onCreateView reuses
 * that layout's background image, enlarging and rotating it on Honeycomb and later. It also adds
 * top and bottom decoration images to the shared layout and returns an inflated title with a
 * volume icon. When the title's fade animation ends, the title is hidden and the activity is
 * notified through OnSplashAnimationEndListener, which onAttach requires the activity to
 * implement. A Timer cycles the volume icon's image level, and onDestroyView removes the
 * decorations, resets the background and cancels that timer.
 */
package net.bravara.android.papumba.words.fragment.mainmenu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.BorderedTextView;

public class SplashScreenFragment extends Fragment {

	private ImageView decoTop;
	private ImageView decoBottom;
	private ImageView background;
	private RelativeLayout parent;
	private OnSplashAnimationEndListener mCallback;
	private Timer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//get reference to outer relative layout for modifications
		parent = (RelativeLayout) getActivity().findViewById(R.id.layout_main_menu_base);

		// These views belong to the activity layout, not to this fragment's view, so every change
		// made here must be undone in onDestroyView.
		background = (ImageView) parent.findViewById(R.id.imageViewMainMenuBackground);
		background.setImageResource(R.drawable.background_general);
		
		// setScaleX and setScaleY exist only from Honeycomb, so older devices show the background
		// unscaled and without rotation.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			background.setScaleX(2.0f);
			background.setScaleY(2.0f);
		
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
			background.startAnimation(animation);
		}
		background.setVisibility(View.VISIBLE);
		

		//top decoration
		LayoutParams topParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		decoTop = new ImageView(getActivity());
		decoTop.setImageResource(R.drawable.splash_deco_top);
		decoTop.setScaleType(ScaleType.FIT_XY);
		// MATCH_PARENT width with FIT_XY stretches the top image across the whole layout width,
		// while the bottom image keeps its own size and is centered.
		parent.addView(decoTop, topParams);

		decoBottom = new ImageView(getActivity());
		decoBottom.setImageResource(R.drawable.splash_deco_bottom);
		LayoutParams bottomParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		parent.addView(decoBottom, bottomParams);

		//keep the center layout above the decorations
		parent.findViewById(R.id.layout_main_menu_center).bringToFront();
		
		LinearLayout mainLayout = (LinearLayout)inflater.inflate(R.layout.splash_screen, null);

		final BorderedTextView titleText = (BorderedTextView)mainLayout.findViewById(R.id.splash_title);
		titleText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.app_title).toString().toUpperCase());
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			titleText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_fade_in_fade_out_1);
				
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The title is hidden before notifying the activity, and mCallback is already set
				// because onAttach runs before onCreateView.
				titleText.setVisibility(View.INVISIBLE);
				mCallback.onSplashAnimationEnd();
			}
		});
		
		titleText.startAnimation(animation);
		
		
		final ImageView soundView = (ImageView)mainLayout.findViewById(R.id.imageViewVolumeUp);
		
		//cycles the volume icon through its image levels 0..3
		TimerTask updateTimeTask = new TimerTask() {
			
			// Starts as null so that the first tick yields level 0.
			Integer imageLevel;
			
			@Override
			public void run() {
				
				// Cycles 0, 1, 2, 3, 0; for example, level 3 goes back to 0 instead of becoming 4.
				imageLevel = imageLevel == null ? 0 : imageLevel < 3 ? imageLevel + 1 : 0;
				
				// Timer tasks run on the timer's own thread, so the view update is posted to the
				// UI thread.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						soundView.setImageLevel(imageLevel);
						
					}
				});
			}
		};
		
		int velocity = getResources().getInteger(R.integer.volume_up_animation_velocity);
		
		timer = new Timer();
		// The first tick fires after velocity milliseconds and then repeats every velocity
		// milliseconds at a fixed rate.
		timer.scheduleAtFixedRate(updateTimeTask, velocity, velocity);

		return mainLayout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnSplashAnimationEndListener) activity;
		} catch (ClassCastException e) {
			// Rethrows the error with the activity named, so a missing interface fails at attach
			// time rather than when the animation ends.
			throw new ClassCastException(activity.toString() + " must implement OnSplashAnimationEndListener");
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (parent != null) {
			// Removing the decorations keeps them from staying in the shared layout after the
			// splash screen is gone.
			parent.removeView(decoTop);
			parent.removeView(decoBottom);
			decoTop = null;
			decoBottom = null;
			parent = null;
		}
		
		if (background != null) {
			// The rotation is cleared before the image is swapped, and the background is left
			// showing plain black.
			background.setAnimation(null);
			background.setImageBitmap(null);
			background.setImageResource(android.R.color.black);
			background = null;
		}
		
		if (timer != null) {
			// Cancelling stops further ticks so the task no longer posts updates to the removed
			// icon.
			timer.cancel();
		}
		timer = null;
	}

	public interface OnSplashAnimationEndListener {
		public void onSplashAnimationEnd();
	}

}
