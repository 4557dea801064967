/*
 * Runs a picture quiz: once the level data has loaded and the view exists, it fades in a
 * background, shows a random set of animal icons, secretly picks one as the answer and plays its
 * sound. Tapping an icon dims the screen, shows a name banner and plays success or wrong-answer
 * sounds. The isDataLoaded and isViewCreated flags let initializeBackground proceed only after
 * both onDataLoaded and onCreateView have run, in either order. Rounds are chained by callbacks:
 * the background animation's end starts the first round, and onAllSoundsFinished removes the
 * answer overlay and starts the next. A back press animates the back button and then pops the
 * fragment, or defers the pop to onResume if the fragment is paused.
 */
package net.bravara.android.papumba.words.fragment.zoo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.activity.main.OnBackPressedListener;
import net.bravara.android.papumba.words.data.AnimalData;
import net.bravara.android.papumba.words.data.LevelData;
import net.bravara.android.papumba.words.launchers.TriviaLoader;
import net.bravara.android.papumba.words.launchers.interfaces.OnDataLoadListener;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.BitmapUtil;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.SoundPlayer;
import net.bravara.android.papumba.words.util.SoundPlayer.SoundFile;
import net.bravara.android.papumba.words.view.AnimalImageButton;
import net.bravara.android.papumba.words.view.FigureIcon;
import net.bravara.android.papumba.words.view.NameBanner;
import net.bravara.android.papumba.words.view.RenderIconView;
import net.bravara.android.papumba.words.view.TouchHighlightImageButton;
import net.bravara.android.papumba.words.view.ZooSuccessView.ZooSuccess;

public class ZooFragment extends Fragment implements View.OnClickListener, OnDataLoadListener<ArrayList<LevelData>>, OnBackPressedListener, SoundPlayer.SoundPlayerListener {
	/**
	 * Argument keys; only BACKGROUND is read here, in onCreateView, as the drawable resource of
	 * the background image.
	 */
	public static final String LEVEL_NUMBER = "zooLevel";
	public static final String BACKGROUND = "zooBackground";
	public static final String BASE = "zooBase";
	
	/**
	 * Set by onPause and cleared by onResume; while true, handleClose keeps a close request
	 * pending instead of popping the back stack.
	 */
	private boolean isPaused;
	private static final byte INITIAL_NUMBER_OF_FIGURES = 2;
	private static final byte MAXIMUM_NUMBER_OF_FIGURES = 5;
	/**
	 * Icons per round; onClick keeps it between 2 and 5, and it carries over from one round to the
	 * next.
	 */
	byte numOfFigures = INITIAL_NUMBER_OF_FIGURES;
	
	private static final int INDEX_NAME = 0;
	private static final int INDEX_SOUND = 1;
	private static final int INDEX_RANDOM = 2;
	
	private RelativeLayout layout;
	private NameBanner nameBanner;
	
	/**
	 * Remembers a close request that could not run because the fragment was paused.
	 */
	private boolean   shouldEnd;
	private TouchHighlightImageButton back;
	private TouchHighlightImageButton play;
	private RenderIconView  renderIconView;
	
	/**
	 * Answer icon of the current round, chosen at random in startGame from the icons just
	 * rendered.
	 */
	private FigureIcon theChosenOne;
	/**
	 * startGame moves each drawn animal from mItems to used; when mItems empties, used is poured
	 * back, so an animal is not drawn again until the whole pool has been drawn.
	 */
	private ArrayList<AnimalData> used;
	private ArrayList<AnimalData> currentItems;
	private ArrayList<FigureIcon> displayedIcons;
	private ArrayList<AnimalData> mItems; 		  // the array list containing all animals
	/**
	 * Counterparts of used and mItems holding only animals with their own sound; startGame draws
	 * from them only when soundIndex is 1.
	 */
	private ArrayList<AnimalData> usedWithSound;
	private ArrayList<AnimalData> mItemsWithSound;
	/**
	 * Counts consecutive correct answers; reset to 0 when it reaches 3 and on any wrong answer.
	 */
	private int streak = 0;					// helped for adding new figures when streak is reached
	/**
	 * Question mode: 0 asks with the spoken name (getSoundName), any other value with the animal's
	 * own sound (getSound); startGame sets it to 0.
	 */
	private int soundIndex;

	private boolean isViewCreated;
    private boolean isDataLoaded;
    /**
     * Cleared when an answer is tapped and set again in onAllSoundsFinished, so only one answer
     * per round is accepted.
     */
    private boolean playFlag = true;
    
	private Button button;
	private LevelData level;
	private ImageView dim; // black translucent background when name banner is shown
	
	private MediaPlayer player;
	
	private TriviaLoader loader;
	
	/**
	 * Set to 0 in onCreateView; chooses between name and own sound for the replay button and picks
	 * the wrong-answer sound file.
	 */
	private int currentSoundIndex;
	private LayoutInflater layoutInflater;
	
	private Bitmap backgroundBitmap;
	
	/**
	 * Taps are ignored until every icon of the round has finished its entry animation.
	 */
	private boolean iconViewAnimationFinished = false;
	/**
	 * True when the loader returned more than one level; such rounds use a shared base image
	 * instead of the first level's.
	 */
	private boolean isSuperTrivia;
	
	private int backgroundRes = 0;
	
	public ZooFragment() {
		super();
		// Created here so that startGame can clear and refill it without a null check.
		currentItems = new ArrayList<AnimalData>();
	}
	
	/**
	 * Resets both readiness flags, registers as the activity's back-press listener and starts
	 * loading the file named by the levelName argument; onDataLoaded or onDataLoadFailure follows.
	 * The host must be a MainActivity and arguments must be set.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    isDataLoaded = false;
        isViewCreated = false;

        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.listener = this;

        // Load data
        Bundle bundle = new Bundle();
        bundle.putString("fileName", getArguments().getString("levelName"));
        
        loader = new TriviaLoader((FragmentActivity) activity, this, bundle);
        loader.load();
    }
    
    @Override
    public void onDetach() {
		((MainActivity)getActivity()).listener = null;
		// Destroys the loader and drops it so a later attach starts a fresh load.
		if (loader != null) {
			loader.destroy();
			loader = null;
		}
        super.onDetach();
    }
	
    /**
     * Deletes, from every loaded level, animals whose name equals the localized name of "pig" for
     * the current language; the match is on display name text.
     */
    private void removePig(ArrayList<LevelData> data) {
        String pigName = LanguageManager.getInstance(getActivity()).getLocalizedName("pig", null, null);
        for (int i = 0; i < data.size(); i++) {
            for (int x = 0; x < data.get(i).getAnimals().size(); x++) {
                String animalName = data.get(i).getAnimals().get(x).getName();
                if (animalName.equals(pigName)) {
                    data.get(i).getAnimals().remove(x);
                }
            }
        }
    }

    private void removePigIfShould(ArrayList<LevelData> data) {
        String levelName = getArguments().getString("levelName");

        // Applies only to levels whose file name contains level_animals, and only for the ar_SA
        // and tr_TR languages.
        if (levelName != null && levelName.contains("level_animals")) {
        	String currentLanguage = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
            if (currentLanguage.equals("ar_SA") || currentLanguage.equals("tr_TR")) {
                removePig(data);
            }
        }
    }
	
	@Override
    public void onDataLoaded(ArrayList<LevelData> data) {
        Log.i("Trivia", "onDataLoaded");
        removePigIfShould(data);

        // The first level supplies the background sound and base image, so at least one level must
        // be loaded.
        level = data.get(0);

        // Example: two levels of 10 animals each give isSuperTrivia true and a merged pool of 20
        // in mItems.
        isSuperTrivia = data.size() != 1;
        
        mItemsWithSound = new ArrayList<AnimalData>();
        mItems = new ArrayList<>();

        used = new ArrayList<>();
        usedWithSound = new ArrayList<>();

        // add items with or without sound based on defined level
        for (LevelData lvl : data) {
        	for (AnimalData animal : lvl.getAnimals()) {
        		mItems.add(animal);
        		if (animal.haveSound()) {
        			mItemsWithSound.add(animal);
        		}
        	}
        }
        // initializeBackground proceeds only if onCreateView has already run; otherwise
        // onCreateView calls it later.
        isDataLoaded = true;

        initializeBackground();
    }

	@Override
	public void onDataLoadFailure(int id, Exception exception) {
		// Only logs: isDataLoaded stays false, so initializeBackground never proceeds and no round
		// starts.
		Log.e("Trivia", "onDataLoadFailure", exception);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		backgroundRes = getArguments().getInt(BACKGROUND);
		layoutInflater = inflater;
		currentSoundIndex = 0;
	
		// Set before initializeBackground so it can proceed here when the data arrived first.
		isViewCreated = true;
		
		layout = (RelativeLayout) layoutInflater.inflate(R.layout.zoo_base, null);
		
		// The top bar stays hidden until initializeBackground reveals and animates it.
		layout.findViewById(R.id.layout_ZooTop).setVisibility(View.INVISIBLE);
		
		button = (Button) layout.findViewById(R.id.button_background);
		
		initializeBackground();
		
		buildControls();

		return layout;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		// With false, this only completes a close that onBackPressed requested while the fragment
		// was paused.
		handleClose(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters from SoundPlayer first so a later onAllSoundsFinished does not reach this
		// fragment's released views.
		SoundPlayer.getInstance(getActivity()).setSoundPlayerListener(null);
		
		isViewCreated = false;
		
		if (dim != null) {
			layout.removeView(dim);
			dim = null;
		}

		LinearLayout topLayout = (LinearLayout) layout.findViewById(R.id.layout_ZooTop);
		if (topLayout != null) {
			topLayout.setLayoutAnimation(null);
		}
		
		// Animation listeners are cleared before the views are dropped so a pending animation end
		// does not call startGame or handleClose on nulled fields.
		if (nameBanner != null) {
			layout.removeView(nameBanner);
			if (nameBanner.getAnimation() != null) {
				nameBanner.getAnimation().setAnimationListener(null);
				nameBanner.setAnimation(null);
			}
			nameBanner.setOnClickListener(null);
			nameBanner = null;
		}
		
		ImageView background = (ImageView) layout.findViewById(R.id.imageViewZooBaseBackground);
		if (background != null) {
			// The image view is cleared before backgroundBitmap is recycled below, so the view no
			// longer refers to a recycled bitmap.
			background.setImageBitmap(null);
			if (background.getAnimation() != null) {
				background.getAnimation().setAnimationListener(null);
				background.setAnimation(null);
			}
		}
		
		if (play != null) {
			play.setOnClickListener(null);
			play = null;
		}
		if (back != null) {
			if (back.getAnimation() != null) {
				back.getAnimation().setAnimationListener(null);
				back.setAnimation(null);
			}
			back.setOnClickListener(null);
			back = null;
		}
		
		if (renderIconView != null) {
			if (renderIconView.getLayoutAnimation() != null) {
				if (renderIconView.getLayoutAnimation().getAnimation() != null) {
					renderIconView.getLayoutAnimation().getAnimation().setAnimationListener(null);
				}
				renderIconView.setLayoutAnimation(null);
			}
			layout.removeView(renderIconView);

	        renderIconView.removeAllViews();
	        renderIconView.recycle();
	        renderIconView = null;
		}
		
		if (layout != null) {
			if (layout.getParent() != null) {
				ViewGroup parent = (ViewGroup)layout.getParent();
				parent.removeView(layout);
			}
			layout = null;
		}
		
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		
		if (getView() != null && getView().getParent() != null) {
	        ViewGroup parent = (ViewGroup)getView().getParent();
	        parent.removeView(getView());
		}
	}
    
	private void buildControls() {
		back = (TouchHighlightImageButton) layout.findViewById(R.id.imageButtonZooTopBack);

		// The back button follows the same animated close path as the system back key.
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		play = (TouchHighlightImageButton) layout.findViewById(R.id.imageButtonZooTopPlay);
    	
		play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replays the question only when nothing is playing and a round with a valid
				// answer exists.
				if (! SoundPlayer.getInstance(getActivity()).isPlaying() &&
						(theChosenOne != null) && 
						(theChosenOne.getImageButton() != null) && 
						(theChosenOne.getImageButton().getItemData() != null)) {

					AnimalData data = theChosenOne.getImageButton().getItemData();
					// The condition passes when the question uses the spoken name, or when the
					// answer animal has its own sound; currentSoundIndex 0 plays the name.
					boolean answerIsAudio = (soundIndex != 0) && data.haveSound();
					if (answerIsAudio  || soundIndex == 0) {
						playSound(currentSoundIndex == 0 ? data.getSoundName() : data.getSound());

					}
				}
			}
		});
	}
	
    private void initializeBackground() {
		// Called from both onDataLoaded and onCreateView; only the second of the two calls does
		// the work.
		if (isViewCreated && isDataLoaded) {
			String levelName = getArguments().getString("levelName");
			int backgroundVolume = 85;
			if (Arrays.asList(new String[]{"level_colors", "level_numbers", "level_body"}).contains(levelName)) {
				backgroundVolume = 85;
			}
		
			BackgroundSoundPlayer.getInstance(getActivity()).setVolume(backgroundVolume);
			BackgroundSoundPlayer.getInstance(getActivity()).playBackgroundSound(level.getBackgroundSound());
			
			ImageView background = (ImageView) layout.findViewById(R.id.imageViewZooBaseBackground);
			
			// Recycles any previous bitmap before decoding a new one, in case this runs more than
			// once.
			if (this.backgroundBitmap != null) {
				this.backgroundBitmap.recycle();
				this.backgroundBitmap = null;
			}
			this.backgroundBitmap = BitmapUtil.createFromResource(getResources(), backgroundRes, R.dimen.background_height);
			background.setImageBitmap(this.backgroundBitmap);
			background.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_from_bottom));
			
			Animation translateFromTop = AnimationUtils.loadAnimation(getActivity(), R.anim.buttons_in);
			LayoutAnimationController topButtonsAnimController = new LayoutAnimationController(translateFromTop);

			// A delay of 1.0 makes each top button start its animation one full animation duration
			// after the previous one.
			topButtonsAnimController.setDelay(1.0f);

			LinearLayout topLayout = (LinearLayout) layout.findViewById(R.id.layout_ZooTop);
			topLayout.setVisibility(View.VISIBLE);
			topLayout.setLayoutAnimation(topButtonsAnimController);
			
			background.getAnimation().setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The first round starts only once the background has faded in, with
					// numOfFigures icons (2 at first).
					startGame(numOfFigures);
				}
			});
			
		}
    }
    
	/**
	 * Starts the game
	 * @param numOfItems - the number of images that should be shown
	 */
	private void startGame(byte numOfItems) {
		// Draws numOfItems distinct animals. Example with pool A, B, C and rounds of 2: round one
		// draws B then C, leaving A; round two draws A, the pool empties and is refilled with A,
		// B, C, and a second A is redrawn because tmp already holds it.
		ArrayList<AnimalData> tmp = new ArrayList<AnimalData>();
		AnimalData item;
		Random rnd = new Random();
		// Always 0 here, so questions use the spoken name and draws come from mItems.
		soundIndex = 0;
		// this loop will add items from mItems when numOfItems is >0
		for (byte i = 0; i< numOfItems; i++) {
				do {
					if (soundIndex == 1) {
						item = mItemsWithSound.remove(rnd.nextInt(mItemsWithSound.size()));
						usedWithSound.add(item);
						// if the mItemsWithSound list is empty, it
						// will be refilled with its used items.
						if (mItemsWithSound.size() <= 0) {
							mItemsWithSound.addAll(usedWithSound);
							usedWithSound.clear();
						}
					} else {
						// items will be removed from mItems,
						// and added to the used list.
						item = mItems.remove(rnd.nextInt(mItems.size()));
						used.add(item);
						// if the mItems list is empty, it will
						// be refilled with its used items.
						if (mItems.size() <= 0) {
							mItems.addAll(used);
							used.clear();
						}
					}
				} while(tmp.contains(item));
				tmp.add(item);
		}
		
		displayedIcons = new ArrayList<FigureIcon>();
		
		// add the items
		currentItems.clear();
		currentItems.addAll(tmp);
		
		// The previous round's icon view is unhooked and recycled the same way as in onDestroyView
		// before a new one replaces it.
		if (renderIconView != null) {
			if (renderIconView.getLayoutAnimation() != null) {
				if (renderIconView.getLayoutAnimation().getAnimation() != null) {
					renderIconView.getLayoutAnimation().getAnimation().setAnimationListener(null);
				}
				renderIconView.setLayoutAnimation(null);
			}
			layout.removeView(renderIconView);

	        renderIconView.removeAllViews();
	        renderIconView.recycle();
	        renderIconView = null;
		}

		// Merged multi-level rounds use the shared supertrivia base drawable instead of the first
		// level's base image.
		Bitmap baseImage = level.getBaseImage();
		if (this.isSuperTrivia) {
			baseImage = BitmapUtil.createFromResource(getResources(), R.drawable.base_supertrivia, R.dimen.base_height);
		}

		renderIconView = new RenderIconView(getActivity(), currentItems, baseImage, this, null);
		iconViewAnimationFinished = false;
		
		renderIconView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.fadeinfromtop_controller));
		// One animation instance serves every child, so count reaches getChildCount only when the
		// last icon has arrived; then the question sound plays and taps are unlocked.
		renderIconView.getLayoutAnimation().getAnimation().setAnimationListener(new AnimationListener() {
			int count = 0;

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				count++;
				
				if (count == renderIconView.getChildCount()) { // happens when all animation end.
					
					if ((soundIndex != 0 && theChosenOne.getImageButton().getItemData().haveSound()) || soundIndex == 0) {
						playSound(soundIndex == 0 ? theChosenOne.getImageButton().getItemData().getSoundName() :
								theChosenOne.getImageButton().getItemData().getSound());
					}
					
					iconViewAnimationFinished = true;
				}
				
			}
		});

		displayedIcons = renderIconView.getIcons();
		
		// The index range comes from currentItems, so displayedIcons must hold at least as many
		// icons as there are items.
		theChosenOne = displayedIcons.get(new Random(rnd.nextLong()).nextInt(currentItems.size()));
		
		layout.addView(renderIconView);
		// Puts the background button above the layout's other children, and then the icon view
		// above that button.
		button.bringToFront();
		
		renderIconView.removeView(renderIconView.button);
		renderIconView.bringToFront();
		
	}
	
	private void playSound(final SoundFile soundResId) {
		// Skipped while the fragment is detached or being removed, and while another sound plays,
		// so a replay never overlaps.
		if (isDetached() || isRemoving()) {
			return;
		}

		if (! SoundPlayer.getInstance(getActivity()).isPlaying()) {
			SoundPlayer.getInstance(getActivity()).playSound(soundResId);
		}
	}
	
	private void playSoundAndNotify(final SoundFile soundResId) {
		SoundPlayer.getInstance(getActivity()).playSoundAndNotify(soundResId);
	}
	
	private void playSoundAndNotify(final SoundFile soundResId, final SoundFile secondarySoundResId) {
		SoundPlayer.getInstance(getActivity()).playSound(soundResId, secondarySoundResId);
	}
	
	@Override
	public void onClick(View v) {
		// Ignores taps while a sound plays, while an answer is already being shown, or before the
		// icons have finished entering.
		if (SoundPlayer.getInstance(getActivity()).isPlaying() || !playFlag || !iconViewAnimationFinished) {
			return;
		}
		
		playFlag = false;
        // The translucent overlay covers the whole layout; the icon view is then raised above it
        // and both top buttons are disabled until the next round.
        dim = new ImageView(getActivity());
        dim.setImageDrawable(getResources().getDrawable(R.drawable.dim_shape));
        layout.addView(dim, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // keep the icons above the dim overlay
        renderIconView.bringToFront();
		back.setEnabled(false);
		play.setEnabled(false);
		
		// animate the correctly chosen icon
		renderIconView.highlightIcon(theChosenOne);

		nameBanner = new NameBanner(getActivity());
		nameBanner.setName(theChosenOne.getImageButton().getItemData().getName());
		nameBanner.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.table_in));
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		layout.addView(nameBanner, params);
		
		SoundFile secondarySoundResId = null;
		
		// the secondary sound is the one that was not used as the question
		if ((soundIndex == 0 && theChosenOne.getImageButton().getItemData().haveSound()) || soundIndex != 0) {
			
			if (soundIndex == 0) {
					secondarySoundResId = theChosenOne.getImageButton().getItemData().getSound();
			} else {
				secondarySoundResId = theChosenOne.getImageButton().getItemData().getSoundName();
			}
		}
		
		// Registered here so onAllSoundsFinished runs once the answer sounds end and the next
		// round can begin.
		SoundPlayer.getInstance(getActivity()).setSoundPlayerListener(this);
		
		// The cast requires this listener to be attached only to AnimalImageButton views.
		AnimalImageButton btn = (AnimalImageButton) v;
		
		if (theChosenOne.getImageButton().getItemData().haveImageAlt()) {
			theChosenOne.getImageButton().displayAlternativeImage();
		}
		
		// The answer is judged by comparing the tapped button's item data with the answer's item
		// data.
		if (btn.getItemData().equals(theChosenOne.getImageButton().getItemData())) {
			streak++;
			
			ZooSuccess success = ZooSuccess.RESPONSE_OK;
			int successSoundResId = R.raw.sonido_resp_ok_1;
			
			// Example: a third correct answer in a row with 2 icons raises numOfFigures to 3,
			// shows LEVEL_UP_3 and plays the ok chime then the level-up sound; at 5 icons the
			// streak only gives RESPONSE_OK and the chime.
			if(streak == 3) { 
				
				streak = 0; // reset the streak
				
				if (numOfFigures < MAXIMUM_NUMBER_OF_FIGURES) {
					numOfFigures++;
					switch (numOfFigures) {
					case 3:
						success = ZooSuccess.LEVEL_UP_3;
						successSoundResId = R.raw.zoolevelup_3;
						break;
					case 4:
						success = ZooSuccess.LEVEL_UP_4;
						successSoundResId = R.raw.zoolevelup_4;
						break;
					case 5:
						success = ZooSuccess.LEVEL_UP_5;
						successSoundResId = R.raw.zoolevelup_5;
						break;
					}
				}

				renderIconView.addSuccessImage(success);
				
				if (successSoundResId != R.raw.sonido_resp_ok_1) {
					playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), R.raw.sonido_resp_ok_1), SoundPlayer.getFileFromRes(getActivity(), successSoundResId, true));
				} else {
					playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), R.raw.sonido_resp_ok_1));
				}
			} else {
				renderIconView.addSuccessImage(success);
				
				// An ordinary correct answer plays the animal's other sound, if any, before the
				// success chime.
				if (secondarySoundResId != null) {
					playSoundAndNotify(secondarySoundResId, SoundPlayer.getFileFromRes(getActivity(), successSoundResId));
				} else {
					playSoundAndNotify(SoundPlayer.getFileFromRes(getActivity(), successSoundResId));
				}
			}
		} else {
			renderIconView.addHighlightArrow();
			
			// In currentSoundIndex 1 mode a different wrong-answer file is used, passed with the
			// extra true argument.
			SoundFile wrongSound = SoundPlayer.getFileFromRes(getActivity(), (currentSoundIndex == 1 ? R.raw.zoo_wrongprefix : R.raw.sonido_resp_nok_1), (currentSoundIndex == 1 ? true : false));
			if (secondarySoundResId != null) {
				playSoundAndNotify(wrongSound, secondarySoundResId);
			} else {
				playSoundAndNotify(wrongSound);
			}
			
			// A wrong answer resets the streak and removes one icon, never going below 2; for
			// example 4 icons become 3.
			streak = 0;
			if (numOfFigures > INITIAL_NUMBER_OF_FIGURES) {
				numOfFigures--;
			}
		}
		
	}

	@Override
	public void onStop() {
		if (getActivity() !=null) {
			SoundPlayer.getInstance(getActivity()).releasePlayer();
			// Called directly after releasing the player, without waiting for a playback callback,
			// so an open answer overlay is cleared and the next round is prepared.
			onAllSoundsFinished();
		}
		super.onStop();
	}

	@Override
	public boolean onBackPressed() {
	    MainActivity activity = (MainActivity) getActivity(); 
		if(activity != null) {
			back.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_out));
			back.getAnimation().setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {

					back.setVisibility(View.INVISIBLE);
			    	handleClose(true);
				}
			});
		}
		return true;		
	}
	
	private void handleClose(boolean shouldClose) {
		// shouldEnd keeps the request alive: while paused nothing is popped, and onResume calls
		// this again to finish.
		if (shouldEnd || shouldClose) {
			shouldEnd = true;
			if (! isPaused) {
				// Releasing media player resources		
				if (player != null) {
				    player.stop();
				    player.release();
				}
				MainActivity activity = (MainActivity) getActivity();
				SoundPlayer.getInstance(getActivity()).releasePlayer();
				activity.listener = null;
				activity.getSupportFragmentManager().popBackStack();
				
				// Cleared once the back stack is popped, so a later onResume does not close again.
				shouldEnd = false;
			}
		}
	}

	@Override
	public void onAllSoundsFinished() {
		try {
			if (nameBanner != null) {
				layout.removeView(nameBanner);
			}
			if (dim != null) {
				layout.removeView(dim);	
			}
			
			if (nameBanner != null || dim != null) {
				back.setEnabled(true);
				play.setEnabled(true);
				
				startGame(numOfFigures);
				playFlag = true;
				nameBanner = null;
				dim = null;
			}
		} catch(Exception e) {
			// Any exception in tearing down the overlay or starting the round is logged instead of
			// being thrown to the caller.
			Log.d("ZooFragment", "Exception on postDelayed", e);
		}
	}

}
