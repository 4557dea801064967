/*
 * Tracks download progress for level packs and language packs and passes it to at most one level
 * listener and one language listener. A singleton registers a local broadcast receiver. The
 * receiver turns each INFORM intent from the download handlers into a percentage or a negative
 * error code. It caches that value per level name, or per language-plus-level key. After each
 * update, or when a listener is added, the matching inform method merges the cache with what
 * PurchasesManager or LanguageManager report as already downloaded. It then gives the listener an
 * averaged percentage, an error type or a finished notice.
 */
package net.bravara.android.papumba.words.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bravara.android.papumba.words.fragment.ErrorPopup;

/**
 * Negative cache values are error codes and non-negative values are percentages from 0 to 100. An
 * error code is removed from the cache as soon as it is reported, so each error reaches a listener
 * once.
 */
public class LevelDownloadManager {

    private static volatile LevelDownloadManager instance = null;
    private static final int COMPLETED_PROGRESS = 100;
    private static final int ERROR_GENERIC = -1;
    private static final int ERROR_NO_SPACE = -2;
    private static final int ERROR_DOWNLOAD = -3;
    /**
     * Kept from the first getInstance call and later passed to PurchasesManager and
     * LanguageManager.
     */
    private Context mContext;

    /**
     * Keyed by level or sublevel name, as sent in the pack INFORM intent.
     */
    private Map<String, Integer> levelProgress;
    /**
     * Keyed by language code and level name joined with no separator.
     */
    private Map<String, Integer> languageProgress;
    private AsyncDownloadProgress listener;
    private AsyncDownloadProgress languageListener;

    private LevelDownloadManager(Context context) {

        mContext = context;

        // Sends pack updates to onNewInfo and language updates to onNewLanguageInfo. It ignores
        // any other action.
        BroadcastReceiver onNotice = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == "net.bravara.android.papumba.words.services.DownloadPackHandler.INFORM") {
                    onNewInfo(intent);
                } else if (intent.getAction() == "net.bravara.android.papumba.words.services.DownloadLanguageHandler.INFORM") {
                    onNewLanguageInfo(intent);
                }

            }
        };

        IntentFilter filter =new IntentFilter();
        filter.addAction("net.bravara.android.papumba.words.services.DownloadPackHandler.INFORM");
        filter.addAction("net.bravara.android.papumba.words.services.DownloadLanguageHandler.INFORM");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // The receiver is registered before the REFRESH broadcasts below are sent, so the
        // handlers' replies to them are caught.
        manager.registerReceiver(onNotice, filter);

        levelProgress = new HashMap<>();
        languageProgress = new HashMap<>();

        // Ask the download handlers to report any download already in progress
        Intent refreshPacks = new Intent();
        refreshPacks.setAction("net.bravara.android.papumba.words.services.DownloadPackHandler.REFRESH");
        manager.sendBroadcast(refreshPacks);

        Intent refreshLanguages = new Intent();
        refreshLanguages.setAction("net.bravara.android.papumba.words.services.DownloadLanguageHandler.REFRESH");
        manager.sendBroadcast(refreshLanguages);

    }

    /**
     * Uses double-checked locking on the volatile field, so only one instance is built. The
     * context passed on later calls is ignored.
     */
    public static LevelDownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LevelDownloadManager.class) {
                if (instance == null) {
                    instance = new LevelDownloadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Holds a single listener, so a new one replaces the old. The current state is pushed at once,
     * so a screen opened in the middle of a download shows its progress straight away.
     */
    public void addListener(AsyncDownloadProgress listener) {
        this.listener = listener;
        informProgress();
    }

    /**
     * Empties the single slot. Later updates are only cached until another listener is added.
     */
    public void removeListener(AsyncDownloadProgress listener) {
        this.listener = null;
    }

    /**
     * Same single-slot rule as addListener, for the language download listener.
     */
    public void addLanguageListener(AsyncDownloadProgress listener) {
        this.languageListener = listener;
        informLanguageProgress();
    }

    public void removeLanguageListener(AsyncDownloadProgress listener) {
        this.languageListener = null;
    }

    /**
     * getLevelName is read as a pack or parent level name by informProgress, and as a language
     * code by informLanguageProgress.
     */
    public interface AsyncDownloadProgress {
    // called with the progress to display in a progressbar
        public void onProgressChange(int progressPercentage);
    // name of the level (or language code) whose download is tracked
        public String getLevelName();
    // called when the download is finished
        public void onDownloadFinished();
    // notify error to user
        public void onError(ErrorPopup.ErrorTypes errorType);
    }

    private void onNewInfo(Intent intent) {
        String levelName = intent.getStringExtra("downloadingLevel");

        // A later intent for the same level overwrites the earlier value, so only the latest state
        // counts.
        levelProgress.put(levelName, getProgressFromIntent(intent));

        informProgress();
    }

    private void onNewLanguageInfo(Intent intent) {

        String levelName = intent.getStringExtra("downloadingLanguageLevel");
        String languageCode = intent.getStringExtra("downloadingLanguageLang");
        // An error that comes while no popup listens is dropped, so the retry's popup does not
        // take it for its own: the first error's popup has already given way to the error popup.
        if (languageListener == null && intent.getBooleanExtra("errorOnDownload", false)) {
            return;
        }

        // Example: language code "en" and level "level_food" are stored under "enlevel_food", the
        // same key informLanguageProgress builds.
        languageProgress.put(languageCode + levelName, getProgressFromIntent(intent));

        Log.i("TEST", "New intent with progress: " + languageCode + levelName + " => " + languageProgress.get(languageCode + levelName));
        informLanguageProgress();
    }

    /**
     * Flags are checked in priority order. errorOnDownload wins over downloadComplete, which wins
     * over downloadingNow. An intent with none of them set counts as complete (100). For errors, a
     * true isErrorOfSpace gives -2, a false one gives -3, and a missing one gives -1.
     */
    private Integer getProgressFromIntent(Intent intent) {
        int toReturn;
        if (intent.getBooleanExtra("errorOnDownload", false)) {
            Log.i("TEST", "Inform error");
            if (intent.hasExtra("isErrorOfSpace")) {
                if (intent.getBooleanExtra("isErrorOfSpace", false)) {
                    toReturn = ERROR_NO_SPACE;
                } else {
                    toReturn = ERROR_DOWNLOAD;
                }
            } else {
                toReturn = ERROR_GENERIC;
            }
        } else if (intent.getBooleanExtra("downloadComplete", false)) {
            Log.i("TEST", "Inform done");
            toReturn = COMPLETED_PROGRESS;
        } else if (intent.getBooleanExtra("downloadingNow", false)) {
            Log.i("TEST", "Inform is downloading");
            toReturn = intent.getIntExtra("downloadingPercentage", 0);
        } else {
            Log.i("TEST", "Inform complete: " + intent.getExtras().toString());
            toReturn = COMPLETED_PROGRESS;
        }
        return toReturn;
    }

    private void informProgress() {
        if (listener != null) {
            PurchasesManager purchasesManager = PurchasesManager.getInstance(mContext);
            // A pack already marked downloaded ends the report at once, without looking at any
            // sublevel progress.
            if (purchasesManager.isMemotestDownloaded(listener.getLevelName())) {
                listener.onDownloadFinished();
            } else {
                List<String> levels = PurchasesManager.getSublevelsOrSelf(listener.getLevelName());
                // Sums 100 per downloaded sublevel plus the cached percentage of each one still
                // downloading. Free downloaded sublevels are left out of both the sum and the
                // divisor. Example: sublevels a (downloaded, free), b (cached 50) and c (nothing).
                // That gives 50 / (3 - 1) = 25.
                int finalProgress = 0;
                int freeLevels = 0;
                for (String level : levels) {
                    // Once an error has been found, the remaining sublevels are skipped, so the
                    // error code is not mixed into the sum.
                    if (finalProgress < 0)
                        continue;
                    if (purchasesManager.isMemotestDownloaded(level)) {
                        if (PurchasesManager.freeStages.contains(level))
                            freeLevels++;
                        else
                            finalProgress += COMPLETED_PROGRESS;
                    } else {
                        if (levelProgress.containsKey(level)) {
                            int internalProgress = levelProgress.get(level);
                            if (internalProgress < 0) {
                                finalProgress = internalProgress;
                                // Removing the code means the next report for this level does not
                                // raise the same error again.
                                levelProgress.remove(level);
                            } else {
                                finalProgress += internalProgress;
                            }
                        }
                    }
                }
                if (finalProgress < 0) {
                    // Anything negative other than -2 or -3 falls back to GENERIC.
                    ErrorPopup.ErrorTypes error = ErrorPopup.ErrorTypes.GENERIC;
                    if (finalProgress == ERROR_DOWNLOAD) {
                        error = ErrorPopup.ErrorTypes.DOWNLOAD;
                    } else if (finalProgress == ERROR_NO_SPACE) {
                        error = ErrorPopup.ErrorTypes.NO_SPACE;
                    }
                    listener.onError(error);
                } else {
                    listener.onProgressChange(finalProgress / (levels.size() - freeLevels));
                }
            }
        }
    }

    private void informLanguageProgress() {

        if (languageListener != null) {
            String languageCode = languageListener.getLevelName();

            LanguageManager langManager = LanguageManager.getInstance(mContext);

            // A fully downloaded language ends the report at once with onDownloadFinished.
            if (langManager.isLanguageFullyDownloaded(languageCode)) {
                languageListener.onDownloadFinished();
            } else {
                List<String> levels = langManager.getLanguageLevels();
                int finalProgress = 0;
                // Each language level adds its cached percentage, or 100 if it has no cache entry
                // but is already downloaded. A negative entry replaces the sum and blocks later
                // additions. Example with 3 levels: cached 100, downloaded with no entry, and
                // neither. That gives 200 / 3 = 66.
                for (String level : levels) {

                    if (languageProgress.containsKey(languageCode + level)) {
                        int internalProgress = languageProgress.get(languageCode + level);

                        if (internalProgress < 0) {
                            finalProgress = internalProgress;
                            // Dropped after being read, so the error is reported only once.
                            languageProgress.remove(languageCode + level);
                        } else if (finalProgress >= 0) {
                            finalProgress += internalProgress;
                        }
                    } else if (finalProgress >= 0 && langManager.isLanguageLevelDownloaded(languageCode, level)) {
                        Log.i("TEST", "Language downloaded : " + languageCode + level);
                        finalProgress += COMPLETED_PROGRESS;
                    }
                }

                Log.i("TEST", "Language download percentage: " + finalProgress / levels.size());
                if (finalProgress < 0) {
                    ErrorPopup.ErrorTypes error = ErrorPopup.ErrorTypes.GENERIC;
                    if (finalProgress == ERROR_DOWNLOAD) {
                        error = ErrorPopup.ErrorTypes.DOWNLOAD;
                    } else if (finalProgress == ERROR_NO_SPACE) {
                        error = ErrorPopup.ErrorTypes.NO_SPACE;
                    }
                    languageListener.onError(error);
                } else {
                    languageListener.onProgressChange(finalProgress / levels.size());
                }
            }
        }
    }
}
