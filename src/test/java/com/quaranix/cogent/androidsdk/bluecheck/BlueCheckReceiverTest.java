/*
 * Runs BlueCheckReceiver over a stream holding a short packet and then a reply that uses the
 * four-byte length. It checks that only the reply reaches the listener and that the end of the
 * stream stops the receiver.
 */
package com.quaranix.cogent.androidsdk.bluecheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlueCheckReceiverTest {

	@Test
	public void packetWithFourByteLengthAfterASkippedOneIsReadAndTheEndStopsTheReceiver() throws Exception {
		// Seven ASCII bytes, so the length field below is 7 + 3 = 10, where the 3 counts the
		// sequence and status bytes.
		byte[] abPayload = "BC2 1.0".getBytes("US-ASCII");
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		// Too short for its sequence and status, so it is skipped.
		oStream.write(new byte[] {2, 1, 2, 0, 0, 0});
		// The same reply with a length of 0xFF 0xFF 0xFF and four bytes, low first.
		byte[] abHeader = {1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) (abPayload.length + 3), 0, 0, 0, 5, 0, 0};
		// STX is written apart from the header because the checksum below covers the header and
		// payload but not STX.
		oStream.write(2);
		oStream.write(abHeader);
		oStream.write(abPayload);
		int iChecksum = 0;
		for (byte b : abHeader) iChecksum ^= b & 0xFF;
		for (byte b : abPayload) iChecksum ^= b & 0xFF;
		oStream.write(iChecksum);

		final List<Packet> lPackets = new ArrayList<Packet>();
		BlueCheckReceiver oReceiver = new BlueCheckReceiver(new ByteArrayInputStream(oStream.toByteArray()), new PacketListener() {
			public boolean isActive() { return true; }
			public void onResponse() { }
			public void onPacket(Packet oPacket) { lPackets.add(oPacket); }
			public void sendAck() { }
			public void onBusyStatus(boolean b) { }
		});
		oReceiver.run();

		assertEquals(1, lPackets.size());
		assertEquals(BlueCheck.Command.QUERY_FIRMWARE_VERSION, lPackets.get(0).command);
		// Sequence 5 comes from the body bytes 5, 0, low byte first.
		assertEquals(5, lPackets.get(0).sequence);
		assertArrayEquals(abPayload, lPackets.get(0).payload);
		assertFalse(oReceiver.isRunning());
	}
}
