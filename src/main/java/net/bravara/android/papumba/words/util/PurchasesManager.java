/*
 * Keeps the purchase state of the word levels in the "GeneralPreferences" SharedPreferences file
 * and starts their downloads. One shared instance maps each level, or each |-joined group of
 * levels, to its store SKU. actualizeItems copies prices and verified purchases from a billing
 * Inventory into preferences. habiliteItem enables a level or group, then starts
 * DownloadPackService for each enabled sublevel that is not yet downloaded. The query methods read
 * those keys back, each built as a level name plus a suffix, and expand group names through
 * getSublevelsOrSelf.
 */
package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.util.billing.Inventory;
import net.bravara.android.papumba.words.util.billing.SkuDetails;

public class PurchasesManager {
	/**
	 * volatile so the double-checked null test in getInstance never sees a partly built instance.
	 */
	private static volatile PurchasesManager instance = null;
	
	/**
	 * Suffixes added to a level name to form preference keys; downloadedItem writes all four,
	 * while the downloaded checks read only the _UPDATE variants.
	 */
	private final static String DOWNLOADED_PREFIX = "_DOWNLOADED";
	private final static String DOWNLOADED_PREFIX_UPDATE = "_DOWNLOADED_UPDATE";
	private final static String DOWNLOADED_MEMOTEST_PREFIX = "_DOWNLOADED_MEMOTEST";
	private final static String DOWNLOADED_MEMOTEST_PREFIX_UPDATE = "_DOWNLOADED_MEMOTEST_UPDATE";
	
	/**
	 * Per-level suffixes for the store price details, written by actualizeItems and read by the
	 * price getters.
	 */
	private final static String PRICE_PREFIX = "_price";
	private final static String CURRENCY_PRICE_PREFIX = "_currency_price";
	private final static String MICRO_PRICE_PREFIX = "_micro_price";
	private final static String TITLE_PREFIX = "_title_price";
	
	private final static String LAST_LEVEL_UNLOCKED = "last_level_unlocked";
	/**
	 * Full key is this prefix, then the current language, then the level number, as built in
	 * isLevelUnlocked and unlockLevel.
	 */
	public final static String UNLOCKED_PREFIX = "_UNLOCKED";
	
	private Context mContext;
	/**
	 * Key is a single level name or a |-joined group; value is the store SKU, and every SKU value
	 * is distinct.
	 */
	private Map<String, String> skuByLevel;
	
	// Nota: Para los levels que vienen en mas de un nivel separarlos con | sin espacios
	
	public final static List<String> freeStages = Arrays.asList("level_colors", "level_food", "level_animals", "level_numbers", "level_body");
	/**
	 * Its size (five) is the threshold in userHasPurchased.
	 */
	public final static List<String> premiumStages = Arrays.asList("level_kitchen", "level_park", "level_house", "level_city", "level_professions");
	
	private AnimalItem allPacksShop;
	/**
	 * The five premium shop entries, built once in the constructor; allPacksShop is added to them
	 * only when isPackAllAvailable allows it.
	 */
	private List<AnimalItem> allLevels;
	private boolean lastLevelUnlockedIsMemotest = false;
	
	public final static String BASE_DOWNLOAD_URL_PROD = "http://downloads.example/descargas/api_words/v1/";
	public final static String BASE_DOWNLOAD_URL_SERV = "http://services.example/firstwords/v1/";
	
	
	private PurchasesManager(Context c) {
		mContext = c;
		this.calculateAvailablePurchases();
		this.initializeSkus();
	}
	
	/**
	 * The property is read on every call, so a value set at run time affects every URL built
	 * afterwards.
	 */
	public String getBaseDownloadURL() {
		// Siempre produccion, unless the words.download.url setting points elsewhere
		return System.getProperty("words.download.url", BASE_DOWNLOAD_URL_PROD);
	}
	
	/**
	 * Only the Context from the first call is kept; contexts passed in later calls are ignored.
	 */
	public static PurchasesManager getInstance(Context c) {
		if (instance == null) {
			synchronized (PurchasesManager.class) {
				if (instance == null) {
					instance = new PurchasesManager(c);
				}
			}
		}
		return instance;
	}
	
	private void initializeSkus() {
		skuByLevel = new HashMap<String, String>();
		skuByLevel.put("level_city", "city");
		skuByLevel.put("level_house", "home");
		skuByLevel.put("level_kitchen", "kitchen");
		skuByLevel.put("level_park", "park");
		skuByLevel.put("level_professions", "professions");
		// The full-game group lists all ten levels, free ones included, so buying it also writes
		// the free-level keys.
		skuByLevel.put("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers", "fullgame");
		// Both offer keys list the same five premium levels in different orders, so they stay
		// distinct map keys; getSublevelsOrSelf expands either one to all ten levels.
		skuByLevel.put("level_kitchen|level_park|level_house|level_city|level_professions", "specialoffer");
		skuByLevel.put("level_park|level_house|level_city|level_professions|level_kitchen", "offerlocal");
	}
	
	public String getSkuForLevel(String level) {
		return skuByLevel.get(level);
	}
	
	/**
	 * Scans every entry and returns the level key holding the SKU, or "" when none does; since SKU
	 * values are unique, at most one key matches.
	 */
	public String getLevelFromSku(String sku) {
		String toReturn = "";
		for (String level : skuByLevel.keySet()) {
			if (skuByLevel.get(level).equals(sku))
				toReturn = level;
		}
		return toReturn;
	}
	
	/**
	 * Returns all eight SKUs, in HashMap iteration order, for the inventory query.
	 */
	public List<String> getItemsIds() {
		List<String> toReturn = new ArrayList<String>();
		for (String sku: skuByLevel.values()) {
			toReturn.add(sku);
		}
		return toReturn;
	}
	
	/**
	 * Seteo de precios locales y habilitacion de items comprados desde google play
	 */
	public void actualizeItems(Inventory inv) {
		// Seeded with the current flag of each premium level, so any level already enabled stays
		// enabled, because later purchases are only ORed in.
		Map<String, Boolean> isLevelHabilited = new HashMap<String, Boolean>();
		for (String subLevel: PurchasesManager.getSublevelsOrSelf("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers")) {
			if (!freeStages.contains(subLevel))
				isLevelHabilited.put(subLevel, isLevelHabilited(subLevel));
		}
		SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
		for (String levelName: skuByLevel.keySet()) {
			String sku = skuByLevel.get(levelName);
			SkuDetails details = inv.getSkuDetails(sku);
			Log.i("PurchasesManager", "Sku: " + sku + " Details is null? " + Boolean.toString(details == null));
			if (details != null) {
				editor.putString(levelName + CURRENCY_PRICE_PREFIX, details.getPriceCurrency());
				editor.putString(levelName + MICRO_PRICE_PREFIX, details.getPriceMicros());
				editor.putString(levelName + PRICE_PREFIX, details.getPrice());
				editor.putString(levelName + TITLE_PREFIX, details.getTitle());
			}
			// A purchase counts only when its developer payload equals the MD5 of this level key;
			// otherwise it leaves the flags unchanged.
			boolean isPurchased = inv.hasPurchase(sku) && inv.getPurchase(sku) != null;
			if (isPurchased) {
				if (MD5Helper.MD5(levelName).equals(inv.getPurchase(sku).getDeveloperPayload()))
					isPurchased = true;
				else
					isPurchased = false;
			}
			for (String subLevel: PurchasesManager.getSublevelsOrSelf(levelName)) {
				// OR with the flag so far: buying "kitchen" sets level_kitchen true, and a later
				// unpurchased group key that also lists it cannot reset it.
				boolean lastPurchase = isLevelHabilited.containsKey(subLevel) ? isLevelHabilited.get(subLevel) : false;
				isLevelHabilited.put(subLevel, lastPurchase || isPurchased);
			}
		}
		for (String level: isLevelHabilited.keySet()) {
			editor.putBoolean(level, isLevelHabilited.get(level));
		}
		// Prices and flags are written together in one commit after all SKUs are processed.
		editor.commit();
	}
	
	/**
	 * Si es un nivel, devuelve una lista con él mismo
	 * Ej: level_numbers, devuelve una lista con level_numbers solamente
	 * 
	 * Si es un grupo devuelve sus sublevels; las ofertas devuelven todos los sublevels
	 */
	public static List<String> getSublevelsOrSelf(String string) {
		List<String> toReturn = new ArrayList<String>();
		if (string.contains("|")) {
			// Example: "level_park|level_house|level_city|level_professions|level_kitchen" becomes
			// the full ten-level string and returns ten names, while "level_numbers" returns
			// [level_numbers].
			if (string.equals("level_kitchen|level_park|level_house|level_city|level_professions") ||
				string.equals("level_park|level_house|level_city|level_professions|level_kitchen"))
				string = "level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers"; 
			for (String subLevel: string.split("\\|")) {
				toReturn.add(subLevel);
			}
		} else {
			toReturn.add(string);
		}
		return toReturn;
	}
	
	public String getPriceForItem(String levelName) {
		return mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getString(levelName + PRICE_PREFIX, "");
	}
	
	/**
	 * Si no pudo obtener los precios utiliza un price por defecto
	 */
	public String getMicroPriceForItem(String levelName) {
		// "0" and "USD" are the defaults when no store details were ever saved.
		return mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getString(levelName + MICRO_PRICE_PREFIX, "0");
	}
	
	public String getCurrencyForItem(String levelName) {
		return mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getString(levelName + CURRENCY_PRICE_PREFIX, "USD");
	}
	
	public String getTitleForItem(String levelName) {
		return mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getString(levelName + TITLE_PREFIX, "");
	}
	
	private void calculateAvailablePurchases() {		
		allLevels = new ArrayList<AnimalItem>();
		allLevels.add(new AnimalItem(R.drawable.buy_kitchen_small).setDescription(R.string.buy_kitchen).setLevelName("level_kitchen"));
		allLevels.add(new AnimalItem(R.drawable.buy_park_small).setDescription(R.string.buy_park).setLevelName("level_park"));
		allLevels.add(new AnimalItem(R.drawable.buy_house_small).setDescription(R.string.buy_house).setLevelName("level_house"));
		allLevels.add(new AnimalItem(R.drawable.buy_city_small).setDescription(R.string.buy_city).setLevelName("level_city"));
		allLevels.add(new AnimalItem(R.drawable.buy_professions_small).setDescription(R.string.buy_professions).setLevelName("level_professions"));
		allPacksShop = new AnimalItem(R.drawable.buy_pack_all_small).setDescription(R.string.buy_pack_all_shop).setLevelName("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers");
	}
	
	public boolean isPackAllAvailable() {
		int habilitedLevels = 0;
		int habilitedGroups = 0;
		for (String level: skuByLevel.keySet()) {
			// The full-game key is skipped, and each group key counts as enabled only if all ten
			// of its expanded levels are set.
			if (! level.equals("level_professions|level_body|level_city|level_food|level_house|level_kitchen|level_colors|level_animals|level_park|level_numbers") && isLevelHabilited(level)) {
				if (level.contains("|"))
					habilitedGroups++;
				else
					habilitedLevels++;
			}
		}
		// Example: kitchen and park enabled with no group gives 2 and 0, so true; a third premium
		// level gives false.
		if (habilitedLevels <= 1 || (habilitedLevels == 2 && habilitedGroups == 0))
			return true;
		else
			return false;
	}
	
	/**
	 * Returns a new list holding the same AnimalItem objects, so callers can change the list
	 * without touching allLevels.
	 */
	public List<AnimalItem> getAvailablePurchasesForShop() {
		List<AnimalItem> items = new ArrayList<AnimalItem>();
		for (AnimalItem item: allLevels) {
			items.add(item);
		}
		if (isPackAllAvailable())
			items.add(allPacksShop);
		return items;
	}
	
	/**
	 * Collects the premium levels that are not yet enabled, because addIfAvailable adds only when
	 * isLevelHabilited is false.
	 */
	public List<String> getAvailableLevels() {
		List<String> toReturn = new ArrayList<String>();
		addIfAvailable(toReturn, "level_kitchen");
		addIfAvailable(toReturn, "level_park");
		addIfAvailable(toReturn, "level_house");
		addIfAvailable(toReturn, "level_city");
		addIfAvailable(toReturn, "level_professions");
		return toReturn;
	}
	
	private void addIfAvailable(List<String> items, String toAdd) {
		if (!isLevelHabilited(toAdd))
			items.add(toAdd);
	}
	
	public void habiliteItem(String allLevelsName) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
		for (String levelName: getSublevelsOrSelf(allLevelsName)) {
			editor.putBoolean(levelName, true);
		}
		// The flags must be committed first, because initializeLevelDownload reads them back
		// through isLevelHabilited.
		editor.commit();
		this.initializeLevelDownload(allLevelsName);
	}
	
	public void initializeLevelDownload(String allLevelName) {
		LanguageManager lang = LanguageManager.getInstance(mContext);
		String currentLanguage = lang.getCurrentLanguage();
		// Languages outside NATIVE_LANGUAGES need a separate language pack for each level.
		boolean noNativeLang = ! LanguageManager.NATIVE_LANGUAGES.contains(currentLanguage);
		for (String individualLevel: getSublevelsOrSelf(allLevelName)) {
			// Free levels never start a pack download, because isMemotestDownloaded treats them as
			// already downloaded.
			if (isLevelHabilited(individualLevel) && !isMemotestDownloaded(individualLevel)) {					
				Intent mServiceIntent = new Intent("net.bravara.android.papumba.words.services.DownloadPackService.DOWNLOAD");
				mServiceIntent.putExtra("urlToDownloadFrom", getLevelDownloadUrl(individualLevel));
				mServiceIntent.putExtra("urlToDownloadJsonFrom", getLevelDownloadJsonUrl(individualLevel));
				mServiceIntent.putExtra("levelName", individualLevel);
				// packName carries the name as passed in, so every sublevel of a group reports the
				// same pack.
				mServiceIntent.putExtra("packName", allLevelName);
				mServiceIntent.putExtra("finalPath", MainActivity.getPackPath(mContext));
				mServiceIntent.putExtra("temporaryPath", Environment.getExternalStorageDirectory().getAbsolutePath());
				mContext.startService(mServiceIntent);
			}
			// Runs apart from the pack check above, so a level already downloaded still gets its
			// missing language pack.
			if (isLevelHabilited(individualLevel) && noNativeLang && !lang.isLanguageLevelDownloaded(currentLanguage, individualLevel)) {
				lang.initializeLevelLanguageDownload(currentLanguage, individualLevel);
			}
		}
	}
	
	public void downloadedItem(String levelName) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
		editor.putBoolean(levelName + DOWNLOADED_PREFIX, true);
		editor.putBoolean(levelName + DOWNLOADED_PREFIX_UPDATE, true);
		editor.putBoolean(levelName + DOWNLOADED_MEMOTEST_PREFIX, true);
		editor.putBoolean(levelName + DOWNLOADED_MEMOTEST_PREFIX_UPDATE, true);
		editor.commit();
	}
	
	public boolean isLevelDownloaded(String levelName) {
		SharedPreferences pref = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		boolean isHabilited = true;
		for (String sublevelName: getSublevelsOrSelf(levelName)) {
			// Free levels count as downloaded without any key; a group is downloaded only when
			// every one of its sublevels is.
			isHabilited = isHabilited && (pref.getBoolean(sublevelName + DOWNLOADED_PREFIX_UPDATE, false) || freeStages.contains(sublevelName));
		}
		return isHabilited;
	}
	
	public boolean isMemotestDownloaded(String levelName) {
		SharedPreferences pref = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		boolean isHabilited = true;
		for (String sublevelName: getSublevelsOrSelf(levelName)) {
			isHabilited = isHabilited && (pref.getBoolean(sublevelName + DOWNLOADED_MEMOTEST_PREFIX_UPDATE, false) || freeStages.contains(sublevelName));
		}
		return isHabilited;
	}
	
	public boolean isLevelHabilited(String levelName) {
		SharedPreferences pref = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		boolean isHabilited = true;
		for (String sublevelName: getSublevelsOrSelf(levelName)) {
			// Unlike the download checks, free levels have no exemption here, so a group needs the
			// stored flag of each of its ten levels.
			isHabilited = isHabilited && (pref.getBoolean(sublevelName, false));
		}
		return isHabilited;
	}
	
	// Solo se usa el primer nivel
	public String getLevelDownloadUrl(String levelName) {
		// For a group this is the first name in the string, level_professions for the full game
		// and both offers, so the result is professions.zip.
		String level = getSublevelsOrSelf(levelName).get(0);
		String url = "";
		int levelCase = -1;
		switch(level) {
			case "level_kitchen": levelCase = 0; break;
			case "level_park": levelCase = 1; break;
			case "level_house": levelCase = 2; break;
			case "level_city": levelCase = 3; break;
			case "level_professions": levelCase = 4; break;
		}
		switch (levelCase) {
			case 0: url = "kitchen.zip"; break;
			case 1: url = "park.zip"; break;
			case 2: url = "house.zip"; break;
			case 3: url = "city.zip"; break;
			case 4: url = "professions.zip"; break;
		}
		
		// Names with no archive, such as free levels, return "" with no base URL added.
		if (! "".equals(url))
			url = getBaseDownloadURL() + url;
		return url;
	}
	
	// Solo se usa el primer nivel
	public String getLevelDownloadJsonUrl(String levelName) {
		String level = getSublevelsOrSelf(levelName).get(0);
		String url = "";
		int levelCase = -1;
		// The intermediate numbers differ from getLevelDownloadUrl, but each level still maps to
		// its own file, e.g. level_park gives park.json.
		switch(level) {
			case "level_kitchen": levelCase = 0; break;
			case "level_park": levelCase = 2; break;
			case "level_house": levelCase = 1; break;
			case "level_city": levelCase = 3; break;
			case "level_professions": levelCase = 4; break;
		}
		switch (levelCase) {
			case 0: url = "kitchen.json"; break;
			case 1: url = "house.json"; break;
			case 2: url = "park.json"; break;
			case 3: url = "city.json"; break;
			case 4: url = "professions.json"; break;
		}
		
		if (! "".equals(url))
			url = getBaseDownloadURL() + url;
		return url;
	}
	
	public int getDownloadDescription(String levelName) {
		int nameResource = 0;
		if (levelName.contains("|"))
			nameResource = R.string.buy_pack_all;
		else {
			switch (levelName) {
				case "level_kitchen": nameResource = R.string.buy_kitchen; break;
				case "level_house": nameResource = R.string.buy_house; break;
				case "level_park": nameResource = R.string.buy_park; break;
				case "level_city": nameResource = R.string.buy_city; break;
				case "level_professions": nameResource = R.string.buy_professions; break;
			}
		}
		
		return nameResource;
	}
	
	public int getDownloadImage(String levelName) {
		int imageResource = 0;
		if (levelName.contains("|"))
			imageResource = R.drawable.buy_pack_all;
		else {
			switch (levelName) {
				case "level_kitchen": imageResource = R.drawable.buy_kitchen; break;
				case "level_house": imageResource = R.drawable.buy_house; break;
				case "level_park": imageResource = R.drawable.buy_park; break;
				case "level_city": imageResource = R.drawable.buy_city; break;
				case "level_professions": imageResource = R.drawable.buy_professions; break;
			}
		}
		
		return imageResource;
	}

	public static int getNotificationId(String levelName) {
		int notificationId = 0;
		// Any group gets 5; the premium levels get 0 to 4, and any other name keeps 0.
		if (levelName.contains("|"))
			notificationId = 5;
		else {
			switch (levelName) {
				case "level_kitchen": notificationId = 0; break;
				case "level_park": notificationId = 1; break;
				case "level_house": notificationId = 2; break;
				case "level_city": notificationId = 3; break;
				case "level_professions": notificationId = 4; break;
			}
		}
		return notificationId;
	}
	
	/**
	 * Desbloqueado por idioma actual
	 */
	public boolean isLevelUnlocked(int levelNumber) {
		SharedPreferences pref = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		boolean isUnlocked = true;
		// Example: current language L and level 3 read the key "_UNLOCKED" + L + "3", which is
		// false until unlockLevel writes it.
		isUnlocked = isUnlocked && (pref.getBoolean(UNLOCKED_PREFIX + LanguageManager.getInstance(mContext).getCurrentLanguage() + levelNumber, false));
		return isUnlocked;
	}
	
	public int getLastLevelUnlocked() {
		int lastLevel = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).getInt(LAST_LEVEL_UNLOCKED, LevelManager.getInstance(mContext).getDefaultLevel());
		return lastLevel;
	}
	
	public void onAnimationShown() {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
		// Establecer el ultimo como el nivel por defecto
		editor.putInt(LAST_LEVEL_UNLOCKED, LevelManager.getInstance(mContext).getDefaultLevel());
		editor.commit();
	}
	/**
	 * Desbloquea el nivel para el idioma actual y lo marca como descargado
	 */
	public void unlockLevel(int levelNumber) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
		editor.putBoolean(UNLOCKED_PREFIX + LanguageManager.getInstance(mContext).getCurrentLanguage() + levelNumber, true);
		editor.putInt(LAST_LEVEL_UNLOCKED, levelNumber);
		// downloadedItem commits its own editor on the same file, so the downloaded flags are
		// saved before this editor's unlock flag and last level.
		this.downloadedItem(LevelManager.getInstance(mContext).getLevelString(levelNumber));
		editor.commit();
		lastLevelUnlockedIsMemotest = false;
	}
	
	public boolean lastLevelUnlockedIsMemotest() {
		return lastLevelUnlockedIsMemotest;
	}
	
	public boolean userHasPurchased() {
		boolean hasPurchased = false;
		int availableLevels = getAvailableLevels().size();
		int premiumLevels = premiumStages.size();
		// Fewer than five locked premium levels means at least one is enabled, e.g. kitchen alone
		// leaves 4, giving true.
		if (availableLevels < premiumLevels)
			hasPurchased = true;
		return hasPurchased;
	}
	
	public int getCountFreeStages() {
		return freeStages.size();
	}
	
	/**
	 * A shop entry built by chaining setters, which return this; description stays 0 until it is
	 * set.
	 */
	public static class AnimalItem {
		public int animalImageSmall;
		public int description;
		public String levelName;
		
		public AnimalItem(int animalImageSmall) {
			this.animalImageSmall = animalImageSmall;
			this.description = 0;
		}
	
		public AnimalItem setDescription(int description) {
			this.description = description;
			return this;
		}
		
		/**
		 * Reads the cached store price through the singleton; it is "" before actualizeItems has
		 * saved one.
		 */
		public String getPrice(Context context) {
			return PurchasesManager.getInstance(context).getPriceForItem(levelName);
		}

		public AnimalItem setLevelName(String levelName) {
			this.levelName = levelName;
			return this;
		}
	}
}
