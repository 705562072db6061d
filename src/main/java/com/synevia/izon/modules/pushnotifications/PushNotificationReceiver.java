/*
 * Broadcast receiver that reads the integer extra numUnread, defaulting to 0 when it is absent,
 * and passes it to the callback given at construction. Register it with getIntentFilter so only
 * the count action in the default category arrives; a null callback would throw on the first
 * broadcast.
 */
package com.synevia.izon.modules.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PushNotificationReceiver extends BroadcastReceiver {
	public static final String PROCESS_PUSH_NOTIFICATION_COUNT = "com.synevia.izon.modules.pushnotifications.count";
	public static final String RESPONSE_PUSH_NOTIFICATION_COUNT = "numUnread";
	private PushNotificationCallback mCallback;

	public static IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter(
				PROCESS_PUSH_NOTIFICATION_COUNT);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		return intentFilter;
	}

	public PushNotificationReceiver(PushNotificationCallback callback) {
		mCallback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int numUnread = intent.getIntExtra(RESPONSE_PUSH_NOTIFICATION_COUNT, 0);
		mCallback.notificationReceived(numUnread);
	}
}
