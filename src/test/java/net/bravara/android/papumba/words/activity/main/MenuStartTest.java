/*
 * Follows a first run from launch to exit through AppHost and checks each screen it passes, with
 * one test for a device language that needs a choice first and one for the menu label's layout.
 * The first test builds MainActivity itself instead of calling host.start, so the intro video can
 * be seen and then ended through the VideoView's completion listener. It then waits with
 * host.until for the tutorial, checks the menu, the tutorial pages and the arrow that a locked row
 * shows, and finishes through the exit dialog. page is static and package-visible, so MenuJobsTest
 * reaches menu pages the same way.
 */
package net.bravara.android.papumba.words.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import net.bravara.android.papumba.words.AppHost;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.dialog.ExitApplicationDialog;
import net.bravara.android.papumba.words.fragment.SelectLanguageFragment;
import net.bravara.android.papumba.words.fragment.StartupTutorialFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.MenuBorderedTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start, as a first run meets it: intro video, splash, language, tutorial, menu and exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuStartTest {
	/**
	 * A new host for each test, served before it and stopped after.
	 */
	private AppHost host;

	@Before
	public void serve() throws Exception {
		host = new AppHost().serve();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Page n of the menu slider, as its pager made it. */
	static MenuListFragment page(MenuSliderFragment menu, int n) {
		// FragmentPagerAdapter tags pages as android:switcher:<pager id>:<position>; a page the
		// pager has not created yet gives null.
		return (MenuListFragment) menu.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n);
	}

	@Test
	public void firstRunPlaysVideoSplashMenuAndTutorialThenExits() throws Exception {
		// Building the activity here instead of calling host.start leaves the intro video in place
		// to check.
		host.controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Set by hand so the host's helpers such as idle and fragment work on this activity.
		host.activity = host.controller.get();
		host.idle();
		VideoView video = AppHost.find(host.activity.getWindow().getDecorView(), VideoView.class);
		// While the video plays, the main menu layout is not inflated yet.
		assertNull(host.activity.findViewById(R.id.layout_main_menu_base));
		// Calls the app's completion listener directly, as if the video had ended; the player
		// argument is null.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Runs the pending transactions so the splash is visible at once, before any idle.
		host.activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals("SplashScreenFragment", host.visibleFragments());
		// Waits through the splash until the tutorial appears.
		host.until(() -> host.fragment(StartupTutorialFragment.class) != null);

		// An English device needs no language screen: its language is chosen silently.
		assertNull(AppHost.find(host.activity.getWindow().getDecorView(), VideoView.class));
		// The current language is en_US without any choice screen having been added.
		assertNull(host.fragment(SelectLanguageFragment.class));
		assertEquals("en_US", LanguageManager.getInstance(host.app).getCurrentLanguage());
		MenuSliderFragment menu = host.fragment(MenuSliderFragment.class);
		// The menu pager holds 11 pages, 0 to 10.
		assertEquals(11, ((ViewPager) menu.getView().findViewById(R.id.pager)).getAdapter().getCount());
		// Background music is already playing under the tutorial.
		assertTrue(BackgroundSoundPlayer.getInstance(host.app).isPlaying());

		View tutorial = host.fragment(StartupTutorialFragment.class).getView();
		ViewPager tutorialPages = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
		// Four tutorial pages; the right arrow moves from page 0 to page 1 without an idle.
		assertEquals(4, tutorialPages.getAdapter().getCount());
		tutorial.findViewById(R.id.pager_indicator_right).performClick();
		assertEquals(1, tutorialPages.getCurrentItem());
		tutorial.findViewById(R.id.tutorial_skip).performClick();
		host.idle();
		// Skip leaves only the menu visible.
		assertEquals("MenuSliderFragment", host.visibleFragments());

		// The colours' trivia is locked on a first run: an arrow points at the current level.
		ViewGroup base = (ViewGroup) host.activity.findViewById(R.id.layout_main_menu_base);
		// Counted before the tap so the arrow is found as the one child added.
		int views = base.getChildCount();
		ListView colours = (ListView) page(menu, 0).getView().findViewById(android.R.id.list);
		// Row 1 of the colours page is locked on a first run.
		colours.getChildAt(1).findViewById(R.id.itemButton).performClick();
		assertEquals(views + 1, base.getChildCount());
		View arrow = base.getChildAt(base.getChildCount() - 1);
		assertTrue(arrow instanceof ImageView);
		// getCreatedFromResId tells which drawable resource the arrow's image came from.
		assertEquals(R.drawable.zoo_wrong, shadowOf(((ImageView) arrow).getDrawable()).getCreatedFromResId());
		// It stands beside the row the code highlights, the list's first. The screen is laid out as
		// a frame does, but by hand: a turn of the looper runs the arrow's whole animation, which
		// removes it.
		View root = host.activity.getWindow().getDecorView();
		// Measured at its present size exactly and laid out in place, so screen positions are
		// current without turning the looper.
		root.measure(MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(root.getHeight(), MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		int[] arrowAt = new int[2];
		int[] rowAt = new int[2];
		arrow.getLocationOnScreen(arrowAt);
		colours.getChildAt(0).getLocationOnScreen(rowAt);
		// The arrow's vertical middle must fall within row 0: a row at y 100 with height 80
		// accepts a middle from 100 to 179.
		int middle = arrowAt[1] + arrow.getHeight() / 2;
		assertTrue(middle + " beside " + rowAt[1],
				rowAt[1] <= middle && middle < rowAt[1] + colours.getChildAt(0).getHeight());

		// Back on the menu asks; on a first launch AppRater asks for no rating, so yes finishes.
		host.activity.onBackPressed();
		// The latest dialog is the exit dialog that Back just opened.
		ExitApplicationDialog exit = (ExitApplicationDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.yes).performClick();
		// With no rating asked on a first launch, yes finishes the activity at once.
		assertTrue(host.activity.isFinishing());
	}

	/**
	 * With a Russian device locale the app shows the language choice first, and the current
	 * language reads "default" until one is picked.
	 */
	@Test
	@Config(qualifiers = "ru-rRU")
	public void aDeviceInAnotherLanguageChoosesOneFirst() throws Exception {
		host.start();
		host.until(() -> host.fragment(SelectLanguageFragment.class) != null);
		assertEquals("default", LanguageManager.getInstance(host.app).getCurrentLanguage());
		View choice = host.fragment(SelectLanguageFragment.class).getView();
		// The menu is already added but hidden behind the language choice.
		assertFalse(host.fragment(MenuSliderFragment.class).isVisible());

		// Clicking the language field opens an AlertDialog with the languages as a list.
		choice.findViewById(R.id.language_list).performClick();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = list.getListView();
		int spanish = 0;
		// Finds es_MX by its code rather than by position in the list.
		while (!((LanguageManager.Language) rows.getAdapter().getItem(spanish)).code.equals("es_MX")) {
			spanish++;
		}
		// performItemClick with a null view picks the row at that position.
		rows.performItemClick(null, spanish, spanish);
		// Select confirms the picked language and lets the start go on to the tutorial.
		choice.findViewById(R.id.select).performClick();
		host.until(() -> host.fragment(StartupTutorialFragment.class) != null);

		assertNull(host.fragment(SelectLanguageFragment.class));
		assertTrue(host.fragment(MenuSliderFragment.class).isVisible());
		// Once chosen, es_MX replaces "default" and the choice screen is removed.
		assertEquals("es_MX", LanguageManager.getInstance(host.app).getCurrentLanguage());
	}

	/** A menu label keeps the gravity its layout gives, and its fill widens with its outline. */
	@Test
	public void aMenuLabelKeepsItsLayoutsGravityAndWidensBothItsLayouts() {
		// The attribute set gives center gravity as a layout would.
		MenuBorderedTextView label = new MenuBorderedTextView(host.app,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.gravity, "center").build());
		label.setText("COLOURS");
		// Measured at 200 and then at 300 wide, so the second pass must rebuild both layouts for
		// the wider width.
		label.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
		label.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
		// Both layouts are private fields, read by reflection.
		Layout outline = ReflectionHelpers.getField(label, "shadowLayout");
		Layout fill = ReflectionHelpers.getField(label, "textLayout");
		assertEquals(Layout.Alignment.ALIGN_CENTER, fill.getAlignment());
		// The fill keeps center alignment and ends as wide as the outline.
		assertEquals(outline.getWidth(), fill.getWidth());
	}
}
