/*
 * Drives the whole app through AppHost to check two download flows end to end: a purchased level
 * pack opened from the main menu, and a language picked on the for-parents screen. Each test
 * builds its own host, calls serve and then start, and tearDown stops it. The page and pick
 * helpers find the on-screen pieces the tests press. Success is judged by the progress text
 * reaching the localized download_completed string, by the request log of the served files, and by
 * the unpacked files found under MainActivity.getPackPath.
 */
package net.bravara.android.papumba.words.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import net.bravara.android.papumba.words.AppHost;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.fragment.DownloadingProgress;
import net.bravara.android.papumba.words.fragment.ErrorPopup;
import net.bravara.android.papumba.words.fragment.LanguageDownloadingProgress;
import net.bravara.android.papumba.words.fragment.SelectLanguageFragment;
import net.bravara.android.papumba.words.fragment.forparent.ForParentSliderFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.papumba.words.fragment.museum.MuseumFragment;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.MD5Helper;
import net.bravara.android.papumba.words.util.billing.IabHelper;
import net.bravara.android.papumba.words.widget.compat.SpinnerICS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	/** The menu page whose first entry is the level, as the pager holds it. */
	private MenuListFragment page(String level) {
		// Looks only at fragments whose view exists, so a page the pager has not built yet is
		// never matched. A page is picked by the levelName of the first MenuItem in its
		// "menuItems" argument list.
		for (Fragment f : host.fragment(MenuSliderFragment.class).getChildFragmentManager().getFragments()) {
			if (f instanceof MenuListFragment && f.getView() != null && level.equals(((MenuListFragment.MenuItem)
					f.getArguments().getParcelableArrayList("menuItems").get(0)).levelName)) {
				return (MenuListFragment) f;
			}
		}
		// Callers dereference the result straight away, so a page that is not there shows up as a
		// NullPointerException.
		return null;
	}

	/** Opens the language list on screen and picks the language. */
	private void pick(String code) {
		SpinnerICS spinner = (SpinnerICS) host.activity.findViewById(R.id.language_list);
		// The click opens the language choices as an AlertDialog, and the test reads that dialog
		// back through ShadowAlertDialog.
		spinner.performClick();
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		// Positions in the spinner and in the dialog's list line up, so the index of the matching
		// Language is the row that gets clicked. An unknown code clicks nothing.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((LanguageManager.Language) spinner.getItemAtPosition(i)).code.equals(code)) {
				list.performItemClick(null, i, i);
			}
		}
		// Runs the main-looper work that the selection posted before the caller looks for the next
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aBoughtPackDownloadsWithProgressAndItsMuseumOpensFromTheFiles() throws Exception {
		host = new AppHost().serve();
		// The purchase is recorded before start, so it is already in place when the activity comes
		// up.
		IabHelper.recordPurchaseForTest("kitchen", MD5Helper.MD5("level_kitchen"));
		host.start();
		// Pressing right_button on the level_colors page is what lets page("level_kitchen") find a
		// page with a view on the next line.
		page("level_colors").getView().findViewById(R.id.right_button).performClick();
		host.idle();
		ListView items = (ListView) page("level_kitchen").getView().findViewById(android.R.id.list);
		items.getChildAt(0).findViewById(R.id.itemButton).performClick();
		host.idle();
		DownloadingProgress progress = host.fragment(DownloadingProgress.class);
		// If no progress fragment is shown, the failure message lists the fragments that are
		// visible.
		assertNotNull(host.visibleFragments(), progress);
		TextView text = (TextView) progress.getView().findViewById(R.id.progress_text);
		// The expected text comes from LanguageManager rather than from the app's resources,
		// because the app shows text in its chosen language.
		String completed = LanguageManager.getInstance(host.app).getLocalizedResource(R.string.download_completed);
		host.until(() -> completed.equals(text.getText().toString()));
		assertTrue(host.server.requests.contains("kitchen.zip"));
		String pack = MainActivity.getPackPath(host.app);
		// The picture is unpacked under the pack's own folder, and its spoken name goes under the
		// en_US language folder.
		assertTrue(new File(pack, "kitchen/cup.png").isFile());
		assertTrue(new File(pack, "en_US/kitchen/cup_name.mp3").isFile());

		progress.getView().findViewById(R.id.close_button).performClick();
		host.until(() -> host.fragment(MuseumFragment.class) != null && host.fragment(MuseumFragment.class).isVisible());
		ImageView background = (ImageView) host.fragment(MuseumFragment.class).getView()
				.findViewById(R.id.imageViewRenderBaseBackground);
		// A BitmapDrawable that holds a bitmap shows that the museum background was loaded from
		// the unpacked files.
		host.until(() -> background.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) background.getDrawable()).getBitmap() != null);
	}

	@Test
	public void aLanguageChosenInForParentsDownloadsWithProgressAndCancelAndRetryWork() throws Exception {
		host = new AppHost().serve();
		host.start();
		// A raw ACTION_DOWN at (1, 1) is dispatched instead of performClick, so the button is
		// reached the way a touch reaches it.
		host.activity.findViewById(R.id.parents_button).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.until(() -> host.fragment(ForParentSliderFragment.class) != null);
		pick("fr_FR");
		LanguageDownloadingProgress progress = host.fragment(LanguageDownloadingProgress.class);
		progress.getView().findViewById(R.id.cancel_button).performClick();
		host.idle();
		assertNotNull(host.fragment(SelectLanguageFragment.class));
		LanguageManager languages = LanguageManager.getInstance(host.app);
		// After cancel, fr_FR has to stay incomplete.
		assertFalse(languages.isLanguageFullyDownloaded("fr_FR"));

		// With the server stopped, the next attempt must fail and raise ErrorPopup. host.serve()
		// on the next lines brings the server back before retry.
		host.server.stop();
		pick("fr_FR");
		host.fragment(SelectLanguageFragment.class).getView().findViewById(R.id.select).performClick();
		host.until(() -> host.fragment(ErrorPopup.class) != null);

		host.serve();
		host.fragment(ErrorPopup.class).getView().findViewById(R.id.retry_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		progress = host.fragment(LanguageDownloadingProgress.class);
		// The bar and text are taken before the fragment goes away, and they keep the last values
		// they were given.
		ProgressBar bar = (ProgressBar) progress.getView().findViewById(R.id.progress);
		TextView text = (TextView) progress.getView().findViewById(R.id.progress_text);
		host.until(() -> languages.isLanguageFullyDownloaded("fr_FR") && host.fragment(LanguageDownloadingProgress.class) == null);
		assertEquals(languages.getLocalizedResource(R.string.download_completed), text.getText().toString());
		assertTrue(bar.getProgress() > 0);
		String pack = MainActivity.getPackPath(host.app);
		// A font and two sounds all under the fr_FR folder stand for the unpacked language levels.
		assertTrue(new File(pack, "fr_FR/ariblk.ttf").isFile());
		assertTrue(new File(pack, "fr_FR/intro_volume.mp3").isFile());
		assertTrue(new File(pack, "fr_FR/colors_red_name.mp3").isFile());
	}
}
