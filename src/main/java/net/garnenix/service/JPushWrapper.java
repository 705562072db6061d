/*
 * Turns JPush delivery on or off and keeps one registration ID in a private SharedPreferences
 * file. With enabled true, setup resumes push and reads the stored ID. If none is stored, it takes
 * the device UDID from JPushInterface, saves it, and sets it as the alias. With enabled false, it
 * removes the stored ID and stops push. The static helpers read, write and clear the single
 * "JPushRegId" entry, and mRegID holds the ID from the last enabled setup.
 */
package net.garnenix.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

public class JPushWrapper {
    private static final String TAG = "JPushFragment";

    private static final String PROPERTY_REG_ID = "JPushRegId";
    // application context
    private Context mContext = null;
    /**
     * Empty until setup runs with enabled true; disabling does not clear it.
     */
    private String mRegID = "";

    public boolean DEBUG_ENABLED = false;

    public String getRegistrationID() {
        return mRegID;
    }

    public boolean setup(Context context, boolean enabled) {
        mContext = context;
        boolean ret = false;
        if (enabled) {
            JPushInterface.resumePush(mContext);
            mRegID = getRegistrationId(mContext);
            // isEmpty covers both the null default from the preferences and an empty stored
            // string.
            if (TextUtils.isEmpty(mRegID)) {
                mRegID = JPushInterface.getUdid(mContext);
                setRegistrationId(context, mRegID);
            }
            if (DEBUG_ENABLED)
                Log.i(TAG, "Registration ID : " + mRegID);
            // The alias is the same ID as the registration, with no result callback.
            JPushInterface.setAlias(mContext, mRegID, null);
            ret = installPush(mRegID);
        } else {
            ret = unregisterJPush();
        }
        return ret;
    }

    /**
     * Clearing comes before stopping, and any exception from either makes the result false.
     */
    private boolean unregisterJPush() {
        boolean ret = false;
        try {
            clearRegistrationId(mContext);
            JPushInterface.stopPush(mContext);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    private boolean installPush(String pushId) {
        boolean ret = true;

        return ret;
    }

    /**
     * Reads the saved registration ID from the preferences
     *
     * @param context
     *            Activity context
     * @return Registration ID
     */

    public static String getRegistrationId(Context context) {
        // Null when no ID was ever saved or after clearRegistrationId.
        SharedPreferences sp = getJPushPreferences(context);
        //The default value is null.
        return sp.getString(PROPERTY_REG_ID, null);
    }

    /**
     * Sets the registration id to the preferences
     *
     * @param context
     *            application's context
     * @param registrationId
     *            Registration ID
     */

    public static void setRegistrationId(Context context,
                                         String registrationId) {
        SharedPreferences jpPrefs = getJPushPreferences(context);
        SharedPreferences.Editor editor = jpPrefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        // commit writes synchronously and returns whether it succeeded, which is ignored here.
        editor.commit();
    }

    /**
     * Clears the registration id from the preferences
     *
     * @param context
     *            application's context
     */
    public static void clearRegistrationId(Context context) {
        SharedPreferences jpPrefs = getJPushPreferences(context);
        SharedPreferences.Editor editor = jpPrefs.edit();
        editor.remove(PROPERTY_REG_ID);
        editor.commit();
    }

    /*
     * @return Application's {@code SharedPreferences}.
     */

    private static SharedPreferences getJPushPreferences(Context context) {
        // The file name comes from the class's simple name, so renaming the class would leave
        // stored IDs behind in the old file.
        return context.getSharedPreferences(
                JPushWrapper.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
