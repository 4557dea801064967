/*
 * Builds the first parents page: upper-cased localized labels, a language picker, a kids-mode
 * switch, shop, Facebook and more-games buttons, and per-language size and margin adjustments.
 * setView inflates the layout and wires every listener. The kids-mode flag is loaded from the
 * "GeneralPreferences" shared preferences, and changeKidsMode writes it back, refreshes the switch
 * views and notifies the activity. The pager handed in through setPager is bound to the page
 * indicator in onStart, and the indicator is refreshed on resume and whenever the page becomes
 * visible. Screen views and user actions are reported through the application's analytics tracker.
 */
package net.bravara.android.papumba.words.fragment.forparent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.fragment.PopupFragment;
import net.bravara.android.papumba.words.util.LanguageAdapter;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.view.CloudyTextView;
import net.bravara.android.papumba.words.view.CustomViewPager;
import net.bravara.android.papumba.words.view.TouchHighlightImageButton;
import net.bravara.android.papumba.words.widget.compat.AdapterViewICS;
import net.bravara.android.papumba.words.widget.compat.SpinnerICS;

public class ForParentsFragment0 extends PopupFragment {

    private TouchHighlightImageButton kidsModeButton;
    private CloudyTextView textKidsModeOff;
    private CloudyTextView textKidsModeOn;
    /**
     * Set by the slider adapter through setPager and null until then, so onStart checks it before
     * binding.
     */
    private CustomViewPager pager;
    private SimpleViewPagerIndicator indicator;

    /**
     * Code of the language chosen in the picker. setView starts it at the current language, or
     * "en_US" when that is not in the list.
     */
    private String selectedLanguage;

    /**
     * Mirrors the "kids_mode_activated" preference. changeKidsMode keeps the two in step.
     */
    private boolean kidsMode;

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {
        final View baseView = inflater.inflate(R.layout.for_parents_fragment_0, layout, false);
        layout.addView(baseView);
        // animalHeader comes from PopupFragment and is hidden on this page.
        animalHeader.setVisibility(View.GONE);

        indicator = (SimpleViewPagerIndicator) baseView.findViewById(R.id.pager_indicator);

        final LanguageManager manager = LanguageManager.getInstance(getActivity());
        final CloudyTextView textTitle = (CloudyTextView) baseView.findViewById(R.id.for_parents_title);
        // Every label follows the same pattern: fetch through
        // LanguageManager.getLocalizedResource, then upper-case the text with the default locale.
        textTitle.setText(manager.getLocalizedResource(R.string.menu_for_parents).toString().toUpperCase());
        CloudyTextView textLanguage = (CloudyTextView) baseView.findViewById(R.id.optionsLanguageText);
        textLanguage.setText(manager.getLocalizedResource(R.string.language_title).toString().toUpperCase());
        CloudyTextView textLangSec = (CloudyTextView) baseView.findViewById(R.id.optionsLanguageTextSec);
        textLangSec.setText(manager.getLocalizedResource(R.string.language_description).toString().toUpperCase());

        CloudyTextView textGoToMarket1 = (CloudyTextView) baseView.findViewById(R.id.goToMarketText);
        textGoToMarket1.setText(manager.getLocalizedResource(R.string.unlock_more_than_3_hours).toString().toUpperCase());
        final CloudyTextView textGoToMarket2 = (CloudyTextView) baseView.findViewById(R.id.goToMarketText2);
        textGoToMarket2.setText(manager.getLocalizedResource(R.string.go_to_market).toString().toUpperCase());
        final CloudyTextView textPremium1 = (CloudyTextView) baseView.findViewById(R.id.store_premium_text_1);
        textPremium1.setText(manager.getLocalizedResource(R.string.menu_premium).toString().toUpperCase());
        CloudyTextView textPremium2 = (CloudyTextView) baseView.findViewById(R.id.store_premium_text_2);
        // The key passed is one string made of ten level names joined by '|', and the returned
        // price text is shown as-is.
        textPremium2.setText(PurchasesManager.getInstance(getActivity()).getPriceForItem("level_professions|level_body|level_city|"
                                                            + "level_food|level_house|level_kitchen|"
                                                            + "level_colors|level_animals|level_park|"
                                                            + "level_numbers"));

        CloudyTextView textKidsMode = (CloudyTextView) baseView.findViewById(R.id.kidsModeText);
        textKidsMode.setText(manager.getLocalizedResource(R.string.kids_mode).toString().toUpperCase());
        CloudyTextView textKidsModeSec = (CloudyTextView) baseView.findViewById(R.id.kidsModeTextSec);
        textKidsModeSec.setText(manager.getLocalizedResource(R.string.kids_mode_description).toString().toUpperCase());
        textKidsModeOff = (CloudyTextView) baseView.findViewById(R.id.kidsModeTextOff);
        textKidsModeOff.setText(manager.getLocalizedResource(R.string.kids_mode_off).toString().toUpperCase());
        kidsModeButton = (TouchHighlightImageButton) baseView.findViewById(R.id.kidsModeButton);
        textKidsModeOn = (CloudyTextView) baseView.findViewById(R.id.kidsModeTextOn);
        textKidsModeOn.setText(manager.getLocalizedResource(R.string.kids_mode_on).toString().toUpperCase());

        // Defaults to false when the key has never been written, so the switch starts in the off
        // state.
        kidsMode = getActivity()
                            .getSharedPreferences("GeneralPreferences",
                                    Context.MODE_PRIVATE)
                            .getBoolean("kids_mode_activated", false);
        // Must come after the lookups of textKidsModeOn, textKidsModeOff and kidsModeButton above,
        // because changeKidsModeViews uses all three.
        changeKidsModeViews();

        CloudyTextView facebookButton = (CloudyTextView) baseView.findViewById(R.id.parents_facebook);
        facebookButton.setText(manager.getLocalizedResource(R.string.like_us_on_facebook).toString().toUpperCase());
        // Reuses the shared listeners from ForParentSliderFragment, which log the click and open
        // the external page.
        facebookButton.setOnClickListener(new ForParentSliderFragment.FacebookFanpage(getActivity()));

        CloudyTextView moreGamesButton = (CloudyTextView) baseView.findViewById(R.id.parents_more_games);
        moreGamesButton.setText(manager.getLocalizedResource(R.string.more_games).toString().toUpperCase());
        moreGamesButton.setOnClickListener(new ForParentSliderFragment.MoreGamesPage(getActivity()));

        SpinnerICS languages = (SpinnerICS) baseView.findViewById(R.id.language_list);
        languages.setAdapter(new LanguageAdapter(getActivity()));
        String currentLang = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
        boolean selectedLang = false;
        int selectedLangPos = -1, enSelectedLang = -1;
        // The loop stops at the first match. Example: for the list [de_DE, en_US, fr_FR] and
        // current "es_ES", nothing matches, so the full list is scanned, enSelectedLang becomes 1,
        // and position 1 is selected with selectedLanguage "en_US".
        for(int i=0; !selectedLang && i<languages.getCount(); i++) {
            LanguageManager.Language language = (LanguageManager.Language)languages.getItemAtPosition(i);
            if (language.code.equals(currentLang)) {
                selectedLang = true;
                selectedLangPos = i;
                selectedLanguage = language.code;
            }
            if (language.code.equals("en_US")) {
                enSelectedLang = i;
            }
        }
        if (!selectedLang) {
            languages.setSelection(enSelectedLang);
            selectedLanguage = "en_US";
        } else {
            languages.setSelection(selectedLangPos);
        }

        // A pick only takes effect when its code differs from the current language, so choosing
        // the active language again does nothing.
        languages.setOnItemClickListenerInt(new AdapterViewICS.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterViewICS<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getCount()) {
                    LanguageManager.Language language = (LanguageManager.Language)parent.getItemAtPosition(position);
                    selectedLanguage = language.code;

                    // The activity is cast to MainActivity. The null checks below guard the calls
                    // made on it.
                    final MainActivity listener = (MainActivity)getActivity();
                    LanguageManager manager = LanguageManager.getInstance(listener);

                    if (!manager.getCurrentLanguage().equals(selectedLanguage)) {
                        // The popup is closed before the language is switched.
                        ForParentsFragment0.this.closePopup();
                        // A true result from saveLanguage makes the activity show the downloading
                        // notice. setLanguage and onConfigurationChanged run in either case.
                        if (manager.saveLanguage(selectedLanguage)) {
                            if (listener != null) {
                                listener.showDownloadingLanguage();
                            }
                        }
                        manager.setLanguage(selectedLanguage);
                        if (listener != null) {
                            listener.onConfigurationChanged();
                        }

                        // The event label carries the newly selected language code.
                        Tracker tracker = ((PapumbaFirstWordsApp)getActivity().getApplication()).getTracker();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("For_Parents")
                                .setAction("Cambiar-Idioma")
                                .setLabel(selectedLanguage)
                                .setValue(0)
                                .build());
                    }

                }
            }
        });

        textGoToMarket2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker tracker = ((PapumbaFirstWordsApp)getActivity().getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("For_Parents")
                        .setAction("Tienda")
                        .setValue(0)
                        .build());

                // Pops the back stack to dismiss this popup before asking the activity to open the
                // shop.
                getActivity().getSupportFragmentManager().popBackStack();
                ((MainActivity) getActivity()).onShopOpen();
            }
        });

        // The event is sent on every tap, even when changeKidsMode finds the state unchanged and
        // returns without doing anything.
        baseView.findViewById(R.id.button_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeKidsMode(false);

                Tracker tracker = ((PapumbaFirstWordsApp)getActivity().getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("For_Parents")
                        .setAction("Kids-Mode")
                        .setLabel("off")
                        .setValue(0)
                        .build());
            }
        });
        baseView.findViewById(R.id.button_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeKidsMode(true);

                Tracker tracker = ((PapumbaFirstWordsApp)getActivity().getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("For_Parents")
                        .setAction("Kids-Mode")
                        .setLabel("on")
                        .setValue(0)
                        .build());
            }
        });

        Resources res = getActivity().getResources();
        // -1 means "keep the layout's default". Each language case below sets only the ids it
        // needs.
        int goToStoreTitleSizeId = -1, goToStoreSizeId = -1, storeImagesTextSizeId = -1, storeImagesTextMarginId = -1;
        String language = LanguageManager.getInstance(getActivity()).getCurrentLanguage();
        // Languages not listed leave all four ids at -1, so no size or margin changes below.
        switch (language) {
            case "ru_RU":
                goToStoreTitleSizeId = R.dimen.go_to_store_title_ru;
                goToStoreSizeId = R.dimen.go_to_store_ru;
                break;
            case "fr_FR":
                goToStoreTitleSizeId = R.dimen.go_to_store_title_fr;
                goToStoreSizeId = R.dimen.go_to_store_fr;
                break;
            case "de_DE":
                goToStoreTitleSizeId = R.dimen.go_to_store_title_de;
                goToStoreSizeId = R.dimen.go_to_store_de;
                break;
            // Besides the text margin, hi_IN pushes the four store images down by adding an extra
            // amount to each image's existing top margin. The layout params are changed in place.
            case "hi_IN":
                storeImagesTextMarginId = R.dimen.store_images_margin_text_in;
                int extraImagesMargin = res.getDimensionPixelSize(R.dimen.store_images_margin_top_extra_in);
                View image = baseView.findViewById(R.id.store_left_image_top);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                params.topMargin += extraImagesMargin;
                image = baseView.findViewById(R.id.store_left_image_bottom);
                params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                params.topMargin += extraImagesMargin;
                image = baseView.findViewById(R.id.store_right_image_top);
                params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                params.topMargin += extraImagesMargin;
                image = baseView.findViewById(R.id.store_right_image_bottom);
                params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                params.topMargin += extraImagesMargin;
                break;
            case "ml_MY":
                goToStoreTitleSizeId = R.dimen.go_to_store_title_my;
                goToStoreSizeId = R.dimen.go_to_store_my;
                break;
            case "tr_TR":
                goToStoreTitleSizeId = R.dimen.go_to_store_title_tr;
                goToStoreSizeId = R.dimen.go_to_store_tr;
                storeImagesTextSizeId = R.dimen.store_images_text_tr;
                break;
            case "ar_SA":
                // ar_SA reuses the same text-margin dimension as hi_IN but does not shift the
                // images.
                storeImagesTextMarginId = R.dimen.store_images_margin_text_in;
                break;
            case "fil_PH":
                goToStoreTitleSizeId = R.dimen.go_to_store_title_ph;
                goToStoreSizeId = R.dimen.go_to_store_ph;
                break;
        }

        // getDimensionPixelSize already returns pixels, so the size is applied with
        // COMPLEX_UNIT_PX to avoid a second scaling.
        if (goToStoreTitleSizeId != -1) { textGoToMarket1.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(goToStoreTitleSizeId)); }
        if (goToStoreSizeId != -1) { textGoToMarket2.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(goToStoreSizeId)); }
        if (storeImagesTextSizeId != -1) { textPremium1.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(storeImagesTextSizeId)); }
        // This margin replaces textPremium1's top margin rather than adding to it. Nothing happens
        // when the view has no layout params.
        if (storeImagesTextMarginId != -1) { RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textPremium1.getLayoutParams();
                                                if (params != null) {
                                                    params.topMargin = res.getDimensionPixelSize(storeImagesTextMarginId);
                                                }
        }

        // Passes the current language from LanguageManager, not the picker's selection.
        moveDecorations(baseView, language);
    }

    /**
     * Raises the decoration's bottom padding by twice a per-language dimension. For example, a
     * dimension of 10px adds 20px. marginTopId first holds a resource id and is then overwritten
     * with its pixel size.
     */
    private void moveDecorations(View baseView, String selectedLanguage) {
        View decoration = baseView.findViewById(R.id.for_parents_decoration);
        if (decoration != null) {
            int marginTopId = 0;
            switch (selectedLanguage) {
                case "hi_IN":
                    marginTopId = R.dimen.for_parents_deco_large_margin;
                    break;
                case "fr_FR":
                case "tr_TR":
                case "ru_RU":
                case "it_IT":
                case "id_ID":
                case "fil_PH":
                    marginTopId = R.dimen.for_parents_deco_small_margin;
                    break;
            }

            // An id of 0 means the language is not listed. Skipping the lookup keeps the value at
            // 0, so the padding stays unchanged.
            if (marginTopId != 0) {
                marginTopId = getResources().getDimensionPixelSize(marginTopId);
            }
            decoration.setPadding(decoration.getPaddingLeft(),
                                    decoration.getPaddingTop(),
                                    decoration.getPaddingRight(),
                                    decoration.getPaddingBottom() + marginTopId * 2);

        }
    }

    /**
     * Colours the active label with parents_subtitle and the other with shop_play_stroke, and
     * swaps the switch image to match.
     */
    private void changeKidsModeViews() {
        if (kidsMode) {
            textKidsModeOn.setTextColor(getResources().getColor(R.color.parents_subtitle));
            textKidsModeOff.setTextColor(getResources().getColor(R.color.shop_play_stroke));
            kidsModeButton.setImageResource(R.drawable.parents_switch_on);
        } else {
            textKidsModeOn.setTextColor(getResources().getColor(R.color.shop_play_stroke));
            textKidsModeOff.setTextColor(getResources().getColor(R.color.parents_subtitle));
            kidsModeButton.setImageResource(R.drawable.parents_switch_off);
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeated taps on the same side neither rewrite
     * the preference nor notify the activity.
     */
    private void changeKidsMode(boolean kidsModeOn) {
        if (kidsModeOn != this.kidsMode) {
            this.kidsMode = kidsModeOn;
            changeKidsModeViews();
            SharedPreferences settings	= getActivity()
                    .getSharedPreferences("GeneralPreferences",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor muteEditor = settings.edit();
            muteEditor.putBoolean("kids_mode_activated", this.kidsMode);
            // apply() writes the preference in the background, while kidsMode is already updated
            // in memory.
            muteEditor.apply();

            MainActivity listener = (MainActivity)getActivity();
            if (listener != null) {
                listener.onConfigurationChanged();
            }
        }
    }

    /**
     * Called by the slider adapter right after it creates this fragment.
     */
    public void setPager(CustomViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this page as the "For_Parents_0" screen each time the fragment starts.
        Tracker tracker = ((PapumbaFirstWordsApp)getActivity().getApplication()).getTracker();
        tracker.setScreenName("For_Parents_0");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // indicator exists only after setView has run, and pager only after setPager, so binding
        // waits until both are set.
        if(indicator != null && pager != null) {
            indicator.setViewPager(pager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        indicator.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager can call this before the view is created, which is why indicator is
        // null-checked here.
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && indicator!=null) {
            indicator.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
