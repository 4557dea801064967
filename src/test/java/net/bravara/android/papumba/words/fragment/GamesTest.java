/*
 * Opens the free levels' museum, zoo and memotest from the menu and plays them as a child would,
 * judging progress mostly by which raw sound entries play and in what order. setUp records every
 * sound the app plays into played, marks the tutorial as seen so the menu shows directly, and
 * waits for it. entry maps a SoundFile to its raw resource name by start offset, filling a map
 * from R.raw on first use. hears and round take played.size() before acting and then wait, drawing
 * the window on each turn, until the expected names follow that mark in order and the SoundPlayer
 * is silent. Two tests build a view alone and attach it twice.
 */
package net.bravara.android.papumba.words.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.bravara.android.papumba.words.AppHost;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.data.MemotestItem;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.papumba.words.fragment.museum.MuseumFragment;
import net.bravara.android.papumba.words.fragment.zoo.ZooFragment;
import net.bravara.android.papumba.words.util.LevelManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.util.SoundPlayer;
import net.bravara.android.papumba.words.view.AnimalImageButton;
import net.bravara.android.papumba.words.view.CardView;
import net.bravara.android.papumba.words.view.FigureIcon;
import net.bravara.android.papumba.words.view.MemotestBorderedTextView;
import net.bravara.android.papumba.words.view.MemotestStarSlider;
import net.bravara.android.papumba.words.view.MemotestSuccessPopup.StarLevel;
import net.bravara.android.papumba.words.view.NameBanner;
import net.bravara.android.papumba.words.view.RenderIconView;
import net.bravara.android.papumba.words.view.ZooSuccessView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The museum, the zoo and the memotest of the free levels, opened from the menu and played as a
 * child does. The app picks en_US, a native language, once the splash ends, so its spoken sounds
 * are raw resources, told apart by their entry names.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	/**
	 * Level names as stored in a game's levelName argument; the all-levels games join several with
	 * '|'.
	 */
	private static final String COLORS = "level_colors";
	private static final String ANIMALS = "level_animals";

	private AppHost host;
	/**
	 * The list host.recordSounds returns; an index into it marks where each step began.
	 */
	private List<String> played;
	/**
	 * Start offset to raw entry name, filled on the first call to entry.
	 */
	private final Map<Long, String> entries = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		host = new AppHost().serve();
		// Recording starts before the app does, so the museum test can count its first sounds from
		// index 0.
		played = host.recordSounds();
		// The startup tutorial marks itself seen this way once it has shown.
		host.app.getSharedPreferences("GeneralPreferences", 0).edit().putBoolean("HighlightShownV2update", true).commit();
		// The tutorial flag is written before start so the menu comes up without it.
		host.start();
		until(() -> host.fragment(MenuSliderFragment.class).isVisible());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void museumPlaysEachWordAndItsThirdPageUnlocksTheTopicsGames() throws Exception {
		// Page 2, row 0 is the animals museum.
		openFromMenu(2, 0);
		MuseumFragment museum = host.fragment(MuseumFragment.class);
		// Waits for the first page, the pig's sound then its name since index 0, and silence.
		until(() -> page(museum) != null && playedSince(0, "animals_pig_sound", "animals_pig_name") && quiet());
		// a tap: the item's sound and feature, then the next page
		hears(() -> tap(page(museum)), "animals_pig_sound", "animals_pig_f1", "animals_cow_sound", "animals_cow_name");
		// Tapping the name banner plays the current item's name alone.
		hears(() -> AppHost.find(museum.getView(), NameBanner.class).findViewById(R.id.table_name).performClick(), "animals_cow_name");
		// The animals trivia is still locked on the second page.
		assertFalse(PurchasesManager.getInstance(host.app).isLevelUnlocked(LevelManager.LEVEL_NUMBER_ANIMALS_TRIV));
		// Sliding on to the third page plays the horse's sound and name and unlocks the trivia.
		hears(() -> museum.getView().findViewById(R.id.button_render1_slideright).performClick(), "animals_horse_sound", "animals_horse_name");
		assertTrue(PurchasesManager.getInstance(host.app).isLevelUnlocked(LevelManager.LEVEL_NUMBER_ANIMALS_TRIV));

		museum.getView().findViewById(R.id.imageButtonRenderTopBack).performClick();
		until(() -> host.fragment(MenuSliderFragment.class).isVisible());
		// Page 2, row 1 is the animals zoo, opened for the animals level.
		openFromMenu(2, 1);
		assertEquals(ANIMALS, host.fragment(ZooFragment.class).getArguments().getString("levelName"));
	}

	@Test
	public void zooTellsRightFromWrongAndAddsAFigureAfterThreeRightAnswers() throws Exception {
		// Levelling colours up first lets its zoo, row 1 of page 0, open.
		LevelManager.getInstance(host.app).levelUp(LevelManager.LEVEL_NUMBER_COLORS);
		openFromMenu(0, 1);
		ZooFragment zoo = host.fragment(ZooFragment.class);
		// previous is null for the first round, so any round found counts as new.
		RenderIconView round = answer(zoo, null, true, "sonido_resp_ok_1");
		round = answer(zoo, round, false, "sonido_resp_nok_1");
		round = answer(zoo, round, true, "sonido_resp_ok_1");
		round = answer(zoo, round, true, "sonido_resp_ok_1");
		// Two icons after four answers.
		assertEquals(2, round.getIcons().size());
		// The fifth answer, the fourth right one and third in a row, also plays zoolevelup_3, and
		// the next round shows three icons instead of two.
		round = answer(zoo, round, true, "sonido_resp_ok_1", "zoolevelup_3");
		assertEquals(3, round(zoo, round).getIcons().size());
	}

	@Test
	public void memotestMatchesPairsKeepsTheRecordAndClosesOnTheDevicesBack() throws Exception {
		LevelManager.getInstance(host.app).levelUp(LevelManager.LEVEL_NUMBER_COLORS);
		openFromMenu(0, 2);
		Fragment memotest = host.fragment(MemotestFragment.class);
		GridView grid = AppHost.find(memotest.getView(), GridView.class);
		// Four cards: two pairs.
		until(() -> grid.getChildCount() == 4);
		// card 0, its pair, then the other pair
		int[] cards = {0, 0, 0, 0};
		for (int i = 1, other = 2; i < 4; i++) {
			// The card matching card 0 goes to cards[1], the others to cards[2] and cards[3];
			// images A, B, A, B give cards {0, 2, 1, 3}.
			cards[image(grid, i) == image(grid, 0) ? 1 : other++] = i;
		}
		// Two unmatched cards, which turn back face down once the wait ends.
		flip(grid, cards[0]);
		flip(grid, cards[2]);
		until(() -> !card(grid, cards[0]).isShowingFront() && !card(grid, cards[2]).isShowingFront());

		flip(grid, cards[0]);
		// The second card of a pair plays memotest_available and both stay face up.
		hears(() -> flip(grid, cards[1]), "memotest_available");
		assertTrue(card(grid, cards[0]).isShowingFront() && card(grid, cards[1]).isShowingFront());
		// No record is stored before the game ends.
		assertEquals(0, LevelManager.getInstance(host.app).getLevelRecord(COLORS, 0));
		flip(grid, cards[2]);
		flip(grid, cards[3]);
		// three turns for two pairs: silver
		until(() -> LevelManager.getInstance(host.app).getLevelRecord(COLORS, 0) == LevelManager.RECORD_SILVER);

		// Issue 9: Back runs the memotest's own close, the button's exit first, and only then the pop.
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Right after Back the memotest is still resumed and its back button is animating: its own
		// close runs before the fragment goes.
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(memotest.isResumed());
		assertNotNull(memotest.getView().findViewById(R.id.imageButtonRenderTopBack).getAnimation());
		// Waits until the memotest is removed and the menu shows again.
		until(() -> !memotest.isAdded() && host.fragment(MenuSliderFragment.class).isVisible());
	}

	@Test
	public void allLevelsGamesMixTheUnlockedFreeLevels() throws Exception {
		// none unlocked yet: the first free level alone
		openFromMenu(10, 1);
		Fragment first = host.fragment(MemotestFragment.class);
		// With nothing levelled up, colours is the only level mixed in.
		assertEquals(Collections.singleton(COLORS), levels(first));
		first.getView().findViewById(R.id.imageButtonRenderTopBack).performClick();
		until(() -> !first.isAdded() && host.fragment(MenuSliderFragment.class).isVisible());

		// With both levelled up, the all-levels games mix colours and animals.
		LevelManager.getInstance(host.app).levelUp(LevelManager.LEVEL_NUMBER_COLORS);
		LevelManager.getInstance(host.app).levelUp(LevelManager.LEVEL_NUMBER_ANIMALS);
		openFromMenu(10, 0);
		ZooFragment zoo = host.fragment(ZooFragment.class);
		assertEquals(new HashSet<>(Arrays.asList(COLORS, ANIMALS)), levels(zoo));
		// One right answer, then the zoo is left by its own back button.
		answer(zoo, null, true, "sonido_resp_ok_1");
		zoo.getView().findViewById(R.id.imageButtonZooTopBack).performClick();
		until(() -> host.fragment(MenuSliderFragment.class).isVisible());

		openFromMenu(10, 1);
		MemotestFragment memotest = host.fragment(MemotestFragment.class);
		assertEquals(new HashSet<>(Arrays.asList(COLORS, ANIMALS)), levels(memotest));
		GridView grid = AppHost.find(memotest.getView(), GridView.class);
		until(() -> grid.getChildCount() == 4);
	}

	/** The zoo's success view, detached and attached again, still shows its picture. */
	@Test
	public void zooSuccessViewAttachedAgainStillShowsItsPicture() throws Exception {
		// Built on the activity rather than inflated from a layout.
		ZooSuccessView success = new ZooSuccessView(host.activity);
		// Attached, detached and attached again before it is used.
		attachedAgain(success);
		success.display(ZooSuccessView.ZooSuccess.RESPONSE_OK);
		assertNotNull(((ImageView) success.findViewById(R.id.button_image)).getDrawable());
	}

	/**
	 * The memotest's star bar, attached again, fills to silver though bronze's fill still runs; an
	 * outline may be white.
	 */
	@Test
	public void memotestStarsFillOnAfterAReattachAndAnOutlineMayBeWhite() throws Exception {
		MemotestStarSlider stars = new MemotestStarSlider(host.activity);
		attachedAgain(stars);
		ProgressBar bar = (ProgressBar) stars.findViewById(R.id.background_progress);
		// Bronze and then silver are asked for at once, so bronze's fill may still be running.
		stars.showStars(StarLevel.BRONCE, false);
		stars.showStars(StarLevel.SILVER, true);
		// Polls up to 100 times every 20 ms, about two seconds, for the bar to reach 66.
		for (int i = 0; i < 100 && bar.getProgress() < 66; i++) {
			Thread.sleep(20);
		}
		// A further 100 ms lets a fill still running finish, so the check reads the settled value.
		Thread.sleep(100);
		assertEquals(66, bar.getProgress());

		MemotestBorderedTextView text = new MemotestBorderedTextView(host.activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.textColor, "#FF0000FF").addAttribute(R.attr.borderColor, "#FFFFFFFF").build());
		// A blue text colour with a white border colour leaves the first child's text white.
		assertEquals(Color.WHITE, ((TextView) text.getChildAt(0)).getCurrentTextColor());
	}

	/** Adds the view to the screen, takes it off and adds it again. */
	private void attachedAgain(View view) {
		ViewGroup content = (ViewGroup) host.activity.findViewById(android.R.id.content);
		// Adds, removes and adds again, so the view is attached a second time.
		content.addView(view);
		content.removeView(view);
		content.addView(view);
	}

	/** Waits as AppHost.until does, the window being drawn on each turn as a display would. */
	private void until(Callable<Boolean> condition) throws Exception {
		// Draws the window before each check, so work that waits for a frame runs as time passes.
		host.until(() -> {
			host.draw();
			return condition.call();
		});
	}

	/** Turns the menu's pages with its arrows, then taps the row of the page's list. */
	private void openFromMenu(int page, int row) throws Exception {
		MenuSliderFragment slider = host.fragment(MenuSliderFragment.class);
		ViewPager pager = (ViewPager) slider.getView().findViewById(R.id.pager);
		// Goes right for 1 to 5 pages ahead and left otherwise; from page 0 to page 10, ahead is
		// 10, so it clicks left.
		while (pager.getCurrentItem() != page) {
			int ahead = page - pager.getCurrentItem();
			slider.getView().findViewById(ahead > 0 && ahead <= 5 ? R.id.pager_indicator_right : R.id.pager_indicator_left).performClick();
			host.idle();
		}
		// The page is found by FragmentPagerAdapter's android:switcher tag.
		ListView list = (ListView) slider.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(android.R.id.list);
		// Scrolls the list to the row, then waits until the row is laid out on screen.
		list.setSelection(row);
		until(() -> list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition());
		// Child views are indexed from the first visible row, so the offset is taken off.
		list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.itemButton).performClick();
		host.idle();
		// One more idle and draw, so the opened game's first frame has run.
		host.draw();
	}

	/** The zoo's round after the previous one, once its question has been asked. */
	private RenderIconView round(ZooFragment zoo, RenderIconView previous) throws Exception {
		// Taken before waiting, so only names played after this call make a round asked.
		int since = played.size();
		until(() -> {
			RenderIconView round = AppHost.find(zoo.getView(), RenderIconView.class);
			// Needs a different round object, one of its names played since the mark, and silence.
			return round != null && round != previous && asked(round, since) != null && quiet();
		});
		return AppHost.find(zoo.getView(), RenderIconView.class);
	}

	/** Taps the item the zoo names, or another one, and waits for the answer's sounds. */
	private RenderIconView answer(ZooFragment zoo, RenderIconView previous, boolean right, String... sounds) throws Exception {
		RenderIconView round = round(zoo, previous);
		// With a mark of 0, the named icon is the one whose name played most recently in the whole
		// record.
		AnimalImageButton named = asked(round, 0);
		AnimalImageButton tapped = named;
		for (FigureIcon icon : round.getIcons()) {
			// For a wrong answer the last icon other than the named one is tapped; for a right one
			// the named one.
			if (!right && icon.getImageButton() != named) {
				tapped = icon.getImageButton();
			}
		}
		// Waits for the given sounds in order after the tap, then returns the round that was
		// answered.
		hears(tapped::performClick, sounds);
		return round;
	}

	/** The icon whose spoken name was the last one played since the given count of plays. */
	private AnimalImageButton asked(RenderIconView round, int since) throws Exception {
		AnimalImageButton named = null;
		// Starting one before since lets a play at index since itself count.
		int at = since - 1;
		for (FigureIcon icon : round.getIcons()) {
			// lastIndexOf gives -1 for a name never played, which never beats at, as at is at
			// least -1.
			int last = played.lastIndexOf(entry(icon.getImageButton().getItemData().getSoundName()));
			if (last > at) {
				at = last;
				named = icon.getImageButton();
			}
		}
		return named;
	}

	private static AnimalImageButton page(MuseumFragment museum) {
		ViewPager pager = AppHost.find(museum.getView(), ViewPager.class);
		// Museum pages are tagged with their position, so the current one is found by the pager's
		// current item.
		View page = pager == null ? null : pager.findViewWithTag(pager.getCurrentItem());
		// The first icon's button of the current page, or null while no such page is built.
		return page instanceof RenderIconView ? ((RenderIconView) page).getIcons().get(0).getImageButton() : null;
	}

	private void tap(View view) {
		// A down and an up at (10, 10), 50 ms apart by their event times.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Does the action, then waits until these sounds have played in this order and all is quiet. */
	private void hears(Runnable action, String... sounds) throws Exception {
		// Counted before the action, so sounds that played earlier do not count.
		int since = played.size();
		action.run();
		until(() -> playedSince(since, sounds) && quiet());
	}

	private boolean quiet() {
		return !SoundPlayer.getInstance(host.app).isPlaying();
	}

	private boolean playedSince(int since, String... sounds) {
		// Checks that the sounds appear in this order from since on, other sounds between them
		// allowed: played [x, a, y, b] with since 0 holds for a, b but not for b, a.
		int at = since;
		for (String sound : sounds) {
			while (at < played.size() && !played.get(at).equals(sound)) {
				at++;
			}
			// The post-increment steps past the match, so a name listed twice needs two plays.
			if (at++ >= played.size()) {
				return false;
			}
		}
		return true;
	}

	/** The raw entry that a sound file of the app plays. */
	private String entry(SoundPlayer.SoundFile sound) throws Exception {
		// Built once: each raw resource is opened by its id and keyed by its file descriptor's
		// start offset.
		if (entries.isEmpty()) {
			for (Field raw : R.raw.class.getFields()) {
				entries.put(host.app.getResources().openRawResourceFd(raw.getInt(null)).getStartOffset(), raw.getName());
			}
		}
		// The sound file is opened before its offset is read; an offset matching no raw entry
		// gives null.
		sound.open();
		return entries.get(sound.getStartOffset());
	}

	private static CardView card(GridView grid, int position) {
		return (CardView) grid.getChildAt(position);
	}

	private static Object image(GridView grid, int position) {
		// The pairing compares these images with ==, so matching cards must return the same
		// object.
		return ((MemotestItem) grid.getAdapter().getItem(position)).getImage();
	}

	private void flip(GridView grid, int position) {
		// Each flip is followed by an idle so the card's click work has run.
		card(grid, position).performClick();
		host.idle();
	}

	private static HashSet<String> levels(Fragment game) {
		// Splits levelName on '|', escaped because split takes a regular expression.
		return new HashSet<>(Arrays.asList(game.getArguments().getString("levelName").split("\\|")));
	}
}
