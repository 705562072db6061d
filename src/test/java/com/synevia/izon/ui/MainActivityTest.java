/*
 * Tests the welcome screen under Robolectric: it checks the version label, then clicks each button
 * and confirms that the started intent targets the expected activity.
 */
package com.synevia.izon.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.synevia.izon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void welcomeScreenShowsVersionAndOpensLoginAndCreateAccount() {
		// setup() runs the activity through create, start and resume, so its views exist and
		// accept clicks.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("v: 3.0.1", ((TextView) main.findViewById(R.id.appVersion)).getText().toString());

		main.findViewById(R.id.loginButton).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Building the activity from the started intent checks that it launches from that intent
		// without throwing.
		Robolectric.buildActivity(LoginActivity.class, login).setup();

		main.findViewById(R.id.createAccountButton).performClick();
		Intent create = shadowOf(main).getNextStartedActivity();
		assertEquals(CreateAccountActivity.class.getName(), create.getComponent().getClassName());
		Robolectric.buildActivity(CreateAccountActivity.class, create).setup();
	}
}
