/*
 * Maps between numeric level ids, level string keys and display names. It also stores per-language
 * level progress and memotest records in SharedPreferences. It is a singleton built on the first
 * getInstance call. The current level is kept in "GeneralPreferences" under a key that ends with
 * the current language. Memotest best scores are kept in "MemotestScore", one per level name and
 * level number, and every multi-level name containing "|" shares one key. checkOldVersionProgress
 * and levelUp turn stored or given level numbers into PurchasesManager unlocks, offset from the
 * default level of 10.
 */
package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class LevelManager {

    private Context mContext;

    /**
     * Level string key to display name, plus one combined key that joins all ten keys with "|".
     */
    private Map<String, String> levelNames;

    private static volatile LevelManager instance = null;

    public static final int LEVEL_NUMBER_COLORS = 1;
    public static final int LEVEL_NUMBER_FOOD = 2;
    public static final int LEVEL_NUMBER_ANIMALS = 3;
    public static final int LEVEL_NUMBER_NUMBERS = 4;
    public static final int LEVEL_NUMBER_BODY = 5;
    public static final int LEVEL_NUMBER_KITCHEN = 6;
    public static final int LEVEL_NUMBER_PARK = 7;
    public static final int LEVEL_NUMBER_HOUSE = 8;
    public static final int LEVEL_NUMBER_CITY = 9;
    public static final int LEVEL_NUMBER_PROFESSIONS = 10;
    /**
     * Ids 11 to 15 are the memo variants of levels 1 to 5. The TRIV constants share the same
     * values, so they behave the same in every switch.
     */
    public static final int LEVEL_NUMBER_COLORS_MEMO = 11;
    public static final int LEVEL_NUMBER_FOOD_MEMO = 12;
    public static final int LEVEL_NUMBER_ANIMALS_MEMO = 13;
    public static final int LEVEL_NUMBER_NUMBERS_MEMO = 14;
    public static final int LEVEL_NUMBER_BODY_MEMO = 15;
    public static final int LEVEL_NUMBER_COLORS_TRIV = 11;
    public static final int LEVEL_NUMBER_FOOD_TRIV = 12;
    public static final int LEVEL_NUMBER_ANIMALS_TRIV = 13;
    public static final int LEVEL_NUMBER_NUMBERS_TRIV = 14;
    public static final int LEVEL_NUMBER_BODY_TRIV = 15;

    public static final int RECORD_NONE = 0;
    public static final int RECORD_BRONZE = 1;
    public static final int RECORD_SILVER = 2;
    public static final int RECORD_GOLD = 3;
    private static final String SUPER_MEMOTEST = "super_memotest";
    private static final String MAX_LEVEL = "max_level";
    private static final String MAX_SCORE = "max_score";

    /**
     * Display names are fixed here and are not looked up from resources.
     */
    private LevelManager(Context context) {
        mContext = context;

        levelNames = new HashMap<>();
        levelNames.put("level_kitchen", "Cocina");
        levelNames.put("level_animals", "Animales");
        levelNames.put("level_colors", "Colores");
        levelNames.put("level_park", "Parque");
        levelNames.put("level_numbers", "Numeros");
        levelNames.put("level_professions", "Oficios");
        levelNames.put("level_body", "Cuerpo");
        levelNames.put("level_city", "Ciudad");
        levelNames.put("level_food", "Comida");
        levelNames.put("level_house", "Casa");
        // This entry only matches a string that lists the ten keys in exactly this order.
        levelNames.put("level_professions" +
                "|level_body" +
                "|level_city" +
                "|level_food" +
                "|level_house" +
                "|level_kitchen" +
                "|level_colors" +
                "|level_animals" +
                "|level_park" +
                "|level_numbers", "Todos");
    }

    public static LevelManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LevelManager.class) {
                if (instance == null) {
                    instance = new LevelManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only ids 1 to 5 resolve. Any other id returns "". Example: 3 becomes "level_animals" and
     * then "Animales".
     */
    public String getLevelName(int levelNumber) {
        String toReturn = "";
        switch (levelNumber) {
            case LEVEL_NUMBER_COLORS:
                toReturn = "level_colors";
                break;
            case LEVEL_NUMBER_FOOD:
                toReturn = "level_food";
                break;
            case LEVEL_NUMBER_ANIMALS:
                toReturn = "level_animals";
                break;
            case LEVEL_NUMBER_NUMBERS:
                toReturn = "level_numbers";
                break;
            case LEVEL_NUMBER_BODY:
                toReturn = "level_body";
                break;
        }
        // Skipping the lookup for an unknown id keeps the result "" instead of the null that
        // getLevelName(String) would return.
        if (!"".equals(toReturn))
            toReturn = getLevelName(toReturn);
        return toReturn;
    }

    /**
     * Memo ids 11 to 15 map to the same keys as their base ids. Example: 13 gives "level_animals".
     * Unknown ids give "".
     */
    public String getLevelString(int levelNumber) {
        String toReturn = "";
        switch (levelNumber) {
            case LEVEL_NUMBER_COLORS:
            case LEVEL_NUMBER_COLORS_MEMO:
                toReturn = "level_colors";
                break;
            case LEVEL_NUMBER_FOOD:
            case LEVEL_NUMBER_FOOD_MEMO:
                toReturn = "level_food";
                break;
            case LEVEL_NUMBER_ANIMALS:
            case LEVEL_NUMBER_ANIMALS_MEMO:
                toReturn = "level_animals";
                break;
            case LEVEL_NUMBER_NUMBERS:
            case LEVEL_NUMBER_NUMBERS_MEMO:
                toReturn = "level_numbers";
                break;
            case LEVEL_NUMBER_BODY:
            case LEVEL_NUMBER_BODY_MEMO:
                toReturn = "level_body";
                break;
            case LEVEL_NUMBER_KITCHEN:
                toReturn = "level_kitchen";
                break;
            case LEVEL_NUMBER_PARK:
                toReturn = "level_park";
                break;
            case LEVEL_NUMBER_HOUSE:
                toReturn = "level_house";
                break;
            case LEVEL_NUMBER_CITY:
                toReturn = "level_city";
                break;
            case LEVEL_NUMBER_PROFESSIONS:
                toReturn = "level_professions";
                break;
        }
        return toReturn;
    }

    /**
     * Inverse of getLevelString for base keys only, so it never returns 11 to 15. Unknown keys
     * give -1. A null name throws, because a switch on a null String throws NullPointerException.
     */
    public int getLevelNumber(String levelName) {
        int toReturn = -1;
        switch (levelName) {
            case "level_colors":
                toReturn = LEVEL_NUMBER_COLORS;
                break;
            case "level_numbers":
                toReturn = LEVEL_NUMBER_NUMBERS;
                break;
            case "level_food":
                toReturn = LEVEL_NUMBER_FOOD;
                break;
            case "level_animals":
                toReturn = LEVEL_NUMBER_ANIMALS;
                break;
            case "level_body":
                toReturn = LEVEL_NUMBER_BODY;
                break;
            case "level_kitchen":
                toReturn = LEVEL_NUMBER_KITCHEN;
                break;
            case "level_park":
                toReturn = LEVEL_NUMBER_PARK;
                break;
            case "level_house":
                toReturn = LEVEL_NUMBER_HOUSE;
                break;
            case "level_city":
                toReturn = LEVEL_NUMBER_CITY;
                break;
            case "level_professions":
                toReturn = LEVEL_NUMBER_PROFESSIONS;
                break;
        }
        return toReturn;
    }

    /**
     * Returns null for any key not put in the constructor.
     */
    public String getLevelName(String level) {
        return levelNames.get(level);
    }

    private String getCurrentLevelKey() {
        return getLevelKey(LanguageManager.getInstance(mContext).getCurrentLanguage());
    }

    /**
     * Example: language "en" gives "CurrentLevel-max_level-en", so each language keeps its own
     * level.
     */
    private String getLevelKey(String language) {
        String toReturn = "CurrentLevel";
        toReturn += "-" + MAX_LEVEL;
        return toReturn + "-" + language;
    }

    /**
     * Always 10. It is used both as the fallback current level and as the base that level offsets
     * are added to when unlocking.
     */
    public int getDefaultLevel() {
        return getMaxLevel();
    }

    private int getMaxLevel() {
        return 10;
    }

    /**
     * Returns 10 when no level has been stored yet for the current language.
     */
    public int getCurrentLevel() {
        return mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).
                getInt(getCurrentLevelKey(), getDefaultLevel());
    }

    // check if old version progress, and fill the paying structure
    public void checkOldVersionProgress() {

        // The flag is committed before the unlocks run, so the migration runs at most once even if
        // an unlock fails.
        boolean hasChecked = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).
                getBoolean("OldVersionProgressChecked", false);
        if (!hasChecked) {
            SharedPreferences.Editor prefEdit = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit();
            prefEdit.putBoolean("OldVersionProgressChecked", true);
            prefEdit.commit();

            // Reads with a default of 0, not 10, so a missing value takes the new-user branch.
            int currentLevel = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).
                    getInt(getCurrentLevelKey(), 0);
            // Cases fall through on purpose to unlock every lower level as well. Example: a stored
            // 13 unlocks 14, 13, 12 and 11, and a stored 3 unlocks only 11. Values 1, 2 and
            // anything above 15 unlock nothing.
            switch (currentLevel) {
                case 0: // new user
                    // nothing to do here
                    break;
                case 15: // Body
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 5); // body
                case 12: // Food
                case 13: // Animals
                case 14: // Numbers
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 4); // numbers
                case 9: // City
                case 10: // Professions
                case 11: // Colors
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 3); // animals
                case 6: // Kitchen
                case 7: // Park
                case 8: // House
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 2); // food
                case 3: // Animals
                case 4: // Numbers
                case 5: // Body
                    PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + 1); // colors
                    break;
            }

        }
    }


    /**
     * Unlocks default level + levelNumber, for example 12 for levelNumber 2, unless it is already
     * unlocked. It never writes the stored level and returns the value read before the unlock.
     */
    public int levelUp(int levelNumber) {
        int currentLevel = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).
                getInt(getCurrentLevelKey(), getDefaultLevel());
        if (!PurchasesManager.getInstance(mContext).isLevelUnlocked(getDefaultLevel() + levelNumber)) {
            PurchasesManager.getInstance(mContext).unlockLevel(getDefaultLevel() + levelNumber);
        }
        return currentLevel;
    }

    /**
     * Saves only a strictly higher score. Because the stored default is 0, a first score of 0 is
     * never written.
     */
    public void saveScoreIfShould(String levelName, int currentLevel, int currentRecord) {
        if (levelName.contains("|")) {
            levelName = SUPER_MEMOTEST;
        }
        int levelRecord = getLevelRecord(levelName, currentLevel);
        if (currentRecord > levelRecord) {
            SharedPreferences.Editor edit = mContext.getSharedPreferences("MemotestScore", Context.MODE_PRIVATE).edit();
            edit.putInt(getLevelRecordKey(levelName, currentLevel), currentRecord);
            edit.commit();
        }
    }

    public int getLevelRecord(String levelName, int currentLevel) {
        SharedPreferences prefs = mContext.getSharedPreferences("MemotestScore", Context.MODE_PRIVATE);
        if (levelName.contains("|")) {
            levelName = SUPER_MEMOTEST;
        }
        // Returns 0 when no record exists. Example key: "MemotestScore-max_score-level_food-3".
        return prefs.getInt(getLevelRecordKey(levelName, currentLevel), 0);
    }

    /**
     * Normalises the "|" names again, so every caller reads and writes the same super_memotest key
     * for combined levels.
     */
    private String getLevelRecordKey(String levelName, int currentLevel) {
        if (levelName.contains("|")) {
            levelName = SUPER_MEMOTEST;
        }
        return "MemotestScore" + "-" + MAX_SCORE + "-" + levelName + "-" + currentLevel;
    }
}
