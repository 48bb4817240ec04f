/*
 * Captures one fingerprint from a Bluetooth reader and shows it as an image. The button runs
 * capture, which prepares the camera, starts a synchronous capture, shows a progress dialog and
 * sets state 1. captureImageCheck then polls every two seconds until an image arrives, the capture
 * is cancelled or decoding fails, and pauseCapture returns to idle. On a configuration change the
 * camera and bitmap pass to the new instance in CfgChangingData and the state through the Bundle,
 * so polling resumes there.
 */
package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.integratedbiometrics.NbisUtilities.WsqUtilities;

public class BlueCheckActivity extends Activity {

	private static final String FINGER_ACTIVITY_STATE_CURRENT_STATE = "FActState";
	private static final int ACTIVITY_REQUEST_CAMERA_PREREQUISIT = 1;
	private static final int DIALOG_ID_CAPTURE_PROGRESS = 1;
	/**
	 * -1 means idle and 1 means a capture is being polled; onCreate uses the saved value to decide
	 * whether to resume polling.
	 */
	private int m_nCurrentState;
	private BlueCheckCamera m_camera;
	/**
	 * Non-null only while polling; capture checks it, so pressing the button during a capture does
	 * nothing.
	 */
	private Handler m_handler;
	private byte[] m_wsqImage;
	/**
	 * Set only in onRetainNonConfigurationInstance, which runs before onDestroy on a configuration
	 * change, so onDestroy leaves the camera open for the next instance.
	 */
	private boolean m_bConfigurationChanges;
	private Bitmap m_bmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blue_check);
		Log.i("FingerLookupBCLog", "onCreated");
		try {
			EditText et = (EditText) findViewById(R.id.bluecheckDeviceIdET);
			et.setText("BC2u58190"); 
			et = (EditText) findViewById(R.id.bluecheckFingerDescET);
			et.setText("R Thumb");
			
			
			Button btn = (Button) findViewById(R.id.bluecheckCaptureBtn);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					capture();
				}
			});
			// Null on a fresh start; otherwise the object built by the previous instance, whose
			// references are cleared once copied.
			CfgChangingData cfgChangingData = (CfgChangingData) getLastNonConfigurationInstance();
			if (cfgChangingData != null) {
				m_camera = cfgChangingData.m_camera;
				m_bmp = cfgChangingData.m_bmp;
				cfgChangingData.clear();
				Log.i("FingerLookupBCLog", "onCreate: cfgchgdata gotten and used");
			}
			if (m_bmp != null) {
				Log.i("FingerLookupBCLog", "onCreate: set iv bmp");
				ImageView iv = (ImageView) findViewById(R.id.bluecheckIV);
				iv.setImageBitmap(m_bmp);
			}
			if (savedInstanceState == null) {
				Log.i("FingerLookupBCLog", "onCreate: no savedInstanceState");
				m_nCurrentState = -1;// STATE_IDLE
			} else {
				m_nCurrentState = savedInstanceState.getInt(FINGER_ACTIVITY_STATE_CURRENT_STATE, -1);// STATE_IDLE
				// State 1 means the previous instance was polling, so a new Handler is made and
				// polling resumes at once; otherwise any progress dialog restored by the framework
				// is removed.
				if (m_nCurrentState == 1) {
					m_handler = new Handler();
					captureImageCheck();
				} else {
					removeDialog(DIALOG_ID_CAPTURE_PROGRESS);
				}

			}
		} catch (Exception ex) {
			Alert.showAlert(this, "ERROR", ex.getMessage());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_CAPTURE_PROGRESS: {
			CaptureProgressDialog progressDlg = new CaptureProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage("Capturing...");
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
				}
			});
			progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private class CaptureProgressDialog extends ProgressDialog {
		public CaptureProgressDialog(Context context) {
			super(context);
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
			// Cancel any in-progress capture.
			pauseCapture();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		m_bConfigurationChanges = true;
		return new CfgChangingData();
	}

	private class CfgChangingData {
		BlueCheckCamera m_camera;
		Bitmap m_bmp;

		CfgChangingData() {
			m_camera = BlueCheckActivity.this.m_camera;
			m_bmp = BlueCheckActivity.this.m_bmp;
		}

		void clear() {
			m_camera = null;
			m_bmp = null;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(FINGER_ACTIVITY_STATE_CURRENT_STATE, m_nCurrentState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On a configuration change only the polling callbacks are dropped; otherwise stopCapture
		// also deinitializes and releases the camera.
		if (m_bConfigurationChanges) {
			stopProgress();
		} else {
			stopCapture();
		}

		m_wsqImage = null;
		m_bmp = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This request is the Bluetooth enable prompt launched by initCamera; on RESULT_OK capture
		// is retried, otherwise the camera is released.
		if (requestCode == ACTIVITY_REQUEST_CAMERA_PREREQUISIT) {
			if (resultCode == Activity.RESULT_OK) {
				capture();
			} else {
				stopCapture();
			}
		}
	}

	private void stopCapture() {
		Log.i("FingerLookupBCLog", "stopCapture a");
		pauseCapture();
		if (m_camera != null) {
			m_camera.deInitialize();
			m_camera = null;
		}
	}

	private void capture() {
		Log.i("FingerLookupBCLog", "capture()");
		if (m_handler == null) {
			try {
				Log.i("FingerLookupBCLog", "do initCamera");
				if (initCamera()) {
					Log.i("FingerLookupBCLog", "after init");
					// startCapture needs the device found by initCamera, and m_handler must be set
					// before captureImageCheck, which does nothing while it is null.
					m_camera.startCapture(getFingerDescription());
					m_handler = new Handler();
					showDialog(DIALOG_ID_CAPTURE_PROGRESS);
					m_nCurrentState = 1;
					Log.i("FingerLookupBCLog", "do captureImageCheck from capture()");
					captureImageCheck();
				}
			} catch (Exception ex) {
				// Releasing the camera makes the next press start from scratch; showInfo leaves
				// the activity open.
				stopCapture();
				Alert.showInfo(this, "ERROR", ex.getMessage());
			}
		}
	}

	private String getFingerDescription() {
		EditText et = (EditText) findViewById(R.id.bluecheckFingerDescET);
		String desc = et.getText().toString();
		Log.i("FingerLookupBCLog", "getFingerDescription: " + desc);
		if (desc.length() == 0)
			desc = "NONE";
		return desc;
	}

	/**
	 * Returns false after launching the Bluetooth enable prompt, so capture waits for
	 * onActivityResult, and throws if Bluetooth is missing or no paired device has the entered
	 * name. An existing camera is reused, so the BC2 checkbox is read only when one is created.
	 */
	private boolean initCamera() throws Exception {
		Log.i("FingerLookupBCLog", "initCamera a");
		boolean b = true;
		if (m_camera == null) {
			m_camera = new BlueCheckCamera(isBC2Mode());
		}
		EditText et = (EditText) findViewById(R.id.bluecheckDeviceIdET);
		String deviceId = et.getText().toString();
		Log.i("FingerLookupBCLog", "do prereq");
		Intent in = m_camera.verifyPrerequisits(deviceId);
		if (in != null) {
			startActivityForResult(in, ACTIVITY_REQUEST_CAMERA_PREREQUISIT);
			b = false;
		}
		
		return b;
	}

	private boolean isBC2Mode() {
		CheckBox cb = (CheckBox) findViewById(R.id.bluecheckBC2ModeCB);
		return cb.isChecked();
	}

	private final Runnable m_captureImageCheckTask = new Runnable() {

		@Override
		public void run() {
			captureImageCheck();
		}
	};

	private void captureImageCheck() {
		Log.i("FingerLookupBCLog", "captureImageCheck a");
		if (m_handler != null) {
			// Removing pending callbacks first keeps at most one poll queued, even when called
			// directly from capture or onCreate.
			m_handler.removeCallbacks(m_captureImageCheckTask);
			if (m_camera == null) {
				stopCapture();
			} else {
				Log.i("FingerLookupBCLog", "captureImageCheck b");
				if (m_camera.isCanceled()) {
					pauseCapture();
					Alert.showInfo(this, "Info", "Capture canceled");
				} else {
					Log.i("FingerLookupBCLog", "do getImage");
					m_wsqImage = m_camera.getImage();
					if (m_wsqImage == null) {
						Log.i("FingerLookupBCLog", "wsq is null");
						// No image yet: the same Runnable runs again 2000 ms later on the main
						// thread.
						m_handler.postDelayed(m_captureImageCheckTask, 2000);
					} else {
						try {
							Log.i("FingerLookupBCLog", "do convert to bmp");
							// The decoded bitmap is kept in a field so CfgChangingData can hand it
							// to the next instance.
							m_bmp = WsqUtilities.expand(m_wsqImage);
							Log.i("FingerLookupBCLog", "bmp ready");
							Log.i("FingerLookupBCLog", "get iv");
							ImageView iv = (ImageView) findViewById(R.id.bluecheckIV);
							Log.i("FingerLookupBCLog", "set iv bmp");
							iv.setImageBitmap(m_bmp);
							Log.i("FingerLookupBCLog", "do pauseCapture()");
							pauseCapture();
						} catch (Exception ex) {
							pauseCapture();
							Alert.showInfo(this, "ERROR", ex.getMessage());
						}
					}
				}
			}
		}
	}

	private void stopProgress() {
		Log.i("FingerLookupBCLog", "stopProgress a");
		if (m_handler != null) {
			Log.i("FingerLookupBCLog", "stopProgress b");
			m_handler.removeCallbacks(m_captureImageCheckTask);
			m_handler = null;
		}
	}

	/**
	 * Returns to idle without releasing the camera: stops polling, removes the dialog and resets
	 * the BlueCheck so another capture can start.
	 */
	private void pauseCapture() {
		Log.i("FingerLookupBCLog", "pauseCapture a");
		stopProgress();
		removeDialog(DIALOG_ID_CAPTURE_PROGRESS);
		m_nCurrentState = -1;// STATE_IDLE
		if (m_camera != null) {
			m_camera.reset();
		}
	}

}
