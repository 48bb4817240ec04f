package com.quaranix.cogent.androidsdk.bluecheck;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quaranix.cogent.androidsdk.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Blue check device engine. */
public class BlueCheck {

    private static final Logger logger = LoggerFactory.getLogger(BlueCheck.class);

    /** Maximum description length one can supply. */
    public static final int MAX_DESCRIPTON_LENGTH = 16;

    /** Amount of fingers an array to configure a device should contain. */
    public static final int TOTAL_CONFIGURATION_FINGERS = 10;

    /** Max amount of fingers that can be turned on for capture. */
    public static final int MAX_CAPTURE_FINGERS = 2;

    private final AtomicBoolean m_stopRequested;
    private final AtomicBoolean m_deviceBusy;
    private final List<Packet> m_pendingPackets;
    private final List<Finger> m_receivedFingers;
    private final BluetoothDevice device;
    private final boolean slowDevice;
    /**
     * Only onBusyStatus updates this. sendAndWait compares it across its sleep to decide whether
     * to resend.
     */
    private long lastResponseTime;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread processingThread;
    private Thread readerThread;
    private String m_firmwareVersion;
    private boolean expectingResponse;
    /**
     * Counts ACK/response signals while expectingResponse is set. Slow devices start at 1, so no
     * ACK is awaited from them.
     */
    private int m_exptRespCount;
    /**
     * Bit i set means finger i+1 (array index i) is enabled for capture, and m_fingerCaptureCount
     * holds the number of set bits. Both come from the device reply in queryCaptureConfiguration.
     */
    private short m_fingerConfigMask;
    private short m_fingerCaptureCount;
    private FingersReceiver asyncReceiver;
    private String m_sParamDesc;
    private Finger m_syncFinger;
    private boolean descriptionSent;
    private boolean m_reset;

    /** Creates an engine for the given device. */
    public BlueCheck(final BluetoothDevice device, final boolean slowDevice) {
        if (device == null)
            throw new IllegalArgumentException(Strings.get("ERR_NULL_PTR_ARG"));
        this.m_stopRequested = new AtomicBoolean(false);
        this.m_deviceBusy = new AtomicBoolean(false);
        this.m_pendingPackets = new Vector<Packet>();
        this.m_receivedFingers = new Vector<Finger>();
        this.device = device;
        this.slowDevice = slowDevice;
    }

    /** Closes the connection. if needed. */
    private void closeConnection() {
        // Also resets per-connection state so the next connect starts fresh. A null firmware
        // version makes connect query it again, and any partial finger set is dropped.
        try {
            // doing it this way, so if closing the socket throws, the other -
            // objects will be cleaned properly too.
            if (inputStream != null)
                inputStream.close();
        } catch (final IOException e) {
            logger.error("Error closing input stream", e);
        } finally {
            inputStream = null;
        }
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (final IOException e) {
            logger.error("Error closing output stream", e);
        } finally {
            outputStream = null;
        }
        try {
            if (socket != null)
                socket.close();
        } catch (final IOException e) {
            logger.error("Error closing socket", e);
        } finally {
            socket = null;
        }
        // The reader is joined only after the socket is closed, so a read blocked on the stream
        // can end and the join can return.
        if (readerThread != null) {
            joinThread(readerThread);
            readerThread = null;
        }
        expectingResponse = false;
        m_exptRespCount = 0;
        m_pendingPackets.clear();
        m_receivedFingers.clear();
        m_firmwareVersion = null;
    }

    /**
     * Attempts to connect bluetooth device as socket.
     * 
     * @return <code>true</code> if connection has been established.
     */
    private boolean connect() {
        boolean result = true;
        UUID uuid;
        logger.info("Attempting connection");
        // RFCOMM socket to the service record identified by this UUID.
        uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        try {
            socket = this.device.createRfcommSocketToServiceRecord(uuid);
        } catch (final IOException e) {
            socket = null;
            logger.error("Error creating socket", e);
            return false;
        }
        try {
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // input thread
            {
                // Listener callbacks run on the reader thread. Shared state is guarded by
                // synchronizing on device.
                final BlueCheckReceiver r = new BlueCheckReceiver(inputStream, new PacketListener() {

                    public final boolean isActive() {
                        return !m_stopRequested.get();
                    }

                    public final void onResponse() {
                        // Responses are counted only while a sendAndWait is waiting. Signals
                        // arriving outside a wait are ignored.
                        synchronized (device) {
                            if (expectingResponse)
                                m_exptRespCount++;
                        }
                    }

                    public final void onPacket(final Packet packet) throws IOException {
                        synchronized (device) {
                            // Capture packets arriving with no sync description sent and no async
                            // receiver are dropped here, so they never reach the processing
                            // thread.
                            if ((packet.command == Command.CAPTURE_IMAGE || packet.command == Command.CAPTURE_IMAGE_WITH_TEXT)
                                    && !descriptionSent && asyncReceiver == null) {
                                // no capture has been requested, drop the finger packet
                            } else {
                                // deal on the processing thread
                                m_pendingPackets.add(packet);
                            }
                        }
                    }

                    public final void sendAck() throws IOException {
                        BlueCheck.this.sendAck();
                    }

                    public final void onBusyStatus(final boolean b) {
                        m_deviceBusy.set(b);
                        lastResponseTime = System.currentTimeMillis();
                    }

                });
                readerThread = new Thread(r);
                readerThread.start();
                // No command is sent until the reader runs. Otherwise the first response could be
                // missed and sendAndWait would time out. A reader that has already ended leaves
                // the queries below to fail.
                while (!r.isRunning() && readerThread.isAlive()) {
                    Thread.sleep(200);
                }
            }

            // populate finger configuration
            if (!m_stopRequested.get())
                queryCaptureConfiguration();

            // query device firmware version
            if (slowDevice)
                Thread.sleep(3000);
            // The reply is only queued here; handleFirmwareVersionPacket sets the field when the
            // processing loop drains the queue. Slow devices get a 3 s pause first, and a resend
            // after 1.3 s if no busy status arrived.
            if (m_firmwareVersion == null && !m_stopRequested.get()) {
                logger.info("Querying firmware version");
                sendAndWait(1,
                        buildPacket(Command.QUERY_FIRMWARE_VERSION, 0, (byte) 0, null),
                        slowDevice);
            }
            logger.info("Connected");
        } catch (final Exception e) {
            // Any failure, including one from the queries, closes everything so the processing
            // loop retries from a clean state.
            logger.error("Error connecting", e);
            closeConnection();
            result = false;
        }
        return result;
    }

    /**
     * Builds a raw data array suitable for transmission to a device. The
     * generated packet only has room for less than 2^30 bytes of payload
     * size.
     */
    private static byte[] buildPacket(final Command command, final int sequence, final byte status,
            final byte[] payload) {
        // lengthSize - size of length field. We want to use as little space as
        // possible
        // STX + CMD + (1|3|7 bytes len) + 2 bytes sequence + 1 byte status
        // + payload + 1 byte xor checksum
        int pos = 0, length_size, total_size, length = 3 + (payload == null ? 0 : payload.length);
        // Lengths below 128 fit one byte. Larger ones are marked by one or three 0xFF bytes
        // followed by a 2- or 4-byte big-endian value, e.g. length 300 encodes as FF 01 2C.
        if (length < 128)
            length_size = 1;
        else if (length < (1 << 15))
            length_size = 3;
        else if (length < (1 << 30))
            length_size = 7;
        else
            throw new IllegalArgumentException(String.format("Packet payload is too big %d.",
                    payload.length));

        total_size = 1 + 1 + length_size + length + 1;
        final byte[] packet = new byte[total_size];

        // construct packet
        packet[pos++] = 0x02; // STX
        packet[pos++] = command.code;
        if (length_size == 1) {
            packet[pos++] = (byte) (0x7F & length); // mask to be sure
        } else if (length_size == 3) {
            packet[pos++] = (byte) 0xFF;
            packet[pos++] = (byte) (0xFF & (length >> 8));
            packet[pos++] = (byte) (0xFF & length);
        } else {
            packet[pos++] = (byte) 0xFF;
            packet[pos++] = (byte) 0xFF;
            packet[pos++] = (byte) 0xFF;
            packet[pos++] = (byte) (0xFF & (length >> 24));
            packet[pos++] = (byte) (0xFF & (length >> 16));
            packet[pos++] = (byte) (0xFF & (length >> 8));
            packet[pos++] = (byte) (0xFF & length);
        }
        // The sequence goes low byte first, unlike the length field.
        packet[pos++] = (byte) (0xFF & sequence);
        packet[pos++] = (byte) (0xFF & (sequence >> 8));
        packet[pos++] = status;
        // An empty payload array gives length 3 and copies nothing, the same as null.
        if (length > 3) {
            System.arraycopy(payload, 0, packet, pos, payload.length);
            pos += payload.length;
        }
        // get checksum
        byte crc;
        // XOR of every byte from the command through the payload; STX is excluded.
        crc = packet[1]; // not STX
        for (int j = 2; j < pos; j++) {
            crc = (byte) ((0xFF & crc) ^ (0xFF & packet[j]));
        }
        packet[pos++] = crc;

        return packet;
    }

    /**
     * Gets current BlueCheck fingers capture configuration transmitted from
     * device on connect.
     * 
     * @return Array of size <code>TOTAL_CONFIGURATION_FINGERS</code> where each
     *         element indicates if given finger is turned on for capture.
     */
    public boolean[] getFingerCaptureConfiguration() {
        // All false when the device reported no enabled fingers. Example: mask 0x41 gives true at
        // indexes 0 and 6.
        int i;
        final boolean enabledFingers[] = new boolean[TOTAL_CONFIGURATION_FINGERS];
        if (m_fingerCaptureCount != 0) {
            for (i = 0; i < TOTAL_CONFIGURATION_FINGERS; i++)
                if (((m_fingerConfigMask >> i) & 1) == 1)
                    enabledFingers[i] = true;
        }
        return enabledFingers;
    }

    /**
     * Returns last received finger for synchronous capture. It will be
     * <code>null</code> if no capture happened yet.
     */
    public Finger getSynchronousFinger() {
        // A Finger with a null image means the capture was canceled.
        synchronized (this.device) {
            return m_syncFinger;
        }
    }

    /** @return device firmware version. */
    public String getFirmwareVersion() {
        synchronized (this.device) {
            return m_firmwareVersion;
        }
    }

    /** @return <code>true</code> if connected to a device. */
    public boolean isConnected() {
        synchronized (this.device) {
            return socket != null && inputStream != null && outputStream != null;
        }
    }

    /** @return <code>true</code> if currently processing on the monitor thread. */
    public boolean isStarted() {
        return processingThread != null && processingThread.isAlive();
    }

    /** @return <code>true</code> is set in synchronous mode. */
    private boolean isSynchronousMode() {
        // Sync mode lasts from setSynchronousCapture until the capture is answered, canceled or
        // reset. Setting a receiver meanwhile also ends it.
        return asyncReceiver == null && m_sParamDesc != null;
    }

    /** Pings the device. */
    private boolean ping() throws InterruptedException {
        // Only an ACK is awaited. On a slow device the count starts at 1, so this returns at the
        // first check without one. A false result makes the loop close the connection.
        boolean r = false;
        logger.debug("ping");
        final byte pkt[] = buildPacket(Command.PING, 0, (byte) 0, null);
        try {
            sendAndWait(0, pkt, false);
            r = true;
        } catch (final IOException e) {
            logger.warn("ping failed", e);
        }
        return r;
    }

    private void handleFingerPacket(final Packet packet) {
        // Runs on the processing thread. The cancel status is checked before the sync and async
        // paths, so it ends either kind of capture.
        Finger finger = null;
        logger.info("Finger packet received");
        if (asyncReceiver == null && !descriptionSent) {
            logger.warn("Async receive and no receiver has been set. Ignoring");
        } else if (!isSynchronousMode() && m_fingerCaptureCount == 0) {
            logger.warn("No fingers to capture per finger capture configuration. Ignoring");
        } else if (packet.status == 9) {
            logger.info("Finger capture canceled");
            m_receivedFingers.clear();
            m_syncFinger = new Finger(null);
            clearSynchronousCapture();
        } else if (descriptionSent) {
            finger = (packet.command == Command.CAPTURE_IMAGE || packet.command == Command.CAPTURE_IMAGE_WITH_TEXT)
                    && (packet.status != 0 || packet.payload.length > 2)
                    && packet.payload.length > 0 && packet.payload[0] == (byte) 0xFD
                    ? new Finger(packet.payload)
                    : null;
            m_syncFinger = finger;
            logger.info("Got sync: {}", m_syncFinger);
            clearSynchronousCapture();
        } else {
            int i;
            short f_no; // 1-10, 0 if none
            // Reached only with an async receiver set. f_no becomes the 1-based number of the next
            // enabled finger not yet received; e.g. mask 0x41 with one finger received gives 7.
            int remaining = m_receivedFingers.size();

            // finger capture
            for (i = 0, f_no = 0; i < TOTAL_CONFIGURATION_FINGERS; i++) {
                if (((m_fingerConfigMask >> i) & 1) == 1) {
                    if (remaining == 0) {
                        f_no = (short) (i + 1);
                        break;
                    } else {
                        remaining--;
                    }
                }
            }
            // Fingers must arrive with sequence 1, 2, ... in order. The first mismatch drops the
            // whole partial set, so the next set starts over.
            final int seq = m_receivedFingers.size() + 1;
            // Finger detection. Finger captures are per finger,
            // as soon as a finger is expected it has to come.
            if ((packet.command == Command.CAPTURE_IMAGE || packet.command == Command.CAPTURE_IMAGE_WITH_TEXT)
                    && packet.sequence == seq
                    && (packet.status != 0 || packet.payload.length > 2)
                    && packet.payload.length > 0 && packet.payload[0] == (byte) 0xFD) {
                finger = new Finger(f_no, packet.payload);
            }
            if (finger == null) {
                logger.warn("Got async finger {} that is out of order or corrupted. Ignoring", f_no);
                m_receivedFingers.clear();
            } else {
                logger.info("Got async: {}", finger);
                // Duplicates are detected by Finger.equals, which compares number and image bytes.
                if (m_receivedFingers.contains(finger)) {
                    logger.warn("Finger has already been previously received. Ignoring");
                } else {
                    m_receivedFingers.add(finger);
                    if (m_receivedFingers.size() == m_fingerCaptureCount) {
                        logger.info("All fingers received. Notifying.");
                        // The receiver gets the live list, which is cleared right after the call
                        // returns; it has to copy anything it keeps.
                        this.asyncReceiver.receiveFingers(m_receivedFingers);
                        m_receivedFingers.clear();
                    }
                }
            }

        }

    }

    private void handleFirmwareVersionPacket(final Packet packet) {
        StringBuilder sb;
        String version;
        // Zero bytes are skipped and each other byte becomes one char. An empty result, or a
        // packet of another command, stores null.
        if (packet.command != Command.QUERY_FIRMWARE_VERSION) {
            version = null;
        } else {
            sb = new StringBuilder();
            for (int i = 0; i < packet.payload.length; i++)
                if (packet.payload[i] != 0)
                    sb.append((char) packet.payload[i]);
            version = sb.length() > 0 ? sb.toString() : null;
        }
        m_firmwareVersion = version;
        logger.info("Received device firmware version: '{}'", m_firmwareVersion);
    }

    /** Queries device for its fingers capture configuration. */
    private synchronized void queryCaptureConfiguration() throws IOException, InterruptedException {
        logger.info("Querying finger capture configuration");
        // The reply is the newest configuration packet in the list, as an earlier query's reply
        // may still stand before it, and it is left there. The processing loop later discards
        // it, since its switch has no case for this command.
        sendAndWait(1, buildPacket(Command.QUERY_CAPTURE_CONFIGURATION, 0, (byte) 0, null), false);
        Packet reply = null;
        synchronized (device) {
            for (final Packet pkt : m_pendingPackets)
                if (pkt.command == Command.QUERY_CAPTURE_CONFIGURATION)
                    reply = pkt;
        }
        final byte payload[] = reply.payload;

        // Layout matches setFingerCaptureConfiguration: byte 0 is ignored, and bytes 1..10 flag
        // fingers 1..10, with only the value 1 counting as on. Example: flags at bytes 1 and 7
        // give mask 0x41, count 2.
        if (payload.length != TOTAL_CONFIGURATION_FINGERS + 1) {
            throw new IOException("Invalid configuration packet.");
        } else {
            m_fingerConfigMask = m_fingerCaptureCount = 0;
            for (int i = 1; i < payload.length; i++) {
                if (payload[i] == 1) {
                    m_fingerConfigMask |= 1 << (i - 1);
                    m_fingerCaptureCount++;
                }
            }
        }
        logger.info(
                "Total fingers captured: {}, configuration: {}", m_fingerCaptureCount,
                String.format("%02X", m_fingerConfigMask));
    }

    /**
     * Requests a reset from device. It is sent by the processing thread.
     */
    public void reset() {
        // The RESET_ALL packet is sent later by the processing thread. A pending sync capture is
        // dropped at once, so its description is not sent.
        synchronized (device) {
            if (isSynchronousMode()) {
                clearSynchronousCapture();
                m_syncFinger = null;
            }
            m_reset = true;
        }
    }

    /** Sends the <code>ACK</code> signal. */
    final void sendAck() throws IOException {
        // Held under the device lock so the single ACK byte can't be interleaved into a packet
        // that sendAndWait is writing.
        synchronized (device) {
            outputStream.write(6); // ACK
            outputStream.flush();
        }
    }

    /** Sends the regular packet waiting for either <code>ACK</code> or timeout. */
    private void sendPacket(final byte[] packet)
            throws IOException, InterruptedException {
        sendAndWait(0, packet, false);
    }

    /**
     * Writes a packet to output stream and waits until the expected number of
     * responses has been queued and a signal has been received. If waiting for
     * an answer times out an <code>IOException</code> will be thrown.
     * 
     * @param resendAfterWait
     *            Indicates that the packet should be resent after 1300ms sleep
     *            if no busy status has been received in the meantime.
     */
    private synchronized void sendAndWait(int responses, final byte[] packet, final boolean resendAfterWait)
            throws IOException, InterruptedException {
        // Success needs both an ACK/response signal counted by the reader and `responses` more
        // queued packets than were pending at send time. Every other outcome, including a stop
        // request, ends in IOException.
        int r, s, t;
        long start, lastTime;
        logger.debug("Sending packet. Expected responses count: {}", responses);
        logger.debug("Current received count: {}", m_pendingPackets.size());

        // probe
        if (readerThread == null || !readerThread.isAlive())
            socket.close();
        // Taken before sending, so a busy status arriving during the 1.3 s sleep suppresses the
        // resend.
        lastTime = lastResponseTime;
        synchronized (device) {
            outputStream.write(packet);
            outputStream.flush();
            // remember current responses count
            expectingResponse = true;
            m_exptRespCount = slowDevice ? 1 : 0; // read ack
            s = m_pendingPackets.size();
            r = s + responses;
        }

        if (resendAfterWait) {
            Thread.sleep(1300);
            if (lastTime == lastResponseTime) {
                logger.debug("Re-sending");
                synchronized (device) {
                    outputStream.write(packet);
                    outputStream.flush();
                }
            }
        }

        // wait for either response(s),ack or busy signals.
        t = 0;
        // Polls every 800 ms. t counts consecutive polls with no new packet, so ten quiet polls
        // (about 8 s) end the wait. Each new packet resets t, and a poll that sees new packets
        // ends the wait once more than 7 s have passed.
        start = System.currentTimeMillis();
        while (t < 10 && !m_stopRequested.get()) {
            synchronized (device) {
                if (m_exptRespCount > 0 && m_pendingPackets.size() >= r) {
                    expectingResponse = false;
                    break;
                } else if (s == m_pendingPackets.size()) {
                    t++;
                } else {
                    logger.debug("Resetting to {}", m_pendingPackets.size());
                    s = m_pendingPackets.size();
                    t = 0;
                }
            }
            if (t == 0 && System.currentTimeMillis() - start > 7000) {
                break;
            }
            Thread.sleep(800);
        }
        synchronized (device) {
            // Still set means the success break never ran: the device went quiet, the cap was
            // reached, or a stop was requested.
            if (expectingResponse) {
                final String msg = String.format(
                        "Timeout waiting for data (%d/%d/%d/%d).",
                        m_exptRespCount, m_pendingPackets.size(), s, t);
                expectingResponse = false;
                throw new IOException(msg);
            }
        }
    }

    /**
     * Sets capture configuration. At least one finger has to be enabled.
     * 
     * @param enabledFingers
     *            Array of size <code>TOTAL_CONFIGURATION_FINGERS</code> where
     *            each element indicates if given finger should be turned on for
     *            capture. It can have only <code>MAX_CAPTURE_FINGERS</code>
     *            elements turned on.
     */
    public void setFingerCaptureConfiguration(final boolean[] enabledFingers)
            throws Exception {
        // Exactly 10 entries with 1 to MAX_CAPTURE_FINGERS of them on. Anything else is rejected
        // before anything is sent.
        if (enabledFingers == null || enabledFingers.length != TOTAL_CONFIGURATION_FINGERS)
            throw new IllegalArgumentException(Strings.get("ERR_BC_INV_CAPTURE_CFG"));
        final byte cfg[] = new byte[TOTAL_CONFIGURATION_FINGERS + 1];
        int i, cnt;
        for (i = 0, cnt = 0; i < TOTAL_CONFIGURATION_FINGERS; i++) {
            if (enabledFingers[i]) {
                cfg[i + 1] = 1;
                cnt++;
            }
        }
        if (cnt == 0 || cnt > MAX_CAPTURE_FINGERS)
            throw new IllegalArgumentException(Strings.get("ERR_BC_INV_CAPTURE_CFG"));

        // Finger i goes at payload byte i+1; byte 0 stays 0.
        final byte[] buf = buildPacket(
                Command.UPDATE_CAPTURE_CONFIGURATION, 2, (byte) 0, cfg);
        // The configuration is then read back, so the mask and count reflect what the device
        // stored, not the request.
        this.sendPacket(buf);
        // read back the configuration saved on device
        queryCaptureConfiguration();
    }

    /**
     * Sets the receiver for asynchronously captured fingers.
     * 
     * @param receiver
     *            Fingers receiver.
     */
    public void setAsynchronousMode(final FingersReceiver receiver) {
        // A non-null receiver ends sync mode. With null, finger packets are dropped unless a sync
        // description was sent.
        synchronized (device) {
            this.asyncReceiver = receiver;
        }
    }

    /**
     * Does nothing while a processing thread exists; stop clears it so start can run again. The
     * thread owns the connection: it connects, pings, sends resets and descriptions, and handles
     * queued packets.
     */
    public void start() {
        if (this.processingThread == null) {
            m_reset = false;
            m_stopRequested.set(false);
            this.processingThread = new Thread(new Runnable() {

                public void run() {
                    List<Packet> readPackets;
                    long idleWait, lastPingTime;
                    logger.info("Processing thread started");

                    idleWait = lastPingTime = 0;
                    try {
                        while (!m_stopRequested.get()) {
                            // connect if necessary
                            if (socket == null) {
                                // Connection failures retry every 3 s until stop is requested.
                                if (!connect()) {
                                    if (!m_stopRequested.get())
                                        Thread.sleep(3000);
                                    continue;
                                }
                            }
                            if (m_stopRequested.get())
                                break;

                            // No ping is sent while the device reports busy. A failed ping closes
                            // the connection, so the next pass reconnects.
                            if (System.currentTimeMillis() + idleWait - lastPingTime > 5000) {
                                idleWait = 0;
                                if (m_deviceBusy.get())
                                    idleWait = 15000;
                                else if (!ping()) {
                                    logger.warn("Ping failed. Closing connection");
                                    closeConnection();
                                    continue;
                                } else
                                    lastPingTime = System.currentTimeMillis();
                            }
                            if (m_stopRequested.get())
                                break;

                            // The flag is cleared even if sending fails, so a reset is tried once.
                            if (m_reset) {
                                final byte[] buf = buildPacket(Command.RESET_ALL, 0, (byte) 0, null);
                                try {
                                    sendAndWait(0, buf, false);
                                } catch (final Exception e) {
                                    logger.error("Error sending reset packet", e);
                                }
                                m_reset = false;
                            }

                            // The description goes out as its bytes plus a trailing zero, with
                            // status 2. descriptionSent is set only after sendAndWait returns, so
                            // a description the device does not acknowledge is sent again on the
                            // next pass.
                            if (m_sParamDesc != null && !descriptionSent) {
                                final byte text[] = m_sParamDesc.getBytes();
                                byte[] payload = new byte[text.length + 1];
                                System.arraycopy(text, 0, payload, 0, text.length);
                                payload[payload.length - 1] = 0;
                                final byte buf[] = buildPacket(
                                        Command.CAPTURE_IMAGE_WITH_TEXT,
                                        0, (byte) 2, payload);
                                try {
                                    sendAndWait(0, buf, false);
                                    descriptionSent = true;
                                } catch (final IOException e) {
                                    logger.error("Error sending capture description", e);
                                }
                            }
                            // Copy and clear under the lock, then handle outside it, so the reader
                            // can keep queuing. The engine's own lock waits for another thread's
                            // exchange, which counts and reads its replies in the list.
                            synchronized (BlueCheck.this) {
                                synchronized (device) {
                                    readPackets = new Vector<Packet>(m_pendingPackets);
                                    m_pendingPackets.clear();
                                }
                            }
                            for (final Packet pkt : readPackets) {
                                // Packets of other commands, such as configuration replies, are
                                // dropped here.
                                switch (pkt.command) {
                                case QUERY_FIRMWARE_VERSION:
                                    handleFirmwareVersionPacket(pkt);
                                    break;
                                case CAPTURE_IMAGE:
                                case CAPTURE_IMAGE_WITH_TEXT:
                                    handleFingerPacket(pkt);
                                    break;
                                }
                            }
                            readPackets.clear();

                            Thread.sleep(500);
                        } // end while started loop
                    } catch (final InterruptedException e) {
                        logger.info("Processing thread interrupted.");
                    } catch (final Exception e) {
                        logger.error("Error in BlueCheck processing thread", e);
                    }
                    logger.info("Processing thread exiting");
                    // Runs on every exit, so a stop or an error always leaves the connection
                    // closed.
                    closeConnection();
                } // end run
            });
            this.processingThread.start();
        }
    }

    /**
     * Sets up device for synchronous capture of one finger.
     * 
     * @param description
     *            Finger description.
     */
    public void setSynchronousCapture(final String description) {
        // Length counts chars and must be 1..MAX_DESCRIPTON_LENGTH.
        if (description == null || description.length() == 0)
            throw new IllegalArgumentException(Strings.get("ERR_EMPTY", "description"));
        else if (description.length() > MAX_DESCRIPTON_LENGTH)
            throw new IllegalArgumentException(Strings.get("ERR_BC_INV_FINGER_DESC", description));
        // Clearing the receiver switches to sync mode. The processing thread sends the description
        // on its next pass.
        synchronized (device) {
            asyncReceiver = null;
            m_syncFinger = null;
            m_sParamDesc = description;
        }
    }

    /**
     * Terminates the processing thread.
     */
    public void stop() {
        if (this.processingThread != null) {
            // The flag goes first so loops and waits exit. Closing the socket ends a blocked read;
            // then the thread is interrupted and joined.
            m_stopRequested.set(true);
            synchronized (this.device) {
                if (socket != null)
                    try {
                        socket.close();
                    } catch (final IOException e) {
                        logger.error("Error closing socket by stop request", e);
                    }
            }
            joinThread(this.processingThread);
            this.processingThread = null;
        }
    }

    /** Marks end of synchronous capture. */
    private void clearSynchronousCapture() {
        // In async mode this does nothing.
        if (isSynchronousMode()) {
            m_sParamDesc = null;
            descriptionSent = false;
        }
    }

    /** Interrupts a thread and waits for it to finish. */
    private static void joinThread(final Thread t) {
        if (t != null) {
            t.interrupt();
            // An interrupt of the calling thread doesn't end the wait; it is swallowed and the
            // join repeated.
            while (true) {
                try {
                    t.join();
                    return;
                } catch (final InterruptedException e) {
                    // keep waiting
                }
            }
        }
    }

    /** Command identifier. */
    enum Command {

        RESET_ALL((byte) 0x00),
        QUERY_FIRMWARE_VERSION((byte) 0x01),
        CAPTURE_IMAGE((byte) 96),
        CAPTURE_IMAGE_WITH_TEXT((byte) 97),
        QUERY_SERIAL_NUMBER((byte) 0x66),
        UPDATE_CAPTURE_CONFIGURATION((byte) 0x72),
        QUERY_CAPTURE_CONFIGURATION((byte) 0x73),
        DISPLAY_X((byte) 0x74),
        DISPLAY((byte) 0x75),
        SET_CAPTURE_QUERY((byte) 0x76),
        SET_CAPTURE_DOWNLOAD((byte) 0x78),
        SET_CAPTURE_DELETE((byte) 0x79),
        LIVE_CAPTURE((byte) 0x81),
        DOWNLOAD_SETS((byte) 0x82),
        DOWNLOAD_CANCEL((byte) 0x83),
        PING((byte) 0x89),
        DISPLAY_TEXT((byte) 0x93),
        QUEUE_RESEND((byte) 0x94),
        QUEUE_DELETE((byte) 0x95),
        DEVICE_BEEP((byte) 0x96),
        QUERY_VERSION((byte) 0x97),
        DEVICE_OFF((byte) 0x99),
        UPDATE_MAX_SETS((byte) 0xA2),
        POWER_DOWN((byte) 0xB0);

        private final byte code;

        Command(final byte code) {
            this.code = code;
        }

        /**
         * Transforms byte value into com.quaranix.cogent.androidsdk.bluecheck.Command.
         */
        static Command fromCode(final byte code) {
            // Unknown codes give null. Codes must stay unique for this lookup to be unambiguous.
            for (final Command t : values())
                if (t.code == code)
                    return t;
            return null;
        }
    }
}
