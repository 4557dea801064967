/*
 * Shows one level's items in a ViewPager with two kinds of page: one page per item, and group
 * pages holding up to five shuffled items that have a sound. onAttach starts the asynchronous
 * level load. The background is set up only once both the view exists and the data has arrived, so
 * initializeBackground is called from both buildView and onDataLoaded. The pager and controls are
 * added only when the background fade-in ends. Each settled page goes through managePageSelection,
 * which plays the item's sounds, updates the name banner and counts views toward a level-up.
 * Closing animates the back button, then handleClose pops the back stack, waiting while the
 * fragment is paused.
 */
package net.bravara.android.papumba.words.fragment.museum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.activity.main.OnBackPressedListener;
import net.bravara.android.papumba.words.data.AnimalData;
import net.bravara.android.papumba.words.data.LevelData;
import net.bravara.android.papumba.words.launchers.LevelLoader;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.util.RepeatClickListener;
import net.bravara.android.papumba.words.util.SoundPlayer;
import net.bravara.android.papumba.words.view.AnimalImageButton;
import net.bravara.android.papumba.words.view.CustomViewPager;
import net.bravara.android.papumba.words.view.NameBanner;
import net.bravara.android.papumba.words.view.RenderIconView;
import net.bravara.android.papumba.words.view.TouchHighlightImageButton;

public class MuseumFragment extends Fragment implements View.OnClickListener,
		OnDataLoadListener<LevelData>, SoundPlayer.SoundPlayerListener, OnBackPressedListener,
		View.OnTouchListener {

	/**
	 * Log tag used by the view-building trace.
	 */
	private static final String TAG = "MuseumFragment";
	/**
	 * Created in renderIconView, so it stays null until the background fade-in ends, and it is set
	 * back to null in onDestroyView.
	 */
	private CustomViewPager mViewPager;
	private RelativeLayout layout;
	private LevelData data;
	private LevelLoader loader;
	private IconViewPagerAdapter mPagerAdapter;
	private LayoutInflater layoutInflater;
	private SimpleViewPagerIndicator mIndicator;

	private NameBanner nameBanner;
	/**
	 * False when no item has a sound, so there are no group pages; updateToggleViewsButton only
	 * animates the toggle when this is true.
	 */
	private boolean multipleButtons;
	/**
	 * True while single-item pages are shown or selected; it gates feature playback on taps and
	 * picks the toggle button's image.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Read by the delayed sound runnable in managePageSelection so it does nothing once the view
	 * is being torn down.
	 */
	private boolean destroyingView = false;
	/**
	 * Together with isViewCreated, this must be true before initializeBackground does anything;
	 * both are reset in onAttach.
	 */
	private boolean isDataLoaded = false;
	private boolean isViewCreated = false;
	/**
	 * Button whose image is restored to normal by onAllSoundsFinished.
	 */
	private AnimalImageButton lastClickedButton;
	private int levelNumber = 0;
	/**
	 * Counts qualifying page selections; the level-up fires when it equals the threshold, and
	 * because it only grows, this happens at most once per fragment instance.
	 */
	private int viewsCounter = 0;
	private final int LEVEL_UP_VIEWS_THRESHOLD = 3;
	/**
	 * Once set, moving past the last page (arrow, swipe or scroll) closes the fragment.
	 */
	private boolean isLevelUp = false;

	/**
	 * Swipe limits in pixels, with velocity in pixels per second as reported by
	 * GestureDetector.onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Detects swipes on page backgrounds.
	 */
	private GestureDetectorCompat myDetector;
	/**
	 * Detects taps, long presses and swipes on item icons.
	 */
	private GestureDetectorCompat myDetectorForIcon;

	/**
	 * Owned by this fragment; recycled when replaced and in onDestroyView.
	 */
	private Bitmap backgroundBitmap;

	/**
	 * For handling button events
	 */
	private AnimalImageButton button;
	/**
	 * Created in onAttach; its continueClick result decides whether a single tap on an icon plays
	 * anything.
	 */
	private RepeatClickListener clickListener;
	private TouchHighlightImageButton back;

	/**
	 * Set in onPause and cleared in onResume; handleClose pops the back stack only while not
	 * paused.
	 */
	private boolean isPaused;
	/**
	 * Holds a pending close request across a pause, so onResume can finish it.
	 */
	private boolean shouldEnd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The same instance can get a new view after the old one is destroyed, so the per-view
		// flags are reset here.
		destroyingView = false;
		layoutInflater = inflater;
		isViewCreated = true;

		// Bundle.getInt returns 0 when the key is missing, so a level number is expected in the
		// arguments.
		levelNumber = getArguments().getInt("levelNumber");

		isLevelUp = false;

		// Used by each page background and by onTouch.
		myDetector = new GestureDetectorCompat(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						try {

							// A drift of more than 250 px vertically is not a horizontal swipe.
							if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
								return false;
							}
							// e1 is where the finger went down and e2 where it lifted. For
							// example, a 150 px right-to-left move at 300 px/s with 40 px vertical
							// drift passes both limits and goes to the next page.
							if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								onRightSwipe();
							} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								onLeftSwipe();
							}
						} catch (Exception e) {
						}
						// Returns false even after handling, so the event is not reported as
						// consumed.
						return false;
					}
				});

		myDetectorForIcon = new GestureDetectorCompat(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						onClickAnimal();
						super.onLongPress(e);
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// Both branches fall through to the default result; only a tap that
						// continueClick allows plays anything.
						if (clickListener.continueClick() == false) {
							return super.onSingleTapUp(e);
						} else {
							onClickAnimal();
							return super.onSingleTapUp(e);
						}
					}

					// Acts on the shared button field, which the icon touch listener sets before
					// each event reaches this detector.
					public void onClickAnimal() {
						lastClickedButton = button;
						// Counts finished feature plays. When the count reaches the item's feature
						// count it resets and pages forward. With three features, taps play
						// features 0, 1 and 2, and after the third finishes the pager advances.
						// With zero features, the first call already meets the count and advances.
						SoundPlayer.SoundPlayerListener featureSoundListener = new SoundPlayer.SoundPlayerListener() {

							@Override
							public void onAllSoundsFinished() {
								tapCount++;
								if (tapCount >= button.getItemData()
										.getFeatureCount()) {
									tapCount = 0;
									mViewPager.setCurrentItem(
											mViewPager.getCurrentItem() + 1,
											true);
								}
							}
						};
						// Items with a sound show the alternative image during the sound, then
						// restore it and, in zoom mode, play the next feature.
						if (button.getItemData().haveSound()) {
							button.displayAlternativeImage();
							SoundPlayer.getInstance(getActivity())
									.playSoundAndNotify(
											button.getItemData().getSound(),
											new SoundPlayer.SoundPlayerListener() {

												@Override
												public void onAllSoundsFinished() {
													button.displayNormalImage();
													if (zoomEnabled) {
														int featureLength = button
																.getItemData()
																.getFeatureCount();
														// The feature index is clamped to the last one, so a
														// tapCount left over from another item never goes
														// out of range.
														if (featureLength > 0) {
															SoundPlayer
																	.getInstance(
																			getActivity())
																	.playSoundAndNotify(
																			button.getItemData()
																					.getFeature(
																							tapCount < featureLength ? tapCount
																									: featureLength - 1),
																			featureSoundListener);
														} else {
															// With no features, the item's name sound is queued
															// and the listener is called directly, so the pager
															// advances without waiting for the name to finish.
															SoundPlayer player = SoundPlayer
																	.getInstance(getActivity());
															player.queueSound(
																	button.getItemData()
																			.getSoundName(),
																	featureSoundListener);
															player.startPlaying();
															featureSoundListener
																	.onAllSoundsFinished();
														}
													}
												}

											});
						} else {
							// Without a sound, the alternative image is shown for two seconds
							// through the view's handler; with no handler, the button is just kept
							// on its normal image.
							if (button.getItemData().haveImageAlt()) {
								if (button.getHandler() != null) {
									button.displayAlternativeImage();
									button.getHandler().postAtTime(
											new Runnable() {
												@Override
												public void run() {
													button.displayNormalImage();
												}

											},
											SystemClock.uptimeMillis() + 2000);
								} else {
									button.displayNormalImage();
								}
							}
							// Features are played only in zoom mode.
							if (zoomEnabled) {
								int featureLength = button.getItemData()
										.getFeatureCount();
								// Without features there is nothing to play.
								if (featureLength > 0) {
									SoundPlayer
											.getInstance(getActivity())
											.playSoundAndNotify(
													button.getItemData()
															.getFeature(
																	tapCount < featureLength ? tapCount
																			: featureLength - 1),
													featureSoundListener);
								}
							}
						}
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						try {

							if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
								return false;
							}
							if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								onRightSwipe();
							} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								onLeftSwipe();
							}
						} catch (Exception e) {
						}
						return false;
					}

				});

		buildView();
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		// Completes a close that was requested while the fragment was paused.
		handleClose(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	/**
	 * Shared by all icons; reset to zero only after a full round of features.
	 */
	private int tapCount;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any delayed sound runnable still pending from managePageSelection.
		destroyingView = true;
		isViewCreated = false;
		lastClickedButton = null;

		if (mIndicator != null) {
			mIndicator.setOnPageChangeListener(null);
			mIndicator = null;
		}

		if (nameBanner != null) {
			layout.removeView(nameBanner);
			nameBanner.setOnClickListener(null);
			nameBanner = null;
		}

		TouchHighlightImageButton slideLeftButton = ((TouchHighlightImageButton) layout
				.findViewById(R.id.button_render1_slideleft));
		if (slideLeftButton != null) {
			slideLeftButton.setOnClickListener(null);
		}

		TouchHighlightImageButton slideRightButton = ((TouchHighlightImageButton) layout
				.findViewById(R.id.button_render1_slideright));
		if (slideRightButton != null) {
			slideRightButton.setOnClickListener(null);
		}

		// The adapter's list and listener are cleared as well as the pager's adapter, so the
		// adapter holds no references to the fragment's data.
		if (mViewPager != null) {
			layout.removeView(mViewPager);
			mViewPager.setAdapter(null);

			if (mPagerAdapter != null) {
				mPagerAdapter.mItemsForGroupView = null;
				mPagerAdapter.mListener = null;
				mPagerAdapter = null;
			}
			mViewPager = null;
		}

		TouchHighlightImageButton top5Button = ((TouchHighlightImageButton) layout
				.findViewById(R.id.imageButtonRenderTop5));
		if (top5Button != null) {
			top5Button.setOnClickListener(null);
			if (top5Button.getAnimation() != null) {
				top5Button.getAnimation().setAnimationListener(null);
				top5Button.setAnimation(null);
			}
		}

		// The ImageView's bitmap is cleared before backgroundBitmap is recycled further down, so
		// the view never draws a recycled bitmap.
		ImageView background = (ImageView) layout
				.findViewById(R.id.imageViewRenderBaseBackground);
		if (background != null) {
			background.setImageBitmap(null);
			if (background.getAnimation() != null) {
				background.getAnimation().setAnimationListener(null);
				background.setAnimation(null);
			}
		}

		if (back != null) {
			back.setOnClickListener(null);
			back = null;
		}

		if (layout != null) {
			if (layout.getParent() != null) {
				ViewGroup parent = (ViewGroup) layout.getParent();
				parent.removeView(layout);
			}
			layout = null;
		}

		// Recycled only after the ImageView was detached from it above.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if (getView() != null && getView().getParent() != null) {
			ViewGroup parent = (ViewGroup) getView().getParent();
			parent.removeView(getView());
		}
	}

	private void buildView() {
		// Inflated without a parent; onCreateView returns this layout as the fragment's view.
		layout = (RelativeLayout) layoutInflater.inflate(R.layout.render_base,
				null);

		back = ((TouchHighlightImageButton) layout
				.findViewById(R.id.imageButtonRenderTopBack));
		TouchHighlightImageButton toggleViews = ((TouchHighlightImageButton) layout
				.findViewById(R.id.imageButtonRenderTopBack));
		TouchHighlightImageButton top5 = ((TouchHighlightImageButton) layout
				.findViewById(R.id.imageButtonRenderTop5));

		toggleViews
				.setImageDrawable(getResources().getDrawable(
						R.drawable.render_botonmenu));

		top5.setImageDrawable(getResources().getDrawable(
				R.drawable.render_boton5));

		// Animate the top buttons
		Animation translateFromTop = AnimationUtils.loadAnimation(
				getActivity(), R.anim.buttons_in);
		LayoutAnimationController topButtonsAnimController = new LayoutAnimationController(
				translateFromTop);
		// The delay is a fraction of the animation's length, so 1 makes each top button start as
		// the previous one finishes.
		topButtonsAnimController.setDelay(1f);
		LinearLayout topLayout = (LinearLayout) layout
				.findViewById(R.id.layout_renderTop);
		topLayout.setLayoutAnimation(topButtonsAnimController);

		// Covers the case where the level data was loaded before the view was created.
		initializeBackground();
	}

	public void initializeBackground() {
		// Runs only once both the view and the data are ready; whichever of buildView and
		// onDataLoaded comes second does the work.
		if (isDataLoaded && isViewCreated) {
			// Set background music. . .
			String levelName = getArguments().getString("levelName");

			int backgroundVolume = 85;
			List<String> quieterMusic = Arrays.asList("level_colors",
					"level_numbers", "level_body");
			if (quieterMusic.contains(levelName)) {
				backgroundVolume = 85;
			}
			BackgroundSoundPlayer.getInstance(getActivity()).setVolume(
					backgroundVolume);
			BackgroundSoundPlayer.getInstance(getActivity())
					.playBackgroundSound(data.getBackgroundSound());

			ImageView background = ((ImageView) layout
					.findViewById(R.id.imageViewRenderBaseBackground));
			// Frees any bitmap from an earlier call before it is replaced.
			if (backgroundBitmap != null) {
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
			backgroundBitmap = data.getBackground();
			background.setImageBitmap(backgroundBitmap);
			background.setAnimation(AnimationUtils.loadAnimation(
					MuseumFragment.this.getActivity(),
					R.anim.fade_in_from_bottom));
			background.getAnimation().setAnimationListener(
					new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						// The controls and pager are built only once the fade-in ends, so they do
						// not exist before that.
						@Override
						public void onAnimationEnd(Animation animation) {
							buildControls();
							renderIconView();
						}
					});
		}
	}

	private void renderIconView() {
		// Inflated separately and added to the layout further down, above the background.
		mViewPager = (CustomViewPager) layoutInflater.inflate(
				R.layout.render_pageview, null);

		multipleButtons = true;
		mPagerAdapter = new IconViewPagerAdapter(this);
		View toggleViews = layout.findViewById(R.id.imageButtonRenderTop5);

		// An empty group list means no group pages, so the toggle is hidden, the menu button loses
		// its side margins and zoom mode is off.
		if (mPagerAdapter.mItemsForGroupView.isEmpty()) {
			multipleButtons = false;
			toggleViews.setVisibility(View.GONE);
			View menuButton = layout.findViewById(R.id.imageButtonRenderTopBack);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuButton
					.getLayoutParams();

			params.setMargins(0, params.topMargin, 0, params.bottomMargin);
			menuButton.setLayoutParams(params);

			zoomEnabled = false;
		} else {
			toggleViews.setVisibility(View.VISIBLE);
		}

		mViewPager.setAdapter(mPagerAdapter);
		// Built-in paging is off; page changes come from the swipe detectors, the arrow buttons
		// and setCurrentItem.
		mViewPager.setPagingEnabled(false);
		Log.v(TAG, "buildView");
		layout.addView(mViewPager);
		// addView put the pager on top, so the top bars are raised back above it.
		layout.findViewById(R.id.layout_renderTop).bringToFront();
		layout.findViewById(R.id.bar_top_trans).bringToFront();

		// Bring slide buttons to front
		TouchHighlightImageButton slideLeft = ((TouchHighlightImageButton) layout
				.findViewById(R.id.button_render1_slideleft));
		slideLeft.bringToFront();

		slideLeft.setOnClickListener(new RepeatClickListener(getActivity()) {
			@Override
			public void onClick(View v) {
				super.onClick(v);

				SoundPlayer playerStop = SoundPlayer.getInstance(getActivity());
				// Stops any sound before the page changes.
				playerStop.releasePlayer();

				if (mViewPager.getCurrentItem() > 0) {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
				}

			}
		});

		TouchHighlightImageButton slideRight = ((TouchHighlightImageButton) layout
				.findViewById(R.id.button_render1_slideright));
		slideRight.bringToFront();

		slideRight.setOnClickListener(new RepeatClickListener(getActivity()) {
			@Override
			public void onClick(View v) {
				super.onClick(v);

				SoundPlayer playerStop = SoundPlayer.getInstance(getActivity());
				playerStop.releasePlayer();

				// On the last page the right arrow closes the fragment, but only after a level-up.
				if (mViewPager.getCurrentItem() < mPagerAdapter.getCount() - 1) {
					if (mViewPager.getCurrentItem() + 1 <= mPagerAdapter
							.getCount()) {
						mViewPager
								.setCurrentItem(mViewPager.getCurrentItem() + 1);
					}
				} else {
					// Check for level up...
					if (isLevelUp) {
						onBackPressed();
					}
				}

			}
		});

		nameBanner = new NameBanner(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layout.addView(nameBanner, params);
		nameBanner.setVisibility(View.INVISIBLE);

		nameBanner.setOnClickListener(new RepeatClickListener(getActivity()) {
			@Override
			public void onClick(View v) {
				// Replays the name sound only when the current page is a single-item page, whose
				// index is below the item count.
				if (this.continueClick()) {
					if (mViewPager.getCurrentItem() < data.getAnimals().size()) {

						SoundPlayer.getInstance(getActivity()).playSound(
								data.getAnimals()
										.get(mViewPager.getCurrentItem())
										.getSoundName());
					}
				}
			}
		});
		// Posted so that the first page exists before managePageSelection looks it up by tag;
		// later pages are handled by the scroll-state listener.
		mViewPager.post(new Runnable() {

			@Override
			public void run() {
				managePageSelection(mViewPager.getCurrentItem());
			}
		});

		mIndicator = new SimpleViewPagerIndicator(getActivity());
		mIndicator.setViewPager(mViewPager);
		mIndicator.notifyDataSetChanged();
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Page last handled by managePageSelection; used to skip settles that stay on the same
			// page.
			private int lastPosition = 0;

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Check for levelup rendering...
				if (lastPosition == position
						&& position == mPagerAdapter.getCount() - 1
						&& isLevelUp) {
					onBackPressed();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Acts only when scrolling settles on a different page: it stops the sound,
				// handles the selection and records the page.
				if ((mViewPager.getCurrentItem() != lastPosition)
						&& state == ViewPager.SCROLL_STATE_IDLE) {
					SoundPlayer playerStop = SoundPlayer
							.getInstance(getActivity());
					playerStop.releasePlayer();

					managePageSelection(mViewPager.getCurrentItem());
					lastPosition = mViewPager.getCurrentItem();
				}
			}
		});

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mIndicator.setPadding(0, 0, 0,
				getResources().getDimensionPixelSize(
						R.dimen.museum_indicator_padding));
		layout.addView(mIndicator, params);

		slideLeft.setVisibility(View.VISIBLE);
		slideRight.setVisibility(View.VISIBLE);
	}

	/**
	 * Pages are tagged with their position in instantiateItem, which is how the page view is found
	 * here.
	 */
	private void managePageSelection(final int position) {
		View tagView = mViewPager.findViewWithTag(position);
		if (tagView != null && tagView instanceof RenderIconView) {
			if (!((RenderIconView) tagView).getIcons().isEmpty()) {
				AnimalImageButton button = ((RenderIconView) tagView)
						.getIcons().get(0).getImageButton();
				button.displayNormalImage();
			}
		}

		// Views count only for levels from 0 up to the number of free stages, and only while the
		// level, offset by the default level, is still locked.
		if (levelNumber >= 0
				&& levelNumber <= PurchasesManager.getInstance(getActivity())
						.getCountFreeStages()) {
			if (!PurchasesManager
					.getInstance(getActivity())
					.isLevelUnlocked(
							(levelNumber + (LevelManager
									.getInstance(getActivity()).getDefaultLevel())))) {
				viewsCounter++;
				// Equality, rather than a greater-or-equal test, makes the level-up and its
				// analytics event fire only once.
				if (viewsCounter == LEVEL_UP_VIEWS_THRESHOLD) {
					LevelManager.getInstance(getActivity()).levelUp(
							levelNumber);
					isLevelUp = true;

					Tracker tracker = ((PapumbaFirstWordsApp) getActivity()
							.getApplication()).getTracker();
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Museo")
							.setAction(
									"LevelUp-"
											+ getArguments().getString(
													"levelName")).setValue(0)
							.build());
				}
			}
		}

		// Single-item pages take indices 0 to item count minus 1 when enabled, and group pages
		// follow them.
		if (position < data.getAnimals().size()
				&& mPagerAdapter.singleItemPagesEnabled) {

			// Landing on a single-item page switches the toggle into zoom mode.
			if (!zoomEnabled) {
				zoomEnabled = true;
				updateToggleViewsButton();
			}

			// After 750 ms the current sound is stopped, the page is looked up again, and the
			// item's sound (if any) and then its name are queued. The alternative image is
			// restored by whichever listener ends last: the first listener when the item has a
			// sound, the second when it only has an alternative image.
			mViewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!destroyingView) {
						SoundPlayer playerStop = SoundPlayer
								.getInstance(getActivity());
						playerStop.releasePlayer();
						View tagView = mViewPager.findViewWithTag(position);
						if (tagView != null && tagView instanceof RenderIconView) {
							if (!((RenderIconView) tagView).getIcons()
									.isEmpty()) {
								final AnimalImageButton button = ((RenderIconView) tagView)
										.getIcons().get(0).getImageButton();
								if (button.getItemData().haveImageAlt()) {
									button.displayAlternativeImage();
								}
								SoundPlayer player = SoundPlayer
										.getInstance(getActivity());
								if (button.getItemData().haveSound()) {
									player.queueSound(button.getItemData()
											.getSound(), new SoundPlayer.SoundPlayerListener() {

										@Override
										public void onAllSoundsFinished() {
											if (isViewCreated) {
												if (button.getItemData()
														.haveImageAlt()) {
													button.displayNormalImage();
												}
											}

										}
									});
								}

								player.queueSound(button.getItemData()
										.getSoundName(), new SoundPlayer.SoundPlayerListener() {

									@Override
									public void onAllSoundsFinished() {
										if (isViewCreated) {
											if (!button.getItemData()
													.haveSound()
													&& button.getItemData()
															.haveImageAlt()) {
												button.displayNormalImage();
											}
										}
									}
								});

								player.startPlaying();
							}
						}
					}
				}
			}, 750);

			if (nameBanner.getVisibility() != View.VISIBLE) {
				nameBanner.setVisibility(View.VISIBLE);
			}
			// The banner reads the pager's current item rather than the position argument.
			nameBanner
					.setName(data.getAnimals().get(mViewPager.getCurrentItem())
							.getName());

			if (getActivity() != null) {
				nameBanner.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.table_in));
			}

		} else {
			// A group page turns zoom mode off and hides the banner.
			if (zoomEnabled) {
				zoomEnabled = false;
				updateToggleViewsButton();
			}
			nameBanner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Null-guarded because the pager exists only after the background animation ends.
	 */
	private void disablePaging() {
		if (mViewPager != null) {
			mViewPager.setPagingEnabled(false);
		}
	}

	private void enablePaging() {
		if (mViewPager != null) {
			mViewPager.setPagingEnabled(true);
		}
	}

	private void buildControls() {
		// The back button goes through the same animated close as the activity's back key.
		back.setOnClickListener(new RepeatClickListener(getActivity()) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				MuseumFragment.this.onBackPressed();
			}
		});

		final TouchHighlightImageButton toggleViews = ((TouchHighlightImageButton) layout
				.findViewById(R.id.imageButtonRenderTop5));
		toggleViews.setOnClickListener(new RepeatClickListener(getActivity()) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// The mode switch happens only after the button's out animation ends.
				if (continueClick()) {
					final FragmentActivity activity = getActivity();
					if (activity != null) {
						toggleViews.startAnimation(AnimationUtils
								.loadAnimation(activity, R.anim.button_out));

						toggleViews.getAnimation().setAnimationListener(
								new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										// Switches to single-item mode: the group list is
										// reshuffled and the adapter is set again so the pager
										// rebuilds its pages with the new count.
										if (!zoomEnabled) {
											toggleViews
													.setImageResource(R.drawable.render_boton5);
											toggleViews.startAnimation(AnimationUtils
													.loadAnimation(activity,
															R.anim.buttons_in));
											mPagerAdapter
													.enableSingleItemPages();
											mPagerAdapter
													.shuffleGroupViewList();
											mViewPager
													.setAdapter(mPagerAdapter);
											mIndicator.notifyDataSetChanged();
											nameBanner
													.setVisibility(View.VISIBLE);
											nameBanner
													.setName(data
															.getAnimals()
															.get(mViewPager
																	.getCurrentItem())
															.getName());
											nameBanner
													.startAnimation(AnimationUtils
															.loadAnimation(
																	getActivity(),
																	R.anim.table_in));

											zoomEnabled = true;
										} else {
											toggleViews
													.setImageResource(R.drawable.render_boton1);

											toggleViews.startAnimation(AnimationUtils
													.loadAnimation(activity,
															R.anim.buttons_in));
											mPagerAdapter
													.disableSingleItemPages();
											mViewPager
													.setAdapter(mPagerAdapter);
											mIndicator.notifyDataSetChanged();
											nameBanner
													.setVisibility(View.INVISIBLE);

											zoomEnabled = false;
										}
									}
								});
					}
				}
			}
		});
	}

	private void updateToggleViewsButton() {
		// With no group pages the toggle is hidden, so there is nothing to update.
		if (multipleButtons) {
			final TouchHighlightImageButton toggleViews = ((TouchHighlightImageButton) layout
					.findViewById(R.id.imageButtonRenderTop5));
			toggleViews.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.button_out));
			final MuseumFragment fragment = this;
			toggleViews.getAnimation().setAnimationListener(
					new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The image shown in zoom mode is render_boton5, and otherwise
							// render_boton1.
							toggleViews
									.setImageResource(zoomEnabled ? R.drawable.render_boton5
											: R.drawable.render_boton1);

							toggleViews.startAnimation(AnimationUtils
									.loadAnimation(fragment.getActivity(),
											R.anim.buttons_in));
						}
					});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity; this fragment becomes its back-press listener.
		MainActivity mainActivity = ((MainActivity) getActivity());
		mainActivity.listener = this;

		isDataLoaded = false;
		isViewCreated = false;

		// Passes this fragment to the listener's constructor.
		clickListener = new RepeatClickListener(getActivity(), this);
		Bundle bundle = new Bundle();
		// The level name from the arguments is the file name the loader reads.
		bundle.putString("fileName", getArguments().getString("levelName"));
		loader = new LevelLoader((FragmentActivity) activity, this, bundle);
		// The result arrives in onDataLoaded or onDataLoadFailure.
		loader.load();
	}

	@Override
	public void onDetach() {
		// Undoes onAttach: unregisters the back listener and destroys the loader.
		clickListener = null;
		MainActivity activity = ((MainActivity) getActivity());
		activity.listener = null;
		if (loader != null) {
			loader.destroy();
			loader = null;
		}
		super.onDetach();
	}

	/**
	 * When single pages are on, there is one page per item followed by ceil(groupItems/5) group
	 * pages; otherwise there are only the group pages.
	 */
	private class IconViewPagerAdapter extends PagerAdapter {
		/**
		 * Only items with a sound, in shuffled order.
		 */
		private ArrayList<AnimalData> mItemsForGroupView;
		private static final int ITEMS_PER_GROUP_VIEW = 5;
		private View.OnClickListener mListener;
		private boolean singleItemPagesEnabled = true;

		public IconViewPagerAdapter(View.OnClickListener listener) {
			mListener = listener;
			mItemsForGroupView = new ArrayList<AnimalData>();
			for (AnimalData item : data.getAnimals()) {
				if (item.haveSound()) {
					mItemsForGroupView.add(item);
				}
			}
			shuffleGroupViewList();
		}

		/**
		 * Fisher–Yates shuffle: each index i swaps with a random index in the range i to n minus
		 * 1, so every order is reachable.
		 */
		public void shuffleGroupViewList() {
			int n = mItemsForGroupView.size();
			Random random = new Random();
			random.nextInt();
			for (int i = 0; i < n; i++) {
				int change = i + random.nextInt(n - i);
				swap(mItemsForGroupView, i, change);
			}
		}

		private void swap(ArrayList<AnimalData> list, int i, int change) {
			AnimalData helper = list.get(i);
			list.set(i, list.get(change));
			list.set(change, helper);
		}

		/**
		 * Both toggles change getCount; the caller also sets the adapter again on the pager.
		 */
		public void disableSingleItemPages() {
			singleItemPagesEnabled = false;
			notifyDataSetChanged();
		}

		public void enableSingleItemPages() {
			singleItemPagesEnabled = true;
			notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(View container, int position) {

			ArrayList<AnimalData> sublist = new ArrayList<AnimalData>();
			// For example, with 12 items of which 11 have sounds, position 14 gives start
			// (14-12)*5 = 10 and end 15, which is clamped to 11, so the page holds one item.
			if (singleItemPagesEnabled) {
				if (position < data.getAnimals().size()) {
					AnimalData icon = data.getAnimals().get(position);
					sublist.add(icon);
				} else {
					int start = (position - data.getAnimals().size())
							* ITEMS_PER_GROUP_VIEW;
					int end = start + ITEMS_PER_GROUP_VIEW;
					if (end > mItemsForGroupView.size()) {
						end = mItemsForGroupView.size();
					}
					for (int i = start; i < end; i++) {
						sublist.add(mItemsForGroupView.get(i));
					}
				}
			} else {
				int start = position * ITEMS_PER_GROUP_VIEW;
				int end = start + ITEMS_PER_GROUP_VIEW;
				if (end > mItemsForGroupView.size()) {
					end = mItemsForGroupView.size();
				}
				for (int i = start; i < end; i++) {
					sublist.add(mItemsForGroupView.get(i));
				}
			}

			// ACTION_DOWN is passed to clickListener first, and the touched icon is stored in
			// button before the icon detector sees the event.
			View.OnTouchListener touchListenerForIcon = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						clickListener.onClick(v);
					}
					button = ((AnimalImageButton) v);
					return myDetectorForIcon.onTouchEvent(event);
				}
			};
			View.OnTouchListener touchListenerForBackground = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return myDetector.onTouchEvent(event);
				}
			};
			// The item list, the level's base image and the icon touch listener go to the page
			// view.
			RenderIconView renderIconView = new RenderIconView(getActivity(),
					sublist, data.getBaseImage(), null, touchListenerForIcon);
			// The Integer tag matches the lookup in managePageSelection, since findViewWithTag
			// compares tags with equals.
			renderIconView.setTag(position);
			// Touches on the page background go to the swipe detector.
			renderIconView.setOnTouchListener(touchListenerForBackground);

			((ViewPager) container).addView(renderIconView);

			return renderIconView;
		}

		@Override
		public int getCount() {
			// Want a seperate page for each item in the animal list
			// (mItemsForGroupView is the filtered version)
			int count = (singleItemPagesEnabled ? data.getAnimals().size() : 0)
					+ (mItemsForGroupView.size() / ITEMS_PER_GROUP_VIEW);
			// With 11 group items, 11/5 = 2 plus 1 for the remainder gives 3 group pages, plus 12
			// single pages when enabled.
			if (mItemsForGroupView.size() % ITEMS_PER_GROUP_VIEW != 0) {
				count++;
			}
			return count;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			RenderIconView view = ((RenderIconView) object);
			((ViewPager) collection).removeView(view);
			// The page view frees its own resources when the pager removes it.
			view.recycle();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RenderIconView) object);
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDataLoaded(LevelData data) {
		Log.i("Museum", "onDataLoaded");
		// The pig item is removed before the flag is set, so the adapter never sees it.
		this.data = data;
		removePigIfShould();
		isDataLoaded = true;
		// Builds the screen now if the view is already created.
		initializeBackground();
	}

	@Override
	public void onDataLoadFailure(int id, Exception exception) {
		Log.e("Museum", "onDataLoadFailure", exception);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Sends touches on this listener's view to the swipe detector.
		return myDetector.onTouchEvent(motionEvent);
	}

	@Override
	public void onStop() {
		if (getActivity() != null) {
			// Stops all sound and puts the last tapped icon back on its normal image.
			SoundPlayer.getInstance(getActivity()).releasePlayer();
			onAllSoundsFinished();
		}

		super.onStop();
	}

	/**
	 * A left-to-right swipe goes to the previous page, stopping at the first one.
	 */
	private void onLeftSwipe() {
		if (mViewPager.getCurrentItem() > 0) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
		}
	}

	// Detect a right to left swipe
	private void onRightSwipe() {
		// A right-to-left swipe goes forward; on the last page it closes the fragment only after a
		// level-up.
		if (mViewPager.getCurrentItem() < mPagerAdapter.getCount() - 1) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
		} else {
			// Check for level up...
			if (isLevelUp) {
				onBackPressed();
			}
		}
	}

	@Override
	public void onAllSoundsFinished() {
		// Called directly from onStop as well as after sounds finish.
		if (lastClickedButton != null) {
			lastClickedButton.displayNormalImage();
			lastClickedButton = null;
		}
	}

	@Override
	public boolean onBackPressed() {
		// The close happens only after the back button's out animation ends; true is returned
		// whether or not an activity is attached.
		final MainActivity activity = ((MainActivity) getActivity());
		if (activity != null) {
			back.startAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.button_out));

			back.getAnimation().setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					back.setVisibility(View.INVISIBLE);
					handleClose(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});
		}
		return true;
	}

	private void handleClose(boolean forceClose) {
		// The close request is kept in shouldEnd; while paused, nothing is popped and onResume
		// finishes the close.
		if (shouldEnd || forceClose) {
			shouldEnd = true;

			if (!isPaused) {
				SoundPlayer.getInstance(this.getActivity()).releasePlayer();
				getActivity().getSupportFragmentManager().popBackStack();

				shouldEnd = false;
			}
		}
	}

	private void removePig() {
		LanguageManager manager = LanguageManager.getInstance(getActivity());
		// Matches items by comparing their displayed name with the localized name for the key
		// "pig".
		String pigName = manager.getLocalizedName("pig", null, null);
		for (int x = 0; x < data.getAnimals().size(); x++) {
			String animalName = data.getAnimals().get(x).getName();
			if (animalName.equals(pigName)) {
				data.getAnimals().remove(x);
			}
		}
	}

	private void removePigIfShould() {
		String levelName = getArguments().getString("levelName");
		// Removes the pig only from the animals level, and only in the ar_SA and tr_TR languages.
		if (levelName != null && levelName.equals("level_animals")) {
			String currentLanguage = LanguageManager.getInstance(getActivity())
					.getCurrentLanguage();
			if (currentLanguage.equals("ar_SA")
					|| currentLanguage.equals("tr_TR")) {
				removePig();
			}
		}

	}
}
