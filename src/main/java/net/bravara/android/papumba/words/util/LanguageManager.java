package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.services.DownloadLanguageService;

/**
 * The app's language: the one chosen (stored in the general preferences, "default" until one is
 * chosen), its prediction from the device locale, texts in it without touching the global locale,
 * the tutorial texts, and the download of the languages that are not bundled with the app.
 */
public class LanguageManager {
	/**
	 * volatile for the double-checked creation in getInstance, so no thread sees a half-built
	 * instance.
	 */
	private static volatile LanguageManager instance = null;

	private static final String DEFAULT_LANGUAGE = "default";
	/** Languages bundled with the app: they need no download. */
	public static final List<String> NATIVE_LANGUAGES = Arrays.asList("en_US", "es_MX", "pt_BR");

	private static final String FALLBACK_LANGUAGE = "en_US";
	/**
	 * Per-level key: prefix + language + "_" + level, as in LanguageLevelDownloaded_fr_FR_general.
	 */
	private static final String DOWNLOADED_PREFIX = "LanguageLevelDownloaded_";
	private static final String TUTORIAL_ASSET = "tutorialTraductions.json";

	/** Language levels that are not game levels. */
	public static final class Level {
		/** Fonts and the app's own sounds of a language. */
		public static final String GENERAL = "general";
	}

	public static class Language {
		public final String code;
		public final String name;
		public final int flagResource;

		Language(String code, String name, int flagResource) {
			this.code = code;
			this.name = name;
			this.flagResource = flagResource;
		}
	}

	private final Context appContext;
	private final List<Language> languages;
	/**
	 * "default" means following the device (see getShownLanguage). volatile, so a change is seen
	 * by every thread without locking.
	 */
	private volatile String currentLanguage = DEFAULT_LANGUAGE;
	/**
	 * Language, then step, then key. Only ever replaced whole and never changed in place, so
	 * readers see either the empty map or a fully parsed one.
	 */
	private volatile Map<String, Map<String, Map<String, String>>> tutorialTraductions =
			new HashMap<String, Map<String, Map<String, String>>>();

	/**
	 * A cache of one localized Resources, for the last language asked. Both fields change only
	 * together, under getAppResources's lock.
	 */
	private String localizedLanguage;
	private Resources localizedResources;

	private LanguageManager(Context c) {
		appContext = c.getApplicationContext();
		// The third search in predictCurrentLanguage takes the first code of a language. For a
		// language with several entries and none bundled, the order here decides.
		languages = Arrays.asList(
				new Language("ar_SA", "العربية", R.drawable.flag_ar_sa),
				new Language("de_DE", "DEUTSCH", R.drawable.flag_de_de),
				new Language("en_GB", "ENGLISH", R.drawable.flag_en_gb),
				new Language("en_US", "ENGLISH", R.drawable.flag_en_us),
				new Language("es_ES", "ESPAÑOL", R.drawable.flag_es_es),
				new Language("es_MX", "ESPAÑOL", R.drawable.flag_es_mx),
				new Language("fil_PH", "FILIPINO", R.drawable.flag_fil_ph),
				new Language("fr_FR", "FRANÇAIS", R.drawable.flag_fr_fr),
				new Language("hi_IN", "हिन्दी", R.drawable.flag_hi_in),
				new Language("id_ID", "BAHASA INDONESIA", R.drawable.flag_id_id),
				new Language("it_IT", "ITALIANO", R.drawable.flag_it_it),
				new Language("ja_JP", "日本語", R.drawable.flag_ja_jp),
				new Language("ml_MY", "BAHASA MELAYU", R.drawable.flag_ml_my),
				new Language("pt_BR", "PORTUGUÊS", R.drawable.flag_pt_br),
				new Language("ru_RU", "РУССКИЙ", R.drawable.flag_ru_ru),
				new Language("tr_TR", "TÜRKÇE", R.drawable.flag_tr_tr),
				new Language("vi_VN", "TIẾNG VIỆT", R.drawable.flag_vi_vn),
				new Language("zh_CN", "中文", R.drawable.flag_zh_cn));
		// Reads the stored choice, so the first caller sees it without calling
		// loadCurrentLanguage.
		loadCurrentLanguage();
	}

	/**
	 * Only the application context is kept, so any context may be passed; calls after the first
	 * ignore theirs.
	 */
	public static LanguageManager getInstance(Context c) {
		if (instance == null) {
			synchronized (LanguageManager.class) {
				if (instance == null) {
					instance = new LanguageManager(c);
				}
			}
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		return appContext.getSharedPreferences(CommonUtilities.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public List<Language> getLanguageList() {
		return languages;
	}

	public String getCurrentLanguage() {
		return currentLanguage;
	}

	public void setLanguage(String language) {
		// Memory only: the next loadCurrentLanguage replaces it with the stored value.
		currentLanguage = language;
	}

	public void loadCurrentLanguage() {
		currentLanguage = getPreferences().getString(CommonUtilities.PREFERENCES_CURRENTLANGUAGE, DEFAULT_LANGUAGE);
	}

	/**
	 * Stores the language. A language that is neither bundled nor fully downloaded starts its
	 * download, and then true is returned.
	 */
	public boolean saveLanguage(String language) {
		// Only the stored value changes; currentLanguage follows on loadCurrentLanguage or
		// setLanguage. commit writes before the download is started.
		getPreferences().edit().putString(CommonUtilities.PREFERENCES_CURRENTLANGUAGE, language).commit();
		// "default" never downloads, and a bundled language always counts as downloaded
		// (isLanguageLevelDownloaded).
		boolean download = !DEFAULT_LANGUAGE.equals(language) && !isLanguageFullyDownloaded(language);
		if (download) {
			initializeFullLanguageDownload(language);
		}
		return download;
	}

	/**
	 * The listed language of the device locale: the same language and country, else the same
	 * language (a bundled one first), else en_US.
	 */
	public String predictCurrentLanguage() {
		Locale device = appContext.getResources().getConfiguration().locale;
		String language = device.getLanguage();
		// Android gives Indonesian under its old code.
		if ("in".equals(language)) {
			language = "id";
		}
		// A device in es_AR has no exact match, so the bundled es_MX is taken before es_ES. A
		// device in de_AT gives de_DE.
		String exact = language + "_" + device.getCountry();
		for (Language lang : languages) {
			if (lang.code.equals(exact)) {
				return lang.code;
			}
		}
		for (String code : NATIVE_LANGUAGES) {
			// The "_" keeps a short code from matching a longer one: "fi" does not take fil_PH.
			if (code.startsWith(language + "_")) {
				return code;
			}
		}
		for (Language lang : languages) {
			if (lang.code.startsWith(language + "_")) {
				return lang.code;
			}
		}
		return FALLBACK_LANGUAGE;
	}

	private String getShownLanguage() {
		String language = currentLanguage;
		return DEFAULT_LANGUAGE.equals(language) ? predictCurrentLanguage() : language;
	}

	/**
	 * A separate Resources for the language; the app's and the device's configuration stay as they
	 * are. "fil_PH" gives Locale("fil", "PH"); a code without "_" gives a language-only locale.
	 */
	private static Resources localize(Context context, String language) {
		String[] parts = language.split("_");
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
		return context.createConfigurationContext(config).getResources();
	}

	/**
	 * Rebuilt only when the language changes. Synchronized so that no caller gets one language's
	 * resources cached under another's code.
	 */
	private synchronized Resources getAppResources(String language) {
		if (!language.equals(localizedLanguage)) {
			localizedResources = localize(appContext, language);
			localizedLanguage = language;
		}
		return localizedResources;
	}

	private static String getText(Resources res, int resId) {
		// Id 0 means no resource. "" spares callers both a null check and a NotFoundException.
		return resId == 0 ? "" : res.getString(resId);
	}

	/** The text of the resource in the app's language ("" for 0); the device's locale stays. */
	public String getLocalizedResource(int resId) {
		return getText(getAppResources(getShownLanguage()), resId);
	}

	public String getNotificationLevel(int resId) {
		return getLocalizedResource(resId);
	}

	/**
	 * The string resource called name in language (null: the app's language), read through
	 * context (null: the application).
	 */
	public String getLocalizedName(String name, String language, Context context) {
		if (language == null || DEFAULT_LANGUAGE.equals(language)) {
			language = getShownLanguage();
		}
		Context ctx = context == null ? appContext : context;
		// A given context is localized anew on every call and not cached; only the application's
		// Resources are cached.
		Resources res = context == null ? getAppResources(language) : localize(context, language);
		// A name with no string resource gives id 0, and so "".
		return getText(res, res.getIdentifier(name, "string", ctx.getPackageName()));
	}

	/**
	 * A missing or malformed asset is only logged. The texts stay as they were, so lookups may end
	 * in "".
	 */
	public void initializeTutorialTraductions() {
		try {
			InputStream in = appContext.getAssets().open(TUTORIAL_ASSET);
			try {
				// Assigned only after the whole file is parsed, so a failed read never leaves a
				// partial map.
				tutorialTraductions = ServiceLocator.get().getJsonObjectMapper().readValue(in,
						new TypeReference<Map<String, Map<String, Map<String, String>>>>() {});
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("LanguageManager", "Cannot read " + TUTORIAL_ASSET, e);
		}
	}

	/** The tutorial text in the app's language, else in en_US, else "". */
	public String getTutorialLocalizedString(String step, String key) {
		String text = findTutorialText(getShownLanguage(), step, key);
		if (text == null) {
			text = findTutorialText(FALLBACK_LANGUAGE, step, key);
		}
		return text != null ? text : "";
	}

	private String findTutorialText(String language, String step, String key) {
		Map<String, Map<String, String>> steps = tutorialTraductions.get(language);
		Map<String, String> texts = steps != null ? steps.get(step) : null;
		return texts != null ? texts.get(key) : null;
	}

	/** The general level, the free levels and the premium levels the user owns. */
	public List<String> getLanguageLevels() {
		// This order is the order of download requests: general first, then the free levels, then
		// the owned premium ones.
		List<String> levels = new ArrayList<String>();
		levels.add(Level.GENERAL);
		levels.addAll(PurchasesManager.freeStages);
		PurchasesManager purchases = PurchasesManager.getInstance(appContext);
		for (String level : PurchasesManager.premiumStages) {
			// A premium level counts only once owned. Buying one makes a downloaded language
			// incomplete again until that level is fetched.
			if (purchases.isLevelHabilited(level)) {
				levels.add(level);
			}
		}
		return levels;
	}

	public boolean isLanguageLevelDownloaded(String language, String level) {
		// A bundled language needs no flag; any other level counts only after
		// onLanguageLevelDownloaded has set it.
		return NATIVE_LANGUAGES.contains(language)
				|| getPreferences().getBoolean(DOWNLOADED_PREFIX + language + "_" + level, false);
	}

	public boolean isLanguageFullyDownloaded(String language) {
		for (String level : getLanguageLevels()) {
			if (!isLanguageLevelDownloaded(language, level)) {
				return false;
			}
		}
		return true;
	}

	/** Called by the download worker once the level is extracted, before it reports it done. */
	public void onLanguageLevelDownloaded(String language, String level) {
		getPreferences().edit().putBoolean(DOWNLOADED_PREFIX + language + "_" + level, true).commit();
	}

	public void initializeFullLanguageDownload(String language) {
		for (String level : getLanguageLevels()) {
			// Only missing levels are requested, so calling this again after a partial download
			// fetches just the rest.
			if (!isLanguageLevelDownloaded(language, level)) {
				initializeLevelLanguageDownload(language, level);
			}
		}
	}

	/** Extracted into the pack folder: the zip's entries lie under the language's folder. */
	public void initializeLevelLanguageDownload(String language, String level) {
		Intent intent = new Intent(appContext, DownloadLanguageService.class);
		intent.setAction(DownloadLanguageService.DOWNLOAD_ACTION);
		// With base B this is B + "languages/fr_FR/general.zip"; B has to end with "/" for the
		// path to hold.
		intent.putExtra(DownloadLanguageService.URL_TO_DOWNLOAD, PurchasesManager.getInstance(appContext)
				.getBaseDownloadURL() + "languages/" + language + "/" + level + ".zip");
		// TEMP_PATH gets the external storage root; FINAL_PATH gets the pack folder the entries
		// are extracted into.
		intent.putExtra(DownloadLanguageService.TEMP_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
		intent.putExtra(DownloadLanguageService.FINAL_PATH, MainActivity.getPackPath(appContext));
		intent.putExtra(DownloadLanguageService.LEVEL_CODE, level);
		intent.putExtra(DownloadLanguageService.LANGUAGE_CODE, language);
		appContext.startService(intent);
	}

	public void onCancelDownload() {
		Intent intent = new Intent(appContext, DownloadLanguageService.class);
		intent.setAction(DownloadLanguageService.CANCEL_ACTION);
		appContext.startService(intent);
	}
}
