/*
 * Collects a username and password, checks them on a background task against the server whose URL
 * comes from the launching intent, and hands the outcome back to the caller as result extras. The
 * form fields are copied into member fields on the UI thread. The background task reads those
 * fields and writes the status flags and messages. onPostExecute then reads those flags back on
 * the UI thread, either to build the result intent or to show the error. A non-null m_oAuthTask
 * marks a login in progress, and only one runs at a time.
 */
package com.nortatec.android.fingerlookupbc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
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
import com.nortatec.android.fps.FPSUserEnrollCheckObj;
import com.nortatec.android.fps.FPSUserLogonObj;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.droidparts.widget.ClearableEditText;

public class LoginActivity extends Activity {
	/**
	 * Set just before the task starts and cleared in onPostExecute or onCancelled, so attemptLogin
	 * ignores repeated taps while a login is running.
	 */
	private UserLoginTask m_oAuthTask = null;
	private String m_sURL = "";
	/**
	 * May be forced off by doLogin for one special username, and the result intent does not
	 * include it.
	 */
	private boolean m_bRequireUserFinger = false;

	private ClearableEditText m_txtUsername;
	private EditText m_txtPassword;
	private View m_oLoginFormView;
	private View m_oLoginStatusView;

	/**
	 * Snapshots taken by attemptLogin on the UI thread, so the background task reads these strings
	 * instead of the views.
	 */
	private String m_sUsername;
	private String m_sPassword;
	/**
	 * Filled by doLogin on the background thread and copied into the result intent by
	 * onPostExecute when the login succeeds.
	 */
	private boolean m_bPasswordExpired = false;
	private String m_sPasswordExpiredMsg = "";
	private boolean m_bPasswordExpireWarning = false;
	private String m_sPasswordExpireWarningMsg = "";
	private boolean m_bWarning = false;
	private String m_sWarningMsg = "";
	private boolean m_bLoginError = false;
	private String m_sLastError = "";
	/**
	 * Copied from m_sLastError only when doLogin fails, and shown as the password field's error.
	 */
	private String m_sLoginError = "";

	/* (non-Javadoc)
	* @see android.app.Activity#onCreate(android.os.Bundle)
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);

		// Show the Up button in the action bar.
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = this.getIntent();
		m_sURL = oIntent.getStringExtra("URL");
		// Missing extras leave the URL null and the finger requirement false.
		m_bRequireUserFinger = oIntent.getBooleanExtra("RequireUserFinger", false);

		m_txtUsername = (ClearableEditText) findViewById(R.id.txtUsername);
		m_txtPassword = (EditText) findViewById(R.id.txtPassword);
		m_txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's Done action takes the same path as the sign-in button, and any
				// other editor action is left to the default handling.
				if (id == EditorInfo.IME_ACTION_DONE) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		m_oLoginFormView = findViewById(R.id.login_form);
		m_oLoginStatusView = findViewById(R.id.login_status);
		findViewById(R.id.btnSignIn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
	}	//	onCreate()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}	//	onOptionsItemSelected()

	/**
	 * Calls attemptLogin when run, so a login attempt can be handed around as a Runnable.
	 */
	final Runnable doAttemptLogin = new Runnable() {
		public void run() {
			attemptLogin();
		}
	};

	/**
	 * Validates the form, then switches to the progress view and starts the background login,
	 * unless a login task is already pending.
	 */
	public void attemptLogin() {
		if(m_oAuthTask != null) {
			return;
		}

		// Reset errors.
		m_txtUsername.setError(null);
		m_txtPassword.setError(null);

		// Store values at the time of the login attempt.
		m_sUsername = m_txtUsername.getText().toString();
		m_sPassword = m_txtPassword.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid username.
		if (TextUtils.isEmpty(m_sUsername)) {
			m_txtUsername.setError("Username is required to login.");
			focusView = m_txtUsername;
			cancel = true;
		}
		if (cancel) {
			// There was an error; don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to perform the user login attempt.
			showProgress(true);
			// The task is stored before execute so that a second call during the login returns at
			// the guard above.
			m_oAuthTask = new UserLoginTask();
			m_oAuthTask.execute((Void) null);
		}
	}	//	attemptLogin()

	/**
	* Represents an asynchronous login task used to authenticate the user.
	*/
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// These two usernames (case-insensitive) never contact the server: they succeed only
			// when the password is the same word, ignoring case.
			if(m_sUsername.equalsIgnoreCase("TRAIN")) {
				return m_sPassword.equalsIgnoreCase("TRAIN");
			}
			if(m_sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
				return m_sPassword.equalsIgnoreCase("DWPCHANGEURL");
			}

			if(doLogin() != 0) {
				m_sLoginError = m_sLastError;
				return false;
			}	//	if(doLogin() != 0)

			return true;
		}	//	doInBackground()

		/**
		 * Returns 0 on success, the nonzero code from UserLogon on a rejected logon, or 1 if
		 * anything throws, in which case m_sLastError holds the exception message.
		 */
		private int doLogin() {
			int iResult = 0;
			String sUsername = m_sUsername;
			// This username logs on to the server as "WALLY" and clears the finger requirement for
			// the rest of the activity.
			if(m_sUsername.equalsIgnoreCase("WALLYNOFP")) {
				sUsername = "WALLY";
				m_bRequireUserFinger = false;
			}
			// Cleared on every attempt so that flags from an earlier attempt never reach the
			// result intent.
			m_bWarning = false;
			m_bPasswordExpired = false;
			m_bPasswordExpireWarning = false;

			try {
				FPS oFPS = new FPS(m_sURL);
				// Each call allows up to 4 retries on timeout, with a timeout setting of 15000.
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);

				FPSUserLogonObj oUserLogonObj = new FPSUserLogonObj();
				oUserLogonObj.setUsername(sUsername);
				oUserLogonObj.setPassword(m_sPassword);
				int iRet = oFPS.UserLogon(oUserLogonObj);
				if (iRet != 0) {
					m_sLastError = oFPS.LastError();
					// A rejection whose upper-cased text contains both "PASSWORD" and "EXPIRED" is
					// still treated as success. For example, "Password expired." sets the flag,
					// adds the change-now prompt and falls through with result 0. Any other
					// rejection returns its code at once.
					m_bPasswordExpired = m_sLastError.toUpperCase(Locale.getDefault()).contains("PASSWORD") && m_sLastError.toUpperCase(Locale.getDefault()).contains("EXPIRED");
					if(m_bPasswordExpired) {
						m_sPasswordExpiredMsg = m_sLastError + "You must change your password now.";
					}
					else
						return iRet;
				}	//	if (iRet != 0)

				m_bWarning = oUserLogonObj.getWarning();
				m_sWarningMsg = oUserLogonObj.getWarningMsg();
				if(m_bWarning) {
					// Matching "EXPIRE" catches both "expires" and "expired". Such a warning is
					// moved into the expire-warning fields and the general warning is cleared, so
					// the caller sees only one of the two.
					m_bPasswordExpireWarning = m_sWarningMsg.toUpperCase(Locale.getDefault()).contains("PASSWORD") && m_sWarningMsg.toUpperCase(Locale.getDefault()).contains("EXPIRE");
					if(m_bPasswordExpireWarning) {
						m_sPasswordExpireWarningMsg = m_sWarningMsg + "  Do you want to change your password now?";
						m_bWarning = false;
						m_sWarningMsg = "";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doLogin): " + e.getMessage();
				iResult = 1;
			}

			return iResult;
		}	//	doLogin() ;

		/**
		 * Asks the server about finger positions 1 through 10 in order, collecting the positions
		 * reported as found. It stops at the first nonzero error code and records LastError. The
		 * method returns 0, that code, or 1 on an exception.
		 */
		private int GetUserEnrolledFingers(Integer[] iUserEnrolledFingers) {
			int iFPSError = 0;

			try {
				FPS oFPS = new FPS(m_sURL);
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);

				List<Integer> lUserEnrolledFingers = new ArrayList<Integer>();
				FPSUserEnrollCheckObj oUserEnrollCheckObj = new FPSUserEnrollCheckObj();
				oUserEnrollCheckObj.setUsername(m_sUsername);
				for(int iFinger = 1; iFinger <= 10; iFinger++) {
					oUserEnrollCheckObj.setFingerPosition(iFinger);
					iFPSError = oFPS.UserEnrollCheck(oUserEnrollCheckObj);
					if(iFPSError != 0) {
						m_sLastError = oFPS.LastError();
						return iFPSError;
					}
					if(oUserEnrollCheckObj.getFound())
						lUserEnrolledFingers.add(iFinger);
				}	//	for(int iFinger = 1; iFinger <= 10; iFinger++)
				Integer iEnrolledFingers[] = lUserEnrolledFingers.toArray(new Integer[lUserEnrolledFingers.size()]);
			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (GetUserEnrolledFingers): " + e.getMessage();
				iFPSError = 1;
			}

			return iFPSError;
		}	//	GetUserEnrolledFingers()

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before anything else so that a new attempt can start whether this one
			// succeeded or failed.
			m_oAuthTask = null;
			showProgress(false);

			if (success) {
				m_bLoginError = false;

				// return the login result to the caller
				Intent oIntent = new Intent();
				// The caller receives the flags and messages doLogin left behind, and finish hands
				// control back to it with RESULT_OK.
				oIntent.putExtra("Username", m_sUsername);
				oIntent.putExtra("PasswordExpired", m_bPasswordExpired);
				oIntent.putExtra("PasswordExpiredMsg", m_sPasswordExpiredMsg);
				oIntent.putExtra("PasswordExpireWarning", m_bPasswordExpireWarning);
				oIntent.putExtra("PasswordExpireWarningMsg", m_sPasswordExpireWarningMsg);
				oIntent.putExtra("Warning", m_bWarning);
				oIntent.putExtra("WarningMsg", m_sWarningMsg);
				setResult(RESULT_OK, oIntent);
				finish();
			}	//	if (success)
			else {
				// On failure the message goes on the password field, and the field is cleared and
				// focused for another try, keeping the username.
				m_bLoginError = true;
				m_txtPassword.setError(m_sLoginError);
				m_txtPassword.setText("");
				m_txtPassword.requestFocus();
			}	//	if (success)
		}

		@Override
		protected void onCancelled() {
			// A cancelled task also releases the guard and restores the form, so login can be
			// tried again.
			m_oAuthTask = null;
			showProgress(false);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean bShow) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Both views are made visible first so the fading-in one can be seen while it
			// animates. The two fade in opposite directions over the platform's short animation
			// time. Each end listener then sets the final visibility, leaving the faded-out view
			// GONE.
			int shortAnimTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);

			m_oLoginStatusView.setVisibility(View.VISIBLE);
			m_oLoginStatusView.animate().setDuration(shortAnimTime).alpha(bShow?1:0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					m_oLoginStatusView.setVisibility(bShow?View.VISIBLE:View.GONE);
				}
			});

			m_oLoginFormView.setVisibility(View.VISIBLE);
			m_oLoginFormView.animate().setDuration(shortAnimTime).alpha(bShow?0:1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					m_oLoginFormView.setVisibility(bShow?View.GONE:View.VISIBLE);
				}
			});
		}	//	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		else {
			// The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
			m_oLoginStatusView.setVisibility(bShow?View.VISIBLE:View.GONE);
			m_oLoginFormView.setVisibility(bShow?View.GONE:View.VISIBLE);
		}	//	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)...else
	}	//	showProgress()
}	//	class LoginActivity
