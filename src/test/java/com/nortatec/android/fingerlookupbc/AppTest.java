/*
 * Base for the app's Robolectric tests. Before each test it starts a new ServiceStandIn and stores
 * its URL in the app preferences, and after each test it stops it. Its helpers drive the main
 * looper by hand: waitFor pumps it until a condition holds. nextStarted, returnResult and logIn
 * build on waitFor to follow one screen starting another, hand a result back and get past the
 * login screen.
 */
package com.nortatec.android.fingerlookupbc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServiceStandIn;

/** The host's part for the app's tests: the service stand-in, the URL setting, the looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * A new one is made for each test, so nothing in it carries over between tests.
	 */
	protected ServiceStandIn m_oService;
	protected AppPreferences m_oPrefs;

	@Before
	public void startService() throws Exception {
		m_oService = new ServiceStandIn(0);
		m_oPrefs = new AppPreferences(RuntimeEnvironment.getApplication());
		m_oPrefs.putURL(m_oService.url());
	}

	@After
	public void stopService() {
		m_oService.stop();
	}

	/** Runs the main looper until the condition holds, for 40 s at most. */
	protected static void waitFor(BooleanSupplier oCondition) {
		long lEnd = System.currentTimeMillis() + 40000;
		while (true) {
			// Each pass runs main-looper work due within 20 ms, then sleeps 20 ms so background
			// threads can post more. Anything posted during the sleep is run and checked on the
			// next pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (oCondition.getAsBoolean()) return;
			// Fails the test with "timed out" once 40 s pass without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static byte[] print(String sName) throws IOException {
		// Reads a sample print from the prints folder under ServiceStandIn.DATA.
		return Files.readAllBytes(new File(ServiceStandIn.DATA, "prints/" + sName).toPath());
	}

	protected static Intent nextStarted(Activity oActivity) {
		// A one-element array lets the lambda store the intent it finds, because a lambda cannot
		// assign a local variable.
		Intent[] oNext = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// screen started after the previous one.
		waitFor(() -> (oNext[0] = shadowOf(oActivity).getNextStartedActivity()) != null);
		return oNext[0];
	}

	protected static String dialogMessage() {
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		return oDialog == null ? null : shadowOf(oDialog).getMessage().toString();
	}

	/** Finishes the started screen and hands its result back to the screen that started it. */
	protected static void returnResult(Activity oFrom, Intent oRequest, Activity oScreen) {
		// Waits until the screen has called finish, so its result code and intent are set before
		// they are delivered to oFrom. The last idle runs whatever the result handler posts.
		waitFor(oScreen::isFinishing);
		shadowOf(oFrom).receiveResult(oRequest, shadowOf(oScreen).getResultCode(), shadowOf(oScreen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app and logs in on the login screen that it opens. */
	protected static MainActivity logIn(String sUsername, String sPassword) {
		// The login intent is the first screen MainActivity starts. Handing the login screen's
		// result back lets MainActivity carry on as after a sign-in.
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent oLogin = nextStarted(oMain);
		LoginActivity oLoginActivity = Robolectric.buildActivity(LoginActivity.class, oLogin).setup().get();
		((EditText) oLoginActivity.findViewById(R.id.txtUsername)).setText(sUsername);
		((EditText) oLoginActivity.findViewById(R.id.txtPassword)).setText(sPassword);
		oLoginActivity.findViewById(R.id.btnSignIn).performClick();
		returnResult(oMain, oLogin, oLoginActivity);
		return oMain;
	}
}
