/*
 * Drives LoginActivity under Robolectric through three sign-in cases: a blank username refused on
 * the form, a wrong password reported by the service, and a good logon handed back to the caller.
 * Each test opens the screen with open, which passes m_oService's URL and fills both fields. It
 * then triggers sign-in by a button click or by the keyboard's done action. Checks that depend on
 * the service reply poll with waitFor, because that reply is handled after the triggering call has
 * returned.
 */
package com.nortatec.android.fingerlookupbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

	private LoginActivity open(String sUsername, String sPassword) {
		// The activity takes its server address from the "URL" extra, so m_oService.url() points
		// it at the service these tests run against.
		Intent oIntent = new Intent().putExtra("URL", m_oService.url());
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class, oIntent).setup().get();
		((EditText) oLogin.findViewById(R.id.txtUsername)).setText(sUsername);
		((EditText) oLogin.findViewById(R.id.txtPassword)).setText(sPassword);
		return oLogin;
	}

	@Test
	public void emptyUsernameIsRefusedOnTheField() {
		LoginActivity oLogin = open("", "x");
		oLogin.findViewById(R.id.btnSignIn).performClick();

		assertEquals("Username is required to login.",
				((EditText) oLogin.findViewById(R.id.txtUsername)).getError().toString());
		// The blank username is caught before any service call, so the screen stays open with the
		// error on the field.
		assertFalse(oLogin.isFinishing());
	}

	@Test
	public void badPasswordIsShownOnThePasswordField() {
		LoginActivity oLogin = open("WALLY", "wrong");
		((EditText) oLogin.findViewById(R.id.txtPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		EditText txtPassword = (EditText) oLogin.findViewById(R.id.txtPassword);
		// The error appears only once the service reply is handled, so the asserts must wait for
		// it rather than run straight after the action.
		waitFor(() -> txtPassword.getError() != null);

		assertEquals("Invalid username or password.", txtPassword.getError().toString());
		// A refused password is also cleared from its field.
		assertEquals("", txtPassword.getText().toString());
		assertFalse(oLogin.isFinishing());
	}

	@Test
	public void noFingerUserLogsOnAsWally() {
		LoginActivity oLogin = open("WALLYNOFP", "wally1");
		oLogin.findViewById(R.id.btnSignIn).performClick();
		// A successful logon finishes the activity, which is the signal that the result is ready
		// to read.
		waitFor(oLogin::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(oLogin).getResultCode());
		Intent oResult = shadowOf(oLogin).getResultIntent();
		assertEquals("WALLYNOFP", oResult.getStringExtra("Username"));
		// The defaults passed are true, so these asserts prove that both extras were set to false.
		assertFalse(oResult.getBooleanExtra("PasswordExpired", true));
		assertFalse(oResult.getBooleanExtra("Warning", true));
	}
}
