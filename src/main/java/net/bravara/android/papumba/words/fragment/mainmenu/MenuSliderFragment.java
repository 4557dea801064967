/*
 * Builds and runs the app's main menu: a swipeable pager of eleven category pages, each drawn by a
 * MenuListFragment from a Bundle that onAttach assembles. The inner adapter creates the page
 * fragments and tracks which ones exist. A local broadcast from a page's side buttons moves the
 * pager through changeSlider. Menu events from the pages pass through this fragment to the host
 * activity's OnMenuItemSelectionListener, and are dropped while an item is highlighted. A
 * kids-mode flag stored in "GeneralPreferences" sends shop, more-games and premium taps to a
 * fading notice instead, and holding the parents button during that notice unlocks the blocked
 * action. The data must exist before the adapter is filled, so onAttach builds the bundles,
 * onCreateView wires the views and onActivityCreated loads the adapter.
 */
package net.bravara.android.papumba.words.fragment.mainmenu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.fragment.AdultGatePopupFragment;
import net.bravara.android.papumba.words.fragment.forparent.ForParentSliderFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment.MenuItem;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.util.SoundPlayer;
import net.bravara.android.papumba.words.view.CloudyTextView;
import net.bravara.android.papumba.words.view.CustomViewPager;
import net.bravara.android.papumba.words.view.HoldButtonView;
import net.bravara.android.papumba.words.view.MenuBorderedTextView;
import net.bravara.android.papumba.words.view.TouchHighlightImageButton;

/**
 * Owns the pager, the top buttons and the kids-mode notice. It is registered as the page-change
 * listener through the indicator, and it forwards each menu selection to the attached activity.
 */
public class MenuSliderFragment extends Fragment implements ViewPager.OnPageChangeListener, OnMenuItemSelectionListener {

    /**
     * Created in each onCreateView with the child fragment manager, then destroyed and nulled in
     * onDetroyView, so any use after the view is gone needs a null check.
     */
    private MenuSliderAdapter adapter;
    private CustomViewPager pager;
    private SimpleViewPagerIndicator indicator;
    private Runnable onPageChange;
    private SliderButtonListener receiver;
    private ImageView background;
    private ImageView dim;
    private HoldButtonView parentsButton;
    private HoldButtonView shopButton;
    private CloudyTextView notifTitle;
    private CloudyTextView notifDesc;

    /**
     * True between highlightItem and removeHighlight. Every forwarding callback at the end of the
     * class ignores events while this is set.
     */
    private boolean isHighlighted;
    private boolean firstStart;
    /**
     * Set again on each attach and cleared by the adapter once page 0 has been built, so the
     * first-time animation plays at most once per attach.
     */
    private boolean firstStartAnimation;
    /**
     * A pending request for the unlock animation. It stays true until the current page's fragment
     * exists and has run animateLock.
     */
    private boolean showLockAnimation;
    /**
     * Overlay colour read from resources. The indicator is tinted with it while an item is
     * highlighted.
     */
    private int dimColor;
    /**
     * Copy of the "kids_mode_activated" preference. It is reloaded in onStart and reloadResources,
     * and the parents-button hold handler changes both this field and the stored value.
     */
    private boolean kidsMode;
    /**
     * Records that the shop tap was the action blocked by kids mode, so a parents-button hold
     * during the notice can open the shop.
     */
    private boolean lastItemPressedIsShop;
    /**
     * The premium entry whose tap was blocked by kids mode, so a parents-button hold can pass it
     * to the activity. Null when the blocked action was something else.
     */
    private MenuItem lastPremiumItemPressed;
    /**
     * Survives view recreation because the fragment instance outlives its view. After the first
     * more-games animation ends, later onCreateView calls skip the animation and check the
     * incentive popup at once.
     */
    private boolean alreadyAnimatedMoreGames = false;

    /**
     * Targets for a page's side buttons. The position is the pager page index: STARTER_0..4 map to
     * pages 0..4 and PREMIUM_0..4 map to pages 5..9, so page 10 has no entry here.
     */
    public enum Slider {

        STARTER_0(R.drawable.menu_slide_starter, 0, R.string.menu_starters, false),
        STARTER_1(R.drawable.menu_slide_starter, 1, R.string.menu_starters, false),
        STARTER_2(R.drawable.menu_slide_starter, 2, R.string.menu_starters, false),
        STARTER_3(R.drawable.menu_slide_starter, 3, R.string.menu_starters, false),
        STARTER_4(R.drawable.menu_slide_starter, 4, R.string.menu_starters, false),
        PREMIUM_0(R.drawable.menu_slide_premium, 5, R.string.menu_premium, true),
        PREMIUM_1(R.drawable.menu_slide_premium, 6, R.string.menu_premium, true),
        PREMIUM_2(R.drawable.menu_slide_premium, 7, R.string.menu_premium, true),
        PREMIUM_3(R.drawable.menu_slide_premium, 8, R.string.menu_premium, true),
        PREMIUM_4(R.drawable.menu_slide_premium, 9, R.string.menu_premium, true);

        private int position;
        private int drawable;
        private int name;
        private boolean premium;

        /**
         * The argument order is drawable then position, which is not the order the fields are
         * declared in, so enum constants list the drawable first.
         */
        private Slider(int drawable, int position, int name, boolean premium) {
            this.position = position;
            this.drawable = drawable;
            this.name = name;
            this.premium = premium;
        }

        public int getPosition() {
            return position;
        }

        public int getDrawable() {
            return drawable;
        }

        public int getName() {
            return name;
        }

        public boolean isPremium() {
            return premium;
        }
    }

    /**
     * Serves one Bundle per page. FragmentPagerAdapter calls getItem only when the child fragment
     * manager holds no fragment for a position yet, so visibleFragments is how the outer class
     * reaches the page fragments that exist right now.
     */
    class MenuSliderAdapter extends FragmentPagerAdapter {

        private List<Bundle> bundles = new ArrayList<>();
        private HashMap<Integer, MenuListFragment> visibleFragments = new HashMap<>();

        public MenuSliderAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Drops both the page data and the fragment references when the view is torn down.
         */
        public void destroy() {
            bundles.clear();
            visibleFragments.clear();
        }

        /**
         * Does not notify the pager. Callers follow it with notifyDataSetChanged on both the
         * adapter and the indicator.
         */
        public void addAll(Collection<Bundle> bundle) {
            bundles.addAll(bundle);
        }

        public void clear() {
            bundles.clear();
        }

        /**
         * Returns null for a position outside the bundle list. For a valid position it writes the
         * two side-button targets into that page's stored Bundle and hands the Bundle over as
         * arguments. Example: position 6 yields [STARTER_0, PREMIUM_2], so leftSlider is STARTER_0
         * and rightSlider is PREMIUM_2.
         */
        @Override
        public Fragment getItem(int position) {
            MenuListFragment fragment = null;
            if (position >= 0 && position < bundles.size()) {
                fragment = new MenuListFragment();
                List<Slider> buttons = getButtonsFromPosition(position);
                Bundle bundle = bundles.get(position);
                // The list always holds two entries, so the two remove(0) calls take the starter
                // target first and the premium target second.
                bundle.putSerializable("leftSlider", buttons.isEmpty() ? null : buttons.remove(0));
                bundle.putSerializable("rightSlider", buttons.isEmpty() ? null : buttons.remove(0));
                fragment.setArguments(bundle);
                // Only the first page built after attach gets the intro animation. Clearing the
                // flag keeps a later rebuild of page 0 from replaying it.
                if(firstStartAnimation && position==0){
                    fragment.animateFirstTime();
                    firstStartAnimation = false;
                }
            }
            return fragment;
        }

        /**
         * Records the fragment whether it was just created or reused from the fragment manager. It
         * then retries a pending lock animation, because the request may have arrived before the
         * current page existed.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            visibleFragments.put(position, (MenuListFragment) super.instantiateItem(container, position));
            showLockAnimation();
            return visibleFragments.get(position);
        }

        /**
         * Removing the entry makes getItemIfExists return null for pages the pager has discarded,
         * so callers never touch a destroyed page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            visibleFragments.remove(position);
        }

        /**
         * Null for any page that is not instantiated at the moment. Callers fall back or skip in
         * that case.
         */
        public MenuListFragment getItemIfExists(int position) {
            return visibleFragments.containsKey(position) ? visibleFragments.get(position) : null;
        }

        /**
         * The starter target is the next starter page for positions 0–3 and STARTER_0 for every
         * other position. The premium target is the next premium page for positions 5–8 and
         * PREMIUM_0 otherwise. Example: position 3 gives STARTER_4 and PREMIUM_0, and positions 9
         * and 10 both give STARTER_0 and PREMIUM_0.
         */
        private List<Slider> getButtonsFromPosition(int position) {
            List<Slider> buttons = new ArrayList<>();
            switch (position) {
                case 0: buttons.add(Slider.STARTER_1); break;
                case 1: buttons.add(Slider.STARTER_2); break;
                case 2: buttons.add(Slider.STARTER_3); break;
                case 3: buttons.add(Slider.STARTER_4); break;
                default: buttons.add(Slider.STARTER_0); break;
            }
            switch (position) {
                case 5: buttons.add(Slider.PREMIUM_1); break;
                case 6: buttons.add(Slider.PREMIUM_2); break;
                case 7: buttons.add(Slider.PREMIUM_3); break;
                case 8: buttons.add(Slider.PREMIUM_4); break;
                default: buttons.add(Slider.PREMIUM_0); break;
            }
            return buttons;
        }

        /**
         * Zero until onActivityCreated adds the bundles, so the pager shows nothing before then.
         */
        @Override
        public int getCount() {
            return bundles.size();
        }
    }

    /**
     * Receives the local click broadcast sent by page fragments and jumps to the Slider carried in
     * the "changeToSlider" extra. It is registered in onResume and unregistered in onPause.
     */
    private class SliderButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment.CLICK")) {
                changeSlider((Slider) intent.getSerializableExtra("changeToSlider"));
            }
        }
    }

    /**
     * The eleven page Bundles built in onAttach. Index equals pager position, which onPageSelected
     * relies on to pick the background.
     */
    private List<Bundle> bundles;

    /**
     * The host activity. It is nulled in onDetach, which is why every forwarder checks it first.
     */
    private OnMenuItemSelectionListener mCallback;

    /**
     * Moves only while paging is enabled, so a highlighted item freezes the menu against
     * side-button broadcasts too. It scrolls smoothly, and it skips the call when the pager is
     * already on the target page.
     */
    public void changeSlider(Slider slider) {
        if (pager != null && pager.isPagingEnabled()) {
            if (pager.getCurrentItem() != slider.getPosition()) {
                pager.setCurrentItem(slider.getPosition(), true);
            }
        }
        changingSlides = false;
    }

    /**
     * Starts as the level manager's current level and changes when an unlock animation plays.
     * shouldShowAnimation compares against it so the same level is not announced twice.
     */
    private int currentTabLevel = 1;

    private int getTabForLevel(int level){
        if(level<=11) return 0;
        if(level<=12) return 1;
        if(level<=13) return 2;
        if(level<=14) return 3;
        return 4;
    }

    /**
     * Each attach rebuilds all page data from scratch. Pages 0–4 are free categories: the main
     * item uses levels 1–5, and the trivia and memory items of each page use 11–15. Pages 5–9 are
     * premium with level -1. Page 10 holds the two combined games.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Re-armed on every attach so that page 0 animates on first display after attach.
        firstStartAnimation = true;
        firstStart = true;

        // Fails fast with a readable message when the host activity cannot receive the menu
        // callbacks.
        try {
            mCallback = (OnMenuItemSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMenuItemSelectionListener");
        }
        receiver = new SliderButtonListener();
        currentTabLevel = LevelManager.getInstance(getActivity()).getCurrentLevel();
        bundles = new ArrayList<>();
        // Page 0. Each page Bundle holds "menuItems", a parcelable list of MenuItem, plus
        // "animalHeaderDrawable" and "backgroundDrawable" resource ids.
        Bundle colorsPage = new Bundle();
        ArrayList<MenuItem> colorsItems = new ArrayList<>();
        MenuItem item = new MenuItem();
        item.buttonDrawable = R.drawable.menu_colors;
        item.level = 1;
        item.levelRes = R.string.menu_colors;
        item.isPremium = false;
        item.isTrivia = false;
        item.isMemotest = false;
        // All three items on a page share one levelName. They differ by level and by the isTrivia
        // and isMemotest flags.
        item.levelName = "level_colors";
        colorsItems.add(item);
        MenuItem item2 = new MenuItem();
        item2.buttonDrawable = R.drawable.menu_trivia;
        // The trivia and memory items of the colours page use level 11, while the main item uses
        // level 1. The other free pages follow the same pattern with an offset of ten.
        item2.level = 11;
        item2.levelRes = R.string.menu_trivia;
        item2.isPremium = false;
        item2.isTrivia = true;
        item2.isMemotest = false;
        item2.levelName = "level_colors";
        colorsItems.add(item2);
        MenuItem item3 = new MenuItem();
        item3.buttonDrawable = R.drawable.menu_memotest;
        item3.level = 11;
        item3.levelRes = R.string.menu_memory_game;
        item3.isPremium = false;
        item3.isTrivia = false;
        item3.isMemotest = true;
        item3.levelName = "level_colors";
        colorsItems.add(item3);
        colorsPage.putParcelableArrayList("menuItems", colorsItems);
        colorsPage.putInt("animalHeaderDrawable", R.drawable.menu_header_colors);
        colorsPage.putInt("backgroundDrawable", R.drawable.background_menu_colors);
        bundles.add(colorsPage);

        // Page 1: main item level 2, trivia and memory level 12.
        Bundle foodPage = new Bundle();
        ArrayList<MenuItem> foodItems = new ArrayList<MenuItem>();
        MenuItem item4 = new MenuItem();
        item4.buttonDrawable = R.drawable.menu_food;
        item4.level = 2;
        item4.levelRes = R.string.menu_food;
        item4.isPremium = false;
        item4.isTrivia = false;
        item4.isMemotest = false;
        item4.levelName = "level_food";
        foodItems.add(item4);
        MenuItem item5 = new MenuItem();
        item5.buttonDrawable = R.drawable.menu_trivia;
        item5.level = 12;
        item5.levelRes = R.string.menu_home;
        item5.isPremium = false;
        item5.isTrivia = true;
        item5.isMemotest = false;
        item5.levelName = "level_food";
        foodItems.add(item5);
        MenuItem item6 = new MenuItem();
        item6.buttonDrawable = R.drawable.menu_memotest;
        item6.level = 12;
        item6.levelRes = R.string.menu_memory_game;
        item6.isPremium = false;
        item6.isTrivia = false;
        item6.isMemotest = true;
        item6.levelName = "level_food";
        foodItems.add(item6);
        foodPage.putParcelableArrayList("menuItems", foodItems);
        foodPage.putInt("animalHeaderDrawable", R.drawable.menu_header_food);
        foodPage.putInt("backgroundDrawable", R.drawable.background_menu_food);
        bundles.add(foodPage);

        // Page 2: main item level 3, trivia and memory level 13.
        Bundle animalsPage = new Bundle();
        ArrayList<MenuItem> animalsItems = new ArrayList<MenuItem>();
        MenuItem item7 = new MenuItem();
        item7.buttonDrawable = R.drawable.menu_animals;
        item7.level = 3;
        item7.levelRes = R.string.menu_animals;
        item7.isPremium = false;
        item7.isTrivia = false;
        item7.isMemotest = false;
        item7.levelName = "level_animals";
        animalsItems.add(item7);
        MenuItem item8 = new MenuItem();
        item8.buttonDrawable = R.drawable.menu_trivia;
        item8.level = 13;
        item8.levelRes = R.string.menu_home;
        item8.isPremium = false;
        item8.isTrivia = true;
        item8.isMemotest = false;
        item8.levelName = "level_animals";
        animalsItems.add(item8);
        MenuItem item9 = new MenuItem();
        item9.buttonDrawable = R.drawable.menu_memotest;
        item9.level = 13;
        item9.levelRes = R.string.menu_home;
        item9.isPremium = false;
        item9.isTrivia = false;
        item9.isMemotest = true;
        item9.levelName = "level_animals";
        animalsItems.add(item9);
        animalsPage.putParcelableArrayList("menuItems", animalsItems);
        animalsPage.putInt("animalHeaderDrawable", R.drawable.menu_header_animals);
        animalsPage.putInt("backgroundDrawable", R.drawable.background_menu_animals);
        bundles.add(animalsPage);
        // Page 3: main item level 4, trivia and memory level 14.
        Bundle numbersPage = new Bundle();
        ArrayList<MenuItem> numbersItems = new ArrayList<MenuItem>();
        MenuItem item10 = new MenuItem();
        item10.buttonDrawable = R.drawable.menu_numbers;
        item10.level = 4;
        item10.levelRes = R.string.menu_numbers;
        item10.isPremium = false;
        item10.isTrivia = false;
        item10.isMemotest = false;
        item10.levelName = "level_numbers";
        numbersItems.add(item10);
        MenuItem item11 = new MenuItem();
        item11.buttonDrawable = R.drawable.menu_trivia;
        item11.level = 14;
        item11.levelRes = R.string.menu_home;
        item11.isPremium = false;
        item11.isTrivia = true;
        item11.isMemotest = false;
        item11.levelName = "level_numbers";
        numbersItems.add(item11);
        MenuItem item12 = new MenuItem();
        item12.buttonDrawable = R.drawable.menu_memotest;
        item12.level = 14;
        item12.levelRes = R.string.menu_home;
        item12.isPremium = false;
        item12.isTrivia = false;
        item12.isMemotest = true;
        item12.levelName = "level_numbers";
        numbersItems.add(item12);
        numbersPage.putParcelableArrayList("menuItems", numbersItems);
        numbersPage.putInt("animalHeaderDrawable", R.drawable.menu_header_numbers);
        numbersPage.putInt("backgroundDrawable", R.drawable.background_menu_numbers);
        bundles.add(numbersPage);
        // Page 4: main item level 5, trivia and memory level 15. It is the last free category
        // page.
        Bundle bodyPage = new Bundle();
        ArrayList<MenuItem> bodyItems = new ArrayList<MenuItem>();
        MenuItem item13 = new MenuItem();
        item13.buttonDrawable = R.drawable.menu_body;
        item13.level = 5;
        item13.levelRes = R.string.menu_body;
        item13.isPremium = false;
        item13.isTrivia = false;
        item13.isMemotest = false;
        item13.levelName = "level_body";
        bodyItems.add(item13);
        MenuItem item14 = new MenuItem();
        item14.buttonDrawable = R.drawable.menu_trivia;
        item14.level = 15;
        item14.levelRes = R.string.menu_home;
        item14.isPremium = false;
        item14.isTrivia = true;
        item14.isMemotest = false;
        item14.levelName = "level_body";
        bodyItems.add(item14);
        MenuItem item15 = new MenuItem();
        item15.buttonDrawable = R.drawable.menu_memotest;
        item15.level = 15;
        item15.levelRes = R.string.menu_home;
        item15.isPremium = false;
        item15.isTrivia = false;
        item15.isMemotest = true;
        item15.levelName = "level_body";
        bodyItems.add(item15);
        bodyPage.putParcelableArrayList("menuItems", bodyItems);
        bodyPage.putInt("animalHeaderDrawable", R.drawable.menu_header_body);
        bodyPage.putInt("backgroundDrawable", R.drawable.background_menu_body);
        bundles.add(bodyPage);
        // Page 5, the first premium page. Every item here and on pages 6–9 has level -1 and
        // isPremium true.
        Bundle kitchenPage = new Bundle();
        ArrayList<MenuItem> kitchenItems = new ArrayList<MenuItem>();
        MenuItem item16 = new MenuItem();
        item16.buttonDrawable = R.drawable.menu_kitchen;
        item16.level = -1;
        item16.levelRes = R.string.menu_kitchen;
        item16.isPremium = true;
        item16.isTrivia = false;
        item16.isMemotest = false;
        item16.levelName = "level_kitchen";
        kitchenItems.add(item16);
        MenuItem item17 = new MenuItem();
        item17.buttonDrawable = R.drawable.menu_trivia;
        item17.level = -1;
        item17.levelRes = R.string.menu_trivia;
        item17.isPremium = true;
        item17.isTrivia = true;
        item17.isMemotest = false;
        item17.levelName = "level_kitchen";
        kitchenItems.add(item17);
        MenuItem item18 = new MenuItem();
        item18.buttonDrawable = R.drawable.menu_memotest;
        item18.level = -1;
        item18.levelRes = R.string.menu_memory_game;
        item18.isPremium = true;
        item18.isTrivia = false;
        item18.isMemotest = true;
        item18.levelName = "level_kitchen";
        kitchenItems.add(item18);
        kitchenPage.putParcelableArrayList("menuItems", kitchenItems);
        kitchenPage.putInt("animalHeaderDrawable", R.drawable.menu_header_kitchen);
        kitchenPage.putInt("backgroundDrawable", R.drawable.background_menu_kitchen);
        bundles.add(kitchenPage);
        // Page 6, premium.
        Bundle parkPage = new Bundle();
        ArrayList<MenuItem> parkItems = new ArrayList<MenuItem>();
        MenuItem item19 = new MenuItem();
        item19.buttonDrawable = R.drawable.menu_park;
        item19.level = -1;
        item19.levelRes = R.string.menu_park;
        item19.isPremium = true;
        item19.isTrivia = false;
        item19.isMemotest = false;
        item19.levelName = "level_park";
        parkItems.add(item19);
        MenuItem item20 = new MenuItem();
        item20.buttonDrawable = R.drawable.menu_trivia;
        item20.level = -1;
        item20.levelRes = R.string.menu_trivia;
        item20.isPremium = true;
        item20.isTrivia = true;
        item20.isMemotest = false;
        item20.levelName = "level_park";
        parkItems.add(item20);
        MenuItem item21 = new MenuItem();
        item21.buttonDrawable = R.drawable.menu_memotest;
        item21.level = -1;
        item21.levelRes = R.string.menu_memory_game;
        item21.isPremium = true;
        item21.isTrivia = false;
        item21.isMemotest = true;
        item21.levelName = "level_park";
        parkItems.add(item21);
        parkPage.putParcelableArrayList("menuItems", parkItems);
        parkPage.putInt("animalHeaderDrawable", R.drawable.menu_header_park);
        parkPage.putInt("backgroundDrawable", R.drawable.background_menu_park);
        bundles.add(parkPage);
        // Page 7, premium.
        Bundle housePage = new Bundle();
        ArrayList<MenuItem> houseItems = new ArrayList<MenuItem>();
        MenuItem item22 = new MenuItem();
        item22.buttonDrawable = R.drawable.menu_house;
        item22.level = -1;
        item22.levelRes = R.string.menu_house;
        item22.isPremium = true;
        item22.isTrivia = false;
        item22.isMemotest = false;
        item22.levelName = "level_house";
        houseItems.add(item22);
        MenuItem item23 = new MenuItem();
        item23.buttonDrawable = R.drawable.menu_trivia;
        item23.level = -1;
        item23.levelRes = R.string.menu_trivia;
        item23.isPremium = true;
        item23.isTrivia = true;
        item23.isMemotest = false;
        item23.levelName = "level_house";
        houseItems.add(item23);
        MenuItem item24 = new MenuItem();
        item24.buttonDrawable = R.drawable.menu_memotest;
        item24.level = -1;
        item24.levelRes = R.string.menu_memory_game;
        item24.isPremium = true;
        item24.isTrivia = false;
        item24.isMemotest = true;
        item24.levelName = "level_house";
        houseItems.add(item24);
        housePage.putParcelableArrayList("menuItems", houseItems);
        housePage.putInt("animalHeaderDrawable", R.drawable.menu_header_house);
        housePage.putInt("backgroundDrawable", R.drawable.background_menu_house);
        bundles.add(housePage);
        // Page 8, premium.
        Bundle cityPage = new Bundle();
        ArrayList<MenuItem> cityItems = new ArrayList<MenuItem>();
        MenuItem item25 = new MenuItem();
        item25.buttonDrawable = R.drawable.menu_city;
        item25.level = -1;
        item25.levelRes = R.string.menu_city;
        item25.isPremium = true;
        item25.isTrivia = false;
        item25.isMemotest = false;
        item25.levelName = "level_city";
        cityItems.add(item25);
        MenuItem item26 = new MenuItem();
        item26.buttonDrawable = R.drawable.menu_trivia;
        item26.level = -1;
        item26.levelRes = R.string.menu_trivia;
        item26.isPremium = true;
        item26.isTrivia = true;
        item26.isMemotest = false;
        item26.levelName = "level_city";
        cityItems.add(item26);
        MenuItem item27 = new MenuItem();
        item27.buttonDrawable = R.drawable.menu_memotest;
        item27.level = -1;
        item27.levelRes = R.string.menu_memory_game;
        item27.isPremium = true;
        item27.isTrivia = false;
        item27.isMemotest = true;
        item27.levelName = "level_city";
        cityItems.add(item27);
        cityPage.putParcelableArrayList("menuItems", cityItems);
        cityPage.putInt("animalHeaderDrawable", R.drawable.menu_header_city);
        cityPage.putInt("backgroundDrawable", R.drawable.background_menu_city);
        bundles.add(cityPage);
        // Page 9, premium. It is the last page that a Slider entry can target.
        Bundle professionsPage = new Bundle();
        ArrayList<MenuItem> professionsItems = new ArrayList<MenuItem>();
        MenuItem item28 = new MenuItem();
        item28.buttonDrawable = R.drawable.menu_professions;
        item28.level = -1;
        item28.levelRes = R.string.menu_professions;
        item28.isPremium = true;
        item28.isTrivia = false;
        item28.isMemotest = false;
        item28.levelName = "level_professions";
        professionsItems.add(item28);
        MenuItem item29 = new MenuItem();
        item29.buttonDrawable = R.drawable.menu_trivia;
        item29.level = -1;
        item29.levelRes = R.string.menu_trivia;
        item29.isPremium = true;
        item29.isTrivia = true;
        item29.isMemotest = false;
        item29.levelName = "level_professions";
        professionsItems.add(item29);
        MenuItem item30 = new MenuItem();
        item30.buttonDrawable = R.drawable.menu_memotest;
        item30.level = -1;
        item30.levelRes = R.string.menu_memory_game;
        item30.isPremium = true;
        item30.isTrivia = false;
        item30.isMemotest = true;
        item30.levelName = "level_professions";
        professionsItems.add(item30);
        professionsPage.putParcelableArrayList("menuItems", professionsItems);
        professionsPage.putInt("animalHeaderDrawable", R.drawable.menu_header_professions);
        professionsPage.putInt("backgroundDrawable", R.drawable.background_menu_professions);
        bundles.add(professionsPage);
        // Page 10 has only two items, and both are marked not premium. Their levelName joins all
        // ten category level names with "|", so the combined trivia and memory games draw on every
        // category.
        Bundle allLevelsPage = new Bundle();
        ArrayList<MenuItem> allLevelsItems = new ArrayList<MenuItem>();
        MenuItem item31 = new MenuItem();
        item31.buttonDrawable = R.drawable.menu_trivia_super;
        item31.level = -1;
        item31.levelRes = R.string.menu_all;
        item31.isPremium = false;
        item31.isTrivia = true;
        item31.isMemotest = false;
        item31.levelName = "level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers";
        allLevelsItems.add(item31);
        MenuItem item32 = new MenuItem();
        item32.buttonDrawable = R.drawable.menu_memotest_super;
        item32.level = -1;
        item32.levelRes = R.string.menu_all;
        item32.isPremium = false;
        item32.isTrivia = false;
        item32.isMemotest = true;
        item32.levelName = "level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers";
        allLevelsItems.add(item32);
        allLevelsPage.putParcelableArrayList("menuItems", allLevelsItems);
        allLevelsPage.putInt("animalHeaderDrawable", R.drawable.menu_header_all);
        allLevelsPage.putInt("backgroundDrawable", R.drawable.background_menu_all);
        // This brings the list to eleven Bundles, which are pages 0–10 of the pager.
        bundles.add(allLevelsPage);

    }

    /**
     * Builds the view tree and its listeners. The adapter is empty at this point and is filled in
     * onActivityCreated. The child fragment manager is used because the pages are fragments nested
     * inside this one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dimColor = getResources().getColor(R.color.popup_window_overlay);

        adapter = new MenuSliderAdapter(getChildFragmentManager());
        RelativeLayout baseView = (RelativeLayout) inflater.inflate(R.layout.menu_slider, container, false);
        background = (ImageView) baseView.findViewById(R.id.imageViewMainMenuBackgroundNew);
        // Starts on the colours background so it matches page 0 before any page-selected event
        // arrives.
        background.setImageResource(R.drawable.background_menu_colors);
        dim = (ImageView) baseView.findViewById(R.id.dim);
        // Swallows touches so nothing behind the dim overlay reacts
        dim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        pager = (CustomViewPager) baseView.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        indicator = (SimpleViewPagerIndicator) baseView.findViewById(R.id.pager_indicator);
        // The page-change callbacks of this fragment are registered through the indicator once the
        // indicator is bound to the pager.
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(this);
        ImageView indicatorLeft = (ImageView) baseView.findViewById(R.id.pager_indicator_left);
        ImageView indicatorRight = (ImageView) baseView.findViewById(R.id.pager_indicator_right);
        // The left arrow wraps around without animation. From page 0 it jumps to getCount()-1,
        // which is page 10 with the eleven bundles.
        indicatorLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPage = pager.getCurrentItem();
                if (currentPage != 0) {
                    pager.setCurrentItem(currentPage - 1, false);
                } else {
                    pager.setCurrentItem(adapter.getCount() - 1, false);
                }
            }
        });
        // The right arrow wraps the other way: from the last page (10) it jumps back to page 0,
        // otherwise it moves one page forward.
        indicatorRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPage = pager.getCurrentItem();
                if (currentPage != adapter.getCount() - 1) {
                    pager.setCurrentItem(currentPage + 1, false);
                } else {
                    pager.setCurrentItem(0, false);
                }
            }
        });
        menuMoreGames = (RelativeLayout) baseView.findViewById(R.id.menu_more_games);
        menuMoreGamesText = (MenuBorderedTextView) baseView.findViewById(R.id.menu_more_games_text);
        menuMoreGamesText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.menu_more_games));
        // On the first view the incentive popup waits until the more-games animation ends. On
        // later views it is checked right away.
        if(!alreadyAnimatedMoreGames){
            animateMoreGames();
        }else{
            showIncentivePopupIfShould();
        }
        menuMoreGames.setVisibility(View.INVISIBLE);
        // In kids mode the tap shows the notice and clears both pending markers, which the
        // parents-hold handler reads as the more-games case. Otherwise it opens the adult gate
        // with "moreGames" set. The back stack is popped first so overlays do not pile up, and
        // commitAllowingStateLoss lets the transaction go through even after state is saved.
        menuMoreGames.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(kidsMode){
                    lastItemPressedIsShop = false;
                    lastPremiumItemPressed = null;
                    showKidsModePopup();
                    Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Menu")
                            .setAction("Kids-Mode-Bloqueado")
                            .setLabel("More-Apps")
                            .setValue(0)
                            .build());
                }else {
                    AdultGatePopupFragment popup = new AdultGatePopupFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("moreGames", true);
                    popup.setArguments(bundle);
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, popup).show(popup).addToBackStack(null).commitAllowingStateLoss();
                    Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Menu")
                            .setAction("More-Games")
                            .setValue(0)
                            .build());
                }
            }
        });
        LanguageManager manager = LanguageManager.getInstance(getActivity());
        shopButton = (HoldButtonView) baseView.findViewById(R.id.shop_button);
        shopButton.mirrorComponent();
        shopButton.setButtonImage(R.drawable.menu_top_shop);
        // The non-kids path calls the activity directly instead of this fragment's onShopOpen, so
        // it is not blocked by a highlighted item.
        shopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(kidsMode){
                    lastItemPressedIsShop = true;
                    lastPremiumItemPressed = null;
                    showKidsModePopup();
                    Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Menu")
                            .setAction("Kids-Mode-Bloqueado")
                            .setLabel("Tienda")
                            .setValue(0)
                            .build());
                }else{
                    mCallback.onShopOpen();
                }
            }
        });
        parentsButton = (HoldButtonView) baseView.findViewById(R.id.parents_button);
        parentsButton.setButtonImage(R.drawable.menu_top_for_parents);
        // When no kids-mode notice is showing, the hold simply opens the parents slider. During
        // the notice it flips kidsMode, saves it, and replays the blocked premium or shop action.
        // Example: kidsMode true and shop tapped, then hold, gives kidsMode false saved and the
        // shop opens.
        parentsButton.setOnHoldListener(getActivity(), new HoldButtonView.OnHoldListener() {
            @Override
            public void onHold(View v) {
                if(!isDisplayingKidsMode) {
                    ForParentSliderFragment forParentsSlider = new ForParentSliderFragment();
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, forParentsSlider).show(forParentsSlider).addToBackStack(null).commitAllowingStateLoss();
                }else{
                    Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Menu")
                            .setAction("Kids-Mode-Desbloquear")
                            .setValue(0)
                            .build());
                    kidsMode = !kidsMode;
                    Editor muteEditor = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
                    muteEditor.putBoolean("kids_mode_activated", kidsMode);
                    muteEditor.commit();
                    boolean comesFromMoreGames = true;
                    if(lastPremiumItemPressed!=null){
                        mCallback.onPremiumLockedItemSelected(lastPremiumItemPressed);
                        comesFromMoreGames = false;
                        lastItemPressedIsShop = false;
                    }else
                    if(lastItemPressedIsShop){
                        lastItemPressedIsShop = false;
                        comesFromMoreGames = false;
                        mCallback.onShopOpen();
                    }
                    // When the blocked action was more-games, the flag is flipped back and saved
                    // again. Kids mode is therefore unchanged, and the parents slider opens
                    // instead. Example: true → false → true.
                    if(comesFromMoreGames){
                        kidsMode = !kidsMode;
                        muteEditor = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
                        muteEditor.putBoolean("kids_mode_activated", kidsMode);
                        muteEditor.commit();
                        ForParentSliderFragment forParentsSlider = new ForParentSliderFragment();
                        getActivity().getSupportFragmentManager().popBackStack();
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layout_main_menu_base, forParentsSlider).show(forParentsSlider).addToBackStack(null).commitAllowingStateLoss();
                    }
                }
            }
        });
        // Must run after both top buttons are found, because it configures both of them.
        setTopButtonsTranslations();
        LinearLayout kidsModeLayout = (LinearLayout) baseView.findViewById(R.id.kids_mode_notif);
        notifTitle = (CloudyTextView) kidsModeLayout.findViewById(R.id.kids_mode_notif_text1);
        notifTitle.setText(manager.getLocalizedResource(R.string.kids_mode_notification_title));
        notifDesc = (CloudyTextView) kidsModeLayout.findViewById(R.id.kids_mode_notif_text2);
        notifDesc.setText(manager.getLocalizedResource(R.string.kids_mode_notification_description));
        return baseView;
    }

    /**
     * Shows at most one buy-incentive popup per call. The first flag pair
     * ("notification_show_popup" and its type id) takes priority over the "_uses" pair. After
     * showing, the flag is cleared and the id emptied so the popup fires only once. The popup id
     * defaults to "more-levels", and the host must be a MainActivity.
     */
    public void showIncentivePopupIfShould() {
        boolean shouldShowPopup = getActivity().getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getBoolean("notification_show_popup", false);
        if(shouldShowPopup){
            String popupId = getActivity().getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getString("notification_type_id", "more-levels");
            ((MainActivity)getActivity()).openBuyIncentivePopup(popupId);
            Editor muteEditor = getActivity().getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
            muteEditor.putBoolean("notification_show_popup", false);
            muteEditor.putString("notification_type_id", "");
            muteEditor.commit();
        }else {
            boolean shouldShowPopupUses = getActivity().getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getBoolean("notification_show_popup_uses", false);
            if(shouldShowPopupUses){
                String popupId = getActivity().getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getString("notification_type_id_uses", "more-levels");
                ((MainActivity)getActivity()).openBuyIncentivePopup(popupId);
                Editor muteEditor = getActivity().getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
                muteEditor.putBoolean("notification_show_popup_uses", false);
                muteEditor.putString("notification_type_id_uses", "");
                muteEditor.commit();
            }
        }
    } 

    /**
     * Picks a progress width and text size by language and applies them to both top buttons.
     * "fr_FR" falls through to the "tr_TR" width, "ru_RU" has its own width, and "zh_CN" and
     * "ja_JP" get larger text. Every other language keeps the defaults. Dimensions are converted
     * to pixels before they are applied.
     */
    private void setTopButtonsTranslations(){
        LanguageManager manager = LanguageManager.getInstance(getActivity());
        int topButtonWidthRes = R.dimen.menu_top_progress_width;
        int topButtonTextSizeRes = R.dimen.shop_button_text;
        switch (manager.getCurrentLanguage()){
            case "fr_FR":
            case "tr_TR": topButtonWidthRes = R.dimen.menu_top_progress_width_tr; break;
            case "ru_RU": topButtonWidthRes = R.dimen.menu_top_progress_width_ru; break;
            case "zh_CN": case "ja_JP": topButtonTextSizeRes = R.dimen.shop_button_text_big; break;
        }
        int topButtonWidth = getResources().getDimensionPixelOffset(topButtonWidthRes);
        int topButtonTextSize = getResources().getDimensionPixelSize(topButtonTextSizeRes);
        parentsButton.setFontLanguage(manager.getCurrentLanguage());
        // toUpperCase() without an argument uses the device's default locale, which may differ
        // from the app's chosen language.
        parentsButton.setButtonText(manager.getLocalizedResource(R.string.menu_for_parents).toString().toUpperCase());
        parentsButton.setHoldText(manager.getLocalizedResource(R.string.menu_hold_seconds).toString().toUpperCase());
        parentsButton.setProgressWidth(topButtonWidth);
        parentsButton.setTextSize(topButtonTextSize);
        shopButton.setFontLanguage(manager.getCurrentLanguage());
        shopButton.setButtonText(manager.getLocalizedResource(R.string.menu_store).toString().toUpperCase());
        shopButton.setHoldText(manager.getLocalizedResource(R.string.menu_hold_seconds).toString().toUpperCase());
        shopButton.setProgressWidth(topButtonWidth);
        shopButton.setTextSize(topButtonTextSize);
    }

    /**
     * The pager and indicator exist by now. Clearing first means a repeated call shows exactly
     * eleven pages rather than appending duplicates. The indicator is notified along with the
     * adapter so its dot count matches the page count.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter.clear();
        adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
        adapter.addAll(bundles);
        adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a kids-mode change made in the parents screens takes effect
        // when the menu returns.
        kidsMode = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getBoolean("kids_mode_activated", false);
        BackgroundSoundPlayer.getInstance(getActivity()).setVolume(BackgroundSoundPlayer.BACKGROUND_VOLUME_MAIN);
        BackgroundSoundPlayer.getInstance(getActivity()).playBackgroundSound(R.raw.sonido_ambiente_menu);
    }

    @Override
    public void onStop() {
        // Resets the notice state so a hold on the parents button after returning opens the
        // parents slider instead of replaying an old blocked action.
        isDisplayingKidsMode = false;
        changingSlides = false;
        super.onStop();
    }

    /**
     * Registers the click receiver while the menu is in the foreground. If the menu is visible and
     * a newly unlocked free level qualifies, it plays the unlock sound, requests the lock
     * animation on the current page, and tells the purchases manager the animation was shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment.CLICK");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        if(MenuSliderFragment.this.isVisible()){
            int newLevelUnlocked = PurchasesManager.getInstance(getActivity()).getLastLevelUnlocked();
            if(shouldShowAnimation(newLevelUnlocked)){
                currentTabLevel = newLevelUnlocked;
                int soundRes = R.raw.memotest_available;
                SoundPlayer.getInstance(getActivity()).playSoundWithFade(SoundPlayer.getFileFromRes(getActivity(), soundRes, false), 500, 1, 99, 100);
                showLockAnimation = true;
                showLockAnimation();
                PurchasesManager.getInstance(getActivity()).onAnimationShown();
            }
        }
    }

    /**
     * All five conditions must hold: the level is a free stage, it is unlocked, it is not yet
     * enabled, it differs from the level already announced, and it is not the default level.
     */
    private boolean shouldShowAnimation(int newLevel){
        String levelString = LevelManager.getInstance(getActivity()).getLevelString(newLevel);
        return PurchasesManager.freeStages.contains(levelString) &&
                PurchasesManager.getInstance(getActivity()).isLevelUnlocked(newLevel) &&
                !PurchasesManager.getInstance(getActivity()).isLevelHabilited(levelString) &&
                newLevel!=currentTabLevel && newLevel!=LevelManager.getInstance(getActivity()).getDefaultLevel();
    }

    /**
     * True from the moment the kids-mode notice starts until its animation ends, or until a second
     * tap dismisses it.
     */
    private boolean isDisplayingKidsMode = false;

    private boolean changingSlides = false;

    /**
     * A first blocked tap fades the notice in and out, and a listener hides it at the end and
     * detaches itself. A second blocked tap while the notice is showing hides it at once and jumps
     * the pager to page 0.
     */
    private void showKidsModePopup(){
        if(!changingSlides) {
            final LinearLayout kidsModeLayout = (LinearLayout) getView().findViewById(R.id.kids_mode_notif);
            if (isDisplayingKidsMode) {
                Log.i("TAG", "changing slider");
                changeSlider(Slider.STARTER_0);
                isDisplayingKidsMode = false;
                kidsModeLayout.setVisibility(View.GONE);
            } else {
                Log.i("TAG", "showing popup");
                isDisplayingKidsMode = true;
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out_kids_mode);
                animation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        kidsModeLayout.setVisibility(View.GONE);
                        if (kidsModeLayout.getAnimation() != null) {
                            kidsModeLayout.getAnimation().setAnimationListener(null);
                            kidsModeLayout.setAnimation(null);
                        }
                        isDisplayingKidsMode = false;
                    }
                });
                kidsModeLayout.setVisibility(View.VISIBLE);
                // Raised above the pager and buttons so the notice is drawn on top.
                kidsModeLayout.bringToFront();
                kidsModeLayout.startAnimation(animation);
            }
        }
    }

    /**
     * Runs the lock animation on the page currently shown. If that page's fragment does not exist
     * yet, the request stays pending and instantiateItem retries it.
     */
    private void showLockAnimation(){
        if(showLockAnimation) {
            int currentPage = pager.getCurrentItem();
            MenuListFragment fragment = adapter.getItemIfExists(currentPage);
            if (fragment != null) {
                fragment.animateLock();
                showLockAnimation = false;
            }else{
                showLockAnimation = true;
            }
        }
    }

    /**
     * Mirrors the registration in onResume and releases the effect sound player. The activity
     * check guards against a fragment that is already detached.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(getActivity()!=null) {
            MainActivity activity = (MainActivity) getActivity();
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            SoundPlayer.getInstance(activity).releasePlayer();
        }
    }

    /**
     * Releases the per-view objects so they are rebuilt in the next onCreateView. The pending
     * kids-mode actions are cleared, and finally the root view is removed from its parent if it is
     * still attached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        lastPremiumItemPressed = null;
        lastItemPressedIsShop = false;

        if (parentsButton != null) {
            parentsButton.onDestroy();
            parentsButton = null;
        }
        if (shopButton != null) {
            shopButton.onDestroy();
            shopButton = null;
        }
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }
        if (pager != null) {
            pager.setAdapter(null);
            pager = null;
        }
        if (dim != null) {
            dim.setOnClickListener(null);
            dim = null;
        }
        if (indicator != null) {
            indicator.setOnPageChangeListener(null);
            indicator = null;
        }
        notifTitle = null;
        notifDesc = null;
        background = null;
        if(getView()!=null && getView().getParent()!=null) ((ViewGroup)getView().getParent()).removeView(getView());
    }

    /**
     * Drops the page data and the activity reference. After this the forwarding callbacks see a
     * null mCallback and do nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (bundles != null) {
            bundles.clear();
            bundles = null;
        }
        receiver = null;
        onPageChange = null;
        mCallback = null;
    }

    /**
     * Always returns a View. When the current page is not instantiated, it returns a fresh,
     * unattached button instead of null.
     */
    public View getCurrentLevelItem() {
        int currentPage = pager.getCurrentItem();
        MenuListFragment fragment = adapter.getItemIfExists(currentPage);
        return (fragment != null) ? (fragment.getCurrentLevelItem()) : (new TouchHighlightImageButton(getActivity()));
    }

    /**
     * Falls back to (0, 0) when the current page has no fragment.
     */
    public Point getCurrentLevelPosition() {
        int currentPage = pager.getCurrentItem();
        MenuListFragment fragment = adapter.getItemIfExists(currentPage);
        return (fragment != null) ? (fragment.getCurrentLevelPosition()) : (new Point(0, 0));
    }

    /**
     * Reapplies the kids-mode flag, the current level and all localized texts after a settings or
     * language change. Only pages that exist right now are told to reload.
     */
    public void reloadResources() {
        kidsMode = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getBoolean("kids_mode_activated", false);
        currentTabLevel = LevelManager.getInstance(getActivity()).getCurrentLevel();
        if(notifTitle!=null) notifTitle.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.kids_mode_notification_title));
        if(notifDesc!=null) notifDesc.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.kids_mode_notification_description));
        menuMoreGamesText.setText(LanguageManager.getInstance(getActivity()).getLocalizedResource(R.string.menu_more_games));
        setTopButtonsTranslations();
        if(adapter!=null){
            for(int position=0; position < adapter.getCount(); position++){
                MenuListFragment fragment = adapter.getItemIfExists(position);
                if (fragment != null) fragment.reloadResources();
            }
        }
    }

    /**
     * Layers the dim overlay and then the pager on top so that only the pager stays above the dim.
     * It disables paging, which also stops changeSlider, and sets isHighlighted so menu callbacks
     * are ignored. The dim fade runs only on Honeycomb and later.
     */
    public void highlightItem(View item) {
        dim.bringToFront();
        pager.bringToFront();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dim.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out_dim));
        }
        dim.setVisibility(View.VISIBLE);
        isHighlighted = true;
        pager.setPagingEnabled(false);
        int currentPage = pager.getCurrentItem();
        MenuListFragment fragment = adapter.getItemIfExists(currentPage);
        if (fragment != null) {
            fragment.highlightItem(item);
            indicator.setColorFilter(dimColor);
        }
    }

    /**
     * Undoes highlightItem and brings the shop and parents buttons back above the dim and the
     * pager. isHighlighted is cleared even if the view is already gone.
     */
    public void removeHighlight() {
        if (pager != null) {
            int currentPage = pager.getCurrentItem();
            MenuListFragment fragment = adapter.getItemIfExists(currentPage);
            if (fragment != null) {
                fragment.removeHighlight();
            }
            indicator.clearColorFilter();
            dim.setVisibility(View.GONE);
            shopButton.bringToFront();
            parentsButton.bringToFront();
            pager.setPagingEnabled(true);
        }
        isHighlighted = false;
    }

    /**
     * Notifies only the pages that exist right now.
     */
    public void newPurchasedItem() {
        for (int index = 0; index < adapter.getCount(); index++) {
            MenuListFragment fragment = adapter.getItemIfExists(index);
            if (fragment != null) fragment.newPurchasedItem();
        }
    }

    public void animateFirstTime(){
        if(pager!=null){
            int currentPage = pager.getCurrentItem();
            MenuListFragment fragment = adapter.getItemIfExists(currentPage);
            if (fragment != null) fragment.animateFirstTime();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (onPageChange != null && state == ViewPager.SCROLL_STATE_IDLE) {
            onPageChange.run();
        }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    /**
     * Animates the header of the newly selected page, if it exists, and switches the background to
     * that page's drawable. Example: page 5 uses background_menu_kitchen from the kitchen Bundle.
     */
    @Override
    public void onPageSelected(int position) {
        if(adapter != null) {
            MenuListFragment fragment = adapter.getItemIfExists(position);
            if (fragment != null) fragment.animateHeader();
            if(background!=null){
                int backgroundRes = bundles.get(position).getInt("backgroundDrawable");
                background.setImageResource(backgroundRes);
            }
        }
    }

    private RelativeLayout menuMoreGames;
    private MenuBorderedTextView menuMoreGamesText;

    /**
     * Fades the more-games button in from the left after a 1000 ms start offset. When the
     * animation ends it checks the incentive popup, hides the button, detaches the listener and
     * marks the animation as done so later views skip it.
     */
    private void animateMoreGames() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_from_left);
        animation.setStartOffset(1000);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                showIncentivePopupIfShould();
                menuMoreGames.setVisibility(View.INVISIBLE);
                if (menuMoreGames.getAnimation() != null) {
                    menuMoreGames.getAnimation().setAnimationListener(null);
                    menuMoreGames.setAnimation(null);
                }
                alreadyAnimatedMoreGames = true;
            }
        });
        menuMoreGames.startAnimation(animation);
    }

    /**
     * This and the following forwarders pass page events to the activity only when no item is
     * highlighted and the fragment is still attached.
     */
    @Override
    public void onMuseumItemSelected(MenuItem entry) {
        if (!isHighlighted && mCallback != null) {mCallback.onMuseumItemSelected(entry);}
    }
    @Override
    public void onZooItemSelected(MenuItem entry) {
        if (!isHighlighted && mCallback != null) {mCallback.onZooItemSelected(entry);}
    }
    @Override
    public void onAnimationEnd() {
        if (!isHighlighted && mCallback != null){mCallback.onAnimationEnd();}
    }
    @Override
    public void onLockedItemSelected() {
        if (!isHighlighted && mCallback != null) {mCallback.onLockedItemSelected();}
    }
    /**
     * In kids mode the premium tap is held back. The notice is shown and the entry is saved so a
     * parents-button hold can replay it.
     */
    @Override
    public void onPremiumLockedItemSelected(MenuItem entry) {
        if (!isHighlighted && mCallback != null) {
            if(!kidsMode){
                mCallback.onPremiumLockedItemSelected(entry);
            }else{
                showKidsModePopup();
                lastPremiumItemPressed = entry;
                Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Menu")
                        .setAction("Kids-Mode-Bloqueado")
                        .setLabel("Premium")
                        .setValue(0)
                        .build());
            }
        }
    }
    @Override
    public void onShopOpen() {
        if (!isHighlighted && mCallback != null) {mCallback.onShopOpen();}
    }
    @Override
    public void onUserBack() {
        if (!isHighlighted && mCallback != null) {mCallback.onUserBack();}
    }
    @Override
    public void onMemotestItemSelected(MenuItem entry) {
        if (!isHighlighted && mCallback != null) {mCallback.onMemotestItemSelected(entry);}
    }
}
