/*
 * Checks a server JSON file for the latest Android version code. When that code is newer than
 * anything the device has seen, it sets a sticky preference that makes MainActivity show a
 * new-version popup. The fetch and the preference write run in doInBackground; onPostExecute then
 * reads the flag on the UI thread and calls onNewAppVersion. The flag stays set until
 * haveShownPopup clears it, so a popup still pending from an earlier check shows even if this
 * fetch fails.
 */
package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import net.bravara.android.papumba.words.activity.main.MainActivity;

public class AppVersionChecker extends AsyncTask<Void, Void, Void> {

	private static final String URL_TO_VERSION = "http://0.0.0.0/descargas/api_words/v1/appVersion.json";
	
	private static final String SHOW_NEW_VERSION = "showVersionPopup";
	private static final String LAST_APP_VERSION = "lastCheckedAppVersion";
		
	public static class AppVersion {
		public int androidVersion;
	}

	private MainActivity context;
	
	public AppVersionChecker(MainActivity context) {
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		HttpURLConnection urlConnection = null;
		try {
			// The file is read from PurchasesManager's base download URL.
			URL url = new URL(PurchasesManager.getInstance(context).getBaseDownloadURL() + "appVersion.json");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			
			Log.i("Popup", "Server responded with: " + urlConnection.getResponseCode());
			
			// Only a 200 response is parsed; any other code leaves the stored values as they are.
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				AppVersion version = ServiceLocator.get().getJsonObjectMapper().readValue(urlConnection.getInputStream(), AppVersion.class);
				saveVersion(version.androidVersion);
			}
		}
		catch(Exception e) {
			// Network, parsing and preference errors are only logged; the task still reaches
			// onPostExecute.
			Log.e("Popup", "Exception on loading version: ", e);
		}
		finally {
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(shouldShowPopup(context)) {
			context.onNewAppVersion();
		}
	}

	private void saveVersion(int appVersion) {
		Log.i("Popup", "Version to save: " + appVersion);
		SharedPreferences pref = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		int currentVersionCode = 0;
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    currentVersionCode = pInfo.versionCode;
		}
		catch (Exception e) {
		    Log.e("Popup", "Exception on saving version: ", e);
		}
		
		// The higher of the stored last-seen version and the installed versionCode counts, so a
		// build installed since the last check is never offered again. The installed code is 0 if
		// the package lookup failed.
		currentVersionCode = Math.max(currentVersionCode, pref.getInt(LAST_APP_VERSION, currentVersionCode));
		
		// Example: installed 10, stored 12 and server 13 give 12 here, so showPopup is true and 13
		// is stored; a server value of 12 gives false and keeps 12.
		boolean showPopup = appVersion > currentVersionCode;
		Log.i("Popup", "Version to save: " + appVersion + " Show popup: " + showPopup);
		
		// ORing with the old flag keeps a pending popup armed even when this check finds nothing
		// newer.
		pref.edit().putBoolean(SHOW_NEW_VERSION, showPopup || pref.getBoolean(SHOW_NEW_VERSION, false)).
					putInt(LAST_APP_VERSION, showPopup ? appVersion : currentVersionCode).
					commit();
	}
	
	public static boolean shouldShowPopup(Context context) {
		return context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).
				getBoolean(SHOW_NEW_VERSION, false);
	}
	
	public static void haveShownPopup(Context context) {
		context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE).edit().putBoolean(SHOW_NEW_VERSION, false).commit();
	}
}
