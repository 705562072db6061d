/*
 * Drives the camera settings screen of a ready camera list the way a user does, and checks each
 * change both in the camera's state and on the account server. Every test opens the list and then
 * one camera's settings. It acts through taps, drags, dialogs and text fields, then waits for the
 * new value to show on the camera and in the views. The private helpers at the end find settings
 * rows by their title string and turn gestures into dispatched MotionEvents, each followed by an
 * idle of the main looper so the views react before the next step. Changes that bring up a saving
 * dialog are followed by waitUntilSaved, so the next tap does not come while that dialog is still
 * up.
 */
package com.synevia.izon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.ui.camerasettings.MotionRegionView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

/**
 * Inherits the list setup, the cameras FRONT_DOOR and GARDEN, the account server and the waiting
 * helpers from CameraListTestBase.
 */
public class CameraSettingsFragmentTest extends CameraListTestBase {

	@Test
	public void motionAndNoiseDetectionSwitchOnAndOff() {
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);

		// Each header tap flips that detection on the camera. The sensitivity row exists only
		// while detection is on, and settingsRow proves this by finding the row.
		tapHeader(activity, R.id.btn_motion);
		waitFor(10, () -> headerSelected(activity, R.id.btn_motion));
		assertEquals("1", camera(FRONT_DOOR).state("motion.enable"));
		settingsRow(activity, activity.getString(R.string.motion_sensitivity));
		waitUntilSaved();

		tapHeader(activity, R.id.btn_noise);
		waitFor(10, () -> headerSelected(activity, R.id.btn_noise));
		assertEquals("1", camera(FRONT_DOOR).state("audio.enable"));
		settingsRow(activity, activity.getString(R.string.noise_sensitivity));
		waitUntilSaved();

		// Turning motion off again leaves noise on, so the motion sensitivity row goes away and
		// the camera row's thumbnail buttons show noise alone.
		tapHeader(activity, R.id.btn_motion);
		waitFor(10, () -> !headerSelected(activity, R.id.btn_motion));
		assertEquals("0", camera(FRONT_DOOR).state("motion.enable"));
		assertFalse(hasSettingsRow(activity, activity.getString(R.string.motion_sensitivity)));
		waitFor(5, () -> row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_noise).isSelected()
				&& !row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_motion).isSelected());
	}

	@Test
	public void sensitivitySlidersSendTheThresholdOfTheirPosition() {
		// Both detections are on before the list opens, so the settings screen shows both sliders
		// at once.
		camera(FRONT_DOOR).change("motion.enable", "1");
		camera(FRONT_DOOR).change("audio.enable", "1");
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		// the camera's threshold 18 stands at 78 of 100, noise threshold 65 at 50
		assertEquals(78, slider(activity, R.string.motion_sensitivity).getProgress());
		assertEquals(50, slider(activity, R.string.noise_sensitivity).getProgress());

		// Dropping the motion slider at 50 writes two camera values, motion.roiThreshold 35 and
		// motion.roiPercent 8. Dropping the noise slider at 100 writes audio.threshold 40.
		drag(slider(activity, R.string.motion_sensitivity), 50);
		waitFor(10, () -> "35".equals(camera(FRONT_DOOR).state("motion.roiThreshold")));
		assertEquals("8", camera(FRONT_DOOR).state("motion.roiPercent"));
		waitUntilSaved();
		drag(slider(activity, R.string.noise_sensitivity), 100);
		waitFor(10, () -> "40".equals(camera(FRONT_DOOR).state("audio.threshold")));
		waitUntilSaved();

		// After both saves, the sliders must still stand at the positions where they were dropped.
		waitFor(5, () -> slider(activity, R.string.motion_sensitivity).getProgress() == 50
				&& slider(activity, R.string.noise_sensitivity).getProgress() == 100);
		// toggling detection on the row keeps the threshold the slider stands for
		row(activity, FRONT_DOOR).findViewById(R.id.btn_thumb_motion).performClick();
		// The row's toggle asks whether to change one camera or all of them; choosing one camera
		// switches only FRONT_DOOR.
		choose(activity.getString(R.string.one_camera));
		waitFor(10, () -> "0".equals(camera(FRONT_DOOR).state("motion.enable")));
		assertEquals("35", camera(FRONT_DOOR).state("motion.roiThreshold"));
	}

	@Test
	public void statusLightFlipAndNightMode() {
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		String on = activity.getString(R.string.on);
		String off = activity.getString(R.string.off);

		// The LED starts on, so one tap turns it off and the button text follows the camera's
		// leds.enable of 0.
		tapSettingButton(activity, R.string.led);
		waitFor(10, () -> off.equals(settingButton(activity, R.string.led).getText().toString()));
		assertEquals("0", camera(FRONT_DOOR).state("leds.enable"));

		// A single flip setting writes both camera.fliph and camera.flipv.
		tapSettingButton(activity, R.string.image_flip);
		waitFor(10, () -> on.equals(settingButton(activity, R.string.image_flip).getText().toString()));
		assertEquals("1", camera(FRONT_DOOR).state("camera.fliph"));
		assertEquals("1", camera(FRONT_DOOR).state("camera.flipv"));

		tapSettingButton(activity, R.string.night_mode);
		// The night mode dialog is a choice list: item 2 is checked and then confirmed with the
		// positive button, and the setting button then shows entry 2 of the ir_modes array.
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(modes).clickOnItem(2);
		modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String auto = activity.getResources().getStringArray(R.array.ir_modes)[2];
		waitFor(10, () -> auto.equals(settingButton(activity, R.string.night_mode).getText().toString()));
		assertEquals("2", camera(FRONT_DOOR).state("irled.mode"));

		// night mode is offered only on cameras whose serial starts with "ca"
		activity.onBackPressed();
		// Half a second of frames lets the back navigation finish before the Garden settings open.
		frames(activity, Duration.ofMillis(500));
		openSettings(activity, GARDEN);
		// Finding the LED row first proves the Garden screen is drawn, so the missing night mode
		// row is a real absence and not a screen still loading.
		settingsRow(activity, activity.getString(R.string.led));
		assertFalse(hasSettingsRow(activity, activity.getString(R.string.night_mode)));
	}

	@Test
	public void nameAndLocationAreSavedAndAnEmptyNameIsRefused() {
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		tapSettingsRow(activity, R.string.name);
		EditText name = activity.findViewById(R.id.settings_name_text);
		EditText location = activity.findViewById(R.id.settings_location_text);
		// The fields start from the camera's current name and location.
		assertEquals("Front door", name.getText().toString());
		assertEquals("Hall", location.getText().toString());

		tap(name);
		// Robolectric's activity does not follow the window's focus by itself
		shadowOf(activity).setCurrentFocus(name);
		// A name made only of spaces is refused with the settingCameraNameNull message, and the
		// camera keeps its old identifier.
		name.setText("  ");
		activity.findViewById(R.id.settings_name_save_btn).performClick();
		idleMainLooper(Duration.ofMillis(100));
		assertEquals(activity.getString(R.string.settingCameraNameNull), dialogMessage());
		latestDialog().dismiss();
		assertEquals("Front door", camera(FRONT_DOOR).state("identifier"));

		name.setText("Front porch");
		location.setText("Porch");
		// A valid save closes the screen. The camera gets the name URL-encoded, with the space as
		// %20, while the server stores it as typed and stores the location with ";Home" after it.
		activity.findViewById(R.id.settings_name_save_btn).performClick();
		waitFor(10, () -> activity.findViewById(R.id.settings_name_text) == null);
		assertEquals("Front%20porch", camera(FRONT_DOOR).state("identifier"));
		Map<String, String> device = accountServer.devices(EMAIL).get(0);
		assertEquals("Front porch", device.get("scName"));
		assertEquals("Porch;Home", device.get("scDescription"));
		// The camera row's title then reads "name - location".
		waitFor(5, () -> "Front porch - Porch".equals(((TextView) row(activity, FRONT_DOOR).findViewById(R.id.camera_name)).getText().toString()));
	}

	@Test
	public void timeZoneIsSavedOnTheServerAndTheCamera() {
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		tapSettingsRow(activity, R.string.time_zone);
		Spinner zones = activity.findViewById(R.id.timezoneSpinner);
		assertEquals("America/New York", zones.getSelectedItem());

		// Scans every entry because the spinner has no lookup by value; if no entry matches, the
		// selection stays as it was.
		for (int i = 0; i < zones.getCount(); i++) {
			if (zones.getItemAtPosition(i).equals("America/Chicago")) {
				zones.setSelection(i);
			}
		}
		// The frames pass before save is pressed, so the new selection is in place when the
		// fragment reads it.
		frames(activity, Duration.ofMillis(100));
		activity.findViewById(R.id.settings_timezone_save_btn).performClick();
		waitFor(10, () -> activity.findViewById(R.id.timezoneSpinner) == null);
		// The zone is written on both sides: the server's scTimeZone and the camera's timezone.tz.
		// timezone.tzstring gets the POSIX rule for that zone's standard and daylight time.
		assertEquals("America/Chicago", accountServer.devices(EMAIL).get(0).get("scTimeZone"));
		assertEquals("America/Chicago", camera(FRONT_DOOR).state("timezone.tz"));
		assertEquals("CST6CDT,M3.2.0,M11.1.0", camera(FRONT_DOOR).state("timezone.tzstring"));
	}

	@Test
	public void motionRegionSnapsToTheCellGridAndRevertsOrResets() {
		camera(FRONT_DOOR).change("motion.enable", "1");
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		tapSettingsRow(activity, R.string.motion_region);
		MotionRegionView view = activity.findViewById(R.id.view_motion_region);
		// the camera's region, cells (1,1) to (38,28) of 16 px, over its 640x480 picture shown 280x210
		assertEquals("MotionRegion [mXOrigin=16, mYOrigin=16, mWidth=608, mHeight=448]", view.getMotionRegion().toString());

		// the right edge's handle (273,105) dragged near the middle snaps to the 7 px cell grid
		touch(view, MotionEvent.ACTION_DOWN, 273, 105);
		// The view scale is 280/640 = 0.4375, so a 16 px cell is 7 px on screen. The right edge
		// after cell 38 lies at 39 × 16 = 624 camera pixels, which is 273 on screen, and y 105 is
		// the middle of the 210 px height. Dropping the edge at 142 snaps it to 140 = 20 cells, so
		// the last cell saved as x2 is 19, while x1 and y2 stay the same.
		touch(view, MotionEvent.ACTION_MOVE, 200, 105);
		touch(view, MotionEvent.ACTION_MOVE, 142, 105);
		touch(view, MotionEvent.ACTION_UP, 142, 105);
		activity.findViewById(R.id.btn_motion_region_save).performClick();
		// The save is complete once the settingMotionUpdated dialog shows.
		waitFor(10, () -> activity.getString(R.string.settingMotionUpdated).equals(dialogMessage()));
		assertEquals("19", camera(FRONT_DOOR).state("motion.region.x2"));
		assertEquals("1", camera(FRONT_DOOR).state("motion.region.x1"));
		assertEquals("28", camera(FRONT_DOOR).state("motion.region.y2"));

		// Default changes only the view, back to the full cells 1..38 by 1..28. Revert returns to
		// the last saved region, 19 cells wide (304 = 19 × 16). Default followed by save writes x2
		// 38 to the camera again.
		activity.findViewById(R.id.btn_motion_region_default).performClick();
		assertEquals("MotionRegion [mXOrigin=16, mYOrigin=16, mWidth=608, mHeight=448]", view.getMotionRegion().toString());
		activity.findViewById(R.id.btn_motion_region_revert).performClick();
		assertEquals("MotionRegion [mXOrigin=16, mYOrigin=16, mWidth=304, mHeight=448]", view.getMotionRegion().toString());
		activity.findViewById(R.id.btn_motion_region_default).performClick();
		activity.findViewById(R.id.btn_motion_region_save).performClick();
		waitFor(10, () -> "38".equals(camera(FRONT_DOOR).state("motion.region.x2")));
		assertEquals("28", camera(FRONT_DOOR).state("motion.region.y2"));
	}

	@Test
	public void moreInformationShowsTheWifiSignalStrength() {
		camera(FRONT_DOOR).addNetwork("Neighbour", 3, -80, "secret", false);
		camera(FRONT_DOOR).addNetwork("HomeNet", 3, -52, "homekey", true);
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		tapSettingsRow(activity, R.string.more_information);

		ListView info = activity.findViewById(R.id.camera_settings_more_info_list);
		// The signal strength at row 9 appears only after the camera's networks are read. It must
		// be the -52 of the connected HomeNet, not the -80 of the other network. The camera counts
		// three reads of its wifi list by then.
		waitFor(10, () -> "-52".equals(moreInfo(activity, info, 9)));
		assertEquals("Front door", moreInfo(activity, info, 0));
		assertEquals(FRONT_DOOR, moreInfo(activity, info, 1));
		assertEquals("3.0.6", moreInfo(activity, info, 5));
		assertEquals("3", camera(FRONT_DOOR).state("reads:networks/wifi"));
	}

	@Test
	public void checkForAlarmsShowsAnAlarmRaisedOnTheCamera() {
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		// Alarm checking is switched on through a confirm dialog; from then on the motion alarm
		// indicator is visible on the row but not lit.
		tapSettingButton(activity, R.string.check_for_alarms);
		confirm();
		waitFor(5, () -> activity.getString(R.string.on).equals(settingButton(activity, R.string.check_for_alarms).getText().toString()));
		View motionAlarm = row(activity, FRONT_DOOR).findViewById(R.id.motion_alarm);
		assertEquals(View.VISIBLE, motionAlarm.getVisibility());
		assertFalse(motionAlarm.isActivated());

		// An alarm raised on the camera reaches the controller's active alarm first and lights the
		// row later.
		camera(FRONT_DOOR).raiseAlarm("motion");
		waitFor(10, () -> controller(FRONT_DOOR).getActiveAlarm() != null);
		// the row shows it with its next picture (every 5 s)
		waitFor(10, () -> row(activity, FRONT_DOOR).findViewById(R.id.motion_alarm).isActivated());
		assertFalse(row(activity, FRONT_DOOR).findViewById(R.id.noise_alarm).isActivated());
		// Garden, where alarm checking was not switched on, keeps its indicator invisible.
		assertEquals(View.INVISIBLE, row(activity, GARDEN).findViewById(R.id.motion_alarm).getVisibility());
	}

	@Test
	public void firmwareUpdateStartsTheUpgradeAndCountsDown() {
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		tapSettingsRow(activity, R.string.firmware);
		waitFor(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The firmware dialog names both the installed 3.0.6 and the offered 3.0.10; its positive
		// button starts the upgrade.
		assertTrue(dialogMessage().contains("3.0.6") && dialogMessage().contains("3.0.10"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The camera is told the path to fetch the firmware from, the server records the new
		// version and an Updating status, and the row shows the seconds left until the camera
		// reconnects.
		waitFor(20, () -> "1".equals(camera(FRONT_DOOR).state("upgrading")));
		assertEquals("http://127.0.0.1:1/fw.bin", camera(FRONT_DOOR).state("autoupgrade.path"));
		assertEquals("1", camera(FRONT_DOOR).state("leds.enable"));
		waitFor(10, () -> "Updating".equals(accountServer.devices(EMAIL).get(0).get("scStatus")));
		assertEquals("3.0.10", accountServer.devices(EMAIL).get(0).get("scFirmwareVersion"));
		waitFor(10, () -> text(row(activity, FRONT_DOOR), R.id.thumbnailText).startsWith("Updating firmware. The camera should reconnect in 1"));
	}

	@Test
	public void removeCameraDeletesItResetsItAndRefreshesTheList() {
		CameraListViewActivity activity = openReadyCameraList();
		openSettings(activity, FRONT_DOOR);
		tapSettingsRow(activity, R.string.remove_camera);
		// After the confirm, the camera is factory-reset once, its admin password is "admin" and
		// it is deleted from the account, leaving one device.
		confirm();

		waitFor(20, () -> "1".equals(camera(FRONT_DOOR).state("factoryResets")));
		assertEquals(1, accountServer.devices(EMAIL).size());
		assertEquals("admin", camera(FRONT_DOOR).state("adminPassword"));
		// The list then rebuilds with only Garden's controller and one row, and it shows the
		// removeCameraSuccess message.
		waitFor(20, () -> controller(FRONT_DOOR) == null && controller(GARDEN) != null
				&& ((ListView) activity.findViewById(R.id.cameras)).getCount() == 1);
		assertEquals(activity.getString(R.string.removeCameraSuccess), dialogMessage());
	}

	// --- what a user does on the settings screens

	/** Waits, as a user does, until the "saving" progress of the last change is gone. */
	private static void waitUntilSaved() {
		// The short sleep passes wall-clock time after the dialog closes. An interrupt is rethrown
		// unchecked, so the test fails instead of going on.
		waitFor(10, () -> !latestDialog().isShowing());
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean headerSelected(CameraListViewActivity activity, int button) {
		// Lays the activity out before reading, so the header's selected state comes from the
		// current layout.
		layOut(activity);
		return activity.findViewById(button).isSelected();
	}

	private static void tapHeader(CameraListViewActivity activity, int button) {
		layOut(activity);
		activity.findViewById(button).performClick();
	}

	private static void tapSettingsRow(CameraListViewActivity activity, int title) {
		// Opens the screen behind the row with this title and runs 300 ms of frames so that screen
		// is drawn before the caller looks it up.
		settingsRow(activity, activity.getString(title)).performClick();
		frames(activity, Duration.ofMillis(300));
	}

	private static TextView settingButton(CameraListViewActivity activity, int title) {
		// The setting's value button inside the row with this title; its text shows the current
		// value.
		return settingsRow(activity, activity.getString(title)).findViewById(R.id.btn_setting);
	}

	private static void tapSettingButton(CameraListViewActivity activity, int title) {
		settingButton(activity, title).performClick();
		idleMainLooper(Duration.ofMillis(100));
	}

	private static boolean hasSettingsRow(CameraListViewActivity activity, String title) {
		// settingsRow fails with an AssertionError when no row has the title, and that error is
		// turned into false. Any other error still propagates.
		try {
			settingsRow(activity, title);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	private static SeekBar slider(CameraListViewActivity activity, int title) {
		return settingsRow(activity, activity.getString(title)).findViewById(R.id.slider);
	}

	/** Presses the slider's thumb, moves it to the position and lets go. */
	private static void drag(SeekBar slider, int progress) {
		// Maps progress to x on the track between the paddings, on a 0..100 scale. For example,
		// with width 200 and padding 10 on each side the track is 180, so progress 50 sits at 10 +
		// 90 = 100. The middle move puts a move event between press and release.
		int track = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
		float from = slider.getPaddingLeft() + track * slider.getProgress() / 100f;
		float to = slider.getPaddingLeft() + track * progress / 100f;
		float y = slider.getHeight() / 2f;
		touch(slider, MotionEvent.ACTION_DOWN, from, y);
		touch(slider, MotionEvent.ACTION_MOVE, (from + to) / 2, y);
		touch(slider, MotionEvent.ACTION_MOVE, to, y);
		touch(slider, MotionEvent.ACTION_UP, to, y);
	}

	private static void tap(View view) {
		// Presses and lets go at the view's centre, so the view handles a real touch rather than a
		// direct performClick.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both "now". Every event is followed by 50 ms of main looper
		// idling so the view handles it before the next event.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idleMainLooper(Duration.ofMillis(50));
	}

	private static String moreInfo(CameraListViewActivity activity, ListView info, int position) {
		layOut(activity);
		// ListView.getChildAt counts only the rows on screen, so position is an index among the
		// shown rows, and that row must already be laid out.
		return ((TextView) info.getChildAt(position).findViewById(R.id.more_info_cell_value)).getText().toString();
	}

	private static String dialogMessage() {
		// Reads the message text of the latest dialog through the platform's android.R.id.message
		// view.
		return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
