// Stand-in for the GCM client helper library (com.google.android.gcm.GCMRegistrar), which is not
// served. The registration id is kept in the stand-in's preferences; register makes it from the
// sender ids, the app's package and an id kept per install.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS_NAME = "GCMRegistrar";
    private static final String PREF_REGISTRATION_ID = "regId";
    private static final String PREF_INSTALL_ID = "installId";

    private GCMRegistrar() {
    }

    /** The stand-in device always supports GCM. */
    public static void checkDevice(Context context) {
    }

    /** The stand-in does not inspect the manifest. */
    public static void checkManifest(Context context) {
    }

    /** Returns "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PREF_REGISTRATION_ID, "");
    }

    /**
     * Stores a made-up registration id at once and calls back nothing, unlike the GCM library,
     * which asks the service by intent and delivers the id later to the app's
     * GCMBaseIntentService.
     */
    public static void register(Context context, String... senderIds) {
        SharedPreferences prefs = getPreferences(context);
        String installId = prefs.getString(PREF_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
        }
        String source = TextUtils.join(",", senderIds) + ":" + context.getPackageName() + ":" + installId;
        String regId = "APA91b" + Base64.encodeToString(source.getBytes(),
                Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        prefs.edit().putString(PREF_INSTALL_ID, installId).putString(PREF_REGISTRATION_ID, regId).commit();
    }

    public static void unregister(Context context) {
        getPreferences(context).edit().remove(PREF_REGISTRATION_ID).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
