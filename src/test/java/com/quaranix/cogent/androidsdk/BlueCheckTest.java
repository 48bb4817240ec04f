/*
 * Tests BlueCheck's finger capture configuration against a paired reader, and its argument checks
 * without one. The configuration test starts BlueCheck and waits up to 20 seconds for the firmware
 * version, which shows the link is up. It then sets two configurations back to back and checks
 * both BlueCheck's copy and the bytes the reader holds. expectRefused runs a call that must throw
 * IllegalArgumentException and compares the message.
 */
package com.quaranix.cogent.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;

import com.quaranix.cogent.androidsdk.bluecheck.BlueCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BlueCheckReader;

@RunWith(RobolectricTestRunner.class)
public class BlueCheckTest {

	private interface Call {
		void run() throws Exception;
	}

	private static void expectRefused(Call oCall, String sMessage) throws Exception {
		try {
			oCall.run();
			// fail() throws AssertionError, which the catch does not take, so a call that returns
			// normally fails the test.
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(sMessage, e.getMessage());
		}
	}

	@Test
	public void captureConfigurationIsStoredOnTheReaderAndReadBack() throws Exception {
		BlueCheckReader oReader = BlueCheckReader.pair("BC2u58190", "BC2 1.0");
		BlueCheck oBlueCheck = new BlueCheck(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next(), false);
		oBlueCheck.start();
		try {
			// Polls every 50 ms until the firmware version arrives or 20 seconds pass.
			for (long lEnd = System.currentTimeMillis() + 20000; oBlueCheck.getFirmwareVersion() == null
					&& System.currentTimeMillis() < lEnd; Thread.sleep(50));
			// The reader starts with the fingers at indexes 1 and 2 turned on.
			assertArrayEquals(new boolean[] {false, true, true, false, false, false, false, false, false, false},
					oBlueCheck.getFingerCaptureConfiguration());

			boolean[] abFingers = new boolean[10];
			abFingers[0] = abFingers[6] = true;
			oBlueCheck.setFingerCaptureConfiguration(abFingers);
			assertArrayEquals(abFingers, oBlueCheck.getFingerCaptureConfiguration());
			// The reader holds 11 bytes, with finger i at byte i + 1: indexes 0 and 6 set bytes 1
			// and 7, and byte 0 stays 0.
			assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0}, oReader.configuration());

			// A second set at once, before the processing loop has cleared the first reply.
			boolean[] abOthers = new boolean[10];
			abOthers[3] = true;
			oBlueCheck.setFingerCaptureConfiguration(abOthers);
			assertArrayEquals(abOthers, oBlueCheck.getFingerCaptureConfiguration());
			// Index 3 lands in byte 4, and the earlier bytes 1 and 7 are cleared.
			assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, oReader.configuration());
		} finally {
			// stop runs even when an assert fails.
			oBlueCheck.stop();
		}
	}

	@Test
	public void argumentChecksUseTheBundlesMessages() throws Exception {
		// No reader is paired, so an arbitrary address is enough for checks that refuse the call.
		BlueCheck oBlueCheck = new BlueCheck(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), false);
		String sConfig = "The capture configuration must have 10 fingers, with 1 or 2 of them turned on.";
		// Nine entries, or three fingers on, each break the rule of ten entries with one or two
		// turned on.
		expectRefused(() -> oBlueCheck.setFingerCaptureConfiguration(new boolean[9]), sConfig);
		expectRefused(() -> oBlueCheck.setFingerCaptureConfiguration(
				new boolean[] {true, true, true, false, false, false, false, false, false, false}), sConfig);
		expectRefused(() -> oBlueCheck.setSynchronousCapture("Right index finger"),
				"The finger description 'Right index finger' is longer than 16 characters.");
		expectRefused(() -> oBlueCheck.setSynchronousCapture(""), "The description cannot be empty.");
		expectRefused(() -> new BlueCheck(null, false), "A required argument is null.");
		// The refused calls leave no synchronous finger set.
		assertNull(oBlueCheck.getSynchronousFinger());
	}
}
