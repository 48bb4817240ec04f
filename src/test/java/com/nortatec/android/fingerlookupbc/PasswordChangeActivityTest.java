/*
 * Tests PasswordChangeActivity on its own and as reached from MainActivity's menu. The open helper
 * starts the screen with a fixed "EXPIRED" username extra and then overwrites all four fields, so
 * each test supplies its own username. Form checks put their message on the offending field and
 * keep the screen open. A wrong old password comes back from the service, so that test polls with
 * waitFor. The full round trip logs on, changes the password, returns the result to MainActivity
 * and logs on again with the new password.
 */
package com.nortatec.android.fingerlookupbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordChangeActivityTest extends AppTest {

	private PasswordChangeActivity open(String sUsername, String sOld, String sNew, String sConfirm) {
		// The Username extra is overwritten by sUsername once the fields are filled below.
		Intent oIntent = new Intent().putExtra("URL", m_oService.url()).putExtra("Username", "EXPIRED");
		PasswordChangeActivity oChange = Robolectric.buildActivity(PasswordChangeActivity.class, oIntent).setup().get();
		text(oChange, R.id.txtUsername).setText(sUsername);
		text(oChange, R.id.txtOldPassword).setText(sOld);
		text(oChange, R.id.txtNewPassword).setText(sNew);
		text(oChange, R.id.txtNewPasswordConfirm).setText(sConfirm);
		return oChange;
	}

	private static EditText text(Activity oActivity, int iId) {
		return (EditText) oActivity.findViewById(iId);
	}

	private static String error(Activity oActivity, int iId) {
		CharSequence sError = text(oActivity, iId).getError();
		// Returns null when the field has no error, so it can be polled before a reply arrives.
		return sError == null ? null : sError.toString();
	}

	@Test
	public void changeFromMenuStoresNewPasswordAndClearsExpiry() {
		MainActivity oMain = logIn("WALLY", "wally1");
		shadowOf(oMain).clickMenuItem(R.id.action_changepassword);
		Intent oRequest = nextStarted(oMain);
		PasswordChangeActivity oChange = Robolectric.buildActivity(PasswordChangeActivity.class, oRequest).setup().get();
		// Opened from the menu, the screen shows the logged-in user in its username field.
		assertEquals("WALLY", text(oChange, R.id.txtUsername).getText().toString());
		text(oChange, R.id.txtOldPassword).setText("wally1");
		text(oChange, R.id.txtNewPassword).setText("new2");
		text(oChange, R.id.txtNewPasswordConfirm).setText("new2");
		// The done action on the confirm field submits the form.
		text(oChange, R.id.txtNewPasswordConfirm).onEditorAction(EditorInfo.IME_ACTION_DONE);
		returnResult(oMain, oRequest, oChange);

		assertEquals("Password successfully changed.", dialogMessage());
		assertTrue(oMain.findViewById(R.id.btnSearch).isEnabled());
		// Logging on again with new2 succeeds, which shows the service kept the new password.
		assertTrue(logIn("WALLY", "new2").findViewById(R.id.btnSearch).isEnabled());
	}

	@Test
	public void formChecksShowOnTheirFields() {
		PasswordChangeActivity oChange = open("", "a", "b", "b");
		// btnOK_Click is called directly with a null view, so the handler has to work without its
		// View argument.
		oChange.btnOK_Click(null);
		assertEquals("Username is required to change password.", error(oChange, R.id.txtUsername));

		oChange = open("EXPIRED", "a", "", "");
		oChange.btnOK_Click(null);
		assertEquals("New password cannot be blank.", error(oChange, R.id.txtNewPassword));

		oChange = open("EXPIRED", "a", "b", "c");
		oChange.btnOK_Click(null);
		// A mismatch is reported on the new password field, and the confirm field is cleared.
		assertEquals("Passwords entered do not match.", error(oChange, R.id.txtNewPassword));
		assertEquals("", text(oChange, R.id.txtNewPasswordConfirm).getText().toString());
		assertFalse(oChange.isFinishing());
	}

	@Test
	public void wrongOldPasswordIsShownOnTheOldPasswordField() {
		PasswordChangeActivity oChange = open("EXPIRED", "wrong", "b", "b");
		oChange.btnOK_Click(null);
		waitFor(() -> error(oChange, R.id.txtOldPassword) != null);

		assertEquals("The old password is not correct.", error(oChange, R.id.txtOldPassword));
		// A refused old password also clears the new password field, and the screen stays open.
		assertEquals("", text(oChange, R.id.txtNewPassword).getText().toString());
		assertFalse(oChange.isFinishing());
	}

	@Test
	public void cancelReturnsCancelled() {
		PasswordChangeActivity oChange = open("EXPIRED", "a", "b", "b");
		oChange.findViewById(R.id.btnCancel).performClick();

		assertTrue(oChange.isFinishing());
		// Cancel finishes the screen with RESULT_CANCELED and makes no service call.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oChange).getResultCode());
	}
}
