/*
 * Drives the camera list from login onwards and checks how it shows each camera, how detection
 * toggles spread over a network, how state is read again, how cameras are reordered and how
 * connections are rebuilt. seed() changes the shared account data according to the running
 * method's name, so one base setup yields an empty account, a third camera or a changed Garden
 * camera before anything starts. Most tests open a ready list, act through rows, dialogs and the
 * account drawer, then wait on the cameras' read counters, the server's device records and the
 * controllers held by MainCameraController. Controllers are compared by identity to see that
 * connections were set up again.
 */
package com.synevia.izon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.modules.stemserver.StemServerCommands;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.Seed;

public class CamerasFragmentTest extends CameraListTestBase {

	/**
	 * MAC of the third camera, which is added only for cameraListShowsEachCameraWithItsState.
	 */
	private static final String PORCH = "001A2B3C4D70";

	@Rule
	public TestName testName = new TestName();

	@Override
	protected Seed seed() {
		// Camera index 1 is Garden, as the tests that change it then check GARDEN.
		Seed seed = super.seed();
		if (testName.getMethodName().equals("accountWithoutCamerasShowsAddCamera")) {
			seed.accounts.get(0).cameras.clear();
		}
		if (testName.getMethodName().equals("cameraWithoutAMinimumFirmwareGoesOnWithItsStateUpdate")) {
			// Garden gets no minimum firmware and a rapid thumbnail setting, which the test later
			// sees written to the camera.
			seed.accounts.get(0).cameras.get(1).minFirmware = null;
			seed.accounts.get(0).cameras.get(1).rapidThumbnail = "1;1;1";
		}
		if (testName.getMethodName().equals("cameraSwitchedToHttpsIsReachedOverTls")) {
			seed.accounts.get(0).cameras.get(1).https = true;
		}
		if (testName.getMethodName().equals("cameraListShowsEachCameraWithItsState")) {
			// The added camera has firmware 2.9.0, position 2 and the same network, HomeNet.
			Seed.Camera porch = new Seed.Camera();
			porch.mac = PORCH;
			porch.name = "Porch";
			porch.serial = "sb0003";
			porch.typeId = "2";
			porch.firmware = "2.9.0";
			porch.ssid = "HomeNet";
			porch.position = 2;
			porch.timeZone = "America/New_York";
			seed.accounts.get(0).cameras.add(porch);
		}
		return seed;
	}

	@Test
	public void cameraListShowsEachCameraWithItsState() {
		// Garden is stopped before login, so no route reaches it.
		camera(GARDEN).stop();
		CameraListViewActivity activity = logIn();
		// Waits until every camera has settled: Porch and Front door have had their first state
		// update, Front door has a thumbnail, and Garden is marked inaccessible. The 300 ms
		// afterwards let the rows redraw.
		waitFor(20, () -> controller(PORCH) != null && !controller(PORCH).isFirstStateUpdate()
				&& !controller(FRONT_DOOR).isFirstStateUpdate() && hasCameraThumbnail(controller(FRONT_DOOR))
				&& !controller(GARDEN).isAccessible());
		idleMainLooper(Duration.ofMillis(300));

		View front = row(activity, FRONT_DOOR);
		assertEquals("Front door - Hall", text(front, R.id.camera_name));
		// Front door's thumbnail is the camera's full picture, 640 pixels wide, and the camera has
		// counted at least one thumbnail fetch.
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) front.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
		assertEquals(640, thumbnail.getWidth());
		assertTrue(Integer.parseInt(camera(FRONT_DOOR).state("thumbnails")) > 0);
		assertEquals(View.VISIBLE, front.findViewById(R.id.playIconView).getVisibility());
		assertTrue(front.findViewById(R.id.btn_thumb_motion).isEnabled());

		// answering on no route (local, P2P, proxy): inaccessible, no controls
		View garden = row(activity, GARDEN);
		assertEquals("Garden - Back yard", text(garden, R.id.camera_name));
		assertEquals(View.VISIBLE, garden.findViewById(R.id.thumbnailText).getVisibility());
		assertEquals(View.GONE, garden.findViewById(R.id.thumbnailProgressBar).getVisibility());
		assertEquals(View.GONE, garden.findViewById(R.id.playIconView).getVisibility());
		assertFalse(garden.findViewById(R.id.btn_thumb_motion).isEnabled());

		// firmware older than 3.0.0: degraded, no live video
		View porch = row(activity, PORCH);
		assertEquals(View.VISIBLE, porch.findViewById(R.id.degradedText1).getVisibility());
		assertEquals(View.GONE, porch.findViewById(R.id.playIconView).getVisibility());
	}

	@Test
	public void accountWithoutCamerasShowsAddCamera() {
		CameraListViewActivity activity = logIn();
		waitFor(10, () -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof AddCameraFragment);
		assertTrue(activity.findViewById(R.id.addCameraButton).isShown());
	}

	/** Logs in and returns the log-in screen once it has asked for the camera list. */
	private LoginActivity logInUpToTheList() {
		// The login path starts at the welcome screen; next() returns the LoginActivity that
		// screen started.
		MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
		welcome.findViewById(R.id.loginButton).performClick();
		LoginActivity login = next(welcome, LoginActivity.class, 5);
		((TextView) login.findViewById(R.id.useremail)).setText(EMAIL);
		((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.loginButton).performClick();
		// Returns once the login screen has asked to start the list but before the list activity
		// exists, so a caller can change the servers first.
		waitFor(20, () -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	@Test
	public void serverErrorShowsAccountServerError() {
		LoginActivity login = logInUpToTheList();
		// The account server is stopped between login and the list, so the list's request fails.
		accountServer.stop();
		CameraListViewActivity activity = next(login, CameraListViewActivity.class, 1);

		// Formatting with an empty argument leaves the fixed text ahead of the error detail. Both
		// the dialog and the list's message must start with that text.
		String prefix = activity.getString(R.string.account_server_error, "");
		waitFor(20, () -> latestDialog() != null && latestDialog().isShowing()
				&& text(latestDialog().findViewById(android.R.id.message)).startsWith(prefix));
		assertTrue(text(activity.findViewById(R.id.text_list_view_message)).startsWith(prefix));
		// No controllers are created when the list cannot be fetched.
		assertEquals(0, MainCameraController.getInstance().getCameraControllers().size());
	}

	@Test
	public void cameraListRecreatedByARotationShowsAddCameraOnceTheCamerasAreGone() {
		ActivityController<CameraListViewActivity> list = Robolectric.buildActivity(CameraListViewActivity.class,
				shadowOf(logInUpToTheList()).getNextStartedActivity()).setup();
		waitFor(20, () -> MainCameraController.getInstance().getCameraControllers().size() == 2);
		// Recreating once both controllers exist means list.get() returns the new activity. Its
		// refresh must then find the emptied account and show AddCameraFragment.
		list.recreate();

		// both cameras were removed from the account elsewhere
		StemServerCommands.getInstance().deleteDeviceFromAccount(FRONT_DOOR, null);
		StemServerCommands.getInstance().deleteDeviceFromAccount(GARDEN, null);
		waitFor(10, () -> accountServer.devices(EMAIL).isEmpty());
		CameraListViewActivity activity = list.get();
		openAccountDrawer(activity);
		tapDrawerRow(activity, activity.getString(R.string.refresh_connections));
		waitFor(20, () -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof AddCameraFragment);
	}

	@Test
	public void cameraWithoutAMinimumFirmwareGoesOnWithItsStateUpdate() {
		openReadyCameraList();
		// after the state, the server's rapid-thumbnail setting is written to the camera
		waitFor(10, () -> "1".equals(camera(GARDEN).state("thumbs.enable")));
	}

	@Test
	public void detectionTogglesForOneCameraAndForAllOnTheNetwork() {
		CameraListViewActivity activity = openReadyCameraList();

		// The first tap on a row's motion button opens a dialog, titled with the network's SSID,
		// that asks whether to change one camera or all. Choosing one camera switches only Front
		// door.
		row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_motion).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.enableMotionDetection, "HomeNet"), shadowOf(choice).getTitle().toString());
		choose(activity.getString(R.string.one_camera));
		waitFor(10, () -> row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_motion).isSelected());
		assertEquals("1", camera(FRONT_DOOR).state("motion.enable"));
		assertEquals("0", camera(GARDEN).state("motion.enable"));

		// Noise for all cameras on HomeNet turns it on for both. Front door, now with motion and
		// noise, shows the combined button.
		row(activity, GARDEN).findViewById(R.id.btn_thumb_noise).performClick();
		choose(activity.getString(R.string.all_cameras));
		waitFor(10, () -> row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_both).isSelected()
				&& row(activity, GARDEN).findViewById(R.id.btn_thumb_noise).isSelected());
		assertEquals("1", camera(FRONT_DOOR).state("audio.enable"));
		assertEquals("1", camera(GARDEN).state("audio.enable"));

		// The combined button offers to disable all detection. For one camera it turns off both
		// kinds on Front door only, and Garden keeps noise.
		row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_both).performClick();
		AlertDialog both = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.disableAllDetection, "HomeNet"), shadowOf(both).getTitle().toString());
		choose(activity.getString(R.string.one_camera));
		waitFor(10, () -> !row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_noise).isSelected()
				&& !row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_motion).isSelected());
		assertEquals("0", camera(FRONT_DOOR).state("motion.enable"));
		assertEquals("0", camera(FRONT_DOOR).state("audio.enable"));
		assertEquals("1", camera(GARDEN).state("audio.enable"));
	}

	@Test
	public void stateSyncRereadsOnlyCamerasWhoseLastUpdateMoved() {
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, GARDEN);
		// Garden's LED starts on.
		assertEquals(activity.getString(R.string.on), text(settingsRow(activity, activity.getString(R.string.led)), R.id.btn_setting));
		String frontChainReads = camera(FRONT_DOOR).state("reads:triggers/audio");
		String frontLastUpdateReads = camera(FRONT_DOOR).state("reads:system/lastupdate");

		// changed on the camera itself: the next poll (30 s) reads it again
		camera(GARDEN).change("leds.enable", "0");
		camera(GARDEN).change("motion.enable", "1");
		String off = activity.getString(R.string.off);
		waitFor(40, () -> row(activity, GARDEN).findViewById(R.id.btn_thumb_motion).isSelected()
				&& off.equals(text(settingsRow(activity, activity.getString(R.string.led)), R.id.btn_setting)));
		// The motion sensitivity row must exist now that motion is on. A reads:sync of 2 means one
		// sync read beyond the first.
		settingsRow(activity, activity.getString(R.string.motion_sensitivity));
		assertEquals("2", camera(GARDEN).state("reads:sync"));

		// the other camera polled too, found the same lastupdate and read nothing more
		waitFor(10, () -> !camera(FRONT_DOOR).state("reads:system/lastupdate").equals(frontLastUpdateReads));
		// Front door's audio trigger count is unchanged, so nothing beyond lastupdate was read
		// again.
		assertEquals(frontChainReads, camera(FRONT_DOOR).state("reads:triggers/audio"));
	}

	@Test
	public void cameraWithoutSyncIsReadSettingBySetting() {
		// With sync not served, the single sync attempt is followed by reading each setting on its
		// own, such as triggers/motion.
		camera(GARDEN).setSyncServed(false);
		camera(GARDEN).change("motion.enable", "1");
		camera(GARDEN).change("iv.enable", "0");
		CameraListViewActivity activity = openReadyCameraList();

		assertTrue(row(activity, GARDEN).findViewById(R.id.btn_thumb_motion).isSelected());
		assertEquals("1", camera(GARDEN).state("reads:sync"));
		assertEquals("1", camera(GARDEN).state("reads:triggers/motion"));
		// uploads found off are switched back on for the account
		waitFor(10, () -> "1".equals(camera(GARDEN).state("iv.enable")));
		assertEquals("100001", camera(GARDEN).state("iv.customerid"));
	}

	@Test
	public void reorderCamerasStoresPositionsAndListsThem() {
		CameraListViewActivity activity = openReadyCameraList();
		// Kept so a rebuilt list can be recognised by a new controller identity.
		CameraController before = controller(FRONT_DOOR);
		openAccountDrawer(activity);
		tapDrawerRow(activity, activity.getString(R.string.advanced_settings));
		tapDrawerRow(activity, activity.getString(R.string.reorder_cameras));
		ReorderCamerasFragment reorder = (ReorderCamerasFragment) activity.getFragmentManager().findFragmentById(R.id.left_drawer);

		// the drag-sort list calls drop when the user lets go of the first camera below the second
		reorder.drop(0, 1);
		activity.findViewById(R.id.settings_order_save_btn).performClick();

		// Saving writes the new positions to the server: Garden first with 0, Front door second
		// with 1.
		waitFor(20, () -> "0".equals(accountServer.devices(EMAIL).get(0).get("scPosition"))
				&& GARDEN.equals(accountServer.devices(EMAIL).get(0).get("scDeviceAddress")));
		assertEquals("1", accountServer.devices(EMAIL).get(1).get("scPosition"));

		// the refreshed list shows the server's order
		waitFor(20, () -> controller(FRONT_DOOR) != before && controller(GARDEN) != null
				&& !controller(FRONT_DOOR).isFirstStateUpdate() && !controller(GARDEN).isFirstStateUpdate());
		idleMainLooper(Duration.ofMillis(300));
		// The list's items are the controllers, in the server's order.
		ListView list = activity.findViewById(R.id.cameras);
		assertEquals(controller(GARDEN), list.getItemAtPosition(0));
		assertEquals(controller(FRONT_DOOR), list.getItemAtPosition(1));
	}

	@Test
	public void advancedSettingsAndDebugModeFromTheHelpHeader() {
		CameraListViewActivity activity = openReadyCameraList();
		openAccountDrawer(activity);
		// Long-pressing Help adds the debug rows, and each row's thumbnail text then shows the
		// camera's serial and URL.
		longPressDrawerRow(activity, activity.getString(R.string.help));
		assertTrue(hasDrawerRow(activity, activity.getString(R.string.debugSettings)));
		assertTrue(hasDrawerRow(activity, activity.getString(R.string.forceQROff)));
		waitFor(5, () -> text(row(activity, FRONT_DOOR), R.id.thumbnailText).startsWith("Serial:\t\tca0001\nURL:\t\thttp://127.0.0.1:"));

		tapDrawerRow(activity, activity.getString(R.string.advanced_settings));
		// HTTP streaming is turned on after a yes, and the drawer then offers to turn it off.
		tapDrawerRow(activity, activity.getString(R.string.httpStreamingOn));
		choose(activity.getString(R.string.yes));
		waitFor(5, () -> hasDrawerRow(activity, activity.getString(R.string.httpStreamingOff)));

		CameraController before = controller(FRONT_DOOR);
		// Turning forced proxy off needs a continue; the controllers are set up again afterwards.
		tapDrawerRow(activity, activity.getString(R.string.forceProxyOff));
		choose(activity.getString(R.string.ccontinue));
		waitFor(5, () -> hasDrawerRow(activity, activity.getString(R.string.forceProxyOn)));
		// the connections are set up again
		waitFor(20, () -> controller(FRONT_DOOR) != null && controller(FRONT_DOOR) != before);
	}

	@Test
	public void refreshConnectionsFromTheDrawerAndOnNetworkChange() {
		CameraListViewActivity activity = openReadyCameraList();
		CameraController first = controller(FRONT_DOOR);
		openAccountDrawer(activity);
		// Each connection setup reads system/uid once: 1 when the list opens, 2 after the drawer
		// refresh and 3 after the network change.
		tapDrawerRow(activity, activity.getString(R.string.refresh_connections));
		waitFor(20, () -> controller(FRONT_DOOR) != null && controller(FRONT_DOOR) != first
				&& !controller(FRONT_DOOR).isFirstStateUpdate());
		assertEquals("2", camera(FRONT_DOOR).state("reads:system/uid"));
		assertEquals("2", camera(GARDEN).state("reads:system/uid"));

		// changes within 5 s of opening the list are ignored; later ones reconnect the cameras
		idleMainLooper(Duration.ofSeconds(6));
		CameraController second = controller(FRONT_DOOR);
		// The system's connectivity broadcast is what triggers the reconnect.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(20, () -> controller(FRONT_DOOR) != null && controller(FRONT_DOOR) != second
				&& !controller(FRONT_DOOR).isFirstStateUpdate());
		assertEquals("3", camera(FRONT_DOOR).state("reads:system/uid"));
		// The row's controls are enabled again once the new controller has its state.
		waitFor(5, () -> row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_motion).isEnabled());
	}

	@Test
	public void cameraSwitchedToHttpsIsReachedOverTls() {
		CameraListViewActivity activity = openReadyCameraList();

		// Garden, seeded with https, is reached at an https URL while Front door stays on http.
		// Thumbnails, the sync read and live video all work over that connection.
		assertTrue(controller(GARDEN).getPrimaryURL().startsWith("https://127.0.0.1:"));
		assertTrue(controller(FRONT_DOOR).getPrimaryURL().startsWith("http://127.0.0.1:"));
		assertTrue(Integer.parseInt(camera(GARDEN).state("thumbnails")) > 0);
		assertEquals("1", camera(GARDEN).state("reads:sync"));
		assertEquals(View.VISIBLE, row(activity, GARDEN).findViewById(R.id.playIconView).getVisibility());
	}

	private static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	private static String text(View view) {
		// Both overloads cast to TextView, so an id that names another kind of view throws
		// ClassCastException.
		return ((TextView) view).getText().toString();
	}
}
