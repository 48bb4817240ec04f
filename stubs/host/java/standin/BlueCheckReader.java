/*
 * Stand-in for the BlueCheck fingerprint reader, a Bluetooth device that can't be had. It pairs
 * with Robolectric's Bluetooth adapter under a name, and plays the reader on every RFCOMM socket the
 * app opens (ShadowBlueCheckDevice hands each connection a socket of its own): it ACKs each host
 * packet but a description it is told to miss, answers the capture configuration and firmware
 * version queries, stores a new capture configuration, and sends the prints, or the failed
 * capture, that the caller places on it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlueCheckReader {

	static final int QUERY_FIRMWARE_VERSION = 0x01, CAPTURE_IMAGE = 96, CAPTURE_IMAGE_WITH_TEXT = 97,
			UPDATE_CAPTURE_CONFIGURATION = 0x72, QUERY_CAPTURE_CONFIGURATION = 0x73, RESET_ALL = 0x00;
	/** The host takes no print that arrives before the round trip of its last request has ended. */
	static final long QUIET_MS = 1500;

	private static volatile BlueCheckReader paired;

	private final String firmware;
	/** Byte 0 unused; bytes 1 to 10 are 1 for the fingers that are on: 2 and 3 at first. */
	private volatile byte[] configuration = {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	/** What the caller placed: prints or a failed capture for the asynchronous receiver, or one synchronous action. */
	private final Queue<Object[]> actions = new ConcurrentLinkedQueue<Object[]>();
	private volatile boolean missDescription;

	private BlueCheckReader(String firmware) {
		this.firmware = firmware;
	}

	/** Pairs a reader with the default adapter under the name, and makes it the one sockets reach. */
	public static BlueCheckReader pair(String name, String firmware) {
		if (paired != null) paired.disconnect();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		paired = new BlueCheckReader(firmware);
		return paired;
	}

	/** Called for each RFCOMM socket the app creates. */
	static void attach(BluetoothSocket socket) {
		if (paired != null) {
			Connection c = paired.new Connection(socket);
			paired.connections.add(c);
			c.start();
		}
	}

	public byte[] configuration() {
		return configuration.clone();
	}

	public boolean isConnected() {
		for (Connection c : connections) {
			if (c.isAlive() && c.socket.isConnected()) return true;
		}
		return false;
	}

	/** Fingers on the reader for an asynchronous receiver: one print for each finger that is on. */
	public void placeFingers(byte[]... prints) {
		actions.add(new Object[] {"async", prints});
	}

	/** A finger for the pending synchronous capture. */
	public void placeFinger(byte[] print) {
		actions.add(new Object[] {"sync", print});
	}

	/** The reader reports a failed capture to the asynchronous receiver: the status and no print. */
	public void failCapture(int status) {
		actions.add(new Object[] {"async", null, status});
	}

	/** The reader misses the next capture description: neither ACK nor capture. */
	public void missDescription() {
		missDescription = true;
	}

	/** The user cancels the pending synchronous capture on the reader. */
	public void cancelCapture() {
		actions.add(new Object[] {"cancel", null});
	}

	public void disconnect() {
		for (Connection c : connections) c.interrupt();
		connections.clear();
	}

	/** One connection: the only thread that writes to the host, so that the pipe stays open. */
	class Connection extends Thread {
		final BluetoothSocket socket;
		private InputStream fromHost;
		private OutputStream toHost;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private boolean firmwareAnswered;
		private long lastAnswer;
		private String description;

		Connection(BluetoothSocket socket) {
			super("BlueCheckReader");
			setDaemon(true);
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				fromHost = shadowOf(socket).getOutputStreamSink();
				toHost = shadowOf(socket).getInputStreamFeeder();
				long deadline = System.currentTimeMillis() + 30000;
				while (!socket.isConnected()) {
					if (System.currentTimeMillis() > deadline) return;
					Thread.sleep(10);
				}
				while (socket.isConnected()) {
					int n = fromHost.available();
					if (n > 0) {
						byte[] buf = new byte[n];
						received.write(buf, 0, fromHost.read(buf));
						parse();
					}
					act();
					Thread.sleep(10);
				}
			} catch (IOException | InterruptedException e) {
				// the host closed the connection
			}
		}

		/** Host packets: STX, command, length (1, 3 or 7 bytes, high byte first), body, XOR. */
		private void parse() throws IOException {
			byte[] b = received.toByteArray();
			int pos = 0;
			while (pos < b.length) {
				if (b[pos] != 0x02) {
					pos++;	// the host's ACKs and anything else between packets
					continue;
				}
				int lenSize, length;
				if (pos + 3 > b.length) break;
				if ((b[pos + 2] & 0xFF) != 0xFF) {
					lenSize = 1;
					length = b[pos + 2];
				} else {
					if (pos + 4 > b.length) break;
					lenSize = (b[pos + 3] & 0xFF) == 0xFF ? 7 : 3;
					if (pos + 2 + lenSize > b.length) break;
					length = 0;
					for (int i = lenSize == 3 ? 1 : 3; i < lenSize; i++) length = (length << 8) | (b[pos + 2 + i] & 0xFF);
				}
				int end = pos + 2 + lenSize + length;
				if (end >= b.length) break;
				byte crc = 0;
				for (int i = pos + 1; i < end; i++) crc ^= b[i];
				if (crc != b[end]) {
					pos++;
					continue;
				}
				int body = pos + 2 + lenSize;
				handle(b[pos + 1] & 0xFF, Arrays.copyOfRange(b, body + 3, end));
				pos = end + 1;
			}
			received.reset();
			received.write(b, pos, b.length - pos);
		}

		private void handle(int command, byte[] payload) throws IOException {
			if (command == CAPTURE_IMAGE_WITH_TEXT && missDescription) {
				missDescription = false;
				return;
			}
			toHost.write(0x06);
			switch (command) {
			case QUERY_CAPTURE_CONFIGURATION:
				send(QUERY_CAPTURE_CONFIGURATION, 0, 0, configuration);
				break;
			case QUERY_FIRMWARE_VERSION:
				send(QUERY_FIRMWARE_VERSION, 0, 0, firmware.getBytes("US-ASCII"));
				firmwareAnswered = true;
				break;
			case UPDATE_CAPTURE_CONFIGURATION:
				if (payload.length == configuration.length) configuration = payload;
				break;
			case CAPTURE_IMAGE_WITH_TEXT:
				int len = 0;
				while (len < payload.length && payload[len] != 0) len++;
				description = new String(payload, 0, len, "US-ASCII");
				break;
			case RESET_ALL:
				description = null;
				break;
			default:
				break;	// PING and the rest are only acknowledged
			}
			toHost.flush();
			lastAnswer = System.currentTimeMillis();
		}

		/** Carries out the caller's next action once the host is ready to take it. */
		private void act() throws IOException {
			Object[] action = actions.peek();
			if (action == null || System.currentTimeMillis() - lastAnswer < QUIET_MS) return;
			if (action[0].equals("async")) {
				if (!firmwareAnswered) return;
				byte[][] prints = (byte[][]) action[1];
				if (prints == null) send(CAPTURE_IMAGE, 1, (Integer) action[2], new byte[0]);
				int seq = 0;
				for (int i = 1; i < configuration.length && prints != null && seq < prints.length; i++) {
					if (configuration[i] == 1) {
						send(CAPTURE_IMAGE, seq + 1, 0, withMarker(prints[seq]));
						seq++;
					}
				}
			} else {
				if (description == null) return;
				if (action[0].equals("sync")) {
					send(CAPTURE_IMAGE_WITH_TEXT, 0, 0, withMarker((byte[]) action[1]));
				} else {
					send(CAPTURE_IMAGE_WITH_TEXT, 0, 9, new byte[0]);
				}
				description = null;
			}
			actions.poll();
		}

		private byte[] withMarker(byte[] wsq) {
			byte[] payload = new byte[wsq.length + 1];
			payload[0] = (byte) 0xFD;
			System.arraycopy(wsq, 0, payload, 1, wsq.length);
			return payload;
		}

		/**
		 * Reader packets: a long length is 0xFF and 2 bytes low first, or 0xFF 0xFF 0xFF and 4 bytes
		 * low first. What does not fit the first 3072-byte block follows in blocks, each led by STX
		 * and closed by its own XOR.
		 */
		private void send(int command, int sequence, int status, byte[] payload) throws IOException {
			int length = 3 + payload.length;
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			header.write(command);
			if (length < 128) {
				header.write(length);
			} else if (length < 0x8000 && (length & 0xFF) != 0xFF) {
				header.write(0xFF);
				header.write(length & 0xFF);
				header.write(length >> 8);
			} else {
				header.write(0xFF);
				header.write(0xFF);
				header.write(0xFF);
				for (int shift = 0; shift < 32; shift += 8) header.write((length >> shift) & 0xFF);
			}
			byte[] body = new byte[length];
			body[0] = (byte) sequence;
			body[1] = (byte) (sequence >> 8);
			body[2] = (byte) status;
			System.arraycopy(payload, 0, body, 3, payload.length);

			int lenSize = header.size() - 1;
			int first = lenSize + 1 + length > 3072 ? 3072 - (lenSize + 1) : length;
			byte[] h = header.toByteArray();
			toHost.write(0x02);
			toHost.write(h);
			toHost.write(body, 0, first);
			toHost.write(xor(h, 0, h.length) ^ xor(body, 0, first));
			for (int pos = first; pos < length; pos += 3072) {
				int n = Math.min(3072, length - pos);
				toHost.write(0x02);
				toHost.write(body, pos, n);
				toHost.write(xor(body, pos, n));
			}
			toHost.flush();
		}

		private int xor(byte[] b, int off, int len) {
			int x = 0;
			for (int i = off; i < off + len; i++) x ^= b[i] & 0xFF;
			return x;
		}
	}
}
