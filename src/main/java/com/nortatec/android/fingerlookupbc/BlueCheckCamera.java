/*
 * Wraps a BlueCheck connection to a paired Bluetooth reader. verifyPrerequisits runs first: it
 * returns an intent to enable Bluetooth or stores the paired device whose name matches the id.
 * startCapture and startReceiving then create and start one BlueCheck on that device, reused on
 * later calls. getImage and isCanceled read the synchronous finger, and deInitialize stops the
 * connection and clears all references.
 */
package com.nortatec.android.fingerlookupbc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.quaranix.cogent.androidsdk.bluecheck.BlueCheck;
import com.quaranix.cogent.androidsdk.bluecheck.Finger;
import com.quaranix.cogent.androidsdk.bluecheck.FingersReceiver;

import java.util.Set;

public class BlueCheckCamera {

	private BluetoothAdapter m_adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice m_device;
	private BlueCheck m_bc;

	private final boolean m_bBC2Mode;

	public BlueCheckCamera(boolean bBC2Mode) throws Exception {
		// getDefaultAdapter returns null when the hardware has no Bluetooth, so construction fails
		// here instead of later.
		if (m_adapter == null) {
			throw new Exception("Device does not support Bluetooth.");
		}
		m_bBC2Mode = bBC2Mode;
	}

	public void deInitialize() {
		if (m_bc != null) {
			m_bc.stop();
			m_bc = null;
		}
		m_device = null;
		m_adapter = null;
	}

	// The status threads call these two while the UI thread may clear m_bc, so it is read once.
	public boolean isConnected() {
		BlueCheck bc = m_bc;
		return bc != null && bc.isConnected();
	}

	public String getFirmwareVersion() {
		String res = null;
		BlueCheck bc = m_bc;
		if (bc != null) {
			res = bc.getFirmwareVersion();
		}
		if (res == null) {
			res = "";
		}
		return res;
	}

	public byte[] getImage() {
		byte[] bs = null;
		if (m_bc != null) {
			Finger f = m_bc.getSynchronousFinger();
			if (f != null) {
				bs = f.m_anbWSQImage;
			}
		}
		return bs;
	}

	public boolean isCanceled() {
		boolean b = true;
		if (m_bc != null && m_bc.isStarted()) {
			Finger f = m_bc.getSynchronousFinger();
			// Not cancelled while no finger has arrived or once one carries image data; cancelled
			// when there is no BlueCheck, it is not started, or a finger came back without an
			// image.
			if (f == null || f.m_anbWSQImage != null) {
				b = false;
			}
		}
		return b;
	}

	public void reset() {
		if (m_bc != null) {
			m_bc.reset();
		}
	}

	public void startCapture(String strFingerDescription) throws Exception {
		if (m_device == null) {
			throw new Exception("Camera has not been initialized.");
		}
		if (m_bc == null) {
			m_bc = new BlueCheck(m_device, m_bBC2Mode);
			m_bc.start();
		}
		m_bc.setSynchronousCapture(strFingerDescription);
	}

	public void startReceiving(FingersReceiver fr) throws Exception {
		if (m_device == null) {
			throw new Exception("Camera has not been initialized.");
		}
		if (m_bc == null) {
			m_bc = new BlueCheck(m_device, m_bBC2Mode);
			m_bc.start();
		}
		m_bc.setAsynchronousMode(fr);
	}

	public Intent verifyPrerequisits(String strDeviceId) throws Exception {
		Intent in = null;
		if (!m_adapter.isEnabled()) {
			in = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		} else {
			Set<BluetoothDevice> pairedDevices = m_adapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String nm = device.getName();
					if (nm != null) {
						// Names are compared ignoring case, and the first paired device that
						// matches is used.
						if (nm.compareToIgnoreCase(strDeviceId) == 0) {
							m_device = device;
							break;
						}
					}
				}
			}
			// Also reached when Bluetooth is on but nothing is paired; a device found by an
			// earlier call stays set, so the check then passes.
			if (m_device == null) {
				throw new Exception("Unable to find configured BlueCheck device.");
			}
		}
		return in;
	}

}
