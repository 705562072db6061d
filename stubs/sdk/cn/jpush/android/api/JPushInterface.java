// Stand-in for the JPush client SDK (cn.jpush.android.api.JPushInterface), which is not served.
// There is no JPush service here: getUdid answers an id kept per install, and the other calls
// have nothing to switch.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static final String PREFS_NAME = "JPushInterface";
    private static final String PREF_UDID = "udid";

    /**
     * Does nothing in this stub, unlike JPush, whose resumePush restarts a stopped push service.
     */
    public static void resumePush(Context context) {
    }

    public static void stopPush(Context context) {
    }

    public static String getUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(PREF_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UDID, udid).commit();
        }
        return udid;
    }

    /** The callback (a TagAliasCallback in the SDK) is never called by the stand-in. */
    public static void setAlias(Context context, String alias, Object callback) {
    }
}
