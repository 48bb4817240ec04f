/*
 * The main screen of a fingerprint lookup app. On creation it loads the service URL and device
 * details into AppPreferences, then runs InitTask in the background to register the device with
 * that URL and download optional server settings files that set two login flags. When init
 * succeeds it opens the login screen. The other screens are chained through startActivityForResult
 * and onActivityResult, keyed by the ACTIVITY* request codes: Search opens capture, a successful
 * capture opens the search, and a search with hits opens the hit display and saves its reference
 * id and count as the previous hit. The activity, its background task and the result handler share
 * the URL, username, finger numbers and m_sLastError, which holds the message a failing step
 * leaves for its caller to show.
 */
package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortatec.android.fio.FIO;
import com.nortatec.android.fio.FIOFileExistsObj;
import com.nortatec.android.fio.FIOFileReadObj;
import com.nortatec.android.fps.FPS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Scanner;

public class MainActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which child screen returned.
	 */
	static final private int ACTIVITYLOGIN = 1;
	static final private int ACTIVITYPASSWORDCHANGE = 2;
	static final private int ACTIVITYCAPTURE = 3;
	static final private int ACTIVITYSEARCH = 4;
	static final private int ACTIVITYDISPLAYHIT = 5;
	static final private int ACTIVITYCHECKURL = 6;

	/**
	 * Holds the activity itself so the anonymous click listener below, where this means the
	 * listener, can build an Intent.
	 */
	private Context m_oCurrentContext = this;
	private AppPreferences m_oAppPreferences;
	private File m_oFilesDir;
	private TextView m_txtStatusMessage;
	private ProgressBar m_oProgressBar;
	private Button m_btnPreviousHit;
	private Button m_btnSearch;

	/**
	 * Default service URL and device type; a non-empty URL saved in AppPreferences replaces the
	 * URL in onCreate.
	 */
	private String m_sDeviceType = "BlueCheck";
	private String m_sURL = "https://demo.vendor.example/fps/fps.asmx";
	private String m_sUsername = "";
	/**
	 * The last search that had hits, restored from preferences; the Previous Hit button is enabled
	 * only when the count is above zero.
	 */
	private String m_sPrevReferenceId = "";
	private int m_iPrevNumberOfHits = 0;
	/**
	 * Set only when InitTask succeeds; Search, Previous Hit and Change Password refuse to act
	 * until then.
	 */
	private boolean m_bInited = false;
	/**
	 * Marks an init that was cancelled to open Check URL, so onCancelled shows no message and the
	 * URL result can start init again.
	 */
	private boolean m_bCheckURL = false;

	private String m_sFP1FileName = "";
	private String m_sFP2FileName = "";

	/**
	 * Finger numbers sent to capture and search as strings; a capture result replaces them, so the
	 * next capture starts from the fingers last used.
	 */
	private int m_iFinger1 = 2;
	private int m_iFinger2 = 3;

	private InitTask m_oInitTask = null;

	/**
	 * Filled from the server settings files and passed to the login screen; they are reset to
	 * false before each download.
	 */
	private boolean m_bRequireUserFinger = false;
	private boolean m_bAllowUserFingerEnroll = false;

	private String m_sLastError = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// m_bInited starts false on every new instance, so this setup runs each time the activity
		// is created.
		if (!m_bInited) {
			m_oFilesDir = getFilesDir();

			m_sFP1FileName = new File (m_oFilesDir, "fp1.wsq").getAbsolutePath();
			m_sFP2FileName = new File (m_oFilesDir, "fp2.wsq").getAbsolutePath();

			m_oAppPreferences = new AppPreferences(getApplicationContext());

			String sTempURL = m_oAppPreferences.getURL();
			if (!TextUtils.isEmpty(sTempURL)) {
				if (!sTempURL.equals(m_sURL)) {
					m_sURL = sTempURL;
				}
			}
			
			// The device identity is written to preferences on every start, and
			// doDeviceRegistration sends these stored values to the server.
			m_oAppPreferences.putMachine(android.os.Build.MODEL);
			m_oAppPreferences.putMachineType("Android");
			m_oAppPreferences.putDeviceId("BC2u58190");
			m_oAppPreferences.putDeviceType(m_sDeviceType);
			m_sPrevReferenceId = m_oAppPreferences.getPrevReferenceId();
			m_iPrevNumberOfHits = m_oAppPreferences.getPrevNumberOfHits();

			// If the saved URL differs, for example nothing was saved yet, registration is marked
			// unchecked so InitTask registers again against the current URL.
			if (!m_sURL.equals(m_oAppPreferences.getURL())) {
				m_oAppPreferences.putRegistrationChecked(false);
				m_oAppPreferences.putURL(m_sURL);
			}

			m_txtStatusMessage = (TextView)findViewById(R.id.txtStatusMessage);
			m_oProgressBar = (ProgressBar)findViewById(R.id.pbProgress);

			m_btnPreviousHit = (Button)findViewById(R.id.btnPreviousHit);
			m_btnSearch = (Button)findViewById(R.id.btnSearch);

			m_txtStatusMessage.setText("Initializing ...");

			// Init runs off the UI thread; onPostExecute or onCancelled hides the progress bar
			// again.
			showProgress(true);
			m_oInitTask = new InitTask();
			m_oInitTask.execute((Void) null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		Intent oIntent;

		switch (item.getItemId()) {
		case R.id.action_checkurl:
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute; the flag
			// silences its message, and init restarts when Check URL returns.
			if (m_oInitTask != null) {
				m_bCheckURL = true;
				m_oInitTask.cancel(true);
			}

			oIntent = new Intent(this, CheckURLActivity.class);
			oIntent.putExtra("URL", m_sURL);
			startActivityForResult(oIntent, ACTIVITYCHECKURL);

			bHandled = true;
			break;
		case R.id.action_changepassword:
			// The password screen needs the username, which is known only after login.
			if (!m_bInited) {
				MessageBox(getResources().getString(R.string.app_name),
						"User not currently logged in.");
				bHandled = true;
				break;
			}

			oIntent = new Intent(this, PasswordChangeActivity.class);
			oIntent.putExtra("URL", m_sURL);
			oIntent.putExtra("Username", m_sUsername);
			startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);

			bHandled = true;
			break;
		default:
			bHandled = super.onOptionsItemSelected(item);
			break;
		}

		return bHandled;
	}

	/**
	 * Hides with GONE, so the bar takes no space in the layout while hidden.
	 */
	private void showProgress(final boolean show) {
		m_oProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void btnPreviousHit_Click(View view) {
		try {
			if (!m_bInited) {
				MessageBox(getResources().getString(R.string.app_name),
						"User not currently logged in; exit the app and log in again.");
				return;
			}

			// Opens the saved previous hit; doDisplayHit returns non-zero only when starting the
			// screen threw.
			if (doDisplayHit(m_sPrevReferenceId, m_iPrevNumberOfHits) != 0) {
				MessageBox(getResources().getString(R.string.app_name), m_sLastError);
			}
		} catch(Exception e) {
			m_sLastError = "Error (btnPreviousHit): " + e.getMessage();
			MessageBox(getResources().getString(R.string.app_name), m_sLastError);
		}
	}

	public void btnSearch_Click(View view) {
		try {
			if (!m_bInited) {
				MessageBox(getResources().getString(R.string.app_name),
						"User not currently logged in; exit the app and log in again.");
				return;
			}

			// A non-zero result means the capture screen could not be started; a finished capture
			// comes back through onActivityResult.
			if (doCapture() != 0) {
				MessageBox(getResources().getString(R.string.app_name), m_sLastError);
			}

		} catch(Exception e) {
			m_sLastError = "Error (btnSearch): " + e.getMessage();
			MessageBox(getResources().getString(R.string.app_name), m_sLastError);
		}
	}

	/**
	 * Runs doInit in the background and, on the UI thread, either opens login or shows the error
	 * with the device id and URL.
	 */
	public class InitTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			if (doInit() != 0) {
				return false;
			}

			return true;
		}

		/**
		 * Sends the stored machine, machine type, device id and device type plus the current
		 * username to the FPS service; a non-zero result keeps the service's error text.
		 */
		private int doDeviceRegistration() {
			int iRet = 0;

			FPS oFPS = new FPS(m_sURL);
			iRet = oFPS.doDeviceRegistration(
					m_oAppPreferences.getMachine(),
					m_oAppPreferences.getMachineType(), 
					m_oAppPreferences.getDeviceId(),
					m_oAppPreferences.getDeviceType(), 
					m_sUsername);
			if (iRet != 0) {
				m_sLastError = "Error: " + oFPS.LastError();
				return iRet;
			}

			return 0;
		}

		private int doInit() {
			int iRet = 0;

			try {
				// Registration happens once per URL: the flag is set only after it succeeds, and a
				// URL change clears it.
				if (!m_oAppPreferences.getRegistrationChecked()) {
					iRet = doDeviceRegistration();
					if (iRet != 0) return iRet;

					m_oAppPreferences.putRegistrationChecked(true);
				}

				// Runs on a background thread, so the text view is changed on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						m_txtStatusMessage.setText("Checking server configuration ...");
					}
				});

				// A settings failure wraps the detail from doInitServerSettingsFile under a
				// heading on the next line.
				iRet = doInitServerSettingsFile();
				if (iRet != 0) {
					m_sLastError = "Error reading settings file from server: " +
							System.getProperty("line.separator") +
							m_sLastError;
					return iRet;
				}

				return 0;
			} 
			catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doInit): " + e.toString();
				return 1;
			}
		}

		private int doInitServerSettingsFile() {
			int iRet = 0;

			// Derive the file service URL from the fingerprint service URL
			String sFIOURL = m_sURL.toUpperCase(Locale.getDefault()).replace("FPS/FPS.ASMX", "FIO/FIO.ASMX");
			try {
				String sFileName, sLocalFileName;

				// Both flags go back to false first, so a setting missing from both files means
				// off.
				m_bRequireUserFinger = false;
				m_bAllowUserFingerEnroll = false;

				FIO oFIO = new FIO(sFIOURL);

				sFileName = "MobileIDServerSettings.ini";
				sLocalFileName = new File (m_oFilesDir, sFileName).getAbsolutePath();

				FIOFileExistsObj oFileExistsObj = new FIOFileExistsObj();
				oFileExistsObj.setFileName(sFileName);
				iRet = oFIO.FileExists(true, oFileExistsObj);
				if (iRet != 0) {
					m_sLastError = "Error reading server settings file (x): " + oFIO.LastError();
					return 1;
				}

				// A missing shared file ends the download with success, and the device file is
				// then not looked for.
				if (!oFileExistsObj.getFound()) {
					return 0;
				}

				FIOFileReadObj oFileReadObj = new FIOFileReadObj();
				oFileReadObj.setFileName(sFileName);
				iRet = oFIO.FileRead(true, oFileReadObj);
				if (iRet != 0) {
					m_sLastError = "Error reading server settings file: " + oFIO.LastError();
					return 1;
				}

				// The server data is saved locally and then parsed from disk.
				writeFile(oFileReadObj.getData(), sLocalFileName);

				iRet = parseSettingsFile(sLocalFileName);
				if (iRet != 0) {
					m_sLastError = "Error parsing server settings file: " + m_sLastError;
					return 1;
				}

				// A second file named after the device id is parsed after the shared one, so a key
				// it contains overrides the shared value.
				sFileName = "MobileIDServerSettings.ini." + m_oAppPreferences.getDeviceId();
				sLocalFileName = new File (m_oFilesDir, sFileName).getAbsolutePath();

				oFileExistsObj = new FIOFileExistsObj();
				oFileExistsObj.setFileName(sFileName);
				iRet = oFIO.FileExists(true, oFileExistsObj);
				if (iRet != 0) {
					m_sLastError = "Error reading server settings file (x): " + oFIO.LastError();
					return 1;
				}

				// A missing device file is not an error; the shared settings stand.
				if (!oFileExistsObj.getFound()) {
					return 0;
				}

				oFileReadObj = new FIOFileReadObj();
				oFileReadObj.setFileName(sFileName);
				iRet = oFIO.FileRead(true, oFileReadObj);
				if (iRet != 0) {
					m_sLastError = "Error reading server settings file: " + oFIO.LastError();
					return 1;
				}

				writeFile(oFileReadObj.getData(), sLocalFileName);

				iRet = parseSettingsFile(sLocalFileName);
				if (iRet != 0) {
					m_sLastError = "Error parsing server settings file: " + m_sLastError;
					return 1;
				}

				return 0;
			} 
			catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doInitServerSettingsFile): " + e.getMessage();
				return 1;
			}
		}

		/**
		 * Reads the file line by line and hands each line to parseSettingsLine. That method's
		 * return value is not checked here, so a line that throws only replaces m_sLastError and
		 * parsing goes on.
		 */
		private int parseSettingsFile(String sFileName) {
			try {
				Scanner oScanner = new Scanner(new File(sFileName));
				// Uses the platform line separator; with \n, a trailing \r from a \r\n file is
				// removed later by trim.
				oScanner.useDelimiter(System.getProperty("line.separator"));
				while (oScanner.hasNext()) {
					parseSettingsLine(oScanner.next());
				}

				oScanner.close();

				return 0;
			}
			catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (parseSettingsFile): " + e.getMessage();
				return 1;
			}
		}

		/**
		 * Lines without a colon are ignored. For "Require User Finger: yes" the key becomes
		 * REQUIRE USER FINGER and the value YES, which sets the flag to true; only ON, YES or TRUE
		 * count as true, in any case.
		 */
		private int parseSettingsLine(String sLine) {
			try {
				String sParameter = "";
				String sValue = "";

				String sDelimiter = ":";
				if (sLine.contains(sDelimiter)) {
					Scanner oScannerLine = new Scanner(sLine);
					oScannerLine.useDelimiter(sDelimiter);

					// Only the text between the first and second colon is the value; "Key:" with
					// nothing after it makes the second next() throw, which ends in the catch.
					sParameter = oScannerLine.next().trim().toUpperCase(Locale.getDefault());
					sValue = oScannerLine.next().trim().toUpperCase(Locale.getDefault());

					if (sParameter.equalsIgnoreCase("Require User Finger")) {
						m_bRequireUserFinger = (
								sValue.equalsIgnoreCase("ON") ||
								sValue.equalsIgnoreCase("YES") ||
								sValue.equalsIgnoreCase("TRUE")
								);
					}
					else if (sParameter.equalsIgnoreCase("Allow User Finger Enroll")) {
						m_bAllowUserFingerEnroll = (
								sValue.equalsIgnoreCase("ON") ||
								sValue.equalsIgnoreCase("YES") ||
								sValue.equalsIgnoreCase("TRUE")
								);
					}

					// Each parsed pair is appended to m_sLastError, so the pairs appear in the
					// error text if a later step fails and prefixes it.
					m_sLastError += sParameter + " - " + sValue + System.getProperty("line.separator");

					oScannerLine.close();
				}

				return 0;
			}
			catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (parseSettingsLine): " + e.getMessage();
				return 1;
			}
		}

		/**
		 * Overwrites any existing local copy; the stream is closed even if the write fails.
		 */
		private void writeFile(byte[] data, String fileName) throws IOException {
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the reference lets the menu know no init is running.
			m_oInitTask = null;

			showProgress(false);

			if (success) {
				m_bInited = true;

				m_txtStatusMessage.setText("");

				// Login is opened only after a successful init, carrying the two flags from the
				// settings files.
				if (doLogin() != 0) {
					m_txtStatusMessage.setText(m_sLastError);
				}
			} 
			else {
				m_txtStatusMessage.setText("");

				MessageBox(getResources().getString(R.string.app_name) + ": DID - " + m_oAppPreferences.getDeviceId(), 
						m_sLastError + "\r\n \r\nURL:\r\n" + m_sURL);
			}
		}

		@Override
		protected void onCancelled() {
			m_oInitTask = null;
			showProgress(false);

			m_txtStatusMessage.setText("");

			// Init also ends here when Check URL cancelled it; that case shows no message.
			if (!m_bCheckURL) {
				MessageBox(getResources().getString(R.string.app_name), "Init Cancelled");
			}
		}
	}

	/**
	 * Returns 0 once login is started; the answer arrives in onActivityResult under ACTIVITYLOGIN.
	 */
	private int doLogin() {
		int iRet = 1;

		try {
			Intent oIntent = new Intent(this, LoginActivity.class);
			oIntent.putExtra("URL", m_sURL);
			oIntent.putExtra("RequireUserFinger", m_bRequireUserFinger);
			oIntent.putExtra("AllowUserFingerEnroll", m_bAllowUserFingerEnroll);
			startActivityForResult(oIntent, ACTIVITYLOGIN);

			iRet = 0;
		}
		catch (Exception e) {
			m_sLastError = "Error (doLogin): " + e.getMessage();
			iRet = 1;
		}

		return iRet;
	}

	/**
	 * Shows a dialog and returns at once without waiting for OK, so code after a call keeps
	 * running.
	 */
	private void MessageBox(String sTitle, String sMessage) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(sMessage);
		dlgAlert.setTitle(sTitle);
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	/**
	 * Starts capture with the two WSQ file paths and finger numbers; the files are not read here.
	 */
	private int doCapture() {
		int iRet = 0;

		try {
			File oFilesDir = getFilesDir();
			if (!oFilesDir.exists()) oFilesDir.mkdirs();

			m_oAppPreferences.putDeviceType(m_sDeviceType);

			Intent oIntent = new Intent(this, ScannerCaptureBC.class);
			m_oAppPreferences.putDeviceType(m_sDeviceType);
			oIntent.putExtra("URL", m_sURL);
			oIntent.putExtra("FP1FileName", m_sFP1FileName);
			oIntent.putExtra("FP2FileName", m_sFP2FileName);
			oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
			oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));
			startActivityForResult(oIntent, ACTIVITYCAPTURE);

			iRet = 0;
		}
		catch (Exception e) {
			m_sLastError = "Error (doCapture): " + e.getMessage();
			iRet = 1;
		}

		return iRet;
	}

	/**
	 * Called from onActivityResult only after a successful capture, passing the same file paths
	 * and fingers to the search screen.
	 */
	private int doSearch() {
		int iRet = 0;

		try {
			Intent oIntent = new Intent(this, SearchingActivity.class);
			oIntent.putExtra("URL", m_sURL);
			oIntent.putExtra("Username", m_sUsername);
			oIntent.putExtra("FP1FileName", m_sFP1FileName);
			oIntent.putExtra("FP2FileName", m_sFP2FileName);
			oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
			oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));
			startActivityForResult(oIntent, ACTIVITYSEARCH);

			iRet = 0;
		}
		catch (Exception e) {
			m_sLastError = "Error (doSearch): " + e.getMessage();
			iRet = 1;
		}

		return iRet;
	}

	/**
	 * Used both for a new search result and for the saved previous hit.
	 */
	private int doDisplayHit(String sReferenceId, int iNumberOfHits) {
		int iRet = 0;

		try {
			Intent oIntent = new Intent(this, DisplayHitActivity.class);
			oIntent.putExtra("URL", m_sURL);
			oIntent.putExtra("Username", m_sUsername);
			oIntent.putExtra("ReferenceId", sReferenceId);
			oIntent.putExtra("NumberOfHits", String.valueOf(iNumberOfHits));
			startActivityForResult(oIntent, ACTIVITYDISPLAYHIT);

			iRet = 0;
		}
		catch (Exception e) {
			m_sLastError = "Error (doDisplayHits): " + e.getMessage();
			iRet = 1;
		}

		return iRet;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Boxed flags; oError stays false unless the search result sets it.
		Boolean oError = false;
		Boolean oCancelled = false;
		Boolean oCaptured = false;
		String sTempURL = "";

		switch (requestCode) {
		case ACTIVITYLOGIN:
			// A cancelled login closes the whole app.
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			}

			// Login returned normally; the username decides between special modes and the usual
			// path.
			m_sUsername = data.getStringExtra("Username");

			// Training mode stops here, before the buttons are enabled.
			if (m_sUsername.equalsIgnoreCase("TRAIN")) {
				MessageBox(getResources().getString(R.string.app_name),
						"Training mode currently not supported.");
				break;
			}

			// This username opens Check URL instead of finishing login, and the buttons stay
			// disabled.
			if (m_sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
				Intent oIntent;
				oIntent = new Intent(this, CheckURLActivity.class);
				oIntent.putExtra("URL", m_sURL);
				startActivityForResult(oIntent, ACTIVITYCHECKURL);
				break;
			}

			boolean bPasswordExpired = data.getBooleanExtra("PasswordExpired", false);
			boolean bPasswordExpireWarning = data.getBooleanExtra("PasswordExpireWarning", false);
			boolean bWarning = data.getBooleanExtra("Warning", false);

			String sMsg;
			// An expired password shows its message and goes to the password screen; the buttons
			// are enabled only after that change succeeds.
			if (bPasswordExpired) {
				sMsg = data.getStringExtra("PasswordExpiredMsg");

				MessageBox(getResources().getString(R.string.app_name), sMsg);

				Intent oIntent = new Intent(this, PasswordChangeActivity.class);
				oIntent.putExtra("URL", m_sURL);
				oIntent.putExtra("Username", m_sUsername);
				startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
				break;
			} 
			else if (bPasswordExpireWarning) {
				sMsg = data.getStringExtra("PasswordExpireWarningMsg");

				// A warning asks whether to change the password now; either way the code falls
				// through and enables the buttons.
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.activity_password_expire_warning);
				dialog.setTitle("Password Expiration");

				TextView oDialogText = (TextView) dialog.findViewById(R.id.lblMessage);
				oDialogText.setText(sMsg);

				Button oDialogBtnYES = (Button) dialog.findViewById(R.id.btnYES);
				Button oDialogBtnNO = (Button) dialog.findViewById(R.id.btnNO);

				oDialogBtnYES.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();

						// m_oCurrentContext is used because this here is the listener, not the
						// activity.
						Intent oIntent = new Intent(m_oCurrentContext, PasswordChangeActivity.class);
						oIntent.putExtra("URL", m_sURL);
						oIntent.putExtra("Username", m_sUsername);
						startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
					}
				});

				oDialogBtnNO.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
			else if (bWarning) {
				sMsg = data.getStringExtra("WarningMsg");
				MessageBox(getResources().getString(R.string.app_name), sMsg);
			}

			// Reached after a plain login, an expiry warning or a general warning.
			m_btnSearch.setEnabled(true);
			m_btnPreviousHit.setEnabled(m_iPrevNumberOfHits > 0);

			break;
		case ACTIVITYPASSWORDCHANGE:
			// A completed password change also serves as the end of login, so the buttons are
			// enabled here as well.
			if (resultCode != RESULT_CANCELED) {
				MessageBox(getResources().getString(R.string.app_name),
						"Password successfully changed.");

				m_btnSearch.setEnabled(true);
				m_btnPreviousHit.setEnabled(m_iPrevNumberOfHits > 0);
			}

			break;
		case ACTIVITYCAPTURE:
			oCaptured = false;
			// When cancelled the data may be absent, so it is read only in the other branch.
			// Integer.valueOf throws if a finger extra is missing.
			if (resultCode == RESULT_CANCELED) {
				oCaptured = false;
			} 
			else {
				// The capture screen returns strings: Boolean.valueOf is true only for "true" in
				// any case, and a null extra gives false.
				oCaptured = Boolean.valueOf(data.getStringExtra("Captured"));
				m_iFinger1 = Integer.valueOf(data.getStringExtra("Finger1"));
				m_iFinger2 = Integer.valueOf(data.getStringExtra("Finger2"));
			}

			if (oCaptured) {
				// Only a successful capture moves on to the search.
				if (doSearch() != 0) {
					MessageBox(getResources().getString(R.string.app_name), m_sLastError);
				}
			}
			break;
		case ACTIVITYSEARCH:
			oCancelled = false;

			// A cancelled result leaves oError false, so data is not read.
			if (resultCode == RESULT_CANCELED) {
				oCancelled = true;
			} 
			else {
				oCancelled = Boolean.valueOf(data.getStringExtra("Cancelled"));
				oError = Boolean.valueOf(data.getStringExtra("Error"));
			}

			// An error result shows the search's own message and skips the hit handling.
			if (oError) {
				String sLastError;
				sLastError = data.getStringExtra("LastError");

				MessageBox("Search Error", sLastError);
				break;
			}

			// A cancelled search does nothing further. A result with zero hits, or with no
			// NumberOfHits extra, shows NO HIT and leaves the previous hit as it was.
			if (!oCancelled) {
				String sReferenceId;
				int iNumberOfHits;

				sReferenceId = data.getStringExtra("ReferenceId");
				iNumberOfHits = data.getIntExtra("NumberOfHits", 0);

				if (iNumberOfHits == 0) {
					MessageBox(getResources().getString(R.string.app_name), "NO HIT");
					break;
				}

				// Hits are saved to fields and preferences before the display opens, so Previous
				// Hit works after a restart too.
				m_sPrevReferenceId = sReferenceId;
				m_iPrevNumberOfHits = iNumberOfHits;

				m_oAppPreferences.putPrevReferenceId(m_sPrevReferenceId);
				m_oAppPreferences.putPrevNumberOfHits(m_iPrevNumberOfHits);
				m_btnPreviousHit.setEnabled(true);

				if (doDisplayHit(sReferenceId, iNumberOfHits) != 0) {
					MessageBox(getResources().getString(R.string.app_name), m_sLastError);
				}
			}
			break;
		case ACTIVITYCHECKURL:
			// A new non-empty URL is only saved with registration cleared; m_sURL keeps the old
			// value until the app is created again.
			if (resultCode != RESULT_CANCELED) {
				sTempURL = data.getStringExtra("URL");
				if (TextUtils.isEmpty(sTempURL)) {
					MessageBox(getResources().getString(R.string.app_name), "URL cannot be empty.");
					break;
				}

				// An unchanged URL is left alone, so registration stays as it was.
				if (!m_sURL.equals(sTempURL)) {
					m_oAppPreferences.putRegistrationChecked(false);
					m_oAppPreferences.putURL(sTempURL);
					MessageBox(getResources().getString(R.string.app_name),
							"URL was changed.\r\n\r\nClose the app and login again for the URL change to take effect.");
				}
			}

			// An init that Check URL cancelled starts again when the URL stays the same.
			if (m_bCheckURL && m_sURL.equals(m_oAppPreferences.getURL())) {
				m_bCheckURL = false;
				showProgress(true);
				m_oInitTask = new InitTask();
				m_oInitTask.execute((Void) null);
			}

			break;
		default:
			break;
		}
	}
}
