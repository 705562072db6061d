package com.synevia.izon.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.synevia.izon.common.IzonApplication;

public class AppInfo {

	/**
	 * Returns the application version number as defined in the most recent build
	 * @return the application version number
	 */
	public static String getAppVersion() {
		// "NA" is returned when the package manager cannot find this app's own package.
		String retval = "NA";
		try {
			PackageInfo pInfo = IzonApplication.getContext().getPackageManager().getPackageInfo(IzonApplication.getContext().getPackageName(), 0);
			 retval = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return retval;		
	}
	
	/**
	 * Returns the application bundle as defined in the most recent build
	 * @return the application bundle
	 */
	public static String getAppBundle() {
		// Always returns the fixed string "android"; nothing is read from the package.
		return "android";
	}
	
	/**
	 * Returns the full (displayed) version of the application
	 * @return the full app version + build number in the form VERSION (BUILD_NUMBER)
	 */
	public static String getFullAppVersion() {
		String retval = "NA";
		
		try {
			PackageInfo pInfo = IzonApplication.getContext().getPackageManager().getPackageInfo(IzonApplication.getContext().getPackageName(), 0);
			// For example, versionName "2.1" with versionCode 37 gives "2.1 (37)".
			retval = pInfo.versionName + " (" + pInfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return retval;
	}
	
	/**
	 * Returns the application build number as defined in the most recent build
	 * @return the application build number
	 */
	public static int getAppBuildNumber() {
		// Stays 0 when the package lookup fails.
		int retval = 0;
		
		try {
			PackageInfo pInfo = IzonApplication.getContext().getPackageManager().getPackageInfo(IzonApplication.getContext().getPackageName(), 0);
			retval = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return retval;
	}

	
}
