/*
 * Runs a fingerprint camera, receives up to two prints from it, shows them, and on OK writes their
 * WSQ bytes to file paths supplied by the caller before returning the finger numbers as a result.
 * A background thread polls the camera once a second and posts status text through m_oHandler,
 * which also serves as the lock for m_oCamera between that thread and the UI thread. On a
 * configuration change, the camera and finger list are handed to the next instance through
 * CfgChangingData, and onDestroy then leaves the camera running. If the camera asks for a
 * prerequisite activity, capture resumes or stops in onActivityResult.
 */
package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.integratedbiometrics.NbisUtilities.WsqUtilities;
import com.quaranix.cogent.androidsdk.bluecheck.FingersReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScannerCaptureBC extends Activity {
	
	/**
	 * Request code for the prerequisite activity started by initCamera; onActivityResult matches
	 * on it.
	 */
	static final private int ACTIVITY_REQUEST_CAMERA_PREREQUISIT = 1;
	LinearLayout layout;
	/**
	 * Set only in onRetainNonConfigurationInstance, so onDestroy knows a new instance will take
	 * over the camera and must not stop it.
	 */
	private boolean m_bConfigurationChanges;
	private AppPreferences m_oAppPreferences;

	private BlueCheckCamera m_oCamera;
	private List<Finger> m_oFingers;
	private boolean m_bStarted;

	private TextView m_txtInstructions;
	private TextView m_txtStatus;
	private Button m_btnCapture;
	private Button m_btnOK;
	private TextView m_txtFinger1;
	private ImageView m_imgFinger1;
	private TextView m_txtFinger2;
	private ImageView m_imgFinger2;
	
	private CheckBox m_chkAutoSend;

	private byte[] m_oWSQ1;
	private Bitmap m_oBMP1;
	private byte[] m_oWSQ2;
	private Bitmap m_oBMP2;

	private int m_iFinger1 = 0;
	private int m_iFinger2 = 0;

	private String m_sFP1FileName 			= "";
	private String m_sFP2FileName 			= "";
	
	private Boolean m_bCaptured = false;
	private String m_sLastError 		= "";

	/**
	 * Posts to this handler run on the UI thread, and its monitor guards every read and write of
	 * m_oCamera that can race with the status thread.
	 */
	private final Handler m_oHandler = new Handler();
	/**
	 * Written by onDestroy on the UI thread and read by the status thread, so it is atomic; the
	 * thread exits within about one sleep after it is set.
	 */
	private final AtomicBoolean m_bStopStatusThread = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner_capture_bc);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent oIntent = getIntent();
		m_sFP1FileName = oIntent.getStringExtra("FP1FileName");
		m_sFP2FileName = oIntent.getStringExtra("FP2FileName");
		// The caller must pass the finger numbers as numeric strings; a missing or non-numeric
		// extra makes Integer.valueOf throw here.
		m_iFinger1 = Integer.valueOf(oIntent.getStringExtra("Finger1"));
		m_iFinger2 = Integer.valueOf(oIntent.getStringExtra("Finger2"));
		
		m_txtInstructions = (TextView) findViewById(R.id.txtInstructions);
		m_txtStatus = (TextView) findViewById(R.id.txtStatus);
		m_btnCapture = (Button) findViewById(R.id.btnCapture);
		m_btnOK = (Button) findViewById(R.id.btnOK);
		m_txtFinger1 = (TextView) findViewById(R.id.txtFinger1);
		m_imgFinger1 = (ImageView) findViewById(R.id.imgFinger1);
		m_txtFinger2 = (TextView) findViewById(R.id.txtFinger2);
		m_imgFinger2 = (ImageView) findViewById(R.id.imgFinger2);
		m_chkAutoSend = (CheckBox)findViewById(R.id.chkAutoSend);
		
		m_oAppPreferences = new AppPreferences(getApplicationContext());
		
		// The checkbox starts from the saved preference and is written back in doFinish.
		m_chkAutoSend.setChecked(m_oAppPreferences.getAutoSendPrints());
		
	    m_imgFinger1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until a print has been received.
				if  (m_oBMP1 != null) {

					ByteArrayOutputStream oStream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect; the bytes carry the
					// full bitmap to DisplayImageActivity.
					m_oBMP1.compress(Bitmap.CompressFormat.PNG, 100, oStream);
					byte[] oImage = oStream.toByteArray();
					
					// start a new picture edit to show full size picture
					Intent oIntent = new Intent(ScannerCaptureBC.this, DisplayImageActivity.class);
					oIntent.putExtra("Name", m_txtFinger1.getText());
					oIntent.putExtra("Image", oImage);
					startActivity(oIntent);
				}
			}
		});
	    
	    m_imgFinger2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if  (m_oBMP2 != null) {

					ByteArrayOutputStream oStream = new ByteArrayOutputStream();
					m_oBMP2.compress(Bitmap.CompressFormat.PNG, 100, oStream);
					byte[] oImage = oStream.toByteArray();
					
					// start a new picture edit to show full size picture
					Intent oIntent = new Intent(ScannerCaptureBC.this, DisplayImageActivity.class);
					oIntent.putExtra("Name", m_txtFinger2.getText());
					oIntent.putExtra("Image", oImage);
					startActivity(oIntent);
				}
			}
		});
		

		m_btnCapture.setEnabled(true);

		// restore data after configuration changes
		CfgChangingData cfgData = (CfgChangingData) getLastNonConfigurationInstance();
		if (cfgData != null) {
			m_oCamera = cfgData.m_camera;
			m_oFingers = cfgData.m_fingers;
			m_bStarted = cfgData.m_bStarted;
			cfgData.clear();
		}

		if (m_oFingers == null)
			m_oFingers = new ArrayList<Finger>();

		m_txtStatus.setText("Not connected");
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!m_bStopStatusThread.get()) {
					BlueCheckCamera c;
					// StopCapture can null m_oCamera on the UI thread, so the reference is copied
					// under the lock and then used outside it.
					synchronized (m_oHandler) {
						c = m_oCamera;
					}

					String status;
					if (c == null) {
						status = "Not connected";
					} else if (c.isConnected()) {

						String ver = c.getFirmwareVersion();
						status = String.format("Connected  %s", ver);
					} else {
						status = "Connecting...";
					}

					final String s = status;
					m_oHandler.post(new Runnable() {
						@Override
						public void run() {
							m_txtStatus.setText(s);
						}
					});

					try {
						Thread.sleep(1000);
					} catch (Exception ignored) {
					}
				}
			}
		}).start();

		// Runs on every creation; after a configuration change, initCamera finds the retained
		// camera and does not create a new one.
		StartCapture();
		
	} // onCreate()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			btnCancel_Click();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_REQUEST_CAMERA_PREREQUISIT) {
			// if OK from system redo main work. Otherwise exit.
			if (resultCode == RESULT_OK)
				StartCapture();
			else
				StopCapture();
		}
	} // onActivityResult()

	@Override
	protected void onDestroy() {
		super.onDestroy();

		m_bStopStatusThread.set(true);
		// A configuration change keeps the camera for the next instance, and any other destroy
		// releases it.
		if (!m_bConfigurationChanges)
			StopCapture();
		
		m_oWSQ1 = null;
		m_oBMP1 = null;
		m_oWSQ2 = null;
		m_oBMP2 = null;
		
	} // onDestroy()

	@Override
	public Object onRetainNonConfigurationInstance() {
		m_bConfigurationChanges = true;
		return new CfgChangingData();
	}

	/**
	 * Returns false when the camera needs a prerequisite activity; capture then continues from
	 * onActivityResult instead.
	 */
	private boolean initCamera() throws Exception {
		boolean ready = true;

		Log.i("FingerLookupBCLog", "initCamera a");
		synchronized (m_oHandler) {
			if (m_oCamera == null)
				m_oCamera = new BlueCheckCamera(isBC2Mode());
		}
		Intent in = m_oCamera.verifyPrerequisits(m_oAppPreferences.getDeviceId());
		if (in != null) {
			startActivityForResult(in, ACTIVITY_REQUEST_CAMERA_PREREQUISIT);
			ready = false;
		}
		return ready;
	}

	private void StartCapture() {
		try {
			
			if (initCamera()) {
				
				m_oCamera.startReceiving(new Receiver());
				m_bStarted = true;	
			}
		} catch (Exception ex) {
			// Any failure tears the camera down, so a later Capture tap builds a new one from
			// scratch.
			StopCapture();
			Alert.showInfo(this, "ERROR", ex.getMessage());
		}
		
	} // StartCapture()

	private void StopCapture() {
		synchronized (m_oHandler) {
			if (m_oCamera != null) {
				m_oCamera.reset();
				m_oCamera.deInitialize();
				m_oCamera = null;
				m_bStarted = false;
			}
		}
	} // StopCapture()

	public void btnCapture_Click(View view) {
		
		StartCapture();
		
	} // btnCapture_Click()

	public void btnCancel_Click() {
		
		m_bCaptured = false;
		if (doFinish() != 0)
		{
			Alert.showInfo(this, "MobileID", m_sLastError);			
		}
		
	} // btnCancel_Click()

	public void btnOK_Click(View view) {
		
		m_bCaptured = true;
		if (doFinish() != 0)
		{
			Alert.showInfo(this, "MobileID", m_sLastError);
		}
	} // btnOK_Click()

	private boolean isBC2Mode() {
		return true;
	}

	/**
	 * Returns 0 after setting the result and finishing, or 1 with the message in m_sLastError.
	 * Cancel also returns RESULT_OK, with Captured "false", so callers must check that extra and
	 * not the result code.
	 */
	private int doFinish() {

		int iRet = 1;
		
		try {
			
			StopCapture();

			if (m_bCaptured) {
				String sFileName1 = m_sFP1FileName;
				String sFileName2 = m_sFP2FileName;

				// if file exist then delete
				File oFile = new File(sFileName1);
				if (oFile.exists()) oFile.delete();
				oFile = new File(sFileName2);
				if (oFile.exists()) oFile.delete();
				
				writeFile(m_oWSQ1, sFileName1);
				writeFile(m_oWSQ2, sFileName2);
			}

			m_oAppPreferences.putAutoSendPrints(m_chkAutoSend.isChecked());
			
			Intent oIntent = new Intent();
			// Values are sent as strings, the same form onCreate reads them in; for example,
			// finger 7 goes out as "7".
			oIntent.putExtra("Captured", m_bCaptured.toString());
			oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
			oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));
			setResult(RESULT_OK, oIntent);
			finish();
			
			iRet = 0;
			
		} catch (Exception e) {
			m_sLastError = "Error (doFinish): " + e.getMessage();
		}

		return iRet;
		
	} // doFinish()

	/**
	 * The finally block closes the stream even when the write throws.
	 */
	private void writeFile(byte[] data, String fileName) throws IOException {
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private class Receiver implements FingersReceiver {
		@Override
		public void receiveFingers(List<com.quaranix.cogent.androidsdk.bluecheck.Finger> fingers) {
			// The fingers are copied into a new list before posting, so the posted work does not
			// share the list that was passed in.
			final List<com.quaranix.cogent.androidsdk.bluecheck.Finger> data = new ArrayList<com.quaranix.cogent.androidsdk.bluecheck.Finger>();
			data.addAll(fingers);
			m_oHandler.post(new Runnable() {
				@Override
				public void run() {
					int iCount = 0;
					// Each delivery replaces the earlier fingers. The first finger fills slot 1
					// and the second fills slot 2; further ones are kept only in m_oFingers. For
					// example, fingers 2, 7 and 3 give slot 1 = 2 and slot 2 = 7. OK is enabled
					// only once a second finger arrives, and with one finger slot 2 keeps its
					// earlier values.
					m_oFingers.clear();
					for (com.quaranix.cogent.androidsdk.bluecheck.Finger d : data) {
						Finger f = new Finger(d.m_anbWSQImage, d.m_sNumber);
						m_oFingers.add(f);
						iCount++;
						if (iCount == 1) {
							m_oWSQ1 = d.m_anbWSQImage;
							m_oBMP1 = WsqUtilities.expand(m_oWSQ1);
							m_imgFinger1.setImageBitmap(m_oBMP1);
							
							m_iFinger1 = d.m_sNumber;
							m_txtFinger1.setText(String.valueOf(m_iFinger1));
						} else if (iCount == 2) {
							m_oWSQ2 = d.m_anbWSQImage;
							m_oBMP2 = WsqUtilities.expand(m_oWSQ2);
							m_iFinger2 = d.m_sNumber;
							m_imgFinger2.setImageBitmap(m_oBMP2);
							m_txtFinger2.setText(String.valueOf(m_iFinger2));
							m_btnOK.setEnabled(true);
						}
					}
				}
			});
		}
	}

	private class CfgChangingData {
		/**
		 * These initializers copy the activity's state when the object is built inside
		 * onRetainNonConfigurationInstance.
		 */
		BlueCheckCamera m_camera = m_oCamera;
		private List<Finger> m_fingers = m_oFingers;
		boolean m_bStarted = ScannerCaptureBC.this.m_bStarted;
		void clear() {
			m_camera = null;
			m_fingers = null;
		}
	}

	/**
	 * The WSQ image is decoded to a bitmap when the object is built; nothing in this class reads
	 * the fields back.
	 */
	private static class Finger {
		@SuppressWarnings("unused")
		Bitmap m_bmp;
		@SuppressWarnings("unused")
		int m_nNumber;

		Finger(byte[] wsq, int nNumber) {
			m_bmp = WsqUtilities.expand(wsq);
			m_nNumber = nNumber;
		}
	}

}
