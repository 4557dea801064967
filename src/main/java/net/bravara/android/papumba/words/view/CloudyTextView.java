/*
 * Gives a text view a font chosen by language whenever it is asked for a null typeface. Both
 * setTypeface overloads pass through getCloudyTypeFace, which takes a font file name from
 * getFontName and loads it through the static get cache. The language is read once from
 * LanguageManager and then kept, unless setFontLanguage replaces it. The default, Vietnamese and
 * Turkish fonts load from app assets. The other language fonts load from a file under
 * MainActivity.getPackPath, and only after that language's GENERAL level is downloaded. The last
 * chosen name and typeface are static, so every instance shares them.
 */
package net.bravara.android.papumba.words.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.Hashtable;

import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.util.LanguageManager;

public class CloudyTextView extends TextView {
    private final static String DEFAULT_FONT = "CloudyWithaChanceofLove.ttf";
    private final static String VN_FONT = "Roboto-Bold.ttf";
    private final static String TR_FONT = "arial-black.ttf";
    private final static String RU_FONT = "/ru_RU/ariblk.ttf";
    private final static String CN_FONT = "/zh_CN/mini-jian-yihei.ttf";
    private final static String JP_FONT = "/ja_JP/Boku2-Regular.otf";
    private final static String IN_FONT = "/hi_IN/mangalb.ttf";

    /**
     * Font name behind tfRegular. Because it is shared, a view in a different language makes the
     * next lookup reload.
     */
    private static String currentFont = "";

    private static Typeface tfRegular;
    /**
     * Maps a font name to its loaded Typeface and is guarded by synchronizing on itself in get.
     * Failed loads are not stored, so they are tried again on the next call.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();
    /**
     * Null until getFontName first needs it. It then stays fixed unless setFontLanguage changes
     * it.
     */
    private String language;

    public CloudyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CloudyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudyTextView(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf) {
        tf = getCloudyTypeFace(tf);
        super.setTypeface(tf);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        tf = getCloudyTypeFace(tf);
        super.setTypeface(tf, style);
    }

    private Typeface getCloudyTypeFace(Typeface tf) {
        // Only a null request gets the language font; a given typeface passes through unchanged.
        // In the layout editor nothing is loaded.
        if (tf == null && !isInEditMode()) {
            String newFont = getFontName();
            // Reloads when the shared name differs. For example, a ja_JP view drawn after a vi_VN
            // one changes currentFont from Roboto-Bold.ttf to /ja_JP/Boku2-Regular.otf. If get
            // fails it returns null, tfRegular stays null and the next call tries again.
            if (tfRegular == null || !currentFont.equals(newFont)) {
                currentFont = newFont;
                tfRegular = get(getContext(), currentFont);
            }
            tf = tfRegular;
        }
        return tf;
    }

    private String getFontName() {
        LanguageManager languageManager = LanguageManager.getInstance(getContext());
        if (language == null) {
            language = languageManager.getCurrentLanguage();
        }

        String font = DEFAULT_FONT;
        // Vietnamese and Turkish use asset fonts, so no download check is made for them. Any other
        // language, or one whose level is not downloaded, keeps DEFAULT_FONT.
        if (language.equals("vi_VN")) {
            font = VN_FONT;
        } else if (language.equals("tr_TR")) {
            font = TR_FONT;
        } else if (languageManager.isLanguageLevelDownloaded(language,
                LanguageManager.Level.GENERAL)) {
            switch (language) {
                case "ja_JP":
                    font = JP_FONT;
                    break;
                case "ru_RU":
                    font = RU_FONT;
                    break;
                case "hi_IN":
                    font = IN_FONT;
                    break;
                case "zh_CN":
                    font = CN_FONT;
                    break;
            }
        }
        return font;
    }

    /**
     * Passes a non-null typeface, so setTypeface uses it directly and bypasses the shared
     * tfRegular and currentFont. If get returns null, the null path reloads through getFontName
     * with the new language.
     */
    public void setFontLanguage(String language) {
        this.language = language;
        setTypeface(get(getContext(), getFontName()));
    }

    /**
     * Loads each name at most once while the load succeeds, then serves it from the cache. If the
     * pack path is null, the default asset font is cached under the requested name, and later
     * calls keep returning it. Any exception is logged and gives null without caching.
     */
    public static Typeface get(Context c, String name) {
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                try {
                    Typeface t;
                    if (DEFAULT_FONT.equals(name) || VN_FONT.equals(name) ||
                            TR_FONT.equals(name)) {
                        t = Typeface.createFromAsset(c.getAssets(), name);
                    } else {
                        String appPath = MainActivity.getPackPath(c);
                        if (appPath == null) {
                            t = Typeface.createFromAsset(c.getAssets(), DEFAULT_FONT);
                        } else {
                            // The pack font names begin with "/", so they are joined straight onto
                            // the pack path.
                            t = Typeface.createFromFile(appPath + name);
                        }
                    }
                    cache.put(name, t);
                } catch (Exception e) {
                    Log.e("Typefaces", "Could not get typeface '" + name
                            + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(name);
        }
    }


}
