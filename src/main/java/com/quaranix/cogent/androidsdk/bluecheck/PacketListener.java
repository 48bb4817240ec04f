/*
 * Callbacks through which the reader thread passes BlueCheck its packets, responses,
 * acknowledgements and busy signals.
 */
package com.quaranix.cogent.androidsdk.bluecheck;

import java.io.IOException;

interface PacketListener {
    boolean isActive();

    void onResponse();

    void onPacket(Packet packet) throws IOException;

    void sendAck() throws IOException;

    void onBusyStatus(boolean b);
}
