package com.quaranix.cogent.androidsdk.bluecheck;

import java.util.List;

/**
 * Receiver for asynchronously captured fingers.
 */
public interface FingersReceiver {

    /** Notification that all configured fingers have been received. */
    void receiveFingers(List<Finger> lstFingers);

}
