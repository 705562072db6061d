/*
 * Gives subclasses the user's steps on the camera list. logIn() walks from the welcome screen to
 * the list, and row(), drag() and longPress() send real touch events to a ListView. dialog(),
 * tapOk() and answerYes() find the showing dialog by its text and answer it. Nearly every helper
 * ends with frame(), so the app's reaction has run on the main looper before the next check.
 */
package com.synevia.izon.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.StandInTest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Logs in through the app's own screens to the camera list and works its drawers, lists and
 * dialogs as a user does. The looper clock is moved on where the app waits on time (the drawer's
 * slide, a long press).
 */
public abstract class CameraListStandInTest extends StandInTest {

	/** Welcome screen -> log in with the account's email and password -> the camera list. */
	protected CameraListViewActivity logIn() {
		// setup() takes the activity through create, start and resume.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.loginButton).performClick();
		LoginActivity login = next(main, LoginActivity.class, 5);
		((EditText) login.findViewById(R.id.useremail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.loginButton).performClick();
		return next(login, CameraListViewActivity.class, 20);
	}

	/** The unread-alert badge in the action bar. */
	protected static Button badge(CameraListViewActivity activity) {
		return (Button) activity.findViewById(R.id.action_unreadCount);
	}

	/** Draws frames until the drawer on that side has slid fully open. */
	protected static void waitForDrawer(CameraListViewActivity activity, int gravity) {
		// At most 200 frames, or 3.2 s of looper time. computeScroll() moves the drawer's slide on
		// each frame, since nothing else draws.
		for (int i = 0; i < 200 && !activity.getDrawerLayout().isDrawerOpen(gravity); i++) {
			frame();
			activity.getDrawerLayout().computeScroll();
		}
		if (!activity.getDrawerLayout().isDrawerOpen(gravity)) {
			throw new AssertionError("drawer did not open");
		}
	}

	/** One frame: moves the clock on so that layout and posted work run. */
	protected static void frame() {
		// 16 ms is about one 60 Hz frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Scrolls the row to the top of the list and returns its view. */
	protected static View row(ListView list, int position) {
		// setSelection only takes effect after layout, hence the frames.
		list.setSelection(position);
		for (int i = 0; i < 5; i++) {
			frame();
		}
		// Child views are indexed from the first visible row. Near the list's end the row may not
		// reach the top, so the first visible row comes earlier and the child index is above 0.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger held on the row's text for more than a second, then lifted. */
	protected static void longPress(ListView list, View row) {
		// 10 px inside the column that holds the date, so the press lands on the row's text and
		// not on its thumbnail or lock.
		float x = row.getLeft() + ((View) row.findViewById(R.id.alert_date).getParent()).getLeft() + 10;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holds the finger past the long-press timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Keeps the first down time so the up ends the same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}

	/** A quick vertical drag on the list from one height to another. */
	protected static void drag(ListView list, float fromY, float toY) {
		float x = list.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		// The up comes 100 ms after the down at a different height, with no move events in
		// between.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, toY, 0));
		frame();
	}

	/** Waits for the dialog on top to show this text (as its message or title) and returns it. */
	protected static AlertDialog dialog(String text) {
		// A one-element array, because the lambda can only capture effectively final locals.
		final AlertDialog[] shown = new AlertDialog[1];
		waitFor(10, () -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Only a showing dialog whose text matches is taken; once found it is kept.
			if (latest != null && latest.isShowing() && text.equals(dialogText(latest))) {
				shown[0] = latest;
			}
			return shown[0] != null;
		});
		return shown[0];
	}

	/** Whether no dialog (progress ones included) is on the screen. */
	protected static boolean noDialogShown() {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest == null || !latest.isShowing();
	}

	/** Waits for the Yes/No dialog with this question and answers Yes. */
	protected static void answerYes(String question) {
		// The Yes/No dialog is a list whose second item (index 1) is Yes; reordering its items
		// would answer No.
		shadowOf(dialog(question)).clickOnItem(1);
		frame();
	}

	/** Waits for the dialog with this text and taps its positive button (OK, Yes). */
	protected static void tapOk(String message) {
		dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frame();
	}

	private static String dialogText(AlertDialog dialog) {
		// Looks first at a custom title view, then at a non-empty message, then at the plain
		// title.
		ShadowAlertDialog shadow = shadowOf(dialog);
		if (shadow.getCustomTitleView() instanceof TextView) {
			return ((TextView) shadow.getCustomTitleView()).getText().toString();
		}
		if (shadow.getMessage() != null && shadow.getMessage().length() > 0) {
			return shadow.getMessage().toString();
		}
		return String.valueOf(shadow.getTitle());
	}
}
