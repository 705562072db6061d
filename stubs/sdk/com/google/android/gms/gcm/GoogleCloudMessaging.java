// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging), which is
// not served. register answers a registration token made from the sender ids, the app's package
// and an id kept per install (the same inputs give the same token); without a sender id it throws
// IOException as the service does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFS_NAME = "GoogleCloudMessaging";
    private static final String PREF_INSTALL_ID = "installId";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * Answers at once without contacting any server, unlike Google Cloud Messaging, whose register
     * blocks on a network request to the service.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installId = prefs.getString(PREF_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_INSTALL_ID, installId).commit();
        }
        String source = TextUtils.join(",", senderIds) + ":" + mContext.getPackageName() + ":" + installId;
        return "APA91b" + Base64.encodeToString(source.getBytes("UTF-8"),
                Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    public void close() {
        synchronized (GoogleCloudMessaging.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
