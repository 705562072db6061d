/*
 * Checks which route the app takes to a camera whose LAN address cannot be reached, using the
 * yoics counters: proxy logins, relayed requests, tunnels, sessions and registrations. seed()
 * shapes the account for each test from the running method's name. The @Before step clears cached
 * account flags and joins the home network before each test. The helpers log in, open the camera
 * list until a real thumbnail shows, and toggle motion detection. The camera's recorded state is
 * the proof that a request arrived.
 */
package com.synevia.izon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.synevia.izon.R;
import com.synevia.izon.StandInTest;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.connectivity.yoics.YoicsProxyConnectivityModule;
import com.synevia.izon.modules.connectivity.yoics.YoicsServerDefns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubs.CameraStandIn;
import stubs.Seed;

/**
 * Jobs 15 and 16, remote access. The phone is on the camera's Wi-Fi (HomeNet), but the account
 * server lists the camera's local address as a closed port (except in the tests named "lan..."), so
 * the app reaches the camera through the Yoics stand-in: P2P (the yoicsd stand-in the app copies from
 * its assets and runs) or the proxy.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteAccessTest extends StandInTest {

	private static final String ACCOUNT_ID = "100001";
	private static final String MAC = "001A2B3C4D5E";
	private static final String REMOTE_USER = "ann.remote";
	private static final String REMOTE_PASSWORD = "rpass1";
	/**
	 * This is the request line the camera records when motion detection is set; finding it among
	 * the relayed requests means the proxy carried the setting.
	 */
	private static final String MOTION_PUT = "PUT /cgi-bin/v1/triggers/motion";
	/** More cameras of the account in the P2P test, at a cabin: on another Wi-Fi network. */
	private static final String[] CABIN_MACS = { "001A2B3C4D6F", "001A2B3C4D70" };

	/**
	 * Gives seed() the running method's name, which selects the seed variant.
	 */
	@Rule
	public TestName test = new TestName();

	@Override
	protected Seed seed() {
		// Gson parses this lenient JSON, with single quotes and unquoted keys, into a Seed. The
		// lastAddress clause is left out only for "lan" tests, so only they keep a reachable local
		// route.
		Seed seed = new Gson().fromJson("{ accounts: [ { id: '" + ACCOUNT_ID + "', email: '" + EMAIL + "', password: '"
				+ PASSWORD + "', status: 'Activated', firstName: 'Ann', lastName: 'Lee', postalCode: '12345',"
				+ " devicePassword: 'campass1', remoteUser: '" + REMOTE_USER + "', remotePassword: '" + REMOTE_PASSWORD + "',"
				+ " cameras: [ { mac: '" + MAC + "', name: 'Front door', serial: 'ca0001', typeId: '1', firmware: '3.0.6',"
				+ "   ssid: 'HomeNet', position: 0, timeZone: 'America/New_York', description: 'Hall;Home'"
				+ (test.getMethodName().startsWith("lan") ? "" : ", lastAddress: '127.0.0.1:1'") + " } ] } ],"
				+ " firmware: { version: '3.0.6' }, support: '" + SUPPORT + "' }", Seed.class);
		if (test.getMethodName().startsWith("remoteCameras")) {
			for (String mac : CABIN_MACS) {
				// Round-tripping the first camera through JSON makes an independent copy, so
				// changing mac and ssid leaves the original camera untouched.
				Seed.Camera cabin = new Gson().fromJson(new Gson().toJson(seed.accounts.get(0).cameras.get(0)), Seed.Camera.class);
				cabin.mac = mac;
				cabin.ssid = "Cabin";
				seed.accounts.get(0).cameras.add(cabin);
			}
		}
		return seed;
	}

	@Before
	public void startYoicsAndJoinHomeNetwork() throws Exception {
		// the app caches the account's flags (force proxy) across tests: start afresh
		GlobalVariables.getInstance().setAccountSharedPreferences(null);
		joinHomeNetwork();
	}

	// Job 16: P2P is the route the app prefers when the LAN fails; each camera gets its own daemon.
	@Test
	public void remoteCamerasShowTheirThumbnailsAndTakeASettingThroughP2P() {
		CameraListViewActivity list = openCameraList(logIn());
		// the proxy connects first and carries the first thumbnail; then the daemon's tunnel carries them
		waitFor(30, () -> thumbnailsServed() > Collections.frequency(yoics.relayed(MAC), "GET /cgi-bin/img-d1.cgi"));
		assertTrue(yoics.tunnels(MAC) > 0);
		// Each cabin camera must get its own tunnel instead of sharing the front door camera's.
		waitFor(30, () -> Arrays.stream(CABIN_MACS).allMatch(mac -> yoics.tunnels(mac) > 0));

		setMotionDetection(list);
		// Once P2P is up, the setting must not pass through the proxy.
		assertFalse(yoics.relayed(MAC).contains(MOTION_PUT));
	}

	// Job 15, with the proxy token expired before the first connect.
	@Test
	public void withoutP2PTheProxyLogsInAgainAndCarriesThumbnailsAndASetting() {
		yoics.setP2PAvailable(false);
		LoginActivity login = logIn();
		// Logging in alone causes the first proxy login; expiring the tokens afterwards is what
		// forces the second login counted below.
		waitFor(20, () -> yoics.proxyLogins(REMOTE_USER) == 1);
		yoics.expireTokens();
		CameraListViewActivity list = openCameraList(login);
		assertEquals(2, yoics.proxyLogins(REMOTE_USER));
		assertTrue(yoics.relayed(MAC).contains("GET /cgi-bin/img-d1.cgi"));

		setMotionDetection(list);
		assertTrue(yoics.relayed(MAC).contains(MOTION_PUT));
		// With P2P off, no tunnel may open, so the proxy carried everything.
		assertEquals(0, yoics.tunnels(MAC));
	}

	@Test
	public void lanCameraWithForceProxyOnTakesASettingThroughTheProxy() {
		// Set before login so the flag is in place when the app picks a route; the @Before reset
		// keeps it from leaking into later tests.
		GlobalVariables.getInstance().getAccountSharedPreferences(ACCOUNT_ID).setForceProxyEnabled(true);
		CameraListViewActivity list = openCameraList(logIn());

		setMotionDetection(list);
		assertTrue(yoics.relayed(MAC).contains(MOTION_PUT));
		assertEquals(0, yoics.tunnels(MAC));
	}

	@Test
	public void removingACameraAfterTheProxyTokenExpiredDeletesItAtYoics() {
		CameraListViewActivity list = openCameraList(logIn());
		assertTrue(yoics.registered(MAC));
		// After this, removal has to reach yoics despite an expired token.
		yoics.expireTokens();

		row(list).findViewById(R.id.btn_thumb_settings).performClick();
		// Advances the main looper half a second so the settings list is populated before it is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView settings = list.findViewById(R.id.camera_settings_list);
		// Views are inflated from the adapter so that rows off screen can still be clicked. Every
		// row titled with the remove string is clicked, and rows without a title view are skipped.
		for (int i = 0; i < settings.getAdapter().getCount(); i++) {
			View item = settings.getAdapter().getView(i, null, settings);
			TextView title = item.findViewById(R.id.settings_cell_title);
			if (title != null && list.getString(R.string.remove_camera).equals(title.getText().toString())) {
				item.performClick();
			}
		}
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.removeCameraConfirmation), shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Both yoics and accountServer must drop the camera.
		waitFor(20, () -> !yoics.registered(MAC));
		assertTrue(accountServer.devices(EMAIL).isEmpty());
	}

	@Test
	public void logOutEndsTheP2PSession() {
		CameraListViewActivity list = next(logIn(), CameraListViewActivity.class, 20);
		assertEquals(1, yoics.sessions(REMOTE_USER));

		shadowOf(list).clickMenuItem(android.R.id.home);
		View decor = list.getWindow().getDecorView();
		// Each pass advances the looper 16 ms and draws the decor view, letting the drawer lay out
		// until the account list exists. After 100 frames the loop gives up, and the assert below
		// reports the failure.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 100 && list.findViewById(R.id.account) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
		ListView drawer = list.findViewById(R.id.account);
		assertNotNull(drawer);
		// Item 2 of the drawer is the entry this test uses to log out; the positive button
		// confirms it.
		drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		next(list, MainActivity.class, 20);
		// Reaching the welcome screen is not enough: the P2P session count for the remote user
		// must also fall to zero.
		assertEquals(0, yoics.sessions(REMOTE_USER));
	}

	/** A connect refused while a login is pending (199) is retried, not taken for an unreachable camera. */
	@Test
	public void connectDuringAPendingLoginKeepsTheCameraReachable() {
		// A one-second delay keeps the proxy login pending while the first connect is made.
		yoics.setProxyLoginDelay(1000);
		YoicsProxyConnectivityModule proxy = new YoicsProxyConnectivityModule();
		Answer login = new Answer();
		proxy.initializeConnection(REMOTE_USER, REMOTE_PASSWORD, login);
		Answer refused = new Answer();
		proxy.startConnection(REMOTE_USER, REMOTE_PASSWORD, MAC, refused);
		// The status is already set when startConnection returns, so the refusal is answered at
		// once instead of waiting for the login.
		assertEquals(YoicsServerDefns.kYoicsProxyLoggingIn, refused.status.getCode());
		assertTrue(proxy.isReachable());

		waitFor(10, () -> login.status != null);
		Answer connect = new Answer();
		proxy.startConnection(REMOTE_USER, REMOTE_PASSWORD, MAC, connect);
		waitFor(10, () -> connect.status != null);
		// The second connect, made after the login finished, returns a relay URL on yoics.
		assertTrue(String.valueOf(connect.value).startsWith(yoics.baseUrl() + "relay/"));
	}

	/**
	 * Records the last callback. The fields are volatile because the module may call back on
	 * another thread while the test polls them.
	 */
	private static class Answer extends GenericCompletionBlockHandler {
		volatile StatusBase status;
		volatile Object value;

		@Override
		public void processResponse(StatusBase status, Object value) {
			this.value = value;
			// value is written before status, and the waits poll status, so a non-null status
			// means value is already visible.
			this.status = status;
		}
	}

	private LoginActivity logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.useremail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	/** Opens the camera list and waits until the camera's row shows a fresh thumbnail from the camera (640x480). */
	private CameraListViewActivity openCameraList(LoginActivity login) {
		CameraListViewActivity list = next(login, CameraListViewActivity.class, 20);
		waitFor(40, () -> controller() != null && !controller().isFirstStateUpdate() && !controller().isThumbnailStale());
		// the host may answer the camera list before the list's view exists; the app redraws it
		list.updateCamerasFragment();
		waitFor(5, () -> {
			ImageView thumbnail = row(list).findViewById(R.id.thumbnail);
			// Full alpha and a 640-pixel-wide bitmap tell the camera's own image apart from any
			// other drawable shown in the meantime.
			return thumbnail.getDrawable() instanceof BitmapDrawable && thumbnail.getImageAlpha() == 255
					&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 640;
		});
		assertTrue(thumbnailsServed() > 0);
		return list;
	}

	/** Taps the row's motion button and waits until the camera has motion detection on. */
	private void setMotionDetection(CameraListViewActivity list) {
		// Fails at once if motion detection is already on, since the wait below would then prove
		// nothing.
		assertEquals("0", camera().state("motion.enable"));
		row(list).findViewById(R.id.btn_thumb_motion).performClick();
		waitFor(10, () -> "1".equals(camera().state("motion.enable")));
	}

	private int thumbnailsServed() {
		// The camera keeps its count of served thumbnails as a string in its state.
		return Integer.parseInt(camera().state("thumbnails"));
	}

	private CameraStandIn camera() {
		return accountServer.camera(MAC);
	}

	private static CameraController controller() {
		return MainCameraController.getInstance().getCameraController(MAC);
	}

	/**
	 * Forces a measure and layout at 480x1600 so the list creates its child rows. It then matches
	 * each child i, which shows position firstVisible + i, against this camera's controller by
	 * identity.
	 */
	private static View row(CameraListViewActivity activity) {
		ListView list = activity.findViewById(R.id.cameras);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == controller()) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + MAC);
	}
}
