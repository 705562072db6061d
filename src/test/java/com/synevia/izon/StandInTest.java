/*
 * Every test gets fresh local servers built from one seed, and their base URLs are written into
 * the app's shared preferences before any activity is built, so the app's commands reach them. The
 * third server takes the account server, so it is created after it. Tests then drive activities,
 * use waitFor to pump the main looper while the app's requests finish on other threads, and use
 * next to follow one activity to the one it starts. After each test the controllers and command
 * singletons are cleaned up and the account deleted, and only then do the servers stop.
 */
package com.synevia.izon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.synevia.izon.common.Constants;
import com.synevia.izon.controllers.AlertEventController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.Account;
import com.synevia.izon.modules.intellivision.IntelliVisionServerCommands;
import com.synevia.izon.modules.stemserver.StemServerCommands;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

import stubs.AccountServer;
import stubs.IntelliVisionServer;
import stubs.Seed;
import stubs.YoicsServer;

/**
 * Base of the tests that run the app against the stand-ins: starts the account server (with the
 * camera stand-ins of its seed), the IntelliVision server and the Yoics service on 127.0.0.1 from a
 * seed the test makes, points the app's settings at them, and after each test shuts the app's
 * singletons down.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	/**
	 * Credentials of the seeded activated account, which tests type in or save so that the app
	 * logs in.
	 */
	public static final String EMAIL = "ann.lee@example.com";
	public static final String PASSWORD = "Secret123";
	/**
	 * The seeded account with status Pending, whose login the account tests expect to lead to
	 * validation instead of the camera list.
	 */
	public static final String PENDING_EMAIL = "bob.ray@example.com";
	public static final String PENDING_PASSWORD = "Waiting456";
	/**
	 * The support text the IntelliVision server is given, which screens that show support hours
	 * are expected to repeat.
	 */
	public static final String SUPPORT = "Support: Mon-Fri 9-5";

	/**
	 * Lenient JSON with unquoted names and single quotes, which Gson's fromJson accepts. The
	 * activated account has two cameras on HomeNet and one video event of 12 s for the first
	 * camera; the pending account has none. Tests rely on these: two rows named Front door and
	 * Garden, and one alert whose clip shows 0:12 as its total.
	 */
	protected static final String SEED = "{ accounts: ["
			+ "{ email: '" + EMAIL + "', password: '" + PASSWORD + "', status: 'Activated', firstName: 'Ann',"
			+ "  lastName: 'Lee', postalCode: '12345', devicePassword: 'campass1', remoteUser: 'ann.remote',"
			+ "  remotePassword: 'rpass1', cameras: ["
			+ "  { mac: '001A2B3C4D5E', name: 'Front door', serial: 'ca0001', typeId: '1', firmware: '3.0.6',"
			+ "    ssid: 'HomeNet', position: 0, timeZone: 'America/New_York', description: 'Hall;Home' },"
			+ "  { mac: '001A2B3C4D6F', name: 'Garden', serial: 'sb0002', typeId: '2', firmware: '3.1.2',"
			+ "    ssid: 'HomeNet', position: 1, timeZone: 'America/New_York', description: 'Back yard;Outdoor' } ],"
			+ "  events: [ { mac: '001A2B3C4D5E', type: 'video', status: 'New', eventStatus: 'OK', duration: 12 } ] },"
			+ "{ email: '" + PENDING_EMAIL + "', password: '" + PENDING_PASSWORD + "', status: 'Pending', firstName: 'Bob',"
			+ "  lastName: 'Ray', postalCode: '54321', devicePassword: 'campass2', remoteUser: 'bob.remote',"
			+ "  remotePassword: 'rpass2' } ],"
			+ "firmware: { version: '3.0.10', url: 'http://127.0.0.1:1/fw.bin', completeUpgrade: false },"
			+ "maxLocks: 10, support: '" + SUPPORT + "' }";

	/**
	 * Recreated in startStandIns for every test; subclasses read and change server state through
	 * these fields.
	 */
	protected AccountServer accountServer;
	protected IntelliVisionServer intelliVision;
	protected YoicsServer yoics;
	protected Context context;

	/** The stand-ins' starting state; a test class may return another. */
	protected Seed seed() {
		// Parses a new Seed on every call, so state one test changes cannot carry into the next.
		return new Gson().fromJson(SEED, Seed.class);
	}

	@Before
	public void startStandIns() throws Exception {
		Seed seed = seed();
		accountServer = new AccountServer(seed);
		accountServer.start();
		intelliVision = new IntelliVisionServer(seed.support);
		intelliVision.start();
		// Built after the account server, because it is given that server along with the same
		// seed.
		yoics = new YoicsServer(seed, accountServer);
		yoics.start();
		context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the URLs are in place before any activity or command
		// singleton reads them.
		context.getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(Constants.SETTING_STEM_SERVER_URL, accountServer.baseUrl())
				.putString(Constants.SETTING_INTELLIVISION_SERVER_URL, intelliVision.baseUrl())
				.putString(Constants.SETTING_YOICS_URL, yoics.proxyUrl())
				.putString(Constants.SETTING_YOICS_API_SERVER, yoics.apiServer())
				.commit();
		// a thread left from the previous test may have made these again with its addresses
		StemServerCommands.getInstance().cleanup();
		IntelliVisionServerCommands.getInstance().cleanup();
	}

	@After
	public void stopStandIns() {
		// Clears the app's singletons before the servers stop; startStandIns clears the command
		// singletons again in case a worker thread made them anew.
		MainCameraController.getInstance().cleanup();
		AlertEventController.getInstance().cleanup();
		StemServerCommands.getInstance().cleanup();
		IntelliVisionServerCommands.getInstance().cleanup();
		Account.deleteInstance();
		accountServer.stop();
		intelliVision.stop();
		yoics.stop();
	}

	/** Puts the phone on the cameras' Wi-Fi network, HomeNet, so that they are reached over the local route. */
	protected void joinHomeNetwork() {
		// A connected Wi-Fi network, registered both as the Wi-Fi entry and as the active network,
		// plus a connection whose SSID matches the ssid the seed gives both cameras.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs the main looper until the condition holds; the app's requests answer on other threads. */
	protected static void waitFor(int seconds, BooleanSupplier condition) {
		// Wall-clock deadline, for example 10000 ms for 10 s. Each pass first idles the main
		// looper so callbacks posted from worker threads run, then checks the condition, then
		// sleeps 50 ms so those threads can progress.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// fail throws an AssertionError, so a caller never continues after a timeout.
		fail("timed out after " + seconds + " s");
	}

	/** Waits for the activity that `from` starts, checks its class and opens it as the app would. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls, int seconds) {
		// A one-element array lets the lambda keep the intent it polls. getNextStartedActivity
		// removes each intent it returns, so the first non-null one is the one checked.
		final Intent[] started = new Intent[1];
		waitFor(seconds, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(started[0].getComponent());
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		// setup takes the activity through create, start, postCreate, resume and visible, so it
		// comes back on screen holding the intent that started it.
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}
}
