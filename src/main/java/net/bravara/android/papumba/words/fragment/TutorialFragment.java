/*
 * Renders one tutorial page by choosing an image, texts and layout adjustments from the page index
 * and the update flag. renderPage has two switches: one for the four-page intro, where any other
 * index draws page 0, and one for the update tutorial, where every index draws the same page. It
 * hides views it does not need and changes margins and RelativeLayout rules on the inflated views.
 * setOnClickListener also works after the view exists.
 */
package net.bravara.android.papumba.words.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.BorderedTextView;

/**
 * A single tutorial page. The page index, update flag and listener must be set before the view is
 * created, because onCreateView renders the page right away. The index and flag are kept in the
 * saved state; a page the system restores gets its listener again from the tutorial's adapter.
 */
public class TutorialFragment extends Fragment {

	private static final String TAG = "TutorialStep";
	/**
	 * Chooses between the intro switch and the single update layout in renderPage.
	 */
	private boolean tutorialUpdate;
	/**
	 * Intro pages use 0 to 3; any other value renders like page 0.
	 */
	private int currentPage;
	private View.OnClickListener listener;

	private ImageView tutorialStore;

	private BorderedTextView supertitle;
	private BorderedTextView title;
	private BorderedTextView description;
	private BorderedTextView descriptionSec;

	private BorderedTextView verticalMid;
	private ImageView tutorialImage;

	public void setTutorialUpdate(boolean tutorialIsUpdate) {
		this.tutorialUpdate = tutorialIsUpdate;
	}

	public void setCurrentPage(int page) {
		this.currentPage = page;
	}

	/**
	 * If the view already exists, the listener goes on the image right away; otherwise
	 * onCreateView applies it. This covers the adapter setting it on a page that was reused.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
		if (tutorialImage != null) {
			tutorialImage.setOnClickListener(listener);
		}
	}

	/**
	 * Stored under the same keys onCreateView reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentPage", currentPage);
		outState.putBoolean("tutorialUpdate", tutorialUpdate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Restored values replace whatever the setters gave, so a recreated page shows the same
		// step. If a key is missing, the page reads 0 or false.
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt("currentPage");
			tutorialUpdate = savedInstanceState.getBoolean("tutorialUpdate");
		}
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.tutorial_fragment_step, null);

		// The listener may still be null here; the image then has no click action until the setter
		// runs.
		tutorialImage = (ImageView) layout.findViewById(R.id.tutorial_image);
		tutorialImage.setOnClickListener(listener);

		supertitle = (BorderedTextView) layout.findViewById(R.id.tutorial_step_supertitle);
		title = (BorderedTextView) layout.findViewById(R.id.tutorial_step_title);
		description = (BorderedTextView) layout.findViewById(R.id.tutorial_step_description);
		descriptionSec = (BorderedTextView) layout.findViewById(R.id.tutorial_step_description_2);
		verticalMid = (BorderedTextView) layout.findViewById(R.id.tutorial_step_middle_transp);
		tutorialStore = (ImageView) layout.findViewById(R.id.tutorial_store);

		renderPage();

		return layout;
	}

	public void renderPage() {
		// Each case edits the existing LayoutParams objects in place without calling
		// setLayoutParams. This works when renderPage runs from onCreateView, before the view is
		// laid out.
		Resources res = getResources();
		LanguageManager lang = LanguageManager.getInstance(getActivity());
		if(!tutorialUpdate) {
			switch (currentPage) {
				// Page 0: the supertitle comes from a string resource, and the secondary text and
				// description come from tutorial section "1". The title is hidden.
				case 0:
					tutorialImage.setImageResource(R.drawable.tutorial_step_1);
					supertitle.setText(lang.getLocalizedResource(R.string.tutorial_1_animal_sounds).toString().toUpperCase());
					title.setVisibility(View.GONE);
					descriptionSec.setText(lang.getTutorialLocalizedString("1", "title").toUpperCase());
					description.setText(lang.getTutorialLocalizedString("1", "description").toUpperCase());

					RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) supertitle.getLayoutParams();
					params1.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_supertitle_margin_top);

					RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) descriptionSec.getLayoutParams();
					params2.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_sec_margin_top);

					RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) description.getLayoutParams();
					params3.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_desc_margin_top);
					params3.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_desc_margin_side);
					params3.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_desc_margin_side);

					break;

				// Page 1: the store image is shown, and title and description come from section
				// "2". The description is anchored below the verticalMid view, whose height sets
				// the gap between them.
				case 1:

					tutorialImage.setImageResource(R.drawable.tutorial_step_2);

					supertitle.setVisibility(View.GONE);
					descriptionSec.setVisibility(View.GONE);
					tutorialStore.setVisibility(View.VISIBLE);
					title.setText(lang.getTutorialLocalizedString("2", "description1").toUpperCase());
					description.setText(lang.getTutorialLocalizedString("2", "description2").toUpperCase());

					RelativeLayout.LayoutParams paramsmid = (RelativeLayout.LayoutParams) verticalMid.getLayoutParams();
					paramsmid.height = res.getDimensionPixelSize(R.dimen.tutorial_step_2_mid_height);

					RelativeLayout.LayoutParams paramsTi1 = (RelativeLayout.LayoutParams) title.getLayoutParams();
					paramsTi1.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_2_title_margin_top);


					RelativeLayout.LayoutParams paramsDe1 = (RelativeLayout.LayoutParams) description.getLayoutParams();
					paramsDe1.addRule(RelativeLayout.BELOW, verticalMid.getId());
					paramsDe1.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_2_desc_margin_side);
					paramsDe1.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_2_desc_margin_side);

					break;
				// Page 2: only the description shows, centred vertically with a top margin, and
				// the title is anchored below it.
				case 2:
					tutorialImage.setImageResource(R.drawable.tutorial_step_3);
					supertitle.setVisibility(View.GONE);
					descriptionSec.setVisibility(View.GONE);
					title.setVisibility(View.GONE);
					description.setText(lang.getTutorialLocalizedString("3", "description").toUpperCase());

					RelativeLayout.LayoutParams paramsDe2 = (RelativeLayout.LayoutParams) description.getLayoutParams();
					paramsDe2.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_3_title_margin_top);
					paramsDe2.addRule(RelativeLayout.CENTER_VERTICAL);

					RelativeLayout.LayoutParams paramsTi2 = (RelativeLayout.LayoutParams) title.getLayoutParams();
					paramsTi2.addRule(RelativeLayout.BELOW,description.getId());

					break;
				// Page 3: verticalMid gets a fixed height, the description sits above it, and the
				// title is anchored below the description with the same side margins.
				case 3:
					tutorialImage.setImageResource(R.drawable.tutorial_step_4);

					supertitle.setVisibility(View.GONE);
					descriptionSec.setVisibility(View.GONE);
					title.setVisibility(View.GONE);
					description.setText(lang.getTutorialLocalizedString("4", "description").toUpperCase());

					RelativeLayout.LayoutParams paramsmid1 = (RelativeLayout.LayoutParams) verticalMid.getLayoutParams();
					paramsmid1.height = res.getDimensionPixelSize(R.dimen.tutorial_step_4_mid_height);

					RelativeLayout.LayoutParams paramsDe3 = (RelativeLayout.LayoutParams) description.getLayoutParams();
					paramsDe3.addRule(RelativeLayout.ABOVE, verticalMid.getId());
					paramsDe3.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_4_desc_margin_side);
					paramsDe3.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_4_desc_margin_side);

					RelativeLayout.LayoutParams paramsTi3 = (RelativeLayout.LayoutParams) title.getLayoutParams();
					paramsTi3.addRule(RelativeLayout.BELOW,description.getId());
					paramsTi3.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_4_desc_margin_side);
					paramsTi3.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_4_desc_margin_side);
					break;
				// Any index outside 0 to 3 is drawn exactly like page 0.
				default:
					tutorialImage.setImageResource(R.drawable.tutorial_step_1);
					supertitle.setText(lang.getLocalizedResource(R.string.tutorial_1_animal_sounds).toString().toUpperCase());
					title.setVisibility(View.GONE);
					descriptionSec.setText(lang.getTutorialLocalizedString("1", "title").toUpperCase());
					description.setText(lang.getTutorialLocalizedString("1", "description").toUpperCase());

					RelativeLayout.LayoutParams paramso1 = (RelativeLayout.LayoutParams) supertitle.getLayoutParams();
					paramso1.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_supertitle_margin_top);

					RelativeLayout.LayoutParams paramso2 = (RelativeLayout.LayoutParams) descriptionSec.getLayoutParams();
					paramso2.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_sec_margin_top);

					RelativeLayout.LayoutParams paramso3 = (RelativeLayout.LayoutParams) description.getLayoutParams();
					paramso3.topMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_desc_margin_top);
					paramso3.leftMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_desc_margin_side);
					paramso3.rightMargin = res.getDimensionPixelSize(R.dimen.tutorial_step_1_desc_margin_side);
					break;
			}
		} else {
			// Update tutorial: every index gets the same page. It shows the 2b image, the store
			// image, and one description from section "2B", centred on both axes.
			switch (currentPage) {
				case 0 :
					default:
						tutorialImage.setImageResource(R.drawable.tutorial_step_2b);
						supertitle.setVisibility(View.GONE);
						descriptionSec.setVisibility(View.GONE);
						title.setVisibility(View.GONE);
						tutorialStore.setVisibility(View.VISIBLE);

						description.setText(lang.getTutorialLocalizedString("2B", "description").toUpperCase());

						RelativeLayout.LayoutParams paramsdefault = (RelativeLayout.LayoutParams) description.getLayoutParams();
						paramsdefault.addRule(RelativeLayout.CENTER_VERTICAL);
						paramsdefault.addRule(RelativeLayout.CENTER_HORIZONTAL);
						break;
					}
				}
			}
		}
