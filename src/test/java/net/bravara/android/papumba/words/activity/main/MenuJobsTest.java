/*
 * Drives the app's main menu past its first screen through AppHost: each test serves a fresh host,
 * starts the app and skips the tutorial, then taps, holds and presses Back as a user would,
 * checking which fragments show, what preferences and purchases hold, and whether the activity
 * finishes. The helpers share the host and the menu fragment that startOnMenu looks up, so
 * startOnMenu must run before tapKitchen, answerGate or any use of menu. tapKitchen opens the shop
 * popup and answerGate then answers the adult gate that its first row opens. hold waits in real
 * time with frames paused, and the last test reads the hold button's timer field by reflection in
 * the same way.
 */
package net.bravara.android.papumba.words.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import net.bravara.android.papumba.words.AppHost;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.dialog.ExitApplicationDialog;
import net.bravara.android.papumba.words.fragment.AdultGatePopupFragment;
import net.bravara.android.papumba.words.fragment.BuyAnimalShopPopupFragment;
import net.bravara.android.papumba.words.fragment.InappCheckPopup;
import net.bravara.android.papumba.words.fragment.RatePopup;
import net.bravara.android.papumba.words.fragment.StartupTutorialFragment;
import net.bravara.android.papumba.words.fragment.forparent.ForParentSliderFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.MD5Helper;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.util.billing.IabHelper;
import net.bravara.android.papumba.words.view.HoldButtonView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The menu's jobs past the start: the shop and its gate, For Parents, the exit and rating. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	/**
	 * A new host for each test, served in serve and stopped in stop.
	 */
	private AppHost host;
	/**
	 * Set only by startOnMenu; it stays null in any test that never calls it.
	 */
	private MenuSliderFragment menu;

	@Before
	public void serve() throws Exception {
		// Serving comes before each test body, so tests can seed shared preferences before they
		// start the app.
		host = new AppHost().serve();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Starts the app and skips the first run's tutorial, as a user would. */
	private void startOnMenu() {
		// Unlike MenuStartTest's first test, this goes through host.start, so the intro is handled
		// by the host.
		host.start();
		// Assumes a first run: with no tutorial fragment the lookup gives null and this line
		// throws.
		host.fragment(StartupTutorialFragment.class).getView().findViewById(R.id.tutorial_skip).performClick();
		// Idling lets the skip's pending work run, so the menu fragment is in place when it is
		// looked up.
		host.idle();
		menu = host.fragment(MenuSliderFragment.class);
	}

	private boolean shown(Class<? extends Fragment> type) {
		// A fragment that is absent, or added but not visible, counts as not shown.
		Fragment fragment = host.fragment(type);
		return fragment != null && fragment.isVisible();
	}

	/**
	 * Presses the button for its two seconds of real time, while the app's clock stands (frames,
	 * which Robolectric otherwise runs by moving the clock on, wait).
	 */
	private static void hold(View button, Callable<Boolean> done) throws Exception {
		// With the choreographer paused, idling the main looper does not move frames on, so only
		// the real sleeps advance the hold.
		ShadowChoreographer.setPaused(true);
		try {
			// A single down event at (1, 1) starts the hold; no move events follow.
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			// At most 100 waits of 100 ms, about ten seconds; done is checked before each wait, so
			// a hold already complete stops at once.
			for (int i = 0; i < 100 && !done.call(); i++) {
				Thread.sleep(100);
				// Each turn runs whatever the button's timer has posted to the main thread, which
				// is how done can become true.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The up event is sent whether or not done turned true.
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		} finally {
			// Restored in finally so a throwing condition does not leave frames paused for the
			// rest of the test.
			ShadowChoreographer.setPaused(false);
		}
		// Checked after the release and unpause, so a timed-out hold fails here with frames
		// running again.
		assertTrue(done.call());
	}

	/** Taps the first premium item: the kitchen, on page 5. */
	private void tapKitchen() {
		// Five right-arrow clicks from page 0 reach page 5, so this assumes the pager is on its
		// first page.
		for (int page = 0; page < 5; page++) {
			menu.getView().findViewById(R.id.pager_indicator_right).performClick();
		}
		// Idling lets the pager settle so page 5's fragment and list exist before they are read.
		host.idle();
		ListView items = (ListView) MenuStartTest.page(menu, 5).getView().findViewById(android.R.id.list);
		// Row 0 of page 5 is the kitchen item.
		items.getChildAt(0).findViewById(R.id.itemButton).performClick();
		host.idle();
	}

	/** Opens the adult gate on the shop's first row and answers its sum rightly or not. */
	private void answerGate(boolean rightly) {
		// Needs the shop popup that tapKitchen opened.
		ListView shop = (ListView) host.fragment(BuyAnimalShopPopupFragment.class).getView().findViewById(R.id.buy_animals);
		// The shop lists six rows; only the first is tapped.
		assertEquals(6, shop.getAdapter().getCount());
		shop.performItemClick(shop.getChildAt(0), 0, 0);
		host.idle();
		View gate = host.fragment(AdultGatePopupFragment.class).getView();
		// The question is read as three space-separated tokens, operand, operator, operand; "7 -
		// 3" gives a = 7, b = 3 and answer 4, and any operator other than + or - is taken as
		// multiplication.
		String[] sum = ((TextView) gate.findViewById(R.id.question)).getText().toString().split(" ");
		int a = Integer.parseInt(sum[0]), b = Integer.parseInt(sum[2]);
		int answer = sum[1].equals("+") ? a + b : sum[1].equals("-") ? a - b : a * b;
		// When rightly is true the first option equal to the answer is clicked, otherwise the
		// first one that differs; if none fits, nothing is clicked.
		for (int option : new int[] {R.id.option_0, R.id.option_1, R.id.option_2, R.id.option_3}) {
			TextView button = (TextView) gate.findViewById(option);
			if (button.getText().toString().equals(Integer.toString(answer)) == rightly) {
				button.performClick();
				break;
			}
		}
		host.idle();
	}

	/**
	 * Covers a wrong gate answer, a right one that buys nothing, and an exit on the third launch
	 * that waits for the rating popup.
	 */
	@Test
	public void premiumItemLeadsThroughShopAndGateToAnUnpaidPurchaseAndExitAsksForARating() throws Exception {
		// The third launch: AppRater asks for a rating on the way out.
		host.app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 2).commit();
		// The seeded launch count is written before start so the app reads it on this launch.
		startOnMenu();

		tapKitchen();
		assertTrue(shown(BuyAnimalShopPopupFragment.class));
		answerGate(false);
		// A wrong answer closes the gate and the shop together, and the menu pager goes back to
		// page 0.
		assertEquals("MenuSliderFragment", host.visibleFragments());
		assertEquals(0, ((ViewPager) menu.getView().findViewById(R.id.pager)).getCurrentItem());

		tapKitchen();
		// The pager is on page 0 again, so tapKitchen's five clicks land on page 5 once more.
		answerGate(true);
		// The billing stand-in answers unpaid: nothing unlocks, nothing downloads, no error shows.
		assertEquals("MenuSliderFragment", host.visibleFragments());
		// The level stays unavailable and its row keeps the lock image.
		assertFalse(PurchasesManager.getInstance(host.app).isLevelHabilited("level_kitchen"));
		ListView items = (ListView) MenuStartTest.page(menu, 5).getView().findViewById(android.R.id.list);
		assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.itemLock).getVisibility());

		// Back on the menu opens the exit dialog, whose yes is clicked next.
		host.activity.onBackPressed();
		((ExitApplicationDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.yes).performClick();
		host.idle();
		assertTrue(shown(RatePopup.class));
		// The rating popup holds the finish back until it is answered.
		assertFalse(host.activity.isFinishing());
		host.fragment(RatePopup.class).getView().findViewById(R.id.later).performClick();
		assertTrue(host.activity.isFinishing());
		// The launch count reads 2 once Later is tapped.
		assertEquals(2, host.app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
	}

	/**
	 * Tapping yes on the rating popup with no activity to take the store intent must still finish
	 * the activity.
	 */
	@Test
	public void rateOnADeviceWithNoStoreAppStillCloses() throws Exception {
		host.app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 2).commit();
		startOnMenu();
		// With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
		// when no activity resolves the intent.
		shadowOf(host.app).checkActivities(true);
		host.activity.onBackPressed();
		((ExitApplicationDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.yes).performClick();
		host.idle();
		host.fragment(RatePopup.class).getView().findViewById(R.id.yes).performClick();
		assertTrue(host.activity.isFinishing());
	}

	/**
	 * Opens For Parents with a hold, then checks the music switch, the purchase restore and kids
	 * mode's effect on the shop.
	 */
	@Test
	public void forParentsRestoresPurchasesSwitchesMusicAndKidsMode() throws Exception {
		startOnMenu();
		View parentsButton = menu.getView().findViewById(R.id.parents_button);
		// For Parents opens only on a hold of the parents button, not on a click.
		hold(parentsButton, () -> shown(ForParentSliderFragment.class));
		Fragment parents = host.fragment(ForParentSliderFragment.class);
		ViewPager pages = (ViewPager) parents.getView().findViewById(R.id.pager);
		// Page 1 carries the music and restore-purchases buttons.
		pages.setCurrentItem(1);
		host.idle();
		// FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, which is
		// how page 1's view is reached.
		View page1 = parents.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();

		BackgroundSoundPlayer music = BackgroundSoundPlayer.getInstance(host.app);
		SharedPreferences general = host.app.getSharedPreferences("GeneralPreferences", 0);
		page1.findViewById(R.id.imageButtonOptionsMenuMusicButton).performClick();
		// The first click mutes: the player stops and the Mute preference is stored as true.
		assertTrue(music.isMuted() && !music.isPlaying() && general.getBoolean("Mute", false));
		page1.findViewById(R.id.imageButtonOptionsMenuMusicButton).performClick();
		// The second click unmutes; idling before the checks lets the music start again.
		host.idle();
		assertFalse(music.isMuted());
		assertFalse(general.getBoolean("Mute", true));
		assertTrue(music.isPlaying());

		// A purchase made elsewhere comes back through the inventory check.
		IabHelper.recordPurchaseForTest("kitchen", MD5Helper.MD5("level_kitchen"));
		// Executing pending transactions makes the check popup visible before the looper runs the
		// inventory check.
		page1.findViewById(R.id.button_purchase).performClick();
		host.activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(shown(InappCheckPopup.class));
		// Once idle, the check is done: the popup is gone, For Parents shows again and the
		// recorded level is unlocked.
		host.idle();
		assertFalse(shown(InappCheckPopup.class));
		assertTrue(shown(ForParentSliderFragment.class));
		assertTrue(PurchasesManager.getInstance(host.app).isLevelHabilited("level_kitchen"));

		// Kids mode: the shop is kept for a parent's hold, which turns kids mode off.
		pages.setCurrentItem(0);
		host.idle();
		// Page 0's on button turns kids mode on.
		parents.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView()
				.findViewById(R.id.button_on).performClick();
		// Back closes For Parents and returns to the menu.
		host.activity.onBackPressed();
		host.idle();
		assertEquals("MenuSliderFragment", host.visibleFragments());
		assertTrue(general.getBoolean(MainActivity.KIDS_MODE_ACTIVATED, false));
		// In kids mode the shop button shows a notice and opens no shop.
		menu.getView().findViewById(R.id.shop_button).performClick();
		assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.kids_mode_notif).getVisibility());
		assertNull(host.fragment(BuyAnimalShopPopupFragment.class));
		// A hold on the parents button opens the shop and clears the kids mode flag.
		hold(parentsButton, () -> shown(BuyAnimalShopPopupFragment.class));
		assertFalse(general.getBoolean(MainActivity.KIDS_MODE_ACTIVATED, true));
	}

	/**
	 * A purchase recorded before the gate is answered unlocks the level and hides the lock of the
	 * row already on screen.
	 */
	@Test
	public void aPurchaseUnlocksTheRowItWasBoughtFrom() throws Exception {
		startOnMenu();
		tapKitchen();
		// The lock view is kept across the purchase, so the final check reads this same view after
		// the change.
		View lock = ((ListView) MenuStartTest.page(menu, 5).getView().findViewById(android.R.id.list)).getChildAt(0)
				.findViewById(R.id.itemLock);
		assertEquals(View.VISIBLE, lock.getVisibility());
		// Recorded before the gate so it is in place when the purchase flow runs.
		IabHelper.recordPurchaseForTest("kitchen", "");
		answerGate(true);
		assertTrue(PurchasesManager.getInstance(host.app).isLevelHabilited("level_kitchen"));
		assertEquals(View.INVISIBLE, lock.getVisibility());
	}

	/** A language's own text sizes are pixels: a dense screen scales them once, not twice. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void aLanguagesTextSizesAreScaledOnce() throws Exception {
		// The xhdpi qualifier gives a density of 2, which getDimension applies once.
		startOnMenu();
		Resources res = host.app.getResources();
		// Russian is set before For Parents opens, so its pages are built with the Russian sizes.
		LanguageManager.getInstance(host.app).setLanguage("ru_RU");
		hold(menu.getView().findViewById(R.id.parents_button), () -> shown(ForParentSliderFragment.class));
		Fragment parents = host.fragment(ForParentSliderFragment.class);
		host.idle();
		// getDimension already returns pixels at density 2; a size scaled a second time would be
		// twice this and fail the zero-tolerance check.
		assertEquals(res.getDimension(R.dimen.go_to_store_title_ru), ((TextView) parents.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.goToMarketText)).getTextSize(), 0);
		((ViewPager) parents.getView().findViewById(R.id.pager)).setCurrentItem(2);
		// Page 2 holds the about-us text, checked the same way.
		host.idle();
		assertEquals(res.getDimension(R.dimen.about_us_text_size_ru), ((TextView) parents.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.aboutUsTextView)).getTextSize(), 0);

		// Hindi is set while For Parents is open, so the exit dialog opened after it uses the
		// Hindi size.
		LanguageManager.getInstance(host.app).setLanguage("hi_IN");
		// The first Back closes For Parents, the second opens the exit dialog.
		host.activity.onBackPressed();
		host.idle();
		host.activity.onBackPressed();
		assertEquals(res.getDimension(R.dimen.exit_tittle_in),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.exit_title)).getTextSize(), 0);
	}

	/** A hold that completes just as its button is destroyed opens nothing, and nothing throws. */
	@Test
	public void aHoldCompletedAsItsButtonIsDestroyedOpensNothing() throws Exception {
		// Finishes a hold with no up event and destroys the button before the main looper runs the
		// listener's posted call.
		startOnMenu();
		HoldButtonView parentsButton = (HoldButtonView) menu.getView().findViewById(R.id.parents_button);
		// A down event alone starts the hold; no up follows.
		parentsButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// the timer is dropped once the hold is done and its listener's call posted
		for (int i = 0; i < 100 && ReflectionHelpers.getField(parentsButton, "timer") != null; i++) {
			Thread.sleep(100);
		}
		// Destroyed before the looper turns, so the queued call runs against a destroyed button.
		parentsButton.onDestroy();
		// Runs the queued call; neither it nor the destroy may open For Parents or throw.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown(ForParentSliderFragment.class));
	}
}
