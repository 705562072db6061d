/*
 * Turns an incoming GCM push into an app-internal broadcast that carries the unread alert count as
 * an int. Pushes that lack the count stop here after being logged.
 */
package com.synevia.izon.modules.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synevia.izon.utils.Logger;

/**
 * Receives the GCM push (action com.google.android.c2dm.intent.RECEIVE) that the account server
 * sends when a camera raises an alert. The push's data carries the account's unread alert count
 * under "numUnread" (GCM data values arrive as string extras); it is passed on to
 * PushNotificationReceiver's broadcast. A push without the count is only logged.
 */
public class GcmMessageReceiver extends BroadcastReceiver {
	private static final String TAG = GcmMessageReceiver.class.getSimpleName();

	public static final String PUSH_UNREAD_COUNT_KEY = "numUnread";

	@Override
	public void onReceive(Context context, Intent intent) {
		String numUnread = intent.getStringExtra(PUSH_UNREAD_COUNT_KEY);
		Logger.d(TAG, "Push received, numUnread: " + numUnread);
		if (numUnread == null) {
			return;
		}

		Intent countIntent = new Intent(PushNotificationReceiver.PROCESS_PUSH_NOTIFICATION_COUNT);
		// setPackage limits delivery to receivers in this app, so the count is not broadcast to
		// other apps.
		countIntent.setPackage(context.getPackageName());
		// The string is trimmed and parsed, so " 3" gives 3. A value that is not a whole number
		// throws NumberFormatException out of onReceive.
		countIntent.putExtra(PushNotificationReceiver.RESPONSE_PUSH_NOTIFICATION_COUNT, Integer.parseInt(numUnread.trim()));
		context.sendBroadcast(countIntent);
	}
}
