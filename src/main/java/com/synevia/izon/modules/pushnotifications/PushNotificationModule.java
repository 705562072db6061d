/*
 * Keeps Google Cloud Messaging state in static fields shared by every caller: an application
 * context, its private preferences, and one GoogleCloudMessaging instance. setMainContext must run
 * first, since getAppToken and registerNewAppToken read the preferences without a null check.
 * onCreate and onResume gate on a Play Services availability check, cleanup releases the instance,
 * and registerNewAppToken re-creates it on demand. Tokens are cached in preferences together with
 * the app build number, and getAppToken hands them back only while that number is unchanged.
 */
package com.synevia.izon.modules.pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.synevia.izon.common.Constants;
import com.synevia.izon.utils.AppInfo;
import com.synevia.izon.utils.Logger;

import java.io.IOException;

public class PushNotificationModule {
    private static final String TAG = PushNotificationModule.class.getSimpleName();

    private static final String PUSH_NOTIFICATION_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PREF_REGISTRATIONID_KEY = "registrationID";
    private static final String PREF_APPBUILDVERSION_KEY = "appBuildVersion";

    /**
     * Null until onCreate passes the Play Services check, and null again after cleanup;
     * registerNewAppToken fills it lazily from sMainContext.
     */
    private static GoogleCloudMessaging sGCM;
    private static Context sMainContext;
    private static SharedPreferences sSharedPreferences;

    public static void setMainContext(Context context) {
        sMainContext = context;
        sSharedPreferences = context.getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void onCreate(Context context, Activity activity) {
        //Get an instance of GCM once
        if (checkGooglePlayServices(activity)) {
        	sGCM = GoogleCloudMessaging.getInstance(context);
        }
    }
    
    public static void onResume(Activity activity)
    {
		//Always check to make sure that Google Play services are still available
		checkGooglePlayServices(activity);
    }
    
    public static void cleanup()
    {
    	 if (sGCM != null) {
    		 sGCM.close();
    		 sGCM = null;
    	 }
    }
    
    /**
     * Returns true only on SUCCESS. A user-recoverable error shows the resolution dialog but still
     * returns false, and any other error is only logged.
     */
    private static boolean checkGooglePlayServices(Activity activity) {
    	Logger.d(TAG, "Google Play Services: Checking.");
    	
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    	if (resultCode != ConnectionResult.SUCCESS) {
    		if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
    			GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
    		} else {
    			Logger.e(TAG, "Google Play Services: This device is not supported.");
    		}
    		return false;
    	} else {
    		Logger.d(TAG, "Google Play Services: Found.");
    	}
    	

    	return true;
    }

    public static String getAppToken() {
        // Retrieve any stored device token for the device
        final int registeredVersion = sSharedPreferences.getInt(PREF_APPBUILDVERSION_KEY, Integer.MIN_VALUE);
        final int currentVersion = AppInfo.getAppBuildNumber();

        String token = "";
        if (registeredVersion != currentVersion) {   // The app has been updated an app re-registration is needed
            return token;
        }

        // Because its was the same version, then the device by default is registered.
        token = sSharedPreferences.getString(PREF_REGISTRATIONID_KEY, "");
        return token;
    }

    public static String registerNewAppToken() {
        // Safety check, if playservices has been closed, then getInstance recreates it.
        if (sGCM == null) {
            sGCM = GoogleCloudMessaging.getInstance(sMainContext);
        }

        String token;
        try {
            token = sGCM.register(PUSH_NOTIFICATION_SENDER_ID);

            // Save the device's app token. Store app version at the time of registration
            sSharedPreferences.edit().putInt(PREF_APPBUILDVERSION_KEY, AppInfo.getAppBuildNumber())
                    .putString(PREF_REGISTRATIONID_KEY, token).commit();
        } catch (IOException exception) {
            Logger.e(TAG, "Google Play Services: Error registering device: " + exception.getMessage());
            token = "";
        }

        return token;
    }
}
