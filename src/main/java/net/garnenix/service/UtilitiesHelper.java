/*
 * One static helper that stores a string preference with commit, which blocks the calling thread
 * until the write is done.
 */
package net.garnenix.service;

import android.content.SharedPreferences;

public class UtilitiesHelper {
	/**
	 * Stores value under key and writes it out before returning.
	 */
	public static void savePreference(String key, String value, SharedPreferences settings) {
		settings.edit().putString(key, value).commit();
	}
}
