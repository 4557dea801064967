// Stand-in for the Google Cloud Messaging client registrar (the push service is not available here):
// it keeps a locally made registration id and the registered-on-server flag in the app's preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "GCMRegistrar";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Nothing to check: no push service is used. */
    public static void checkDevice(Context context) {
    }

    /** Nothing to check: no push service is used. */
    public static void checkManifest(Context context) {
    }

    /** "" while the device has no registration id. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    /** Stores a new registration id, made here; no message will ever come for it. */
    public static void register(Context context, String... senderIds) {
        // Stored at once, with no callback, while GCMRegistrar.register is asynchronous.
        preferences(context).edit().putString(REGISTRATION_ID, UUID.randomUUID().toString()).commit();
    }

    public static void unregister(Context context) {
        preferences(context).edit().remove(REGISTRATION_ID).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Never expires here, unlike GCMRegistrar's lifespan check.
        return preferences(context).getBoolean(ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(ON_SERVER, flag).commit();
    }

    /** Nothing is held open, so nothing is released. */
    public static void onDestroy(Context context) {
    }
}
