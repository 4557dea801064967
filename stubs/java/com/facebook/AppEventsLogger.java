// Stand-in for Facebook's app events logger (the Facebook service is not available here): it logs
// the app's activation and deactivation, and sends nothing.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp " + context);
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp " + context);
    }
}
