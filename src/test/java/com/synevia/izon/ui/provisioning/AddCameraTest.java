/*
 * Walks the add-camera flow from an empty camera list, through the network screen and the SoftAP
 * or QR code route, to the common steps. It checks the result on accountServer, the camera and
 * yoics. A PhoneWifi built before each test acts as the phone's Wi-Fi. await and nextFollowing
 * call phone.follow() on every poll, so the phone acts on the app's Wi-Fi requests while the test
 * waits. unbox must run before camera is used, because it creates the camera and attaches it to
 * the account server. dialogTitled looks only at the latest dialog, and only while it shows.
 */
package com.synevia.izon.ui.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.StandInTest;
import com.synevia.izon.common.Constants;
import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.ui.LoginActivity;
import com.synevia.izon.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.CameraStandIn;
import stubs.Seed;

/**
 * Adding a camera (jobs 25-29) as a new user does it, from the camera list's Add camera button: the
 * phone's Wi-Fi sees the home network (and the camera's "STEM" access point for SoftAP), the camera
 * stand-in is factory-new, and the account server stand-in gets the camera at its home address.
 */
public class AddCameraTest extends StandInTest {

	private static final String HOME = "HomeNet";
	private static final String MAC = "001A2B3C4D7A";

	/**
	 * Built before each test with the home access point saved and joined; tests add further access
	 * points as they need them.
	 */
	private PhoneWifi phone;
	/**
	 * Null until unbox runs.
	 */
	private CameraStandIn camera;

	/** Ann's account has no cameras yet, so the camera list opens on Add camera. */
	@Override
	protected Seed seed() {
		Seed seed = super.seed();
		seed.accounts.get(0).cameras.clear();
		seed.accounts.get(0).events.clear();
		return seed;
	}

	@Before
	public void setUpPhone() {
		phone = new PhoneWifi(context)
				.accessPoint(HOME, "a0:b1:c2:d3:e4:01", "[WPA2-PSK-CCMP][ESS]", 2437)
				.saved(HOME)
				.join(HOME);
	}

	/** A camera out of its box; the account gets it at its home address once the app registers it. */
	private void unbox(String firmware, boolean passwordEncryption) {
		camera = CameraStandIn.factoryNew(MAC, "ca0003", "4", firmware, passwordEncryption, intelliVision.baseUrl());
		accountServer.attachCamera(MAC, camera);
	}

	@Test
	public void softAPRouteAddsTheCameraToTheAccountAndTheList() throws Exception {
		String password = "Sun$hine`42";	// both symbols are refused only for a QR code
		unbox("3.0.4", false);	// its passwords go unencrypted
		camera.addNetwork(HOME, 4, 70, password, false);
		// Stores the camera's SoftAP address under the SoftAP preference key. It is committed
		// before any activity opens, so the value is there on the first read.
		context.getSharedPreferences(Constants.MY_PREFERENCES, 0).edit()
				.putString(Constants.SETTING_SOFTAP_CAMERA_ADDRESS, camera.startSoftAP()).commit();
		// With the camera's access point in range, the network screen goes on to SoftAP. Without
		// it, the app asks whether the camera is ready, as the QR test shows.
		phone.accessPoint("STEM", "00:1a:2b:3c:4d:7a", "[ESS]", 2412);

		ProvSSIDPasswordActivity network = openAddCamera(logIn());
		continueWith(network, password, password);
		ProvSoftAPActivity softAP = nextFollowing(network, ProvSoftAPActivity.class, 10);
		// A long wait covers the SoftAP screen's exchange with the camera.
		ProvStepsCommonActivity steps = nextFollowing(softAP, ProvStepsCommonActivity.class, 120);
		finishSteps(steps);
		assertEquals("CONNECTED", camera.state("wifi.previousStatus"));
		assertEquals("campass1", camera.state("userPassword"));	// firmware before 3.0.6
	}

	@Test
	public void qrCodeRouteAddsTheCameraToTheAccountAndTheList() throws Exception {
		unbox("3.0.10", true);
		camera.addNetwork(HOME, 4, 70, "Sunshine42", false);

		ProvSSIDPasswordActivity network = openAddCamera(logIn());
		// no camera access point in range: the app asks whether the camera is ready
		await(5, () -> dialogTitled(context.getString(R.string.prov_is_camera_ready)) != null);
		// Item 1 of the readiness dialog leads to the QR code route.
		shadowOf(dialogTitled(context.getString(R.string.prov_is_camera_ready))).clickOnItem(1);
		continueWith(network, "Sunshine42", "Sunshine42");
		ProvQRCodeWizardActivity wizard = nextFollowing(network, ProvQRCodeWizardActivity.class, 5);
		shadowOf(wizard).clickMenuItem(R.id.action_next_page);
		// The default locale is changed only while the QR screen builds its image, and restored in
		// finally, so a failure cannot leave Arabic digits in later tests.
		Locale language = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));	// a phone in Arabic, with digits of its own
		ProvQRCodeActivity qrCode;
		ImageView image;
		try {
			qrCode = nextFollowing(wizard, ProvQRCodeActivity.class, 5);
			image = qrCode.findViewById(R.id.prov_qrcode);
			await(10, () -> image.getDrawable() != null);
		} finally {
			Locale.setDefault(language);
		}
		// The image's ARGB pixels, read row by row with a stride equal to the width, are handed to
		// the camera as if it had scanned the screen.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		camera.scanQRCode(bitmap.getWidth(), bitmap.getHeight(), pixels);
		finishSteps(nextFollowing(qrCode, ProvStepsCommonActivity.class, 20));
		assertEquals("user", camera.state("userPassword"));	// 3.0.10 is after 3.0.6: admin only
	}

	@Test
	public void aFailedStepRemovesTheCameraFromTheAccountAndOpensTheResetScreen() throws Exception {
		unbox("3.0.10", true);
		camera.addNetwork(HOME, 4, 70, "Sunshine42", true);
		ProvStepsCommonActivity steps = startCommonSteps();
		// Waiting until remote access is on makes sure the device is already on the account before
		// the camera is unplugged.
		await(20, () -> "1".equals(camera.state("remoteaccess.enable")));
		assertEquals(MAC, accountServer.devices(EMAIL).get(0).get("scDeviceAddress"));
		camera.stop();	// unplugged while its remote access service starts

		await(40, () -> dialogTitled(context.getString(R.string.error)) != null);
		AlertDialog error = dialogTitled(context.getString(R.string.error));
		// The expected message is the daemon error and the reset hint joined by a newline.
		assertEquals(context.getString(R.string.remoteServerDaemonError2) + "\n" + context.getString(R.string.resetMessage),
				shadowOf(error).getMessage().toString());
		// The failed step must have removed the device that was found on the account above.
		assertTrue(accountServer.devices(EMAIL).isEmpty());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ProvCameraResetActivity reset = nextFollowing(steps, ProvCameraResetActivity.class, 5);

		// the reset screen goes back to the network screen for the same method
		reset.findViewById(R.id.btnContinue).performClick();
		Intent again = shadowOf(reset).getNextStartedActivity();
		assertEquals(ProvSSIDPasswordActivity.class.getName(), again.getComponent().getClassName());
		// The method is "qr" because startCommonSteps opens the steps the way the QR code screen
		// would.
		assertEquals("qr", again.getStringExtra("provMethod"));
	}

	@Test
	public void aRegistrationTheYoicsServiceRefusesRemovesTheCameraFromTheAccount() throws Exception {
		// Another remote user registers the camera's address at yoics first, so this account's
		// registration meets an address that is already in use.
		registeredByItsFormerOwner();
		unbox("3.0.10", true);
		camera.addNetwork(HOME, 4, 70, "Sunshine42", true);
		startCommonSteps();

		await(60, () -> dialogTitled(context.getString(R.string.error)) != null);
		String message = shadowOf(dialogTitled(context.getString(R.string.error))).getMessage().toString();
		// Only the prefix is matched; any text after "(Error:AddressInUse" may vary.
		assertTrue(message, message.startsWith(context.getString(R.string.remoteServerRegistrationError) + "\n"
				+ context.getString(R.string.resetMessage) + " (Error:AddressInUse"));
		assertTrue(accountServer.devices(EMAIL).isEmpty());
	}

	@Test
	public void networkScreenRefusesWhatTheQRCodeCannotCarry() {
		// The scan gains a network whose name has a backquote and an open saved network, next to
		// the home one.
		phone.accessPoint("Bad`Name", "a0:b1:c2:d3:e4:02", "[WPA2-PSK-CCMP][ESS]", 2412)
				.accessPoint("Cafe", "a0:b1:c2:d3:e4:03", "[ESS]", 2462).saved("Cafe");
		ProvSSIDPasswordActivity network = openAddCamera(logIn());
		await(5, () -> dialogTitled(context.getString(R.string.prov_is_camera_ready)) != null);
		shadowOf(dialogTitled(context.getString(R.string.prov_is_camera_ready))).clickOnItem(1);

		// Each attempt below must be refused. A mismatch gives a toast, each of the two symbols
		// gives a dialog, and an empty password or the account's own password each raise a
		// question that is answered No.
		continueWith(network, "Secret1", "Secret2");
		assertEquals(context.getString(R.string.passwordMismatch), ShadowToast.getTextOfLatestToast());
		for (String password : new String[] { "Sun$hine", "Sun`shine" }) {
			continueWith(network, password, password);
			dialogTitled(context.getString(R.string.prov_symbol_in_wireless_password_title)).dismiss();
		}
		continueWith(network, "", "");
		answer(R.string.prov_wifi_password_empty, DialogInterface.BUTTON_NEGATIVE);
		continueWith(network, PASSWORD, PASSWORD);	// the account's password
		answer(R.string.prov_wifi_password_matches_stem_account, DialogInterface.BUTTON_NEGATIVE);
		// Answering No to the account-password question clears the password field.
		assertEquals("", ((EditText) network.findViewById(R.id.prov_password)).getText().toString());

		Spinner spinner = network.findViewById(R.id.prov_ssid);
		// The backquoted name is refused, and the spinner returns to the home network.
		select(spinner, "Bad`Name");
		await(5, () -> dialogTitled(context.getString(R.string.prov_symbol_in_wireless_name_title)) != null);
		dialogTitled(context.getString(R.string.prov_symbol_in_wireless_name_title)).dismiss();
		await(5, () -> HOME.equals(((ScanResult) spinner.getSelectedItem()).SSID));

		select(spinner, "Cafe");	// an open network: the phone joins it, the app warns
		await(5, () -> dialogTitled(context.getString(R.string.prov_unsecured_network)) != null);
		assertEquals("Cafe", ((TextView) network.findViewById(R.id.prov_ssid_name)).getText().toString());
		// once on Cafe, the phone goes back to the home network: the app leaves it there
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The SSID in the connection info may be wrapped in quotes, so contains is used rather
		// than equals.
		await(5, () -> wifi.getConnectionInfo().getSSID().contains("Cafe"));
		shadowOf(Looper.getMainLooper()).idle();
		// The last network the app enabled is kept, so the check after the phone rejoins home can
		// prove that the app did not enable one again.
		Pair<Integer, Boolean> cafe = shadowOf(wifi).getLastEnabledNetwork();
		phone.join(HOME);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(cafe, shadowOf(wifi).getLastEnabledNetwork());
		// None of these refusals may start another screen.
		assertNull(shadowOf(network).getNextStartedActivity());
	}

	@Test
	public void twoCamerasNearbyStopTheSetup() {
		// Two access points named STEM with different BSSIDs mean two cameras nearby in setup
		// mode. The app must ask for one to be unplugged and then go back to the camera list.
		phone.accessPoint("STEM", "00:1a:2b:3c:4d:7a", "[ESS]", 2412)
				.accessPoint("STEM", "00:1a:2b:3c:4d:8b", "[ESS]", 2412);
		ProvSSIDPasswordActivity network = openAddCamera(logIn());
		await(5, () -> dialogTitled(context.getString(R.string.please_unplug_camera)) != null);
		dialogTitled(context.getString(R.string.please_unplug_camera)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(5, () -> {
			Intent started = shadowOf(network).peekNextStartedActivity();
			return started != null && started.getComponent().getClassName().equals(CameraListViewActivity.class.getName());
		});
	}

	//-- the user's steps

	/** Logs in and opens the common steps as the QR code screen does once the camera has told its address. */
	private ProvStepsCommonActivity startCommonSteps() throws Exception {
		// Starts the camera and logs in, then opens the steps directly with the camera's address,
		// skipping the network and QR screens.
		camera.start();
		logIn();
		return Robolectric.buildActivity(ProvStepsCommonActivity.class, new Intent(context, ProvStepsCommonActivity.class)
				.putExtra(Constants.EXTRA_PROV_CAMERA_IP_ADDRESS, camera.address())).setup().get();
	}

	/** The camera's former owner, Bob, registered it with the Yoics service for his remote-access user. */
	private void registeredByItsFormerOwner() throws IOException {
		String login = postToYoics("login.ashx", "key=k&usr=bob.remote&pwd=rpass2");
		// Cuts the token out of the reply: indexOf("<token>") + 7 skips the seven characters of
		// the opening tag.
		String token = login.substring(login.indexOf("<token>") + 7, login.indexOf("</token>"));
		// The device address is the MAC split into colon-separated pairs with 00:00:00: in front.
		postToYoics("device.ashx", "token=" + token + "&deviceaddress=00:00:00:1A:2B:3C:4D:7A&alias=" + MAC + "&action=register");
		assertTrue(yoics.registered(MAC));
	}

	private String postToYoics(String command, String form) throws IOException {
		// A plain POST of form text whose reply body is read whole as UTF-8; an error status makes
		// getInputStream throw IOException.
		HttpURLConnection c = (HttpURLConnection) new URL(yoics.proxyUrl() + "/" + command).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Logs in with the remembered email and password: the camera list. */
	private CameraListViewActivity logIn() {
		// With the credentials remembered, the welcome screen moves on to LoginActivity by itself,
		// and that screen opens the camera list, with no clicks needed.
		context.getSharedPreferences(Constants.MY_PREFERENCES, 0).edit()
				.putString(Constants.MY_PREFERENCES_EMAIL, EMAIL)
				.putString(Constants.MY_PREFERENCES_PASSWORD, PASSWORD).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return next(next(main, LoginActivity.class, 5), CameraListViewActivity.class, 20);
	}

	/** Taps Add camera on the empty camera list and waits for the Wi-Fi scan. */
	private ProvSSIDPasswordActivity openAddCamera(CameraListViewActivity list) {
		// Waits up to 20 seconds, because the button is absent until the empty list has loaded.
		await(20, () -> list.findViewById(R.id.addCameraButton) != null);
		list.findViewById(R.id.addCameraButton).performClick();
		ProvSSIDPasswordActivity network = nextFollowing(list, ProvSSIDPasswordActivity.class, 5);
		await(10, () -> network.findViewById(R.id.prov_continue_button).getVisibility() == View.VISIBLE);
		return network;
	}

	private static void continueWith(ProvSSIDPasswordActivity network, String password, String again) {
		((EditText) network.findViewById(R.id.prov_password)).setText(password);
		((EditText) network.findViewById(R.id.prov_verify_password)).setText(again);
		shadowOf(network).setCurrentFocus(network.findViewById(R.id.prov_verify_password));
		network.findViewById(R.id.prov_continue_button).performClick();
	}

	private static void select(Spinner spinner, String ssid) {
		// Starts at 1, so position 0 is never chosen; if a name repeats, the last match wins.
		for (int i = 1; i < spinner.getAdapter().getCount(); i++) {
			if (((ScanResult) spinner.getAdapter().getItem(i)).SSID.equals(ssid)) {
				spinner.setSelection(i);
			}
		}
	}

	/** Presses a button of the dialog showing this message. */
	private void answer(int message, int button) {
		// Only the latest dialog is checked. Its message must match before the button is pressed,
		// and idling the looper then runs the click's handlers.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(message), String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the common steps' success message and accepts it: the camera is on the account at
	 * its home address, set up with the account's camera password, registered with the Yoics service,
	 * and in the camera list.
	 */
	private void finishSteps(ProvStepsCommonActivity steps) {
		await(90, () -> dialogTitled(context.getString(R.string.success)) != null);
		dialogTitled(context.getString(R.string.success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CameraListViewActivity list = nextFollowing(steps, CameraListViewActivity.class, 5);

		// Only the first device is read; the account started with none, so it is the camera just
		// added.
		Map<String, String> device = accountServer.devices(EMAIL).get(0);
		assertEquals(MAC, device.get("scDeviceAddress"));
		assertEquals("Registered", device.get("scStatus"));
		assertEquals(HOME, device.get("scSSID"));
		assertEquals(camera.address(), device.get("scLastAddress"));
		assertEquals("campass1", camera.state("adminPassword"));
		assertEquals("1", camera.state("remoteaccess.enable"));
		assertTrue(yoics.registered(MAC));
		// The camera list must show the expected name somewhere among all text views in its
		// window.
		await(20, () -> texts(list).contains("IZON"));
	}

	//-- waiting while the phone follows the app's Wi-Fi requests

	private void await(int seconds, BooleanSupplier condition) {
		// Every poll first lets the phone carry out the app's Wi-Fi requests, so connects and
		// scans the app starts during the wait take effect.
		waitFor(seconds, () -> {
			phone.follow();
			return condition.getAsBoolean();
		});
	}

	private <T extends Activity> T nextFollowing(Activity from, Class<T> cls, int seconds) {
		// A one-element array lets the lambda hand the intent out. getNextStartedActivity consumes
		// the intent, so it is read once and kept.
		final Intent[] started = new Intent[1];
		await(seconds, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		// Builds the started activity from that same intent, so its extras reach the next screen.
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	private static AlertDialog dialogTitled(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog is showing, so await keeps polling instead of failing.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		View custom = shadowOf(dialog).getCustomTitleView();
		// A custom title view takes priority over the plain title, since some dialogs show their
		// title that way.
		CharSequence shown = custom instanceof TextView ? ((TextView) custom).getText() : shadowOf(dialog).getTitle();
		return title.equals(String.valueOf(shown)) ? dialog : null;
	}

	private static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	/**
	 * Walks the view tree depth first, visiting parents before children; a view that is both a
	 * TextView and a ViewGroup adds its text and then descends.
	 */
	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
