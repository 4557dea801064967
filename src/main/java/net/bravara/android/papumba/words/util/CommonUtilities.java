package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Constants, system and custom definitions
 */
public final class CommonUtilities {

	// Google project id
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// Message type to be displayed in the screen
	public static final String DISPLAY_MESSAGE_ACTION = "net.bravara.android.papumba.words.DISPLAY_MESSAGE";

	// Message parameter key
	public static final String EXTRA_MESSAGE = "message";

	// Preference names
	public static final String PREFERENCES_NAME = "GeneralPreferences";
	/**
	 * Name of a second preferences file, separate from PREFERENCES_NAME.
	 */
	public static final String PREFERENCES_NOTIFICATION = "NotificationPreferences";

	// Preference properties
	public static final String PREFERENCES_HIGHLIGHTSHOWN = "HighlightShownV2";
	/**
	 * These strings are the keys of values already saved on the device. Renaming one drops the
	 * stored value, which then reads back as its default.
	 */
	public static final String PREFERENCES_HIGHLIGHTSHOWN_UPDATE = "HighlightShownV2update";
	public static final String PREFERENCES_MUTE = "Mute";
	public static final String PREFERENCES_CURRENTLEVEL = "CurrentLevel";
	public static final String PREFERENCES_CURRENTLANGUAGE = "CurrentLanguage";
	public static final String PREFERENCES_MEMOTESTSCORE = "MemotestScore";
	public static final String PREFERENCES_MAX_LEVEL = "MaxLevel";

	/**
	 * Gets the Internet connectivity state
	 * 
	 * @param context
	 *            application's context
	 * @return true if there is Internet connection, false otherwise
	 */
	public static boolean isNetworkAvailable(Context context) {
		// A null active network means no connection at all.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// A connection that is still being set up already counts as available.
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Base64-encoded RSA public key
	 * 
	 * @return {String} the public key
	 */
	public static String getPublicKey() {
		return "YOUR_BASE64_PUBLIC_KEY";
	}
}
