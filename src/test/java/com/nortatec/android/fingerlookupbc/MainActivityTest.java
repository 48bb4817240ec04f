/*
 * Checks MainActivity's start-up and its handling of logon results against m_oService and
 * m_oPrefs. On start the activity registers the device, reads the general and the device-specific
 * settings files, and opens LoginActivity with two flags taken from them. An unregistered device
 * gets an error dialog naming the device ID and URL instead. After logIn, the user's reply from
 * the service decides what follows: search is enabled, training is refused, the URL check opens, a
 * password change is forced or offered, or a plain warning is shown. Started activities are taken
 * one at a time with nextStarted, in the order the activity started them.
 */
package com.nortatec.android.fingerlookupbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

	@Test
	public void firstStartRegistersReadsBothSettingsFilesAndOpensLogin() {
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent oLogin = nextStarted(oMain);

		assertEquals(LoginActivity.class.getName(), oLogin.getComponent().getClassName());
		assertEquals(m_oService.url(), oLogin.getStringExtra("URL"));
		// The general file says NO and YES; the device's file turns the first flag ON.
		assertTrue(oLogin.getBooleanExtra("RequireUserFinger", false));
		assertTrue(oLogin.getBooleanExtra("AllowUserFingerEnroll", false));
		// registrations is keyed by device ID, and the second value recorded for this device is
		// "Android".
		assertEquals("Android", m_oService.registrations.get("BC2u58190").get(1));
		assertTrue(m_oPrefs.getRegistrationChecked());
		// After start-up the device-specific settings file exists in the app's files directory
		// under its full name.
		assertTrue(new File(oMain.getFilesDir(), "MobileIDServerSettings.ini.BC2u58190").exists());
	}

	@Test
	public void settingsFileFlagsFollowOnlyOnYesTrue() throws Exception {
		// With the device file gone, the general file is the only source of the two flags.
		new File(m_oService.files, "MobileIDServerSettings.ini.BC2u58190").delete();
		Files.write(new File(m_oService.files, "MobileIDServerSettings.ini").toPath(),
				"Require User Finger: 1\nAllow User Finger Enroll : true\nno colon here\nKey:\n".getBytes());
		Intent oLogin = nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());

		assertFalse(oLogin.getBooleanExtra("RequireUserFinger", true));
		assertTrue(oLogin.getBooleanExtra("AllowUserFingerEnroll", false));
	}

	@Test
	public void unlistedDeviceShowsErrorWithDeviceIdAndUrl() {
		m_oService.devices.clear();
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dialog appears after a service round trip, hence the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("Finger Lookup BC: DID - BC2u58190",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(dialogMessage().contains("Device BC2u58190 is not registered"));
		assertTrue(dialogMessage().endsWith("URL:\r\n" + m_oService.url()));
		// A failed check leaves the registration flag unset and starts no activity.
		assertFalse(m_oPrefs.getRegistrationChecked());
		assertEquals(null, shadowOf(oMain).getNextStartedActivity());
	}

	@Test
	public void registrationRunsOncePerUrl() {
		nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Clearing the recorded registrations after the first start means any entry seen after the
		// second start would come from a repeated registration.
		m_oService.registrations.clear();
		nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());

		assertTrue(m_oService.registrations.isEmpty());
	}

	@Test
	public void logInEnablesSearch() {
		MainActivity oMain = logIn("wally", "wally1");

		assertTrue(oMain.findViewById(R.id.btnSearch).isEnabled());
		// With no search run yet, the previous-hit button stays disabled.
		assertFalse(oMain.findViewById(R.id.btnPreviousHit).isEnabled());
	}

	@Test
	public void trainingUserIsRefused() {
		MainActivity oMain = logIn("TRAIN", "train");

		assertEquals("Training mode currently not supported.", dialogMessage());
		// The TRAIN user gets a refusal message, and search stays off.
		assertFalse(oMain.findViewById(R.id.btnSearch).isEnabled());
	}

	@Test
	public void changeUrlUserOpensCheckUrl() {
		MainActivity oMain = logIn("DWPCHANGEURL", "dwpchangeurl");

		Intent oCheck = nextStarted(oMain);
		assertEquals(CheckURLActivity.class.getName(), oCheck.getComponent().getClassName());
		assertEquals(m_oService.url(), oCheck.getStringExtra("URL"));
	}

	@Test
	public void expiredPasswordShowsMessageThenPasswordChange() {
		MainActivity oMain = logIn("EXPIRED", "expired1");

		assertEquals("Your password has expired. You must change your password now.", dialogMessage());
		// The message is followed at once by the password change screen, and search stays
		// disabled.
		assertEquals(PasswordChangeActivity.class.getName(), nextStarted(oMain).getComponent().getClassName());
		assertFalse(oMain.findViewById(R.id.btnSearch).isEnabled());
	}

	@Test
	public void expiringPasswordAsksAndYesOpensPasswordChange() {
		MainActivity oMain = logIn("EXPIRING", "expiring1");

		// The expiring-password question is a custom dialog with its own lblMessage and btnYES
		// views, so it is read through ShadowDialog rather than ShadowAlertDialog.
		Dialog oDialog = ShadowDialog.getLatestDialog();
		assertEquals("Your password will expire in 5 days.  Do you want to change your password now?",
				((TextView) oDialog.findViewById(R.id.lblMessage)).getText().toString());
		// Unlike the expired case, search is already enabled while the question is open.
		assertTrue(oMain.findViewById(R.id.btnSearch).isEnabled());
		oDialog.findViewById(R.id.btnYES).performClick();
		Intent oChange = nextStarted(oMain);
		assertEquals(PasswordChangeActivity.class.getName(), oChange.getComponent().getClassName());
		// The logged-in username is passed to the change screen.
		assertEquals("EXPIRING", oChange.getStringExtra("Username"));
	}

	@Test
	public void otherWarningIsShown() {
		logIn("notice", "notice1");

		assertEquals("The search service will be down on Sunday.", dialogMessage());
	}

	@Test
	public void menuActionsBeforeLogIn() {
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Before any logon, change password is refused with a message, while the URL check still
		// opens.
		shadowOf(oMain).clickMenuItem(R.id.action_changepassword);
		assertEquals("User not currently logged in.", dialogMessage());

		shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
		Intent oCheck = shadowOf(oMain).getNextStartedActivity();
		assertNotNull(oCheck);
		assertEquals(CheckURLActivity.class.getName(), oCheck.getComponent().getClassName());
	}
}
