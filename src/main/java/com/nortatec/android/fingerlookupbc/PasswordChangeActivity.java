package com.nortatec.android.fingerlookupbc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSChangePasswordObj;

/**
 * Screen that sends a password change for a user, returning RESULT_OK with "Username" and
 * "PasswordChanged" extras on success.
 */
public class PasswordChangeActivity extends Activity {

	// UI References
    private View m_oFormView;
	private View m_oStatusView;
	private TextView m_oStatusMessageView;
	private EditText m_txtUsername;
	private EditText m_txtOldPassword;
	private EditText m_txtNewPassword;
	private EditText m_txtNewPasswordConfirm;
	private ChangePasswordTask m_oChangePasswordTask = null;

	// Values passed in from calling activity
	private String m_sAppName = "Finger Lookup";
    private String m_sURL = "";
    private String m_sUsername = "";

	// Password values
	private String m_sOldPassword = "";
	private String m_sNewPassword = "";
	private String m_sNewPasswordConfirm = "";

	// Error values
    private String m_sLastError = ""; 
    private String m_sChangePasswordError = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_password_change);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Pick up the incoming intent and its passed in parms
		Intent oIntent = getIntent();
		// Either value becomes null if the caller did not put that extra, replacing the empty
		// defaults.
		m_sURL = oIntent.getStringExtra("URL");
		m_sUsername = oIntent.getStringExtra("Username");
		
		m_oFormView = findViewById(R.id.layout_form);
		m_oStatusView = findViewById(R.id.layout_status);
		m_oStatusMessageView = (TextView) findViewById(R.id.status_message);
		m_txtUsername = (EditText) findViewById(R.id.txtUsername);
		m_txtOldPassword 		= (EditText)findViewById(R.id.txtOldPassword);
		m_txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
		m_txtNewPasswordConfirm = (EditText) findViewById(R.id.txtNewPasswordConfirm);
		m_txtNewPasswordConfirm
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Only the Done action submits; returning false leaves other actions to
						// default handling.
						if (id == EditorInfo.IME_ACTION_DONE) {
							btnOK_Click(textView);
							return true;
						}
						return false;
					}
				});
		
		// Default the username text box to the entry from the caller
		m_txtUsername.setText(m_sUsername);

	} // onCreate()
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up navigation sets no result, unlike btnCancel_Click.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void btnCancel_Click(View view) {
		
		// Nothing changed, return a cancelled result
		Intent oIntent = new Intent();
		setResult(RESULT_CANCELED, oIntent);
		finish();
		
	} // btnCancel_Click()
	
	public void btnOK_Click(View view) {
		
		try
		{
			if (doChangePassword() != 0)
			{
				MessageBox(m_sAppName, m_sLastError);
			}
		} 
		catch (Exception e) 
		{
			m_sLastError = "Error (btnSearch): " + e.getMessage();
			MessageBox(m_sAppName, m_sLastError);
		}
	} // btnOK_Click()

	/**
	 * Validates the form and starts the background change. Validation failures appear as field
	 * errors rather than through the return value.
	 */
	public int doChangePassword() {

		int iRet = 0;
		
		// A running task makes repeated OK or Done presses no-ops; the reference is cleared only
		// in onPostExecute or onCancelled.
		if (m_oChangePasswordTask != null) {
			return iRet;
		}

		boolean cancel = false;
		View focusView = null;

		// Reset errors.
		m_txtUsername.setError(null);
		m_txtOldPassword.setError(null);
		m_txtNewPassword.setError(null);
		m_txtNewPasswordConfirm.setError(null);
		
		// Get values from form
		m_sUsername = m_txtUsername.getText().toString();
		m_sOldPassword = m_txtOldPassword.getText().toString();
		m_sNewPassword = m_txtNewPassword.getText().toString();
		m_sNewPasswordConfirm = m_txtNewPasswordConfirm.getText().toString();

		// Check for valid username
	    if (TextUtils.isEmpty(m_sUsername)) {
			m_txtUsername.setError("Username is required to change password.");
			focusView = m_txtUsername;
			cancel = true;
	    } else if (TextUtils.isEmpty(m_sNewPassword)) {
			m_txtNewPassword.setError("New password cannot be blank.");
			focusView = m_txtNewPassword;
			cancel = true;
		} else if (!m_sNewPassword.equals(m_sNewPasswordConfirm)) {
			// The mismatch error goes on the new password field, and both new fields are cleared
			// so the user retypes both.
			m_txtNewPassword.setError("Passwords entered do not match.");
			focusView = m_txtNewPassword;
			
			// Clear out the password fields to let the user try again
			m_txtNewPassword.setText("");
			m_txtNewPasswordConfirm.setText("");
			
			cancel = true;
		}

		if (cancel) {
			
			// There was an error; don't attempt the change. Focus the first
			// form field with an error.
			focusView.requestFocus();
			
		} else {

			m_oStatusMessageView.setText(R.string.changepassword_progress);
			showProgress(true);
			
			m_oChangePasswordTask = new ChangePasswordTask();
			m_oChangePasswordTask.execute((Void) null);
		}
		
		return iRet;
		
	} // doChangePassword()
	
	private void MessageBox(String sTitle, String sMessage)
	{
		
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		
		dlgAlert.setMessage(sMessage);
		dlgAlert.setTitle(sTitle);
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
		
	} // MessageBox()

	/**
	 * Shows or hides the progress UI, hiding or showing the form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			m_oStatusView.setVisibility(View.VISIBLE);
			// Both views are made visible first so the cross-fade is seen; the final visibility is
			// applied when each animation ends.
			m_oStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							m_oStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			m_oFormView.setVisibility(View.VISIBLE);
			m_oFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							m_oFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			m_oStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			m_oFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Represents an asynchronous task used to change the password.
	 */
	public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean success = true;

			// Inside the task this unqualified call resolves to the task's own doChangePassword
			// below, which talks to the server, not to the activity's form validation method.
			if (doChangePassword() != 0) {
				m_sChangePasswordError = m_sLastError;
				success = false;
			}

			return success;
		}

		/**
		 * doChangePassword()
		 * @return 0 = success, non-zero = error, reported back via m_sLastError
		 */
		private int doChangePassword() {

			int iRet = 0;

			try {

				// Initialize the FPS object and set some properties
				FPS oFPS = new FPS(m_sURL);
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);

				// Define a change password obj and plug in values
				FPSChangePasswordObj oChangePasswordObj = new FPSChangePasswordObj();
				oChangePasswordObj.setUsername(m_sUsername);
				oChangePasswordObj.setPassword(m_sOldPassword);
				oChangePasswordObj.setNewPassword(m_sNewPassword);
				
				iRet = oFPS.ChangePassword(oChangePasswordObj);
				
				if (iRet != 0) {
					// A non-zero result is a failure; the message comes from the FPS object and is
					// copied out in doInBackground.
					m_sLastError = oFPS.LastError();
				}

			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doChangePassword): " + e.getMessage();
				// Exceptions map to 1 so doInBackground reports failure with this message.
				iRet = 1;
			}

			return iRet;

		} // doChangePassword()

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the reference on every completion path is what lets the next OK press start
			// a new task.
			m_oChangePasswordTask = null;
			showProgress(false);

			if (success) {
				
				// Return the username to the calling activity
				Intent oIntent = new Intent();
				// Returns the username as typed in the form, which may differ from the one passed
				// in.
				oIntent.putExtra("Username", m_sUsername);
				oIntent.putExtra("PasswordChanged", true); // Success!
				setResult(RESULT_OK, oIntent);
				finish();
				
			} else {
				// Any server or exception failure is shown on the old password field, and all
				// three password fields are cleared.
				m_txtOldPassword.setError(m_sChangePasswordError);
				
				// Clear out the password fields to let the user try again
				m_txtOldPassword.setText("");
				m_txtOldPassword.requestFocus();
				m_txtNewPassword.setText("");
				m_txtNewPasswordConfirm.setText("");
			}
		}

		@Override
		protected void onCancelled() {
			m_oChangePasswordTask = null;
			showProgress(false);
		}
	}
	
}
