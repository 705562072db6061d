/*
 * Tests the account drawer's push row and incoming pushes on a logged-in camera list. token()
 * reads what accountServer holds for EMAIL. It is null until exactly one handset has sent a token,
 * and an empty string once push is turned off. Each test logs in and waits for that registration
 * before acting, because the drawer row, the toggle and the badge all depend on it.
 */
package com.synevia.izon.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.AccountController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 23-24: push notifications on/off from the account drawer, and a push as it arrives. */
public class PushNotificationsTest extends CameraListStandInTest {

	/** The token the stand-in holds for the only handset, or null before one was sent. */
	private String token() {
		// Zero tokens and more than one both give null, so the waits below keep polling rather
		// than read the wrong handset.
		Map<String, String> tokens = accountServer.pushTokens(EMAIL);
		return tokens.size() == 1 ? tokens.values().iterator().next() : null;
	}

	private static String pushRow(ListView account) {
		return ((TextView) row(account, 1).findViewById(R.id.account_cell_title)).getText().toString();
	}

	@Test
	public void pushRowTurnsNotificationsOffAndOn() {
		CameraListViewActivity activity = logIn();
		// On by default: the handset registers with GCM and sends its token.
		waitFor(10, () -> token() != null && token().startsWith("APA91b"));
		// Kept so that re-enabling can be checked to send this same token again, not just any
		// token.
		String registered = token();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitForDrawer(activity, Gravity.START);
		ListView account = (ListView) activity.findViewById(R.id.account);
		waitFor(10, () -> account.getCount() > 1);
		assertEquals("Push Notifications - On", pushRow(account));

		// Row 1 is the push row; clicking it asks for confirmation before the state changes.
		account.performItemClick(row(account, 1), 1, 1);
		tapOk(activity.getString(R.string.pushNotificationDisableConfirmation));
		waitFor(10, () -> "".equals(token()));
		waitFor(10, () -> "Push Notifications - Off".equals(pushRow(account)));

		account.performItemClick(row(account, 1), 1, 1);
		tapOk(activity.getString(R.string.pushNotificationEnableConfirmation));
		waitFor(10, () -> registered.equals(token()));
		waitFor(10, () -> "Push Notifications - On".equals(pushRow(account)));
	}

	@Test
	public void theToggleHearsOnceWithTheTokensAnswer() throws Exception {
		logIn();
		waitFor(10, () -> token() != null);
		// a controller made while push is off sends nothing at its start
		context.getSharedPreferences(Constants.MY_PREFERENCES, 0).edit().putBoolean("pushNotificationState", false).commit();
		List<Integer> answers = new ArrayList<Integer>();
		new AccountController(context).setPushNotificationState(false, new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(StatusBase status, Object value) {
				answers.add(status.getCode());
			}
		});
		waitFor(10, () -> "".equals(token()) && !answers.isEmpty());
		// The sleep and frame give a second, late callback time to arrive, so the list check
		// proves the handler ran exactly once.
		Thread.sleep(1000);
		frame();
		assertEquals(Arrays.asList(20103), answers);
	}

	@Test
	public void deliveredPushShowsTheUnreadCountOnTheBadge() {
		CameraListViewActivity activity = logIn();
		waitFor(10, () -> token() != null);
		// As GCM delivers it: the receive action for the app's package, data values as strings.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The category limits the broadcast to receivers registered for this package.
		push.addCategory(activity.getPackageName());
		push.putExtra("numUnread", "2");
		activity.sendBroadcast(push);
		waitFor(10, () -> "2".equals(badge(activity).getText().toString()));
	}
}
