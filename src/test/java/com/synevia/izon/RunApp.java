/*
 * Seeds the app's preference file from a properties file and optional system properties, then
 * launches MainActivity. Until time runs out it drains the main looper and takes the next activity
 * the current one started. If that resolves to a class in the app's own package, it builds the
 * activity with the same intent and makes it current. Before each switch, and once at the end,
 * show() prints the window's visible texts and renders it at 480x800 into a numbered PNG.
 */
package com.synevia.izon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synevia.izon.common.Constants;
import com.synevia.izon.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Runs the app's launcher activity (ui.MainActivity) under Robolectric against the stand-ins that
 * stubs.StandIns started (it writes their settings to target/standins.properties), follows the
 * activities the app starts for -Dapp.seconds (default 20), and prints each screen's texts and saves
 * its picture in target/screens/. -Dapp.email and -Dapp.password are saved as the remembered login.
 * Not a test: mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// All values go through one editor and one commit before any activity starts, so the app
		// reads them on its first launch.
		SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE).edit();
		File settings = new File("target/standins.properties");
		if (settings.exists()) {
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(settings)) {
				p.load(in);
			}
			// Each key in the file becomes a string preference of the same name, overwriting any
			// existing value.
			for (String key : p.stringPropertyNames()) {
				prefs.putString(key, p.getProperty(key));
			}
		}
		// The password defaults to an empty string when only the email is given.
		if (System.getProperty("app.email") != null) {
			prefs.putString(Constants.MY_PREFERENCES_EMAIL, System.getProperty("app.email"));
			prefs.putString(Constants.MY_PREFERENCES_PASSWORD, System.getProperty("app.password", ""));
		}
		prefs.commit();

		// setup drives the activity through create, start, resume and visible, so the first screen
		// is fully built.
		Activity current = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Example: -Dapp.seconds=5 runs the loop for 5000 ms of wall-clock time.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 20);
		int screen = 0;
		while (System.currentTimeMillis() < end) {
			// Runs the posted main-thread work so the activity can react and start the next one.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(current).getNextStartedActivity();
			// getNextStartedActivity removes the intent from the queue, so each one is looked at
			// only once.
			ResolveInfo target = next == null ? null : current.getPackageManager().resolveActivity(next, 0);
			// Only this app's activities are built. Intents for other packages, or ones nothing
			// resolves, are skipped.
			if (target != null && target.activityInfo.packageName.equals(current.getPackageName())) {
				// The outgoing screen is captured before switching, and this loop never finishes
				// or destroys the old activity.
				show(current, screen++);
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
				current = Robolectric.buildActivity(cls, next).setup().get();
			} else {
				// A short pause so the loop does not spin while background work runs.
				Thread.sleep(100);
			}
		}
		// The last screen gets the current count, one more than the previous picture's number.
		show(current, screen);
	}

	private static void show(Activity activity, int screen) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
		print(root);
		// Fixed measure and layout sizes give every picture the same 480x800 frame.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The number keeps pictures in order and apart when the same activity appears twice.
		File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file);
	}

	private static void print(View view) {
		// Views that are hidden or gone are skipped, together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels print, while empty texts are
		// skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
