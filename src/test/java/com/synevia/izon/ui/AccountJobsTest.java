/*
 * Drives the account screens end to end against the local servers. Each test builds MainActivity
 * or another screen, types into fields, clicks views and menu items, and waits on toasts, dialogs
 * and started intents through polling helpers built on waitFor. Effects on the server are read
 * back from the account server (registered handsets per email, validation codes, status messages)
 * and compared with what the app saved to shared preferences. ShadowToast and ShadowAlertDialog
 * report only the latest toast or dialog, so tests reset toasts before the action they wait on,
 * and pass the previous dialog so it is not mistaken for the new one.
 */
package com.synevia.izon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.StandInTest;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.intellivision.IntelliVisionServerCommands;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1-8: start, log in, create and validate an account, status check, log out, links, support. */
public class AccountJobsTest extends StandInTest {

	private SharedPreferences prefs() {
		// The same preferences file StandInTest writes the server URLs into; the app keeps the
		// saved email and password there too.
		return context.getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void waitForToast(String text) {
		// Compares only with the latest toast, so a matching toast shown before the action also
		// passes unless ShadowToast.reset is called first.
		waitFor(15, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for a dialog other than `before` to be shown and returns it. */
	private static AlertDialog waitForDialog(AlertDialog before) {
		// Compares by identity with before, so a replaced dialog is skipped even if its text
		// matches; with null, any showing dialog is accepted.
		waitFor(15, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the intent that `from` starts and returns it, not opened. */
	private static Intent started(Activity from) {
		// Unlike next, checks nothing about the target and does not build it; used for intents
		// that leave the app, such as to the browser or home.
		final Intent[] started = new Intent[1];
		waitFor(15, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	private static List<String> cameraRows(CameraListViewActivity activity) {
		List<String> rows = new ArrayList<String>();
		ListView list = (ListView) activity.findViewById(R.id.cameras);
		if (list != null && list.getAdapter() != null) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each row is built from the adapter instead of read from the ListView's children,
				// so rows not yet laid out still count.
				View row = list.getAdapter().getView(i, null, list);
				rows.add(((TextView) row.findViewById(R.id.camera_name)).getText().toString());
			}
		}
		return rows;
	}

	private static void waitForCameras(CameraListViewActivity activity) {
		waitFor(20, () -> {
			List<String> rows = cameraRows(activity);
			// Two rows in seed order, Front door then Garden; startsWith allows extra text after
			// the name.
			return rows.size() == 2 && rows.get(0).startsWith("Front door") && rows.get(1).startsWith("Garden");
		});
	}

	private static LoginActivity loginScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no saved password the welcome screen stays, so the login button is what opens
		// LoginActivity.
		main.findViewById(R.id.loginButton).performClick();
		return next(main, LoginActivity.class, 5);
	}

	private static void logIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.useremail)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	private CameraListViewActivity loggedIn() {
		LoginActivity login = loginScreen();
		logIn(login, EMAIL, PASSWORD);
		CameraListViewActivity list = next(login, CameraListViewActivity.class, 20);
		waitForCameras(list);
		return list;
	}

	/**
	 * Opens the account drawer with the home button and returns its list of rows. The drawer slides
	 * as frames are drawn, so frames are drawn here as the screen would.
	 */
	private static ListView openAccountDrawer(CameraListViewActivity activity) {
		shadowOf(activity).clickMenuItem(android.R.id.home);
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws for a width or height of zero, so the activity must already have
		// been laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Runs at most 100 frames of 16 ms, about 1.6 s of looper time, drawing the decor each
		// time so the drawer's animation advances; the loop stops once the list exists.
		for (int i = 0; i < 100 && activity.findViewById(R.id.account) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
		ListView list = (ListView) activity.findViewById(R.id.account);
		assertNotNull("account drawer", list);
		// Idles once more so work posted as the drawer opened runs before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** Taps the drawer row with this title. */
	private static void clickRow(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.account_cell_title)).getText().toString())) {
				// performItemClick with the built row reaches the list's item click listener as a
				// tap would; the position also serves as the id.
				list.performItemClick(row, i, i);
				return;
			}
		}
		// Fails when no row's title matches, for example after the row text changes.
		fail("no row " + title);
	}

	// Job 1, and job 2 for an activated account.
	@Test
	public void savedLoginLogsInByItselfAndShowsTheCameras() {
		// A saved email and password make the welcome screen log in by itself.
		prefs().edit().putString(Constants.MY_PREFERENCES_EMAIL, EMAIL)
				.putString(Constants.MY_PREFERENCES_PASSWORD, PASSWORD).commit();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = next(main, LoginActivity.class, 5);
		CameraListViewActivity list = next(login, CameraListViewActivity.class, 20);
		waitForCameras(list);
		// Exactly one registered handset shows this login registered the device once.
		assertEquals(1, accountServer.handsets(EMAIL).size());
	}

	@Test
	public void wrongPasswordShowsInvalidUserpassAndClearsTheSavedPassword() {
		LoginActivity login = loginScreen();
		logIn(login, EMAIL, "Wrong1234");
		waitForToast(string(R.string.invalid_userpass));
		// A failed login empties the password field and the saved password, keeps the saved email
		// and re-enables the button, and registers no handset.
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertEquals("", prefs().getString(Constants.MY_PREFERENCES_PASSWORD, null));
		assertEquals(EMAIL, prefs().getString(Constants.MY_PREFERENCES_EMAIL, null));
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		assertTrue(accountServer.handsets(EMAIL).isEmpty());

		// the action bar's Back is taken, up to the welcome screen
		assertTrue(shadowOf(login).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), login.getParentActivityIntent().getComponent().getClassName());

		// the right password then logs in
		logIn(login, EMAIL, PASSWORD);
		// The same LoginActivity is reused for the retry, so the failed attempt must have left it
		// usable.
		waitForCameras(next(login, CameraListViewActivity.class, 20));
	}

	@Test
	public void withoutInternetLoginAndCreateAccountShowNoInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the handset list staying empty shows that no login reached the
		// server.
		shadowOf(cm).setActiveNetworkInfo(null);

		LoginActivity login = loginScreen();
		logIn(login, EMAIL, PASSWORD);
		waitForToast(string(R.string.noInternetConnection));
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());

		// Clears the latest toast so the identical message from the login screen cannot satisfy
		// the next wait.
		ShadowToast.reset();
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		create.findViewById(R.id.createAccountButton).performClick();
		waitForToast(string(R.string.noInternetConnection));
		assertTrue(accountServer.handsets(EMAIL).isEmpty());
	}

	@Test
	public void cancelDuringLoginLogsOutAndReturnsToTheWelcomeScreen() {
		LoginActivity login = loginScreen();
		logIn(login, EMAIL, PASSWORD);
		TextView cancel = (TextView) login.findViewById(R.id.loginCancelButton);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();

		CameraListViewActivity list = next(login, CameraListViewActivity.class, 20);
		next(list, MainActivity.class, 20);
		assertEquals("", prefs().getString(Constants.MY_PREFERENCES_PASSWORD, ""));
		assertTrue(accountServer.handsets(EMAIL).isEmpty());
		assertTrue(MainCameraController.getInstance().getCameraControllers().isEmpty());
	}

	// Job 3.
	@Test
	public void createAccountChecksEachFieldThenReachesTheValidationScreen() {
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		// the untouched form: no field has focus
		ShadowToast.reset();
		create.findViewById(R.id.createAccountButton).performClick();
		waitForToast(string(R.string.information_missing));
		// Each case has one fault and valid values elsewhere; the last column is a string resource
		// name. The password cases are all lower case, 7 characters and 14 characters, while the
		// 9-character Passw0rdX is the accepted one.
		String[][] cases = {
				// first, last, email, email again, password, password again, toast
				{ "", "Doe", "cy@example.com", "cy@example.com", "Passw0rdX", "Passw0rdX", "information_missing" },
				{ "C", "Doe", "cy@example.com", "cy@example.com", "Passw0rdX", "Passw0rdX", "invalid_name" },
				{ "Cy", "Do;e", "cy@example.com", "cy@example.com", "Passw0rdX", "Passw0rdX", "invalid_name" },
				{ "Cy", "Doe", "cy.example.com", "cy.example.com", "Passw0rdX", "Passw0rdX", "invalid_email" },
				{ "Cy", "Doe", "cy@example", "cy@example", "Passw0rdX", "Passw0rdX", "invalid_email" },
				{ "Cy", "Doe", "cy@example.com", "cy@example.org", "Passw0rdX", "Passw0rdX", "email_mismatch" },
				{ "Cy", "Doe", "cy@example.com", "cy@example.com", "passw0rdx", "passw0rdx", "password_not_valid" },
				{ "Cy", "Doe", "cy@example.com", "cy@example.com", "Pass0rd", "Pass0rd", "password_not_valid" },
				{ "Cy", "Doe", "cy@example.com", "cy@example.com", "Passw0rdXyzabc", "Passw0rdXyzabc", "password_not_valid" },
				{ "Cy", "Doe", "cy@example.com", "cy@example.com", "Passw0rdX", "Passw0rdY", "password_mismatch" },
		};
		int[] ids = { R.id.txtFirstName, R.id.txtLastName, R.id.txtEmail, R.id.txtEmail2, R.id.txtPassword, R.id.txtPassword2 };
		for (String[] c : cases) {
			for (int i = 0; i < ids.length; i++) {
				((EditText) create.findViewById(ids[i])).setText(c[i]);
			}
			ShadowToast.reset();
			create.findViewById(R.id.createAccountButton).performClick();
			// getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a
			// misspelt name fails the test.
			int toast = create.getResources().getIdentifier(c[6], "string", create.getPackageName());
			waitForToast(string(toast));
			// No activity may start for an invalid form; the failing case is printed in the
			// message.
			assertNull(Arrays.toString(c), shadowOf(create).getNextStartedActivity());
		}
		// None of the invalid forms reached the server.
		assertNull(accountServer.validationCode("cy@example.com"));

		// the email pair matches whatever the case; then the account is made, Pending, with a code
		String[] good = { "Cy", "Doe", "cy@example.com", "CY@example.com", "Passw0rdX", "Passw0rdX" };
		for (int i = 0; i < ids.length; i++) {
			((EditText) create.findViewById(ids[i])).setText(good[i]);
		}
		((EditText) create.findViewById(R.id.txtZipCode)).setText("90210");
		create.findViewById(R.id.createAccountButton).performClick();
		// The valid form must open validation and leave a code on the server; the first email
		// field and the password are then saved as typed.
		next(create, ValidateAccountActivity.class, 20);
		assertNotNull(accountServer.validationCode("cy@example.com"));
		assertEquals("cy@example.com", prefs().getString(Constants.MY_PREFERENCES_EMAIL, null));
		assertEquals("Passw0rdX", prefs().getString(Constants.MY_PREFERENCES_PASSWORD, null));

		// the same email again is refused by the server
		ShadowToast.reset();
		create.findViewById(R.id.createAccountButton).performClick();
		waitForToast("The account could not be created: An account with this email address already exists");
	}

	// Job 2 for a pending account, and job 4.
	@Test
	public void pendingAccountIsValidatedWithTheCodeTheServerMade() {
		LoginActivity login = loginScreen();
		logIn(login, PENDING_EMAIL, PENDING_PASSWORD);
		// A Pending account's login opens validation instead of the camera list.
		ValidateAccountActivity validate = next(login, ValidateAccountActivity.class, 20);
		// the log-in screen behind it is usable again
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		assertEquals(View.GONE, login.findViewById(R.id.loginProgress).getVisibility());
		// Back finishes the login screen, leaving validation in front.
		login.onBackPressed();
		assertTrue(login.isFinishing());
		TextView support = (TextView) validate.findViewById(R.id.lblSupport);
		// The support line is fixed text plus the IntelliVision server's seeded support text, so
		// the wait lasts until that request answers.
		waitFor(15, () -> ("Need help? Customer support hours: " + SUPPORT).equals(support.getText().toString()));

		EditText code = (EditText) validate.findViewById(R.id.txtValidate);
		// Picks a code different from the server's, whatever that is, so this first attempt always
		// fails.
		code.setText("000000".equals(accountServer.validationCode(PENDING_EMAIL)) ? "111111" : "000000");
		validate.findViewById(R.id.btnValidateAccount).performClick();
		waitForToast("The account could not be validated: Invalid validation code");
		assertEquals("", code.getText().toString());
		// Done on the keyboard with no code sends nothing
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The button stays enabled after the empty Done.
		assertTrue(validate.findViewById(R.id.btnValidateAccount).isEnabled());

		code.setText(accountServer.validationCode(PENDING_EMAIL));
		validate.findViewById(R.id.btnValidateAccount).performClick();
		// The right code opens the camera list and registers exactly one handset for the pending
		// account.
		next(validate, CameraListViewActivity.class, 20);
		assertEquals(1, accountServer.handsets(PENDING_EMAIL).size());
	}

	// Job 5.
	@Test
	public void statusCheckShowsANoticeAtLoginAndQuitsOnResume() {
		// Set before login, so the status check made at login returns the notice.
		accountServer.setAccountStatus(EMAIL, "notice", "Service window tonight");
		LoginActivity login = loginScreen();
		logIn(login, EMAIL, PASSWORD);
		AlertDialog notice = waitForDialog(null);
		assertEquals(string(R.string.notice), shadowOf(notice).getTitle().toString());
		assertEquals("Service window tonight", shadowOf(notice).getMessage().toString());
		// The list must not open until the notice is acknowledged.
		assertNull(shadowOf(login).getNextStartedActivity());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent listIntent = started(login);
		assertEquals(CameraListViewActivity.class.getName(), listIntent.getComponent().getClassName());
		// Built from the started intent by hand, and the controller is kept so the lifecycle can
		// be driven next.
		ActivityController<CameraListViewActivity> list = Robolectric.buildActivity(CameraListViewActivity.class, listIntent).setup();
		waitForCameras(list.get());

		accountServer.setAccountStatus(EMAIL, "quit", "This version is no longer supported");
		// Pausing and resuming the list runs the status check again, which now returns quit.
		list.pause().stop().start().resume();
		AlertDialog quit = waitForDialog(notice);
		assertEquals("This version is no longer supported", shadowOf(quit).getMessage().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent home = started(list.get());
		// Quitting sends the user to the home screen through an ACTION_MAIN intent with
		// CATEGORY_HOME.
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	// Job 6.
	@Test
	public void logOutFromTheAccountDrawerReturnsToTheWelcomeScreen() {
		CameraListViewActivity list = loggedIn();
		// The handset count must drop from 1 to 0, showing the logout reached the server.
		assertEquals(1, accountServer.handsets(EMAIL).size());
		ListView drawer = openAccountDrawer(list);
		clickRow(drawer, "Log Out");
		AlertDialog confirm = waitForDialog(null);
		assertEquals(string(R.string.logoutConfirmation), shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		MainActivity main = next(list, MainActivity.class, 20);
		assertTrue(accountServer.handsets(EMAIL).isEmpty());
		assertTrue(MainCameraController.getInstance().getCameraControllers().isEmpty());
		// Logout clears the saved password but keeps the email.
		assertEquals("", prefs().getString(Constants.MY_PREFERENCES_PASSWORD, ""));
		assertEquals(EMAIL, prefs().getString(Constants.MY_PREFERENCES_EMAIL, ""));
		// the welcome screen stays: no saved password to log in with
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// Job 7: help centre and password reset.
	@Test
	public void helpCentreAndPasswordResetOpenTheBrowser() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The guide item asks for confirmation first; the browser intent is only started after the
		// positive button.
		shadowOf(main).clickMenuItem(R.id.action_izonGuide);
		AlertDialog leave = waitForDialog(null);
		leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent help = started(main);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://support.vendor.example/", help.getDataString());

		main.findViewById(R.id.loginButton).performClick();
		LoginActivity login = next(main, LoginActivity.class, 5);
		login.findViewById(R.id.resetButton).performClick();
		// The reset button starts the browser directly, with no dialog in between.
		Intent reset = started(login);
		assertEquals(Intent.ACTION_VIEW, reset.getAction());
		assertEquals("https://www.account-portal.example/password.htm", reset.getDataString());
	}

	// Job 7: About in the account drawer.
	@Test
	public void aboutShowsTheVersionAndOpensTheCopyrightPage() {
		CameraListViewActivity list = loggedIn();
		ListView drawer = openAccountDrawer(list);
		clickRow(drawer, "About");
		AlertDialog about = waitForDialog(null);
		assertEquals(string(R.string.about), shadowOf(about).getTitle().toString());
		// The About dialog's view is a single TextView holding the version line.
		assertEquals("Version 3.0 (1)", ((TextView) shadowOf(about).getView()).getText().toString());

		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Positive on About opens a second dialog; passing about makes the wait skip the first
		// one.
		AlertDialog more = waitForDialog(about);
		more.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent copyright = started(list);
		assertEquals(Intent.ACTION_VIEW, copyright.getAction());
		assertEquals("http://www.vendor.example/app-copyright-android-v3/", copyright.getDataString());
	}

	// Job 8: Contact us from the welcome screen's menu.
	@Test
	public void contactUsShowsTheSupportText() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_contactUs);
		AlertDialog contact = waitForDialog(null);
		assertEquals("Customer Support\n" + SUPPORT + "\n\nWould you like to visit the online help center?",
				((TextView) shadowOf(contact).getCustomTitleView()).getText().toString());

		// Yes goes on to the help centre
		shadowOf(contact).clickOnItem(1);
		AlertDialog leave = waitForDialog(contact);
		leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("http://support.vendor.example/", started(main).getDataString());
	}

	// Job 8 (and the find-camera step of job 27): the IP a camera reported, within the lifetime.
	@Test
	public void cameraIPIsFoundOnlyForAReportWithinTheLifetime() throws Exception {
		// Registers one camera's report with the IntelliVision server, then varies the query:
		// another MAC and serial, another network, and a 1 s lifetime after 1.5 s have passed each
		// return notfound.
		intelliVision.report("001A2B3C4D7A", "ca0003", "HomeNet", "192.0.2.17");
		assertEquals("192.0.2.17", cameraIP("001A2B3C4D7A", "ca0003", "HomeNet", 60));
		assertEquals("notfound", cameraIP("001A2B3C4D7B", "ca0004", "HomeNet", 60));
		assertEquals("notfound", cameraIP("001A2B3C4D7A", "ca0003", "OtherNet", 60));
		// 1500 ms is past the 1 s lifetime used next, but well within 60 s.
		Thread.sleep(1500);
		assertEquals("notfound", cameraIP("001A2B3C4D7A", "ca0003", "HomeNet", 1));
	}

	private static String cameraIP(String mac, String serial, String ssid, int lifetime) {
		// Slot 1 holds the value and slot 0 the status; the status is stored second because
		// waitFor polls it.
		final Object[] result = new Object[2];
		IntelliVisionServerCommands.getInstance().getCameraIP(mac, serial, ssid, lifetime, new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(StatusBase status, Object value) {
				result[1] = value;
				result[0] = status;
			}
		});
		waitFor(15, () -> result[0] != null);
		// Code 0 comes back even when no camera is found; the answer is in the value.
		assertEquals(0, ((StatusBase) result[0]).getCode());
		return (String) result[1];
	}
}
