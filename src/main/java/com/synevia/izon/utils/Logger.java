/*
 * Passes messages to Android's log with every tag prefixed by the package name, but only when the
 * DEBUG flag is set; with DEBUG false as written, d and e log nothing.
 */
package com.synevia.izon.utils;

import android.util.Log;

public class Logger {
    private static final String TAG_PREFIX = "com.synevia.izon.";
    private static final boolean DEBUG = false;

    private static String generateTag(String tag) {
        // For example, tag "SystemInfo" becomes "com.synevia.izon.SystemInfo".
        tag = TAG_PREFIX + tag;
        return tag;
    }

    public static void d(String tag, String format) {
        if (DEBUG) {
            // The builder copies format unchanged, so the message is logged as given, with no
            // arguments substituted.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(format);
            Log.d(generateTag(tag), stringBuilder.toString());
        }
    }

    public static void e(String tag, String format) {
        if (DEBUG) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(format);
            Log.e(generateTag(tag), stringBuilder.toString());
        }
    }
}
