/*
 * Stores the application context in a static field when the app process starts, so code that has
 * no Context of its own can fetch it through getContext.
 */
package com.synevia.izon.common;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class. It keeps the application context for code that has no Context of
 * its own; getContext returns null until onCreate has run.
 */
public class IzonApplication extends Application {
	
	private static Context sContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}
	
	public static Context getContext() {
		return sContext;
	}
}
