/*
 * Base for camera-list tests, run with native graphics so bitmaps and canvas drawing are real.
 * Each test starts from the @Before method with cleared account flags and then uses logIn() or
 * openReadyCameraList(). Most row lookups first call layOut() at a fixed 480x2400, because the
 * lists only have child views after measure and layout. The dialog helpers act on the latest alert
 * dialog, by its positive button or by an item's text.
 */
package com.synevia.izon.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.StandInTest;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.CameraStandIn;

/**
 * The phone is on the cameras' Wi-Fi (HomeNet), so the app reaches the seeded cameras over their
 * local address. The tests open the app, log in and work the camera list as a user does.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CameraListTestBase extends StandInTest {

	/**
	 * The MACs of the two seeded cameras.
	 */
	static final String FRONT_DOOR = "001A2B3C4D5E";
	static final String GARDEN = "001A2B3C4D6F";

	@Before
	public void startOnHomeNetwork() {
		// the app caches the account's flags (debug, force proxy, ...) across tests: start afresh
		GlobalVariables.getInstance().setAccountSharedPreferences(null);
		joinHomeNetwork();
	}

	/** Opens the app, logs in with the seeded account and opens the camera list. */
	protected CameraListViewActivity logIn() {
		MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
		welcome.findViewById(R.id.loginButton).performClick();
		LoginActivity login = next(welcome, LoginActivity.class, 5);
		((EditText) login.findViewById(R.id.useremail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.loginButton).performClick();
		return next(login, CameraListViewActivity.class, 20);
	}

	/** Logs in and waits until every camera of the list has its first state and a thumbnail. */
	protected CameraListViewActivity openReadyCameraList() {
		CameraListViewActivity activity = logIn();
		waitFor(20, () -> {
			// Exactly two controllers are expected, one for each seeded camera.
			if (MainCameraController.getInstance().getCameraControllers().size() != 2) {
				return false;
			}
			for (CameraController cc : MainCameraController.getInstance().getCameraControllers()) {
				// A camera counts as ready only after its first state update and with its own
				// 640-wide picture.
				if (cc.isFirstStateUpdate() || !hasCameraThumbnail(cc)) {
					return false;
				}
			}
			return true;
		});
		// Lets delayed posts from the last update run before the test goes on.
		idleMainLooper(Duration.ofMillis(300));
		return activity;
	}

	/** Whether the thumbnail is the camera's own picture (640x480), not the server's first one. */
	protected static boolean hasCameraThumbnail(CameraController cc) {
		Bitmap bitmap = cc.getCamera().getThumbnailBitmap();
		return bitmap != null && bitmap.getWidth() == 640;
	}

	protected CameraStandIn camera(String mac) {
		return accountServer.camera(mac);
	}

	protected static CameraController controller(String mac) {
		return MainCameraController.getInstance().getCameraController(mac);
	}

	/** The row the camera list shows for the camera. */
	protected static View row(CameraListViewActivity activity, String mac) {
		ListView list = activity.findViewById(R.id.cameras);
		layOut(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Compares by identity with the controller the list holds at that position.
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == controller(mac)) {
				return list.getChildAt(i);
			}
		}
		// Also thrown when the row is not laid out among the list's children.
		throw new AssertionError("no row for " + mac);
	}

	protected static void layOut(CameraListViewActivity activity) {
		View root = activity.getWindow().getDecorView();
		// The fixed 2400-pixel height lays out both camera rows at once.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 2400);
	}

	/** Lays out and draws the screen frame by frame for a while, as the display does (drawer slides). */
	protected static void frames(CameraListViewActivity activity, Duration duration) {
		// The 480x800 canvas clips the 2400-tall window when drawn. Each 16 ms step idles, lays
		// out and draws, so 1 s gives 63 frames.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (long t = 0; t < duration.toMillis(); t += 16) {
			idleMainLooper(Duration.ofMillis(16));
			layOut(activity);
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** Runs the main looper with its clock moved on (delayed posts, drawer animations). */
	protected static void idleMainLooper(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Answers the latest dialog with its positive button (Yes, Continue, OK). */
	protected static void confirm() {
		// Waits until an alert dialog is showing, then presses its positive button.
		waitFor(5, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper(Duration.ofMillis(100));
	}

	/** Picks the option with this text in the latest list dialog (Yes/No, one camera/all cameras). */
	protected static void choose(String option) {
		waitFor(5, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Options are matched by their text; the first match is clicked.
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(option)) {
				shadowOf(dialog).clickOnItem(i);
				idleMainLooper(Duration.ofMillis(100));
				return;
			}
		}
		throw new AssertionError("no option " + option);
	}

	/** Opens the account drawer with the action bar's home button. */
	protected static void openAccountDrawer(CameraListViewActivity activity) {
		// The home menu item opens the account drawer, and a second of frames lets it finish
		// sliding.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		frames(activity, Duration.ofSeconds(1));
	}

	/** Taps the row of a drawer list (account or advanced settings) whose title is the text. */
	protected static void tapDrawerRow(CameraListViewActivity activity, String title) {
		View row = drawerRow(activity, title);
		if (row == null) {
			throw new AssertionError("no drawer row " + title);
		}
		ListView list = activity.findViewById(R.id.account);
		int position = list.getPositionForView(row);
		// Uses the row's own position and id, as a real tap would, so the list's item click
		// listener runs.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		frames(activity, Duration.ofMillis(300));
	}

	protected static boolean hasDrawerRow(CameraListViewActivity activity, String title) {
		return drawerRow(activity, title) != null;
	}

	private static View drawerRow(CameraListViewActivity activity, String title) {
		ListView list = activity.findViewById(R.id.account);
		// Only rows laid out as children are searched; null if none matches.
		layOut(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.account_cell_title);
			if (t != null && t.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Holds a finger on the drawer row for a second and a half, then lifts it. */
	protected static void longPressDrawerRow(CameraListViewActivity activity, String title) {
		View row = drawerRow(activity, title);
		ListView list = activity.findViewById(R.id.account);
		float x = row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// 1.5 s keeps the finger down past the long-press timeout.
		idleMainLooper(Duration.ofMillis(1500));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		frames(activity, Duration.ofMillis(300));
	}

	/** The row of the open camera settings whose title (row, slider or button row) is the text. */
	protected static View settingsRow(CameraListViewActivity activity, String title) {
		ListView list = activity.findViewById(R.id.camera_settings_list);
		layOut(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows title themselves with one of two views; the first row whose title matches
			// either one wins.
			for (int id : new int[] { R.id.settings_cell_title, R.id.slider_title }) {
				TextView t = row.findViewById(id);
				if (t != null && t.getText().toString().equals(title)) {
					return row;
				}
			}
		}
		throw new AssertionError("no settings row " + title);
	}

	/** Opens the camera's settings with the settings button of its row. */
	protected static void openSettings(CameraListViewActivity activity, String mac) {
		row(activity, mac).findViewById(R.id.btn_thumb_settings).performClick();
		frames(activity, Duration.ofSeconds(1));
	}
}
