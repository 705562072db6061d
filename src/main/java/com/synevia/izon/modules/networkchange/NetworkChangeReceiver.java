/*
 * Forwards each connectivity broadcast to the activity set on it. The activity is held in a plain
 * field until setCameraListViewActivity replaces or clears it.
 */
package com.synevia.izon.modules.networkchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.utils.Logger;

/**
 * Registered by CameraListViewActivity for connectivity changes and passes each one on to it.
 * With no activity set (null detaches it), broadcasts are ignored.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private final String TAG = getClass().getSimpleName();

	private CameraListViewActivity mCameraListViewActivity;

	public void setCameraListViewActivity(CameraListViewActivity cameraListViewActivity) {
		mCameraListViewActivity = cameraListViewActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "Network connectivity changed");
		// The check lets a broadcast that arrives after the activity has detached itself pass
		// without any call.
		if (mCameraListViewActivity != null) {
			mCameraListViewActivity.networkConnectivityChanged();
		}
	}
}
