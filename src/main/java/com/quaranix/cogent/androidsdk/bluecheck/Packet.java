package com.quaranix.cogent.androidsdk.bluecheck;

/** Packet received from devices. */
final class Packet {

    /** Command ID. */
    final BlueCheck.Command command;

    /** Packet request sequence. */
    final byte sequence;

    /** Status indicator. */
    final byte status;

    /** Data. */
    final byte[] payload;

    Packet(final BlueCheck.Command command, final byte seq, final byte status, final byte[] payload) {
        this.command = command;
        // Single byte; handleFingerPacket compares it with the received finger count plus one.
        this.sequence = seq;
        this.status = status;
        this.payload = payload;
    }
}
