/*
 * Connects to a fingerprint camera, receives WSQ-encoded finger images through an SDK callback,
 * expands them to bitmaps and lists each image with its number. The Start button runs initCamera,
 * which may first launch a prerequisite activity whose result resumes start() or calls stop();
 * stop() tears the camera down. A background thread polls the camera every second and posts a
 * status line to the UI thread through m_handler, which also serves as the lock around m_camera.
 * Across a configuration change the camera, finger list and started flag pass to the new instance
 * through CfgChangingData, so onDestroy leaves the camera running in that case.
 */
package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.integratedbiometrics.NbisUtilities.WsqUtilities;
import com.quaranix.cogent.androidsdk.bluecheck.FingersReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlueCheckReceiverActivity extends Activity {
	
	/**
	 * Request code that lets onActivityResult pick out the result of the prerequisite activity
	 * launched by initCamera.
	 */
	private static final int	ACTIVITY_REQUEST_CAMERA_PREREQUISIT	= 1;
	
	/**
	 * One received finger, decoded from WSQ to a bitmap when it is constructed; getView shows an
	 * empty image when m_bmp is null.
	 */
	private static class Finger {
		Bitmap	m_bmp;
		int     m_nNumber;

		Finger (byte[] anbWSQ, int nNumber) {
			m_bmp    = WsqUtilities.expand(anbWSQ);
			m_nNumber   = nNumber;
		}
	}
	
	private BlueCheckCamera		m_camera;
	private List<Finger>     	m_fingers;
	/**
	 * Set in onDestroy and read by the status thread on each pass; being atomic, the thread sees
	 * the change without further locking.
	 */
	private final AtomicBoolean	m_bStopStatusThread	= new AtomicBoolean(false);
	/**
	 * True only after onRetainNonConfigurationInstance, so onDestroy keeps the camera that the
	 * next instance takes over.
	 */
	private boolean				m_bConfigurationChanges;
	private boolean				m_bStarted;

	
	/**
	 * Posts status and finger updates to the UI thread, and is the monitor guarding m_camera
	 * against the status thread.
	 */
	private final Handler m_handler	= new Handler();
	
	/**
	 * Creates the camera once, in the mode the checkbox shows at that moment. It returns false
	 * when the camera hands back a prerequisite intent; start then waits, and onActivityResult
	 * calls start() again, which reuses the existing camera.
	 */
	private boolean initCamera() throws Exception {
		boolean bSuccess    = true;
		Log.i("FingerLookupBCLog", "initCamera a");

		CheckBox mode2CheckBox = (CheckBox)findViewById(R.id.bluecheck_receiverBC2ModeCB);

		synchronized (m_handler) {
			if (m_camera == null) {
				m_camera = new BlueCheckCamera(mode2CheckBox.isChecked());
			}
		}
        				
		EditText deviceIdET = (EditText)findViewById(R.id.bluecheck_receiverDeviceIdET);
		String deviceId = deviceIdET.getText().toString();
		Intent intent = m_camera.verifyPrerequisits(deviceId);
		if (intent != null) {
			startActivityForResult(intent, ACTIVITY_REQUEST_CAMERA_PREREQUISIT);
			bSuccess	= false;
		}
		return bSuccess;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including a cancel, tears the camera down.
		if (requestCode == ACTIVITY_REQUEST_CAMERA_PREREQUISIT) {
			if (resultCode == Activity.RESULT_OK) {
				start();
			}
			else {
				stop();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blue_check_receiver);
		try {
			// After a configuration change, take over the camera, fingers and started state from
			// the previous instance. clear() then drops the holder's references, and a started
			// camera gets a Receiver of this instance.
			CfgChangingData data = (CfgChangingData)getLastNonConfigurationInstance();
			if (data != null) {
				m_camera      = data.m_camera;
				m_fingers      = data.m_fingers;
				m_bStarted  = data.m_bStarted;
				data.clear();
				if (m_bStarted && m_camera != null) {
					m_camera.startReceiving(new Receiver());
				}
			}
			// A fresh launch, or a retained state with no list, starts with an empty list.
			if (m_fingers == null) {
				m_fingers = new ArrayList<Finger>();
			}

			ListView listView = (ListView)findViewById(R.id.bluecheck_receiverLV);
			listView.setAdapter(new ImagesAdapter());
			((EditText)findViewById(R.id.bluecheck_receiverDeviceIdET)).setText("BC2u58190");
			setStatus("Not connected");
			Button start = (Button)findViewById(R.id.bluecheck_receiverStartBtn);
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					start();
				}
			});
			Button stop = (Button)findViewById(R.id.bluecheck_receiverStopBtn);
			stop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stop();
				}
			});
			setButtons();
		}
		catch (Exception ex) {
            Alert.showAlert(this, "ERROR", ex.getMessage());
            return;
		}
		// Reached only when setup succeeded, because the catch block returns before this point.
		new Thread(new Runnable() {
		 	@Override
		 	public void run() {
        		while (!m_bStopStatusThread.get()) {
                    String status;
                    BlueCheckCamera camera;
        			// The reference is copied under the lock, and the camera is queried outside it
        			// so a slow query does not block stop().
        			synchronized (m_handler) {
        				camera = m_camera; 
        			}
        			if (camera == null) {
        				status = "Not connected";
        			}
        			else if (camera.isConnected()) {
        				String firmware = camera.getFirmwareVersion();
        				status = String.format("Connected  %s", firmware);
         			}
        			else {
        				status = "Connecting...";
        			}
        			final String statusText = status;        			
        			m_handler.post(new Runnable() {
						@Override
						public void run() {
							setStatus(statusText);
						}    				
        			});
            		try {
        				// About one status update per second, so the loop ends within a second
        				// after the flag is set. An interrupt is swallowed and the loop goes on.
        				Thread.sleep(1000);
        			}
        			catch (Exception ex) {
        			}
        		}
    		}
        }).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The status thread stops in every case, but the camera is released only when no
		// configuration change hands it on.
		m_bStopStatusThread.set(true);
		if (!m_bConfigurationChanges) {
			stop();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned holder captures the current camera, list and started flag at this moment.
		m_bConfigurationChanges	= true;
		return new CfgChangingData();
	}
	
	private void setButtons() {
		Button start = (Button)findViewById(R.id.bluecheck_receiverStartBtn);
		Button stop  = (Button)findViewById(R.id.bluecheck_receiverStopBtn);
		if (m_bStarted) {
			start.setEnabled(false);
			stop.setEnabled(true);
		}
		else {
			start.setEnabled(true);
			stop.setEnabled(false);
		}
	}
	
	private void setStatus(String status) {
		TextView tv	= (TextView)findViewById(R.id.bluecheck_receiverStatusTV);
		tv.setText(status);
	}
	
	/**
	 * m_bStarted becomes true only when initCamera finished without launching a prerequisite. Any
	 * exception releases the camera and shows its message.
	 */
	private void start() {
		try {
			if (initCamera()) {
				m_camera.startReceiving(new Receiver());
				m_bStarted	= true;
				setButtons();
			}
		}
		catch (Exception ex) {
			stop();
            Alert.showInfo(this, "ERROR", ex.getMessage());
		}
	}
	
	/**
	 * reset runs before deInitialize. Without a camera, nothing changes except the buttons.
	 */
	private void stop() {
		synchronized (m_handler) {
			if (m_camera != null) {
				m_camera.reset();
				m_camera.deInitialize();
				m_camera = null;
				m_bStarted  = false;
			}
		}
		setButtons();
	}
	
	private class CfgChangingData {
		
		BlueCheckCamera      m_camera;
		private List<Finger> m_fingers;
		boolean             m_bStarted;

		CfgChangingData() {
			m_camera    = BlueCheckReceiverActivity.this.m_camera;
			m_fingers   = BlueCheckReceiverActivity.this.m_fingers;
			m_bStarted  = BlueCheckReceiverActivity.this.m_bStarted;
		}

		/**
		 * m_bStarted is kept, but the camera and list references are dropped so the holder no
		 * longer shares them.
		 */
		void clear() {
			m_camera    = null;
			m_fingers   = null;
		}
	}

	private class Receiver implements FingersReceiver {
		
		@Override
		public void receiveFingers(List<com.quaranix.cogent.androidsdk.bluecheck.Finger> fingers) {
			Log.i("FingerLookupBCLog", "receiveFingers a");

			// The delivered list is copied here, so the posted task works on its own snapshot even
			// if the caller later changes its list.
			final List<com.quaranix.cogent.androidsdk.bluecheck.Finger>  data	= new ArrayList<com.quaranix.cogent.androidsdk.bluecheck.Finger>();
			data.addAll(fingers);

        	m_handler.post(new Runnable() {
				@Override
                public void run() {
					Log.i("FingerLookupBCLog", "receiveFingers b");
					// Each delivery replaces the whole list, so only the latest set of fingers is
					// shown.
					m_fingers.clear();
					for (com.quaranix.cogent.androidsdk.bluecheck.Finger fingerData : data) {
						Finger finger	= new Finger(fingerData.m_anbWSQImage, fingerData.m_sNumber);
						m_fingers.add(finger);
        			}
					Log.i("FingerLookupBCLog", "receiveFingers c");
					ListView listView = (ListView)findViewById(R.id.bluecheck_receiverLV);
					// A new adapter makes the ListView re-read m_fingers.
					listView.setAdapter(new ImagesAdapter());
				}        		
        	});
		}
	}

	/**
	 * Only getCount and getView supply data. Rows have no item object and every id is 0.
	 */
	private class ImagesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (m_fingers == null) {
				return 0;
			}
			else {
				return m_fingers.size();
			}
		}
		@Override
		public Object getItem(int nPos) {
			return null;
		}
		@Override
		public long getItemId(int nPos) {
			return 0;
		}
		@Override
		public View getView(int nPos, View view, ViewGroup parent) {
			// A recycled row is reused, so each field is set again below.
			if (view == null) {
				LayoutInflater li	= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view	= li.inflate(R.layout.image_text_row, parent, false);
			}
			Finger f	= m_fingers.get(nPos);
			TextView tv	= (TextView)view.findViewById(R.id.image_text_rowTV);
			tv.setText(String.format("%d", f.m_nNumber));
			ImageView iv	= (ImageView)view.findViewById(R.id.image_text_rowIV);
			iv.setPadding(8, 8, 8, 8);
			if (f.m_bmp != null) {
				iv.setBackgroundColor(Color.WHITE);
				iv.setImageBitmap(f.m_bmp);
			} else {
				iv.setImageBitmap(null);
			}
			return view;
		}
	}
}
