/*
 * Hosts the whole app inside one activity. It plays an intro video, then builds the menu layout,
 * shows a splash screen and then the level menu, and swaps game fragments or popups into the
 * central container as the menu callbacks fire. In-app billing runs through a shared set of flags:
 * setup, inventory query, purchase flow and activity results all update hasStoreLoaded,
 * hasStoreFailed, queryingInventory, storeRefreshed and showingChecker, and each step reads the
 * others to decide what to show. On startup it also records version changes, pre-fills the level
 * cache from bundled JSON assets, registers for push messages and starts the notification service.
 */
package net.bravara.android.papumba.words.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.AppEventsLogger;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.loader.Bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.dialog.ExitApplicationDialog;
import net.bravara.android.papumba.words.fragment.AdultGatePopupFragment;
import net.bravara.android.papumba.words.fragment.BuyAnimalShopPopupFragment;
import net.bravara.android.papumba.words.fragment.BuyIncentivePopup;
import net.bravara.android.papumba.words.fragment.DownloadingProgress;
import net.bravara.android.papumba.words.fragment.ErrorPopup;
import net.bravara.android.papumba.words.fragment.InappCheckPopup;
import net.bravara.android.papumba.words.fragment.LanguageDownloadingProgress;
import net.bravara.android.papumba.words.fragment.MemotestFragment;
import net.bravara.android.papumba.words.fragment.NewVersionPopupFragment;
import net.bravara.android.papumba.words.fragment.SelectLanguageFragment;
import net.bravara.android.papumba.words.fragment.StartupTutorialFragment;
import net.bravara.android.papumba.words.fragment.forparent.ForParentSliderFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuListFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.MenuSliderFragment;
import net.bravara.android.papumba.words.fragment.mainmenu.OnMenuItemSelectionListener;
import net.bravara.android.papumba.words.fragment.mainmenu.SplashScreenFragment;
import net.bravara.android.papumba.words.fragment.museum.MuseumFragment;
import net.bravara.android.papumba.words.fragment.zoo.ZooFragment;
import net.bravara.android.papumba.words.services.NotificationService;
import net.bravara.android.papumba.words.util.AppRater;
import net.bravara.android.papumba.words.util.AppVersionChecker;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.CacheHelper;
import net.bravara.android.papumba.words.util.CommonUtilities;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelManager;
import net.bravara.android.papumba.words.util.MD5Helper;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.util.ServerUtilities;
import net.bravara.android.papumba.words.util.SoundPlayer;
import net.bravara.android.papumba.words.util.billing.IabHelper;
import net.bravara.android.papumba.words.util.billing.IabResult;
import net.bravara.android.papumba.words.util.billing.Inventory;
import net.bravara.android.papumba.words.util.billing.Purchase;
import net.bravara.android.papumba.words.view.CustomVideoView;

public class MainActivity extends FragmentActivity implements
        SplashScreenFragment.OnSplashAnimationEndListener,
        OnMenuItemSelectionListener,
        ForParentSliderFragment.OnConfigurationChangedListener,
        AdultGatePopupFragment.PurchasesListener,
        IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Bundle key under which the level string is passed to game fragments; for trivia and memotest
     * it may hold several '|'-joined level names.
     */
    public static final String LEVEL_NAME = "levelName";

    /**
     * Bundle key for the level name as selected in the menu, before getRealLevelsForLevel filters
     * and shuffles it.
     */
    public static final String ORIGINAL_LEVEL_NAME = "canonicalLevelName";

    public static final String KIDS_MODE_ACTIVATED = "kids_mode_activated";

    /**
     * Level identifiers used as cache keys, bundle values and purchase level names; the '|'-joined
     * constants below are built from them.
     */
    public static final String LEVEL_CITY = "level_city";
    public static final String LEVEL_HOUSE = "level_house";
    public static final String LEVEL_KITCHEN = "level_kitchen";
    public static final String LEVEL_PROFESSIONS = "level_professions";
    public static final String LEVEL_COLORS = "level_colors";
    public static final String LEVEL_ANIMALS = "level_animals";
    public static final String LEVEL_NUMBERS = "level_numbers";
    public static final String LEVEL_PARK = "level_park";
    public static final String LEVEL_BODY = "level_body";
    public static final String LEVEL_FOOD = "level_food";
    /**
     * Preferences key holding the version name recorded at the last launch; onCreate compares it
     * with the installed version.
     */
    private static final String CURRENT_APP_VERSION = "lastAppVersion";

    /**
     * Bundle offer identifier; onPurchaseFinish maps it, like LEVEL_OFFER_ALL_LOCAL, to
     * LEVEL_TRIVIA_ALL so the purchase opens the combined level.
     */
    public static final String LEVEL_OFFER_ALL = LEVEL_KITCHEN + "|" + LEVEL_PARK + "|"
                                               + LEVEL_HOUSE + "|" + LEVEL_CITY + "|"
                                               + LEVEL_PROFESSIONS;

    /**
     * Same five levels as LEVEL_OFFER_ALL in another order, so onPurchaseFinish checks the two
     * strings separately.
     */
    public static final String LEVEL_OFFER_ALL_LOCAL = LEVEL_PARK + "|"
                + LEVEL_HOUSE + "|" + LEVEL_CITY + "|" + LEVEL_PROFESSIONS + "|" + LEVEL_KITCHEN;

    /**
     * Combined entry with all ten levels; trivia and memotest accept it without a download check
     * and getRealLevelsForLevel narrows it to the usable ones.
     */
    public static final String LEVEL_TRIVIA_ALL =   LEVEL_PROFESSIONS + "|" +
                                                    LEVEL_BODY + "|" +
                                                    LEVEL_CITY + "|" +
                                                    LEVEL_FOOD + "|" +
                                                    LEVEL_HOUSE + "|" +
                                                    LEVEL_KITCHEN + "|" +
                                                    LEVEL_COLORS + "|" +
                                                    LEVEL_ANIMALS + "|" +
                                                    LEVEL_PARK + "|" +
                                                    LEVEL_NUMBERS;

    /**
     * Container for the splash, menu and game fragments; brought to front after layout changes so
     * it sits above the background layout.
     */
    private LinearLayout mainMenuCenter;

    /**
     * Root view of the menu layout; popups are added to its id and the locked-item arrow is added
     * to it directly.
     */
    private RelativeLayout mainMenuLayout;

    /**
     * Background task that registers the push id with the app server; kept so onDestroy can cancel
     * it and cleared when it finishes.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Intro video view; non-null only while the intro is playing, so onResume restarts it only
     * then.
     */
    private CustomVideoView videoHolder;

    /**
     * Billing helper created in onCreate and set to null in onDestroy; purchases and inventory
     * queries go through it.
     */
    private IabHelper store;
    /**
     * Version recorded before this launch, or "updatingApp" for an update that predates version
     * tracking; passed to the startup tutorial.
     */
    private String lastAppVersion;
    /**
     * SKU of the purchase in progress, kept so the cancel and failure tracking in
     * onIabPurchaseFinished can label the event.
     */
    private String sku;
    private MenuSliderFragment itemList;
    private SplashScreenFragment splash;
    /**
     * Item whose purchase flow is running; onIabPurchaseFinished clears it and, for an
     * already-owned response, moves it to itemToContinue.
     */
    private MenuListFragment.MenuItem itemPurchasing;
    /**
     * Item to reopen in continueLevelOpen once the inventory refresh succeeds; null means the
     * refresh only closes the checking popup.
     */
    private MenuListFragment.MenuItem itemToContinue;

    /**
     * True while the inventory-check popup is on the back stack waiting for a query result;
     * onQueryInventoryFinished then continues or shows the unavailable error.
     */
    private boolean showingChecker;
    /**
     * True once an inventory query has succeeded; premium items then go straight to the shop
     * instead of the checking popup.
     */
    private boolean storeRefreshed;

    /**
     * Cleared by the first onAnimationEnd so the tutorial check and the menu screen tracking run
     * once per activity instance.
     */
    private boolean isFirstView;
    /**
     * Guards against running two inventory queries at once; set before each queryInventoryAsync
     * and cleared in its callback.
     */
    private boolean queryingInventory;

    /**
     * newVersion is set when an update is reported and shownFragment once the menu is up;
     * checkNewVersion shows the popup only when both are true.
     */
    private boolean newVersion;
    /**
     * Set when the recorded version differs from the installed one; not read elsewhere in this
     * class.
     */
    private boolean isNewVersion;
    private boolean shownFragment;
    /**
     * Kept from onCreate so buildMainView and the lazy fragment getters, which run after the
     * video, can tell a fresh start from a restore.
     */
    private Bundle savedInstanceState;

    /**
     * True from playVideo until the video completes; suppresses music resume and the exit dialog
     * during the intro.
     */
    private boolean videoIsPlaying = false;
    /**
     * Optional hook for the current screen; when set and the back stack is not empty, it can
     * consume back presses.
     */
    public OnBackPressedListener listener;
    /**
     * Last game mode opened: 0 museum, 1 trivia (zoo), 2 memotest; onPurchaseFinish uses it to
     * reopen the purchased level in the same mode.
     */
    private int lastOpenedMenu;

    /**
     * Set from the setup result; when true, shop and premium actions show the unavailable error
     * instead of querying.
     */
    private boolean hasStoreFailed;
    /**
     * True only after a successful billing setup; onActivityResult forwards results to the billing
     * helper only then.
     */
    private boolean hasStoreLoaded;

    /**
     * Builds the path of an "animalData" folder under the app's external files directory. Returns
     * null when the context is null or when that directory is unavailable, because the null result
     * of getExternalFilesDir makes getAbsolutePath throw and the catch turns that into null.
     */
    public static String getPackPath(Context context) {
        File dataDir;
        String packPath = null;
        if (context != null) {
            try{
                dataDir = context.getExternalFilesDir(null);
                packPath = dataDir.getAbsolutePath();
                packPath += "/" + "animalData";
            } catch(NullPointerException e) {
                packPath = null;
            }
        }
        return packPath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs Bootstrap.runInitializers() before super.onCreate.
        Bootstrap.runInitializers();
        super.onCreate(savedInstanceState);
        showingChecker = false;
        storeRefreshed = false;
        shownFragment = false;
        newVersion = false;
        // isFirstView starts true so the first onAnimationEnd shows the tutorial check and tracks
        // the menu screen.
        isFirstView = true;
        lastOpenedMenu = 0;
        isNewVersion = false;
        String currVersion = "";
        PackageInfo pInfo;
        // Verifico la última versión y si la version actual es nueva
        SharedPreferences sharedPrefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        try {
            // On lookup failure currVersion stays "", so a first launch also records "" as the
            // version.
            pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            currVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The stored version may be empty because nothing was ever written; the next check tells a
        // fresh install from an update apart.
        lastAppVersion = sharedPrefs.getString(CURRENT_APP_VERSION, "");
        // Es una actualizacion cuando esta registrada la primera apertura del juego
        // pero no se ha grabado la versión de la aplicación
        if ("".equals(lastAppVersion) && AppRater.getLaunches(this) > 0) {
            // A launch counter above zero with no stored version means an update from a build that
            // never wrote the key; the marker cannot equal a real version name, so the next check
            // treats it as a new version.
            lastAppVersion = "updatingApp";
        }
        // For example, stored "1.2" and installed "1.3" writes "1.3" and flags a new version,
        // while the field still keeps "1.2" for the tutorial.
        if ("".equals(lastAppVersion) || !lastAppVersion.equals(currVersion)) {
            // Si no está grabado o es distinto al que tengo
            sharedPrefs.edit().putString(CURRENT_APP_VERSION, currVersion).commit();
            isNewVersion = true;
            AppVersionChecker.haveShownPopup(this);
        }

        hasStoreLoaded = false;
        hasStoreFailed = false;
        queryingInventory = false;
        // Billing setup is asynchronous; onIabSetupFinished sets the store flags and starts the
        // first inventory query.
        store = new IabHelper(this, CommonUtilities.getPublicKey());
        store.startSetup(this);

        AppRater.checkAppRate(this);

        // Copies each level's bundled JSON into the cache on a worker thread, only for keys not
        // cached yet, so existing entries are kept. The first exception ends the loop silently,
        // leaving the later levels uncached until a later launch.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                AssetManager assets = getAssets();
                CacheHelper cache = new CacheHelper(MainActivity.this);
                try {
                    if (!cache.cointains(LEVEL_KITCHEN)){
                        cache.put(LEVEL_KITCHEN, assets.open("kitchen.json"));
                    }
                    if (!cache.cointains(LEVEL_COLORS)){
                        cache.put(LEVEL_COLORS, assets.open("colors.json"));
                    }
                    if (!cache.cointains(LEVEL_ANIMALS)){
                        cache.put(LEVEL_ANIMALS, assets.open("animals.json"));
                    }
                    if (!cache.cointains(LEVEL_NUMBERS)){
                        cache.put(LEVEL_NUMBERS, assets.open("numbers.json"));
                    }
                    if (!cache.cointains(LEVEL_PARK)){
                        cache.put(LEVEL_PARK, assets.open("park.json"));
                    }
                    if (!cache.cointains(LEVEL_PROFESSIONS)){
                        cache.put(LEVEL_PROFESSIONS, assets.open("professions.json"));
                    }
                    if (!cache.cointains(LEVEL_BODY)){
                        cache.put(LEVEL_BODY, assets.open("body.json"));
                    }
                    if (!cache.cointains(LEVEL_CITY)){
                        cache.put(LEVEL_CITY, assets.open("city.json"));
                    }
                    if (!cache.cointains(LEVEL_FOOD)){
                        cache.put(LEVEL_FOOD, assets.open("food.json"));
                    }
                    if (!cache.cointains(LEVEL_HOUSE)){
                        cache.put(LEVEL_HOUSE, assets.open("house.json"));
                    }
                } catch (Exception e){
                }
                return null;
            }
        }.execute();

        //Verifica si hay Update
        new AppVersionChecker(this).execute();

        // Stored for buildMainView, which runs only after the intro video completes.
        this.savedInstanceState = savedInstanceState;

        // Keeps the screen on while this activity is visible and routes the volume keys to the
        // music stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Device and manifest checks come before registration; any exception skips push
        // registration without stopping startup.
        try {
            GCMRegistrar.checkDevice(this.getApplicationContext());
            GCMRegistrar.checkManifest(this.getApplicationContext());
            manageGCMRegistration();
        } catch (Exception e) {
        }

        // Extras set when the activity is opened from a notification; the flag stored below
        // records whether that tap was the buy incentive.
        boolean opennedByNotification = getIntent().getBooleanExtra("notification_opened", false);
        boolean opennedForToBuy = getIntent().getBooleanExtra("notification_opened_to_buy", false);

        if (opennedByNotification) {
            trackNotificationTap(opennedForToBuy);
            if (opennedForToBuy) {
                setOpenedByNotification(true);
            } else {
                setOpenedByNotification(false);
            }
        } else {
            setOpenedByNotification(false);
        }

        // Loads the saved language before any menu is shown.
        LanguageManager.getInstance(this).loadCurrentLanguage();

        NotificationService notificationService = NotificationService.getInstance();
        // The service is reset when its status reports FINISHED, then executed again with this
        // activity.
        if (notificationService.getStatus().equals(AsyncTask.Status.FINISHED)) {
            notificationService.reset();
        }
        NotificationService.getInstance().execute(this);
        MainActivity activity = this;

        // The menu is built only when the intro finishes; the listener also applies the saved mute
        // setting to background music.
        playVideo(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoIsPlaying = false;
                videoHolder = null;
                BackgroundSoundPlayer.getInstance(activity).mute(getSharedPreferences("GeneralPreferences", MODE_PRIVATE).getBoolean("Mute", false));
                buildMainView();
            }
        });
    }

    @Override
    protected void onDestroy () {
        // Cancels a still-running server registration; its onPostExecute sets the field back to
        // null once it finishes normally.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        if (store != null) {
            // Releases the billing service connection; an IllegalArgumentException here is ignored
            // so teardown continues.
            try {
                store.dispose();
            }catch(IllegalArgumentException e){
                //Ignora dejar de escuchar al servicio de la tienda
            }
        }
        if(videoHolder != null){
            videoHolder = null;
        }
        store = null;
        GCMRegistrar.onDestroy(this.getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Music is released on pause and resumed in onResume; app activation events follow the
        // same pair.
        BackgroundSoundPlayer.getInstance(this).releasePlayer();
        AppEventsLogger.deactivateApp(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Music does not resume while the intro video is playing, so the two do not overlap.
        if (!videoIsPlaying) {
            BackgroundSoundPlayer.getInstance(this).resumePlayer();
        }
        AppEventsLogger.activateApp(this);
        super.onResume();
        // Restarts the intro after the app returns to the foreground mid-video.
        if(videoHolder != null){
            videoHolder.start();
        }
    }

    /**
     * Sends a notification-open event labelled as either the buy or the play incentive.
     */
    private void trackNotificationTap(boolean toBuy) {

        String action = "Play incentive";

        if (toBuy) {
            action = "Buy incentive";
        }

        // Get tracker.
        Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Notificacion")
                .setAction("Open")
                .setLabel(action)
                .setValue(0)
                .build());
    }

    /**
     * Stores in notification preferences whether this launch came from a buy notification; it is
     * written on every launch so an old value never survives.
     */
    private void setOpenedByNotification(boolean openedByNotification) {
        SharedPreferences pref = this.getSharedPreferences("NotificationPreferences",
                0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("opened_by_notification", openedByNotification);
        editor.commit();
    }

    /**
     * An empty registration id starts registration with the push service; an existing id not yet
     * confirmed by the app server is sent there in the background.
     */
    private void manageGCMRegistration() {
        final String regId = GCMRegistrar.getRegistrationId(this.getApplicationContext());
        if (regId.equals("")) {
            GCMRegistrar.register(this.getApplicationContext(), "YOUR_GCM_SENDER_ID");
        } else {
            if (!GCMRegistrar.isRegisteredOnServer(this.getApplicationContext())) {
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered =
                                ServerUtilities.register(MainActivity.this.getApplicationContext(),
                                        regId);
                        // Registration with the app server failed, so unregister
                        // the device from GCM.
                        if (!registered) {
                            GCMRegistrar.unregister(MainActivity.this.getApplicationContext());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }
                };
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    private void buildMainView() {
        // Replaces the video view with the menu layout; the popup container and the menu container
        // both come from this layout.
        mainMenuLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.main_menu, null);
        setContentView(mainMenuLayout);
        mainMenuCenter = (LinearLayout)mainMenuLayout.findViewById(R.id.layout_main_menu_center);
        if (mainMenuCenter != null) {
            mainMenuCenter.bringToFront();
        }
        // A fresh start adds the splash and menu fragments. On restore the fragment manager has
        // already re-added them, so they are looked up by tag, and if the splash is gone or hidden
        // the post-splash step runs directly.
        if (savedInstanceState == null) {
            showSplashScreen();
        }else{
            splash = (SplashScreenFragment)
                    getSupportFragmentManager().findFragmentByTag("Splash");
            itemList = (MenuSliderFragment)
                    getSupportFragmentManager().findFragmentByTag("Item List");
            if(splash == null || !splash.isVisible()){
                onAnimationEnd();
            }
        }
    }

    /**
     * Creates the menu fragment on first use, or after a restore looks it up by tag; in the
     * restore case it can still be null if no fragment carries that tag.
     */
    private MenuSliderFragment getItemList() {
        if(itemList == null){
            itemList = savedInstanceState != null ?
                    (MenuSliderFragment) getSupportFragmentManager().findFragmentByTag("Item List")
                    :  new MenuSliderFragment();
        }
        return itemList;
    }

    /**
     * Same lazy lookup as getItemList, for the splash fragment under the "Splash" tag.
     */
    private SplashScreenFragment getSplashScreenFragment() {
        if(splash == null){
            splash = savedInstanceState != null ?
                    (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag("Splash")
                    :  new SplashScreenFragment();
        }
        return splash;
    }

    protected void showSplashScreen() {
        // Adds the splash and the menu into the same container with the menu hidden;
        // onLanguageSelected later removes the splash and shows the menu.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_main_menu_center, getSplashScreenFragment(), "Splash")
                .add(R.id.layout_main_menu_center, getItemList(), "Item List")
                .hide(getItemList())
                .commitAllowingStateLoss();
        // Plays the intro sound with a fade; 0.1f and 1f are the volume arguments and the two
        // 1000L values are durations.
        SoundPlayer.getInstance(this).
                playSoundWithFade(SoundPlayer.getFileFromRes(this, R.raw.intro_volume, true),
                        1000L,
                        1000L,
                        0.1f,
                        1f);
    }

    @Override
    public void onSplashAnimationEnd() {
        // Starts true; set false when a language screen or language download must come first, in
        // which case that screen continues the flow later.
        boolean skipSelectLanguage = true;
        LanguageManager languageManager = LanguageManager.getInstance(this);
        String currentLanguage = languageManager.getCurrentLanguage();

        // "default" means no language has been chosen. A predicted native language is saved and
        // used at once; any other prediction opens the language picker.
        if (currentLanguage.equals("default")) {
            String predictedLanguage = languageManager.predictCurrentLanguage();

            if (LanguageManager.NATIVE_LANGUAGES.contains(predictedLanguage)) {
                Log.i("Prediction", "Predicted is native");
                languageManager.saveLanguage(predictedLanguage);
                languageManager.setLanguage(predictedLanguage);
            } else {
                Log.i("Prediction", "Predicted is not native");
                skipSelectLanguage = false;
                showSelectLanguage();
            }
        } else {
            Log.i("Prediction", "No prediction needed");
            // A chosen non-native language must be fully downloaded before the menu is shown;
            // otherwise its download starts and the progress popup is shown with the splash
            // hidden.
            if (!LanguageManager.NATIVE_LANGUAGES.contains(currentLanguage)) {
                if (!languageManager.isLanguageFullyDownloaded(currentLanguage)) {
                    skipSelectLanguage = false;
                    languageManager.initializeFullLanguageDownload(currentLanguage);
                    showDownloadingLanguage(true);
                }
            }
        }
        if (skipSelectLanguage) {
            onLanguageSelected();
        }
    }

    /**
     * Swaps the splash for the menu on the UI thread, so it can be called from any thread.
     */
    public void onLanguageSelected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean destroyed = false;
                int version = Build.VERSION.SDK_INT;
                // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
                if (version >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    destroyed = isDestroyed();
                }
                boolean canRemoveSplash = !destroyed && !isFinishing();
                SplashScreenFragment splashScreenFragment = getSplashScreenFragment();
                // Committing on a dying activity or removing a splash that is already gone is
                // skipped, so repeated calls do nothing.
                if (canRemoveSplash && splashScreenFragment != null && splashScreenFragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(getSplashScreenFragment())
                            .show(getItemList())
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onMuseumItemSelected(MenuListFragment.MenuItem itemSelected) {
        // Records the museum as the last mode so a purchase made from here reopens the level in
        // the museum.
        lastOpenedMenu = 0;
        // A level that is not downloaded yet gets the download popup instead of the game.
        if(PurchasesManager.getInstance(this).isLevelDownloaded(itemSelected.levelName)){
            MuseumFragment museumFragment = new MuseumFragment();
            Bundle b = new Bundle();
            b.putString(LEVEL_NAME, itemSelected.levelName);
            b.putString(ORIGINAL_LEVEL_NAME, itemSelected.levelName);
            b.putInt("levelNumber", itemSelected.level);
            museumFragment.setArguments(b);
            // The game replaces the menu in the container and is pushed on the back stack, so back
            // returns to the menu.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_main_menu_center, museumFragment)
                    .addToBackStack(null)
                    .commit();

            Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();

            t.setScreenName("Museo-" + LevelManager.getInstance(this).getLevelName(itemSelected.levelName));

            t.send(new HitBuilders.AppViewBuilder().build());
        }else{
            showDownloadProgress(itemSelected.levelName);
        }
    }

    /**
     * Shows the progress popup first, then asks the purchases manager to start downloading that
     * level.
     */
    private void showDownloadProgress(final String levelToDownload){
        DownloadingProgress fragment = new DownloadingProgress();
        Bundle b = new Bundle();
        b.putString("levelToShow", levelToDownload);
        fragment.setArguments(b);
        addPopupFragment(fragment);
        PurchasesManager.getInstance(this).initializeLevelDownload(levelToDownload);
    }

    @Override
    public void showDownloadingLanguage() {
        Log.i("LanguageDownloadingProgress", "show fragment");
        showDownloadingLanguage(false);
    }

    /**
     * hideSplash is passed to the popup through its arguments.
     */
    public void showDownloadingLanguage(boolean hideSplash) {
        Log.i("LanguageDownloadingProgress", "showDownloadingLanguage " + hideSplash);
        LanguageDownloadingProgress fragment = new LanguageDownloadingProgress();
        Bundle b = new Bundle();
        b.putBoolean("hideSplash", hideSplash);
        fragment.setArguments(b);
        addPopupFragment(fragment);
    }

    @Override
    public void onZooItemSelected(MenuListFragment.MenuItem itemSelected) {
        // Trivia skips the download check for the combined entry, since getRealLevelsForLevel
        // keeps only downloaded or free levels.
        lastOpenedMenu = 1;
        if(LEVEL_TRIVIA_ALL.equals(itemSelected.levelName) || PurchasesManager.getInstance(this).isLevelDownloaded(itemSelected.levelName)){
            ZooFragment zooFragment = new ZooFragment();
            Bundle b = new Bundle();
            b.putString(LEVEL_NAME, getRealLevelsForLevel(itemSelected.levelName));
            b.putString(ORIGINAL_LEVEL_NAME, itemSelected.levelName);
            int zooImage = R.drawable.background_trivia;
            b.putInt("zooBackground", zooImage);
            b.putInt("zooLevel", itemSelected.level);
            zooFragment.setArguments(b);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_main_menu_center, zooFragment)
                    .addToBackStack(null)
                    .commit();

            Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();

            String levelToTrack = LevelManager.getInstance(this).getLevelName(itemSelected.levelName);

            if (itemSelected.levelName.equals(LEVEL_TRIVIA_ALL)) {
                levelToTrack = "Todos";
            }

            t.setScreenName("Trivia " + levelToTrack);

            t.send(new HitBuilders.AppViewBuilder().build());
        }else{
            showDownloadProgress(itemSelected.levelName);
        }
    }

    /**
     * Returns a single level name unchanged. A '|'-joined list is filtered to usable levels,
     * shuffled and rejoined: free stages count as usable when isLevelUnlocked accepts the number
     * chosen in the switch, and other levels when they are both enabled and downloaded. For
     * example, "level_kitchen|level_park" with only park usable gives "level_park". If nothing is
     * usable, the first free stage is returned.
     */
    private String getRealLevelsForLevel(final String stageString) {
        String realLevels= stageString;
        if(realLevels.contains("|")){
            String[] levels = realLevels.split("\\|");
            List<String> usableLevels = new ArrayList<String>();
            boolean useLevel;
            for(String level: levels){
                useLevel = false;
                if(PurchasesManager.freeStages.contains(level)){
                    // Free stages not named in the switch keep 0 as their number.
                    int levelNumber = 0;
                    switch (level){
                        case LEVEL_COLORS:
                            levelNumber = 11;
                            break;
                        case LEVEL_FOOD:
                            levelNumber = 12;
                            break;
                        case LEVEL_ANIMALS:
                            levelNumber = 13;
                            break;
                        case LEVEL_NUMBERS:
                            levelNumber = 14;
                            break;
                        case LEVEL_BODY:
                            levelNumber = 15;
                            break;
                    }
                    useLevel = PurchasesManager.getInstance(this).isLevelUnlocked(levelNumber);
                }else{
                    if(PurchasesManager.getInstance(this).isLevelHabilited(level) && PurchasesManager.getInstance(this).isLevelDownloaded(level)){
                        useLevel = true;
                    }
                }
                if(useLevel){
                    usableLevels.add(level);
                }
            }
            // Shuffling changes the level order each time the combined game opens.
            Collections.shuffle(usableLevels);
            realLevels = "";
            for(String usableLevel: usableLevels){
                if("".equals(realLevels)){
                    realLevels = usableLevel;
                }else{
                    realLevels+="|" + usableLevel;
                }
            }
            if(realLevels.equals("")){
                realLevels = PurchasesManager.freeStages.get(0);
            }
        }
        return realLevels;
    }

    @Override
    public void onLockedItemSelected() {
        // Points at the locked menu item with an arrow that fades in and out over it, highlighting
        // the item until the animation ends.
        View currentLevelItem = getItemList().getCurrentLevelItem();
        Point displacement = getItemList().getCurrentLevelPosition();
        final ImageView arrow = new ImageView(this);
        arrow.setImageDrawable(getResources().getDrawable(R.drawable.zoo_wrong));
        // Measuring with zero specs gives the drawable's natural size, so its height is known
        // before layout.
        arrow.measure(0, 0);
        RelativeLayout.LayoutParams arrowLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (mainMenuCenter != null) {
            // Aligns the arrow's bottom with the item's vertical centre: for example, container
            // top 100, offset 40, item height 200 and arrow height 60 give 100 + 40 + 100 - 60 =
            // 180.
            arrowLayoutParams.topMargin = mainMenuCenter.getTop() +
                                          displacement.y +
                                          currentLevelItem.getMeasuredHeight() / 2 -
                                          arrow.getMeasuredHeight();

        } else {
            arrowLayoutParams.topMargin = 0;
        }
        // The left margin is the item's width, measured from the layout's left edge.
        arrowLayoutParams.leftMargin = currentLevelItem.getRight() - currentLevelItem.getLeft();
        mainMenuLayout.addView(arrow, arrowLayoutParams);
        // The container is raised above the new arrow, and the arrow is then raised above
        // everything.
        if (mainMenuCenter != null) {
            mainMenuCenter.bringToFront();
        }
        getItemList().highlightItem(currentLevelItem);
        arrow.bringToFront();
        Animation arrowAnimation = AnimationUtils.loadAnimation(this, R.anim.arrow_fade_rebound);
        arrowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted so the arrow leaves the hierarchy after this animation
                // callback returns rather than during it.
                mainMenuLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mainMenuLayout.removeView(arrow);
                    }
                });
                getItemList().removeHighlight();
            }
        });
        arrow.setAnimation(arrowAnimation);
    }

    @Override
    public void onPremiumLockedItemSelected(MenuListFragment.MenuItem itemSelected) {
        if(storeRefreshed){
            itemPurchasing = itemSelected;
            onShopOpen();
        }else if(hasStoreFailed){
            showInappUnavailable();
        }else{
            showingChecker = true;
            itemToContinue = itemSelected;
            addPopupFragment(new InappCheckPopup());
        }

        // Only one query runs at a time; a query already in flight reports to
        // onQueryInventoryFinished, which also handles this checker.
        if(showingChecker && !queryingInventory){
            //No tengo el inventario cargado.
            queryingInventory = true;
            store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
        }
    }

    /**
     * Re-queries the inventory behind the checking popup without reopening any item, for example
     * to restore purchases.
     */
    public void refreshPurchases() {
        itemToContinue = null;
        if(hasStoreFailed){
            showInappUnavailable();
        }else{
            showingChecker = true;
            addPopupFragment(new InappCheckPopup());
        }

        if(showingChecker && !queryingInventory){
            //No tengo el inventario cargado.
            queryingInventory = true;
            store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
        }
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack the menu is showing, so back offers to exit, except
        // during the intro video. Otherwise the listener may consume the press before the default
        // pop.
        int stackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if(stackEntryCount == 0){
            if(!videoIsPlaying){
                new ExitApplicationDialog(this).show();
            }
        }else{
            if (listener != null) {
                if (!listener.onBackPressed()) {
                    super.onBackPressed();
                }
            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onUserBack() {
        int stackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if(stackEntryCount == 0){
            new ExitApplicationDialog(this).show();
        }else{
            finish();
        }
    }

    @Override
    public void onMemotestItemSelected(MenuListFragment.MenuItem itemSelected) {
        // Memotest uses its own download check and records mode 2 for the purchase reopen.
        lastOpenedMenu = 2;
        if(LEVEL_TRIVIA_ALL.equals(itemSelected.levelName) || PurchasesManager.getInstance(this).isMemotestDownloaded(itemSelected.levelName)){
            MemotestFragment memotestFragment = new MemotestFragment();
            Bundle b = new Bundle();
            b.putString(LEVEL_NAME, getRealLevelsForLevel(itemSelected.levelName));
            b.putString(ORIGINAL_LEVEL_NAME, itemSelected.levelName);
            b.putInt("levelNumber", itemSelected.level);
            memotestFragment.setArguments(b);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_main_menu_center, memotestFragment)
                    .addToBackStack(null)
                    .commit();

            Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();

            String levelToTrack = LevelManager.getInstance(this).getLevelName(itemSelected.levelName);

            if (itemSelected.levelName.equals(LEVEL_TRIVIA_ALL)) {
                levelToTrack = "Todos";
            }

            t.setScreenName("Memotest " + levelToTrack);

            t.send(new HitBuilders.AppViewBuilder().build());
        }else{
            showDownloadProgress(itemSelected.levelName);
        }
    }

    @Override
    public void onAnimationEnd() {
        shownFragment = true;
        checkNewVersion();
        if(isFirstView){
            isFirstView = false;
            if (mainMenuCenter != null) {
                mainMenuCenter.bringToFront();
            }
            SharedPreferences settings = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
            // The tutorial is shown once per install: the flag is written right after the popup is
            // added.
            if (!settings.getBoolean("HighlightShownV2update", false)) {
                StartupTutorialFragment highlightingTutorial = new StartupTutorialFragment();
                Bundle parameters = new Bundle();
                parameters.putString("appVersion", lastAppVersion);
                highlightingTutorial.setArguments(parameters);
                addPopupFragment(highlightingTutorial);
                SharedPreferences.Editor editor = getSharedPreferences("GeneralPreferences", MODE_PRIVATE).edit();
                editor.putBoolean("HighlightShownV2update", true);
                editor.commit();
            }

            Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();

            t.setScreenName("Menu");

            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * The language picker hides the splash when no language is chosen or the current one is not
     * fully downloaded.
     */
    public void showSelectLanguage() {
        String currentLanguage = LanguageManager.getInstance(this).getCurrentLanguage();
        boolean hideSplash = currentLanguage.equals("default") ||
                !LanguageManager.getInstance(this).isLanguageFullyDownloaded(currentLanguage);
        Fragment selectLanguage = new SelectLanguageFragment();
        Bundle b = new Bundle();
        b.putBoolean("hideSplash", hideSplash);
        selectLanguage.setArguments(b);
        addPopupFragment(selectLanguage);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onConfigurationChanged() {
        if (getItemList() != null) {
            //This call reloads all the resources and forces the resource loading depending the
            //current activity's configuration.
            getItemList().reloadResources();
        }
    }

    @Override
    public void onShopOpen() {
        if(hasStoreFailed){
            showInappUnavailable();
        }else{
            addPopupFragment(new BuyAnimalShopPopupFragment());
        }
    }

    public void openBuyIncentivePopup(String popUpId) {
        // The incentive popup is skipped for users who have already bought something.
        if(!PurchasesManager.getInstance(this).userHasPurchased()){
            BuyIncentivePopup buyIncentivePopup = new BuyIncentivePopup();
            Bundle b = new Bundle();
            b.putString("IncentivePopupId", popUpId);
            buyIncentivePopup.setArguments(b);

            addPopupFragment(buyIncentivePopup);
        }
    }

    /**
     * Called when an update is available; the popup waits until the menu has been shown.
     */
    public void onNewAppVersion() {
        newVersion = true;
        checkNewVersion();
    }

    private void checkNewVersion(){
        // Both flags are cleared, so the popup appears once however many times either event fires.
        if(newVersion && shownFragment){
            newVersion = false;
            shownFragment = false;
            addPopupFragment(new NewVersionPopupFragment());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Purchase results go to the billing helper only after a successful setup; anything it
        // does not handle, or arrives earlier, goes to the default handling.
        if (store == null || !hasStoreLoaded || !store.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onNewPuchase(String levelName) {
        // The payload is the MD5 of the level name, which onIabPurchaseFinished checks against the
        // level derived from the returned SKU. The 0 is the request code passed to the helper.
        sku = PurchasesManager.getInstance(this).getSkuForLevel(levelName);
        store.launchPurchaseFlow(this, sku, 0, this, MD5Helper.MD5(levelName));
        trackFinishPurchase("Compra", sku);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // hasStoreLoaded and hasStoreFailed are opposites once setup ends; before that both are
        // false.
        hasStoreFailed = result.isFailure();
        hasStoreLoaded = (!hasStoreFailed);
        String message = result.getMessage();
        Log.i("MainActivity", "Start setup with: " + message + ". fail? " + hasStoreFailed);
        // IAB is set up; get an inventory of the owned items.
        if(result.isSuccess() && !queryingInventory){
            queryingInventory = true;
            store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // Clears the query guard first so the handlers below can start a new query.
        queryingInventory = false;
        storeRefreshed = result.isSuccess();
        Log.i("MainActivity", "Query inventory. fail?: " + storeRefreshed);

        if(result.isSuccess() && inv != null){
            // Updates local purchase state from the fetched inventory.
            PurchasesManager.getInstance(this).actualizeItems(inv);

            Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();

            t.send(new HitBuilders.EventBuilder()
                    .setCategory("For_Parents")
                    .setAction("Restore-Purchases")
                    .setLabel("finished")
                    .setValue(0)
                    .build());
        }else if(!result.isSuccess()) {
            Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();

            t.send(new HitBuilders.EventBuilder()
                    .setCategory("For_Parents")
                    .setAction("Restore-Purchases")
                    .setLabel("failed")
                    .setValue(0)
                    .build());
        }
        // A pending checker popup is closed: it continues to the saved item on success or shows
        // the unavailable error on failure.
        if(showingChecker){
            if(storeRefreshed){
                continueLevelOpen();
            }else{
                showInappUnavailable();
            }
        }
    }

    private void trackFinishPurchase(String action, String sku) {
        // Get tracker.
        Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Store")
                .setAction(action)
                .setLabel(sku)
                .setValue(0)
                .build());
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        Log.i("Test", "IabResult - response: " + result.getResponse() + " message: " + result.getMessage());
        if (info != null) {
            Log.i("Test", "Purchase - purchase state: " + info.getPurchaseState());
        }
        // A success counts only if the payload matches the MD5 of the level name for the returned
        // SKU; on match the level is enabled, reopened and tracked, otherwise the store error is
        // shown.
        if (result.isSuccess()) {
            String levelName = PurchasesManager.getInstance(this).getLevelFromSku(info.getSku());
            if(MD5Helper.MD5(levelName).equals(info.getDeveloperPayload())){
                PurchasesManager.getInstance(this).habiliteItem(levelName);
                onPurchaseFinish(levelName);
                trackFinishPurchase("compra-realizada", info.getSku());

                //Analitics trakcing for purchases
                trackTransactionEcommerce(info);
            }else{
                showInappError();
            }

        }else if(result.getResponse() == 7){
            //ya lo tengo, hay que refrescar
            if(!queryingInventory) {
                itemToContinue = itemPurchasing;
                if(!showingChecker){
                    showingChecker = true;
                    addPopupFragment(new InappCheckPopup());
                }
                queryingInventory = true;
                store.queryInventoryAsync(true, PurchasesManager.getInstance(this).getItemsIds(), this);
            }else{
                showInappError();
            }
        }else if(result.getResponse() == -1005){
            // Handle canceled purchase
            trackFinishPurchase("compra-cancelada", sku);
        }else{
            showInappError();
            trackFinishPurchase("compra-fallo", sku);
        }
        // The purchasing item is cleared after every outcome; the already-owned branch copies it
        // beforehand.
        itemPurchasing = null;
    }

    private void trackTransactionEcommerce(Purchase purchase) {

        PurchasesManager purchaseManager = PurchasesManager.getInstance(this);

        String levelName = purchaseManager.getLevelFromSku(purchase.getSku());
        // Micro-units to currency units: for example "990000" gives 0.99. parseDouble throws on a
        // null or non-numeric price.
        double microPrice = Double.parseDouble(purchaseManager.getMicroPriceForItem(levelName)) / 1000000;
        String currencyCode = purchaseManager.getCurrencyForItem(levelName);
        String title = purchaseManager.getTitleForItem(levelName);

        // Get tracker.
        Tracker t = ((PapumbaFirstWordsApp) getApplication()).getTracker();

        // Build and send an Ecommerce transaction.
        t.send(new HitBuilders.TransactionBuilder()
                .setTransactionId(purchase.getOrderId())
                .setAffiliation("In-app Store")
                .setRevenue(microPrice)
                .setCurrencyCode(currencyCode)
                .setTax(0)
                .setShipping(0)
                .build());

        // Build and send an Ecommerce Item.
        t.send(new HitBuilders.ItemBuilder()
                .setTransactionId(purchase.getOrderId())
                .setName(title)
                .setSku(purchase.getSku())
                .setCategory("Niveles")
                .setPrice(microPrice)
                .setCurrencyCode(currencyCode)
                .setQuantity(1)
                .build());
    }

    /**
     * Pops the top back-stack entry, normally the checking popup, clears the pending item and
     * checker state, then shows the unavailable error. After the state is saved the pop throws,
     * and the whole step is skipped.
     */
    private void showInappUnavailable(){
        try {
            getSupportFragmentManager().popBackStack();
            itemToContinue = null;
            showingChecker = false;
            ErrorPopup errorPopup = new ErrorPopup();
            Bundle show = new Bundle();
            show.putSerializable("errorType", ErrorPopup.ErrorTypes.INAPP_UNAVAILABLE);
            errorPopup.setArguments(show);
            addPopupFragment(errorPopup);
        }catch(IllegalStateException e){
            //can't perform this action after onSaveInstanceState.
        }
    }

    /**
     * Shows the generic store error without closing any popup.
     */
    private void showInappError(){
        ErrorPopup errorPopup = new ErrorPopup();
        Bundle show = new Bundle();
        show.putSerializable("errorType", ErrorPopup.ErrorTypes.INAPP);
        errorPopup.setArguments(show);
        addPopupFragment(errorPopup);
        // POP DE ERROR DE TIENDA
    }

    /**
     * Closes the checking popup and reopens the saved item. A still-locked item goes back through
     * onPremiumLockedItemSelected, which now finds the inventory refreshed and opens the shop;
     * trivia items go to the zoo and the rest to the museum. itemToContinue is cleared even when
     * the pop throws.
     */
    private void continueLevelOpen() {
        try{
            getSupportFragmentManager().popBackStack();
            showingChecker = false;
            if(itemToContinue != null){
                if (itemToContinue.isLocked(this)) {
                    onPremiumLockedItemSelected(itemToContinue);
                } else if(itemToContinue.isTrivia){
                    onZooItemSelected(itemToContinue);
                } else {
                    onMuseumItemSelected(itemToContinue);
                }
            }
        }catch (IllegalStateException e){
            //can't perform this action after onSaveInstanceState.
        }
        itemToContinue = null;
    }

    /**
     * Popups go into the layout's root container and onto the back stack, so a back press or
     * popBackStack removes them. Nothing is added while the activity is finishing, and state loss
     * is allowed so popups can still be added from async callbacks.
     */
    private void addPopupFragment(Fragment fragment) {
        if( !this.isFinishing() ) {
            getSupportFragmentManager().beginTransaction()
                    .add(mainMenuLayout.getId(), fragment)
                    .show(fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    private void onPurchaseFinish(String levelId) {
        // Bundle purchases open the combined level.
        if (levelId.equals(LEVEL_OFFER_ALL) || levelId.equals(LEVEL_OFFER_ALL_LOCAL)) {
            levelId = LEVEL_TRIVIA_ALL;
        }
        // Tells the menu about the purchase, then reopens the level in the last mode used with
        // level -1.
        getItemList().newPurchasedItem();
        MenuListFragment.MenuItem item = new MenuListFragment.MenuItem();
        item.levelName = levelId;
        item.level = -1;
        if(lastOpenedMenu == 0){
            onMuseumItemSelected(item);
        }else if(lastOpenedMenu == 1){
            onZooItemSelected(item);
        }else{
            onMemotestItemSelected(item);
        }
    }

    private void playVideo(MediaPlayer.OnCompletionListener listener) {
        // Sets the window's pixel format to translucent before showing the video.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        if(videoHolder == null){
            videoHolder = new CustomVideoView(this);
        }
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/"+ R.raw.intro);
        videoHolder.setVideoURI(video);
        // The video replaces the whole content until its completion listener builds the menu.
        setContentView(videoHolder);
        videoHolder.start();
        // The flag is set right after start so back presses and music resume are held off from
        // then on.
        videoIsPlaying = true;
        videoHolder.setOnCompletionListener(listener);
    }

    /**
     * Asks the menu to consider its incentive popup, but only when the menu fragment exists and is
     * visible.
     */
    public void openIncentiveBuyPopup() {
        boolean itemListActive = false;
        MenuSliderFragment menuFragment = (MenuSliderFragment)getSupportFragmentManager()
                .findFragmentByTag("Item List");
        if (menuFragment != null && menuFragment.isVisible()) {
            itemListActive = true;
        }

        if (itemListActive) {
            menuFragment.showIncentivePopupIfShould();
        }
    }

    public void goToFirstSlide() {
        // Uses the field directly, so it relies on the menu fragment having been created already.
        itemList.changeSlider(MenuSliderFragment.Slider.STARTER_0);
    }
}
