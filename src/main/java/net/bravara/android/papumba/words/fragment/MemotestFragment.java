/*
 * Runs a memory card-matching game over animal images loaded for a named level, stepping through
 * five grid sizes and rating each by the turns taken. Data loading and view creation may finish in
 * either order; initializeBackground starts the first game only once both isDataLoaded and
 * isViewCreated are set, after the background fade-in ends. Taps go through onAnimalCardClick,
 * which keeps the two face-up selections, counts turns and pairs, and flips mismatches back from
 * flipBackTimer. A matched pair's sound completion calls checkIfWon, which saves the record,
 * advances currentLevel and shows the result popup, which then starts the next game or, after the
 * last level, closes through handleClose. Music uses its own MediaPlayer, with volume fades driven
 * by fadeTimer, started in onStart and stopped in onStop.
 */
package net.bravara.android.papumba.words.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.activity.main.OnBackPressedListener;
import net.bravara.android.papumba.words.data.AnimalData;
import net.bravara.android.papumba.words.data.LevelData;
import net.bravara.android.papumba.words.data.MemotestItem;
import net.bravara.android.papumba.words.launchers.TriviaLoader;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.BitmapUtil;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelManager;
import net.bravara.android.papumba.words.util.SoundPlayer;
import net.bravara.android.papumba.words.view.CardView;
import net.bravara.android.papumba.words.view.MemotestStarSlider;
import net.bravara.android.papumba.words.view.MemotestSuccessPopup;
import net.bravara.android.papumba.words.view.MemotestSuccessPopup.OnAnimationEndListener;
import net.bravara.android.papumba.words.view.MemotestSuccessPopup.StarLevel;
import net.bravara.android.papumba.words.view.TouchHighlightImageButton;

public class MemotestFragment extends Fragment implements OnDataLoadListener<ArrayList<LevelData>>, OnBackPressedListener {
	
	/**
	 * Each constant holds its card count, the turn limits for silver and gold, and resources for
	 * the grid's column count and base image. The constructor takes silver before gold, so
	 * LEVEL_2(6,9,6,...) means at most 9 turns for silver and at most 6 for gold.
	 */
	private enum MemotestLevel {
		LEVEL_1(4,4,2,R.integer.level_1_columns,R.drawable.memotest_bottom_shadow_big),
		LEVEL_2(6,9,6,R.integer.level_2_columns,R.drawable.memotest_bottom_shadow_small),
		LEVEL_3(9,12,9,R.integer.level_3_columns,R.drawable.memotest_bottom_shadow_big),
		LEVEL_4(12,18,15,R.integer.level_4_columns,R.drawable.memotest_bottom_shadow_small),
		LEVEL_5(16,24,21,R.integer.level_5_columns,R.drawable.memotest_bottom_shadow_big);
		
		private final int cardsForGrid,goldTurns,silverTurns;
		private final int colRes;
		private final int baseRes;
		
		private MemotestLevel(int cardsForGrid, int silver, int gold,
				int colResource,int baseRes) {
			this.cardsForGrid = cardsForGrid;
			this.goldTurns = gold;
			this.silverTurns = silver;
			this.colRes = colResource;
			this.baseRes = baseRes;
		}
		
		public int getCardsForGrid() {
			return this.cardsForGrid;
		}
		
		public int getColRes() {
			return this.colRes;
		}
		
		public int getBaseRes() {
			return this.baseRes;
		}
		
		
		/**
		 * Compares against the final entry of values(), so only LEVEL_5 is last.
		 */
		public boolean isLast() {
			MemotestLevel last = MemotestLevel.values()[MemotestLevel.values().length-1];
			return last.equals(this);
		}
		
		/**
		 * Returns the zero-based position in values(), so LEVEL_1 gives 0 and LEVEL_5 gives 4;
		 * this index is the key for saved records in LevelManager.
		 */
		public int getLevelNumber() {
			MemotestLevel levels[] = MemotestLevel.values();
			int currentPosition = 0;
			for(MemotestLevel current = levels[currentPosition]; !this.equals(current); current = levels[currentPosition]) {
				currentPosition++;
			}
			return currentPosition;
		}
		
		/**
		 * Finds this constant's index the same way, then wraps: LEVEL_5 returns LEVEL_1, any other
		 * constant returns the one after it.
		 */
		public MemotestLevel getNextLevel() {
			MemotestLevel levels[] = MemotestLevel.values();
			int currentPosition = 0;
			MemotestLevel current = levels[currentPosition];
			for(current = levels[currentPosition]; !this.equals(current); current = levels[currentPosition]) {
				currentPosition++;
			}
			current = currentPosition==levels.length-1 ? levels[0] : levels[currentPosition+1];
			return current;
		}
		
		// 1 = bronze, 2 = silver, 3 = gold
		public int getFinalScoreString(int turns) {
			// Both limits are inclusive: for LEVEL_2 (silver 9, gold 6), 6 turns gives gold, 7 to
			// 9 give silver and 10 or more give bronze.
			int retval = LevelManager.RECORD_GOLD;
			if(turns>silverTurns) {
				retval = LevelManager.RECORD_BRONZE;
			} else if (turns > goldTurns) {
				retval = LevelManager.RECORD_SILVER;
			}
			return retval;
		}
	}
	
	/**
	 * Supplies one CardView per MemotestItem, sized by cardViewSize, which startNewGame sets
	 * before the grid is laid out; currentLevel is kept in step with the fragment's so the LEVEL_3
	 * blank slot can be recognized.
	 */
	private class AnimalsGridAdapter extends ArrayAdapter<MemotestItem> {
		
		public MemotestLevel currentLevel;
		public int cardViewSize;
		/**
		 * Every CardView this adapter has created, kept so clearAndDestroy can destroy them even
		 * once the grid no longer shows them.
		 */
		private List<CardView> recycleViews = new ArrayList<CardView>();
		
		public AnimalsGridAdapter(Context context) {
			super(context,0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Log.i("MemoryLeaks", "Getting view for position: " + position + " have parent? " + (parent!=null) + " have old view? " + (convertView!=null));
			
			final CardView retval;
			
			// Reuses a recycled CardView; anything else gets a new one, one pixel taller than it
			// is wide.
			if(convertView==null || !(convertView instanceof CardView)) {
				
				retval = new CardView(getContext());
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(cardViewSize,cardViewSize+1);
				retval.setLayoutParams(params);
				recycleViews.add(retval);
				
			} else {
				
				retval = (CardView) convertView;
				
			}
			
			// Sizes are reapplied on reuse because cardViewSize changes between levels while
			// recycled views keep their old params.
			retval.getLayoutParams().width = cardViewSize;
			retval.getLayoutParams().height = cardViewSize + 1;
			
			
			int cardBack = R.drawable.card_back;
			
			// In LEVEL_3 slot 4 holds the blank item that selectAnimalsForGrid inserts so four
			// pairs fill nine cells; it shows a plain back.
			if(position==4 && currentLevel.equals(MemotestLevel.LEVEL_3)) {
				cardBack = R.drawable.card_back_blank;
			}
			
			retval.setCardInfo(cardBack, getItem(position).getImage());
			
			// A new listener is bound on every call so its position always matches the item this
			// view now shows.
			retval.setOnClickListener(new onAnimalCardClick(position) );
			
			return retval;
			
		}
		
		/**
		 * Empties the items and destroys every CardView made so far; selectAnimalsForGrid calls it
		 * before refilling, and onDetach for the final release.
		 */
		public void clearAndDestroy() {
			
			this.clear();
			
			if(!recycleViews.isEmpty()) {
				
				for(CardView view : recycleViews) {
					view.destroy();
				}
				
				recycleViews.clear();
				
			}
			
		}
		
	}
	
	/**
	 * Handles a tap on one card and, as the sound listener for a matched pair, triggers the win
	 * check once that pair's sound has finished.
	 */
	private class onAnimalCardClick implements View.OnClickListener, SoundPlayer.SoundPlayerListener {
		
		private int position;
		
		public onAnimalCardClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			
			// Taps are dropped while any flip animation runs, and on the LEVEL_3 blank slot, which
			// has no pair.
			if(flipingCard || (position==4 && currentLevel.equals(MemotestLevel.LEVEL_3))) {
				return;
			}
			
			final CardView myCardView = (CardView) v;
			
			// Face-up cards, including matched ones and the current first pick, ignore taps.
			if(!myCardView.isShowingFront()) {
				
				flipingCard = true;
				
				// A tap after a mismatch does not wait for the delay: the pending flip-back is
				// cancelled and flipIncorrectMatch runs at once, since runOnUiThread executes
				// immediately on the UI thread, clearing both selections before this card becomes
				// the new first pick.
				if(flipBackTask!=null) {
					flipBackTask.cancel();
					flipBackTask = null;
				}
				
				flipIncorrectMatch();
				
				if(firstSelection==null) {
					
					firstSelection = myCardView;
					firstSelectionModel = adapter.getItem(position);
					
					firstSelection.flipCardFront(new Runnable() {					
						@Override
						public void run() {
							flipingCard = false;
						}
					});
					
				} else if (secondSelection==null) {
					
					// One turn is counted per completed pair attempt, match or not;
					// getFinalScoreString rates the level by this count.
					turns++;
					secondSelection = myCardView;
					
					MemotestItem secondSelectionModel = adapter.getItem(position);
					
					// On a match both selections are released at once so the cards stay face up,
					// and the match sound's onAllSoundsFinished callback leads to checkIfWon.
					if(firstSelectionModel.isSameAnimal(secondSelectionModel)) {
						
						firstSelection = null;
						secondSelection = null;
						numberCorrects++;
						
						myCardView.flipCardFront(new Runnable() {					
							@Override
							public void run() {
								
								// Skips the sound once the fragment is detached or being removed,
								// and checkIfWon then does not run for this pair.
								if(!isDetached() && !isRemoving()) {
									SoundPlayer.getInstance(getActivity()).playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), R.raw.memotest_available), onAnimalCardClick.this);
								}
								
								flipingCard = false;
								
							}
						});
						
					} else {
						
						myCardView.flipCardFront(new Runnable() {					
							@Override
							public void run() {
								flipingCard = false;
							}
						});
						
						// On a mismatch both selections stay set; this task runs on
						// flipBackTimer's thread after FLIP_BACK_DELAY ms and flips them back
						// unless a tap has done so first.
						flipBackTask = new TimerTask() {							
							@Override
							public void run() {
								flipIncorrectMatch();
								flipBackTask = null;
							}
						};
						
						flipBackTimer.schedule(flipBackTask, FLIP_BACK_DELAY);
						
					}
					
				}
				
			}
			
		}
		
		/**
		 * Posts to the UI thread because the flip-back task calls it from the timer thread; it
		 * acts only if both selections are set, so it does nothing after a match or with a single
		 * pick.
		 */
		private void flipIncorrectMatch() {
			
			Activity activity = getActivity();
			
			if(activity!=null) {
				
				activity.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						if(firstSelection!=null && secondSelection!=null) {
							firstSelection.flipCardBack(null);
							secondSelection.flipCardBack(null);
							firstSelection = null;
							secondSelection = null;
						}
					}
				});
				
			}
			
		}
		
		@Override
		public void onAllSoundsFinished() {
			checkIfWon();
		}
		
	}
	
	/**
	 * Delays in milliseconds for java.util.Timer: mismatch flip-back, automatic start of the next
	 * level, and closing after the final level.
	 */
	private static final int FLIP_BACK_DELAY = 2000;
	
	private static final int HIDE_SUCCESS_DELAY = 2000;
	
	private static final int CLOSE_DELAY = 4000;
	
	/**
	 * Volumes on MediaPlayer's 0 to 1 scale: SOUND_VOLUME is the normal playing level,
	 * SOUND_INCREASE both the quiet starting level and the step of each fade tick.
	 */
	private static final float SOUND_VOLUME = 0.2f;
	
	private static final float SOUND_INCREASE = 0.02f;
	
	private Context mContext;
	
	private AnimalsGridAdapter adapter;
	
	private GridView elementContainer;
	
	/**
	 * Memotest bitmaps for the current round, keyed by animal name; recycled and refilled each
	 * round and on detach.
	 */
	private HashMap<String,Bitmap> animalsImagesByName;
	
	private MemotestStarSlider memotestStars;
	
	/**
	 * The pending pre-draw listener that lifts memotestBase, kept so it can be removed if a new
	 * game or view destruction comes before the next draw.
	 */
	private OnPreDrawListener listener;
	
	private ImageView memotestBase;
	
	private RelativeLayout layout;
	
	private MemotestSuccessPopup memotestPopup;
	
	/**
	 * Star level of the last finished game while its popup may be up; startNewGame clears it and
	 * onStart uses it to replay the stars.
	 */
	private StarLevel lastAnimation = null;
	
	private TouchHighlightImageButton		back;
	
	/**
	 * Set when a close is requested; stays true while paused so onResume can finish the close.
	 */
	private boolean shouldEnd = false;
	
	private boolean isPaused = false;
	
	/**
	 * This flag and isViewCreated together gate initializeBackground and startNewGame.
	 */
	private boolean isDataLoaded = false;
	
	private boolean isViewCreated = false;
	
	private Bitmap backgroundBitmap;
	
	private int backgroundRes = 0;
	
	private MemotestLevel currentLevel = MemotestLevel.LEVEL_1;
	
	/**
	 * Cards face up in the current unresolved attempt; both are null when no attempt is pending.
	 */
	private CardView firstSelection, secondSelection;
	
	private MemotestItem firstSelectionModel;
	
	private int turns = 0, numberCorrects = 0;
	
	/**
	 * Shared timer for the flip-back, hide and close tasks; cancelled in onDetach.
	 */
	private Timer flipBackTimer;
	
	/**
	 * True while a tap's flip animation runs; each flip's completion callback sets it back.
	 */
	private boolean flipingCard = false;
	
	private TimerTask closeFragmentTask, flipBackTask, hideMemotestTask;
	
	private TriviaLoader loader;
	
	private List<AnimalData> availableAnimals;
	private String levelName;
	
	private int elementContainerWidth;
	private int screenWidth, screenHeight;
	
	private int cardViewSize = 0;
	
	/**
	 * Read from BackgroundSoundPlayer in onStart; while true no MediaPlayer is made and no music
	 * plays.
	 */
	private boolean isMuted = true;
	
	private MediaPlayer backgroundMusic;
	
	/**
	 * Which of the two tracks plays; changeMusic flips it before each switch.
	 */
	private boolean playFirstSong;
	
	private TimerTask fadeTask;
	
	private Timer fadeTimer;
	
	/**
	 * Creates the adapter and starts loading level data here, before any view exists, so
	 * onDataLoaded may come before or after onCreateView. Needs a MainActivity host and the
	 * levelName and canonicalLevelName arguments.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		adapter = new AnimalsGridAdapter(activity);
		adapter.currentLevel = currentLevel;
		adapter.cardViewSize = cardViewSize;
		
		isDataLoaded = false;
		isViewCreated = false;
		
		// Every attach starts over from the first level.
		currentLevel = MemotestLevel.LEVEL_1;
		
		mContext = getActivity();
		((MainActivity) activity).listener = this;
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		
		// Display.getSize exists from API 13; older devices use the deprecated getWidth and
		// getHeight.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		
		// The level name is passed on as the file to load and is also kept as the key for saved
		// records.
		levelName = getArguments().getString("levelName");
		Bundle args = new Bundle();
		args.putString("fileName", levelName);
		loader = new TriviaLoader((FragmentActivity)activity, this, args);
		loader.load();
		
		String canonicalLevel = getArguments().getString("canonicalLevelName");
		switch(canonicalLevel) {
		case "level_numbers":
			break;
		case "level_colors":
			break;
		case "level_food":
			break;
		case "level_animals":
			break;
		case "level_body":
			break;
		}
		
		flipBackTimer = new Timer();
		
	}
	
	/**
	 * Releases what onAttach made: the loader, the timer (cancelling it discards its scheduled
	 * tasks), the adapter's card views and the round's bitmaps.
	 */
	@Override
	public void onDetach() {
		
		mContext = null;
		firstSelectionModel = null;
		firstSelection = null;
		secondSelection = null;
		
		if(loader!=null) {
			loader.destroy();
			loader = null;
		}
		
		if(flipBackTimer!=null) {
			flipBackTimer.cancel();
			flipBackTimer = null;
		}
		
		if(adapter!=null) {
			adapter.clearAndDestroy();
			adapter = null;
		}
		
		if(animalsImagesByName!=null && !animalsImagesByName.isEmpty()) {
			for(Bitmap image : animalsImagesByName.values()) {
				image.recycle();
			}
			animalsImagesByName.clear();
		}
		
		super.onDetach();
	}
	
	/**
	 * Removes each animal whose name equals the localized name for pig, changing the loaded lists
	 * in place before onDataLoaded flattens them.
	 */
	private void removePig(ArrayList<LevelData> data) {
		
		String pigName = LanguageManager.getInstance(getActivity()).getLocalizedName("pig", null,null);
		
		for (int i = 0; i < data.size(); i++) {

			for (int x = 0; x < data.get(i).getAnimals().size(); x++) {

				String animalName = data.get(i).getAnimals().get(x).getName();
				
				if(animalName.equals(pigName)) {
					data.get(i).getAnimals().remove(x);
				}
				
			}
			
		}
		
	}
	
	/**
	 * Applies only to level names containing level_animals when the current language is ar_SA or
	 * tr_TR.
	 */
	private void removePigIfShould(ArrayList<LevelData> data) {
		
		String levelName = getArguments().getString("levelName");
		
		if(levelName!=null && levelName.contains("level_animals")) {
			String currentLanguage = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
			if(currentLanguage.equals("ar_SA") || currentLanguage.equals("tr_TR")) {
				removePig(data);
			}
		}
		
	}

	/**
	 * Flattens the animals of every loaded LevelData into one pool for selectAnimalsForGrid, then
	 * calls initializeBackground, which waits for the view if it is not built yet.
	 */
	@Override
	public void onDataLoaded(ArrayList<LevelData> data) {
		
		Log.i("Memotest", "onDataLoaded");
		
		removePigIfShould(data);
		
		availableAnimals = new ArrayList<AnimalData>();
		
		for(LevelData currentLevel : data) {
			for(AnimalData animalData : currentLevel.getAnimals()) {
				availableAnimals.add(animalData);
			}
		}
		
		isDataLoaded = true;
		
		initializeBackground();
	}

	/**
	 * Only logs; isDataLoaded stays false, so no game starts.
	 */
	@Override
	public void onDataLoadFailure(int id, Exception exception) {
		Log.e("Memotest", "onDataLoadFailure", exception);
	}
	
	/**
	 * Builds the shared top bar showing only the back button, inflates the game layout into it and
	 * connects the grid to the adapter made in onAttach.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			@Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		
		layout = (RelativeLayout) inflater.inflate(R.layout.render_base, null);

		backgroundRes = R.drawable.background_memotest;
		
		// Obtengo la referencias
		back = (TouchHighlightImageButton) layout.findViewById(R.id.imageButtonRenderTopBack);
		
		back.setImageDrawable(getResources().getDrawable(R.drawable.render_botonmenu));
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) back.getLayoutParams();
		lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
		back.setLayoutParams(lp);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		layout.findViewById(R.id.imageButtonRenderTop5).setVisibility(View.GONE);
		
		Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.buttons_in);
		
		LayoutAnimationController controller = new LayoutAnimationController(anim);
		controller.setDelay(1f);

		LinearLayout buttonsLayout = (LinearLayout) layout.findViewById(R.id.layout_renderTop);
		buttonsLayout.setLayoutAnimation(controller);
		
		// Attaching to layout makes inflate return layout itself, so the lookups below search the
		// whole tree.
		final View viewRoot = inflater.inflate(R.layout.fragment_memotest, layout, true);
		
		elementContainer = (GridView) viewRoot.findViewById(R.id.container_elements);
		
		elementContainer.setAdapter(adapter);
		
		// Uses the screen width from onAttach rather than a measured width, since this runs before
		// layout; startNewGame divides it among the columns.
		elementContainerWidth = screenWidth - (elementContainer.getPaddingLeft() + elementContainer.getPaddingRight());
		
		memotestBase = (ImageView) viewRoot.findViewById(R.id.memotest_grid_base);
		
		memotestStars = (MemotestStarSlider) viewRoot.findViewById(R.id.memotest_stars);
		memotestStars.setVisibility(View.INVISIBLE);
		
		memotestPopup = (MemotestSuccessPopup) viewRoot.findViewById(R.id.memotest_popup);
		// The reset button starts a game at currentLevel, which checkIfWon has already advanced,
		// and changeMusic cancels any pending close.
		memotestPopup.setOnResetListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMusic();
				startNewGame();
				memotestPopup.setVisibility(View.GONE);
			}	
		});
		memotestPopup.setVisibility(View.GONE);
		
		// Marks the view ready and tries to start; this and onDataLoaded both call
		// initializeBackground, and whichever comes later starts the game.
		isViewCreated = true;
		initializeBackground();
		
		return layout;
	}
	
	@Override
	public void onDestroyView() {
		
		// Cleared first so timer tasks already running see it and skip their UI work.
		isViewCreated = false;
		
		if(elementContainer!=null) {
			elementContainer.setOnItemClickListener(null);
			elementContainer.setAdapter(null);
			elementContainer = null;
		}
		
		if(closeFragmentTask!=null) {
			closeFragmentTask.cancel();
			closeFragmentTask = null;
		}
		
		if(flipBackTask!=null) {
			flipBackTask.cancel();
			flipBackTask = null;
		}
		
		if(hideMemotestTask!=null) {
			hideMemotestTask.cancel();
			hideMemotestTask = null;
		}
		
		if(memotestStars!=null) {
			memotestStars.destroy();
			memotestStars = null;
		}
		
		if(back!=null) {
			back.setOnClickListener(null);
			back = null;
		}
		
		if(memotestPopup!=null) {
			memotestPopup.destroy();
			memotestPopup = null;
		}
		
		if(backgroundBitmap!=null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		
		// Removes the lift listener if it has not yet fired, so it cannot run against a destroyed
		// view.
		if(memotestBase!=null && listener!=null && memotestBase.getViewTreeObserver()!=null) {
			memotestBase.getViewTreeObserver().removeOnPreDrawListener(listener);
		}
		memotestBase = null;
		listener = null;
		
		
		if(layout!=null) {
			
	        ImageView background = (ImageView)layout.findViewById(R.id.imageViewRenderBaseBackground);
			background.setImageDrawable(null);
			
			layout.removeAllViews();
			layout = null;
			
		}
		
		super.onDestroyView();
		
		if (getView() != null && getView().getParent() != null) {
			ViewGroup parent = (ViewGroup) getView().getParent();
			parent.removeView(getView());
		}
		
	}
	
	/**
	 * Runs only when both flags are set: replaces any earlier background bitmap with one built by
	 * BitmapUtil for R.dimen.background_height, and starts the first game when the fade-in
	 * animation ends.
	 */
	private void initializeBackground() {
		
		if(isViewCreated && isDataLoaded) {
			
			ImageView background = (ImageView)layout.findViewById(R.id.imageViewRenderBaseBackground);
			if(backgroundBitmap!=null) {
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
			backgroundBitmap = BitmapUtil.createFromResource(getResources(), backgroundRes, R.dimen.background_height);
	        background.setImageBitmap(backgroundBitmap);
	        
	        Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.fade_in_from_bottom);
	        
	        anim.setAnimationListener(new AnimationListener() {					
				@Override
				public void onAnimationStart(Animation animation) {
				}					
				@Override
				public void onAnimationRepeat(Animation animation) {
				}					
				@Override
				public void onAnimationEnd(Animation animation) {
					startNewGame();
				}
	        });
	        
	        background.setAnimation(anim);
	        
		}
		
	}
	
	/**
	 * Plays the back button's exit animation and closes when it ends; returns true in every case,
	 * also when detached and nothing happens.
	 */
	public boolean onBackPressed() {
		MainActivity activity = (MainActivity) getActivity();
		if(activity!=null) {
			
			Animation anim = AnimationUtils.loadAnimation(activity, R.anim.button_out);
			back.startAnimation(anim);
			back.getAnimation().setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					
					back.setVisibility(View.INVISIBLE);
					
					handleClose(true);
					
				}
				
			});
			
		}
		return true;
	}
	
	/**
	 * A forced request sets shouldEnd; while paused it stays set and onResume's handleClose(false)
	 * completes it. Closing releases the sound player, unregisters from MainActivity and pops the
	 * back stack.
	 */
	private void handleClose(boolean forceClose) {
		if( shouldEnd || forceClose ) {
			shouldEnd = true;
			if(!isPaused) {
				MainActivity activity = (MainActivity) getActivity();
				
				SoundPlayer.getInstance(mContext).releasePlayer();
				
				activity.listener = null;
				activity.getSupportFragmentManager().popBackStack();
				
				shouldEnd = false;
			}
		}
	}
	
	/**
	 * Rereads the mute flag on every start, before starting the music.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		isMuted = BackgroundSoundPlayer.getInstance(getActivity()).isMuted();
		
		startMusic();
		
		// This replays the stars of a result popup that was still open when the fragment stopped.
		// currentLevel has already moved on, so the level played was the last when it wrapped to
		// LEVEL_1.
		if(lastAnimation!=null && memotestPopup.getVisibility()==View.VISIBLE) {
			memotestPopup.showStars(lastAnimation, currentLevel == MemotestLevel.LEVEL_1);
		}
		
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		isPaused = false;
		
		// Releases the shared background player on each resume, then finishes any close that was
		// deferred while paused.
		BackgroundSoundPlayer.getInstance(getActivity()).releasePlayer();

		handleClose(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		isPaused = true;
		
	}
	
	/**
	 * Stopping abandons the round in progress: sound is released, every face-up card including
	 * matched ones is turned back and the counters reset, so the same layout is played again from
	 * no matches.
	 */
	@Override
	public void onStop() {
		
		if(getActivity()!=null) {
			SoundPlayer.getInstance(getActivity()).releasePlayer();
		}
		
		if(firstSelection!=null) {
			firstSelection.flipCardBack(null);
			firstSelection = null;
		}
		
		if(secondSelection!=null) {
			secondSelection.flipCardBack(null);
			secondSelection = null;
		}
		
		// Each grid child is cast to CardView, as the adapter supplies only CardViews.
		for(int index=0; index<elementContainer.getChildCount(); index++) {
			CardView card = (CardView) elementContainer.getChildAt(index);
			if(card.isShowingFront()) {
				card.flipCardBack(null);
			}
		}
		
		turns = 0;
		numberCorrects = 0;
		
		stopMusic();
		
		super.onStop();
	}
	
	/**
	 * Clears lastAnimation even when not ready; with data and view present it deals a new grid and
	 * sizes the cards to fit elementContainerWidth.
	 */
	private void startNewGame() {
		
		lastAnimation = null;
		
		if(isDataLoaded && isViewCreated) {
			
			firstSelection = null;
			secondSelection = null;
			turns = 0;
			numberCorrects = 0;
			
			selectAnimalsForGrid();
			
			final int columns = getResources().getInteger(currentLevel.getColRes());
			
			final int rows = adapter.getCount() / columns;
			
			cardViewSize = elementContainerWidth / columns;
			
			final int sideMargin;
					
			// Card size is capped by the width divided by the larger of rows and columns. With
			// width 1000 and 16 cards in 4 columns, rows is 4, cards are 250 and there is no
			// margin; with 12 cards in 3 columns, rows is 4, so cards shrink from 333 to 250 and
			// each side margin is (1000 - 750) / 2 = 125 to center the grid.
			if(elementContainerWidth / rows < cardViewSize) {
				cardViewSize =  (int) Math.floor(((float) elementContainerWidth) / (rows*1f));
				sideMargin = (elementContainerWidth - (cardViewSize*columns)) / 2;
			} else {
				cardViewSize =  (int) Math.floor(((float) elementContainerWidth) / (columns*1f));
				sideMargin = 0;
			}
			
			adapter.cardViewSize = cardViewSize;
			
			elementContainer.setNumColumns(columns);
			
			RelativeLayout.LayoutParams gridMargins = (RelativeLayout.LayoutParams) elementContainer.getLayoutParams();
			gridMargins.setMargins(sideMargin, 0, sideMargin, 0);
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) memotestBase.getLayoutParams();
			// Places the base just under the last row; the listener below adjusts it once its
			// height is known.
			layoutParams.setMargins(0, cardViewSize*rows, 0, 0);
			
			// Removes a listener still pending from an earlier game so the lift is not applied
			// twice.
			if(listener!=null) {
				memotestBase.getViewTreeObserver().removeOnPreDrawListener(listener);
			}
			
			// Once measured, lift the base by half its height so it sits under the grid
			listener = new  OnPreDrawListener() {				
				@Override
				public boolean onPreDraw() {
					
					ViewGroup.LayoutParams params = memotestBase.getLayoutParams();
					
					RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) params;
					
					
					margin.setMargins(0, margin.topMargin - ( memotestBase.getHeight() / 2 ), 0, 0);
					
					memotestBase.getViewTreeObserver().removeOnPreDrawListener(listener);
					
					memotestBase.requestLayout();
					
					listener = null;
					
					// Returning false cancels this frame's draw, so the base is not shown at its
					// unadjusted spot before requestLayout runs.
					return false;
				}
			};
			
			memotestBase.getViewTreeObserver().addOnPreDrawListener(listener);
			
			memotestBase.setImageResource(currentLevel.getBaseRes());
			
			
		}
		
	}
	
	/**
	 * Maps this level's saved record to a star level and shows it on memotestStars with the flag
	 * false; a record matching none of the three cases passes null.
	 */
	private void initializeStars() {
		int record = LevelManager.getInstance(mContext).getLevelRecord(levelName, currentLevel.getLevelNumber());
		StarLevel scoreLevel = null;
		switch(record) {
		case LevelManager.RECORD_BRONZE:
			scoreLevel = StarLevel.BRONCE;
			break;
		case LevelManager.RECORD_SILVER:
			scoreLevel = StarLevel.SILVER;
			break;
		case LevelManager.RECORD_GOLD:
			scoreLevel = StarLevel.GOLD;
			break;
		}
		
		memotestStars.showStars(scoreLevel, false);
		
	}
	
	/**
	 * Runs after each matched pair's sound. A level is won when matched pairs equal half the cards
	 * by integer division: LEVEL_3 has 9 cards and is won at 4 pairs, the ninth card being the
	 * blank.
	 */
	private void checkIfWon() {
		
		if(numberCorrects==(currentLevel.getCardsForGrid()/2)) {
			
			// Turns are scored against the level just played, before currentLevel advances below.
			final int recordAchieved = currentLevel.getFinalScoreString(turns);
			
			LevelManager.getInstance(mContext).saveScoreIfShould(levelName,currentLevel.getLevelNumber(), recordAchieved);
			
			// Captured before the level advances, since LEVEL_5 wraps to LEVEL_1 and isLast would
			// then be false.
			final boolean isLastLevel = currentLevel.isLast();
			
			memotestPopup.setOnAnimationEndListener(new OnAnimationEndListener() {				
				@Override
				public void onAnimationEnd() {
					
					// After the final level a completion sound plays and the fragment closes
					// CLOSE_DELAY ms later, unless changeMusic cancels the task first, as the
					// popup's reset does.
					if(isLastLevel) {
						
						if(!isDetached() && !isRemoving()) {
							SoundPlayer.getInstance(getActivity()).playSound(R.raw.memotest_completed_level);
							
							closeFragmentTask = new TimerTask() {
								
								@Override
								public void run() {
									
									closeFragmentTask = null;
									
									final Activity activity = getActivity();
									
									if(isViewCreated && activity!=null){
										
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												
												// Checked again on the UI thread, since the view may
												// have been destroyed after the timer thread's
												// check.
												if(isViewCreated){
															
													memotestPopup.setVisibility(View.GONE);
															
													handleClose(true);
													
												}
												
											}
										});
										
									}
									
								}
							};
							
							flipBackTimer.schedule(closeFragmentTask, CLOSE_DELAY);
							
						}
						
					} else {
						
						// Any other level moves on to the next game on its own after
						// HIDE_SUCCESS_DELAY ms.
						hideMemotestTask = new TimerTask() {
							
							@Override
							public void run() {
								
								hideMemotestTask = null;
								
								final Activity activity = getActivity();
								
								if(isViewCreated && activity!=null){
									
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											if(isViewCreated){
														
												changeMusic();
												startNewGame();
												memotestPopup.setVisibility(View.GONE);
												
											}
											
										}
									});
									
								}
								
							}
						};
						
						flipBackTimer.schedule(hideMemotestTask, HIDE_SUCCESS_DELAY);
						
					}
					
				}
			});
			
			// Advancing here makes both the popup's reset and the automatic restart play the next
			// level; after LEVEL_5 that is LEVEL_1.
			currentLevel = currentLevel.getNextLevel();
			
			adapter.currentLevel = currentLevel;
			// Bronze is the default, covering RECORD_BRONZE and any other value.
			lastAnimation = StarLevel.BRONCE;
			switch(recordAchieved) {
					case LevelManager.RECORD_SILVER:
						lastAnimation = StarLevel.SILVER;
						break;
					case LevelManager.RECORD_GOLD:
						lastAnimation = StarLevel.GOLD;
						break;
				}
			
			memotestPopup.setVisibility(View.VISIBLE);
			
			memotestPopup.showStars(lastAnimation, isLastLevel);
			
		}
		
	}
	
	/**
	 * Deals a shuffled grid: after shuffling the pool it takes the first animals, one per pair,
	 * adds each twice and shuffles the pairs. The pool needs at least half the level's cards, 8
	 * animals for LEVEL_5, or get throws.
	 */
	private void selectAnimalsForGrid() {
		
		Collections.shuffle(availableAnimals);
		
		List<AnimalData> selectedAnimals = new ArrayList<AnimalData>();
		
		// Bitmaps from the previous round are recycled before the new ones are fetched.
		if(animalsImagesByName == null) {
			animalsImagesByName = new HashMap<String, Bitmap>();
		} else if (!animalsImagesByName.isEmpty()) {
			for(Bitmap image : animalsImagesByName.values()) {
				image.recycle();
			}
			animalsImagesByName.clear();
		}
		
		for(int x=0; x<((currentLevel.getCardsForGrid())/2);x++){
			selectedAnimals.add(availableAnimals.get(x));
			selectedAnimals.add(availableAnimals.get(x));
			
			animalsImagesByName.put(availableAnimals.get(x).getName(), availableAnimals.get(x).getImageMemotest());
			
			
		}
		
		Collections.shuffle(selectedAnimals);
		
		// Destroys the old card views before the adapter is refilled.
		adapter.clearAndDestroy();
		
		for(int position = 0; position<selectedAnimals.size(); position++) {
			
			AnimalData animalData = selectedAnimals.get(position);
			
			MemotestItem item = new MemotestItem(animalData, animalsImagesByName.get(animalData.getName()));
			
			// For LEVEL_3 the blank goes in before the fifth item, landing at index 4 where
			// getView and the tap handler expect it; the last pair item then sits at index 8.
			if(position==4 && currentLevel.equals(MemotestLevel.LEVEL_3)) {
				adapter.add(new MemotestItem(null, null));
			}
			
			adapter.add(item);
			
		}
		
	}
	
	/**
	 * When not muted, releases the shared background player and creates this fragment's own
	 * MediaPlayer and fadeTimer, starting with the first track.
	 */
	private void startMusic() {
		if(!isMuted) {
			BackgroundSoundPlayer.getInstance(getActivity()).releasePlayer();
			playFirstSong = true;
			fadeTimer = new Timer();
			backgroundMusic = new MediaPlayer();
			playMusic(R.raw.memotest_background_sound_1);
		}
	}
	
	/**
	 * Cancels any pending close first, so starting another game from the popup keeps the fragment
	 * open even when muted. Then fades the current track down from SOUND_VOLUME and, when the fade
	 * ends on the timer thread, switches to the other track.
	 */
	private void changeMusic() {
		
		if(closeFragmentTask!=null) {
			closeFragmentTask.cancel();
			closeFragmentTask = null;
		}
		
		if(!isMuted) {
			playFirstSong = !playFirstSong;
			fadeCurrentMusic(SOUND_VOLUME, SOUND_INCREASE, new Runnable() {
				
				@Override
				public void run() {
					playMusic(playFirstSong ? R.raw.memotest_background_sound_1 : R.raw.memotest_background_sound_2);
				}
				
			});
		}
	}
	
	/**
	 * Cancelling fadeTimer stops fades in progress; a fade requested afterwards sees a null timer
	 * and is dropped.
	 */
	private void stopMusic() {
		if(!isMuted) {
			if(fadeTimer!=null) {
				fadeTimer.cancel();
				fadeTimer = null;
			}
			if(backgroundMusic!=null) {
				backgroundMusic.stop();
				backgroundMusic.release();
				backgroundMusic = null;
			}
		}
	}
	
	/**
	 * Reuses the single MediaPlayer: stops and resets it, loads the raw resource through its file
	 * descriptor and prepares asynchronously; once prepared it starts quietly at SOUND_INCREASE
	 * and fades up to SOUND_VOLUME. Does nothing when no player exists, as when muted.
	 */
	private void playMusic(int songRes) {
		
		try {
			
			if(backgroundMusic!=null) {
				
				backgroundMusic.stop();
				
				backgroundMusic.reset();
				
				backgroundMusic.setLooping(true);
				backgroundMusic.setVolume(SOUND_INCREASE, SOUND_INCREASE);
				
				backgroundMusic.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						backgroundMusic.start();
						fadeCurrentMusic(SOUND_INCREASE, SOUND_VOLUME, null);
					}
				});
				
				try {
					
					AssetFileDescriptor descriptor = getResources().openRawResourceFd(songRes);
				    backgroundMusic.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				    // MediaPlayer lets the caller close the descriptor once setDataSource has
				    // returned.
				    descriptor.close();
				    
				} catch (Exception e) {
					Log.e("MemotestFragment", "Exception on playing " + (playFirstSong ? "first" : "second") + " background music", e);
				}
				
				backgroundMusic.prepareAsync();
				
			}
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Moves the volume from startFade toward endFade by SOUND_INCREASE on each fadeTimer tick and
	 * runs onEnd on the timer thread once the target is reached or passed; that last tick cancels
	 * instead of setting the volume.
	 */
	private void fadeCurrentMusic(final float startFade, final float endFade, final Runnable onEnd) {
		
		Log.i("MemotestFragment", "Started music fading. From: " + startFade + " To: " + endFade);
		
		fadeTask = new TimerTask() {

			private float volume = startFade;
			
			@Override
			public void run() {
				
				final boolean decrement = startFade > endFade;
				
				volume += (decrement ? -SOUND_INCREASE : SOUND_INCREASE);
				
				boolean endTimer;
				
				if(decrement) {
					endTimer = volume <= endFade;
				} else {
					endTimer = volume >= endFade;
				}
				
				if(endTimer) {
					cancel();
					// purge drops the cancelled task from the timer's queue.
					fadeTimer.purge();
					
					if(onEnd!=null) {
						onEnd.run();
					}
					
				} else {
					
					Log.i("MemotestFragment", "Fading music at volume: " + volume);
					backgroundMusic.setVolume(volume, volume);
					
				}
				
			}
			
			
		};
		
		// Spreads the fade over about one second: 0.2 to 0.02 is about nine steps of 0.02, so
		// roughly 1000 / 9 ms each; the cast to long truncates the step count, so float rounding
		// can leave eight steps of 125 ms. The value is in milliseconds, as Timer expects.
		final long changeVolumeTime = 1000 / (long)( Math.abs( endFade - startFade) / SOUND_INCREASE);
		
		Log.i("MemotestFragment", "Fading every " + changeVolumeTime + " seconds");
		
		// With no timer, as after stopMusic, the fade is dropped and onEnd never runs.
		if(fadeTimer==null) {
			fadeTask.cancel();
			fadeTask = null;
		} else {
			fadeTimer.scheduleAtFixedRate(fadeTask, changeVolumeTime, changeVolumeTime);
		}
		
	}

}
