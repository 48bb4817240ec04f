package com.quaranix.cogent.androidsdk.bluecheck;

import java.util.Arrays;

/**
 * Fingerprint received from a Blue Check device. If fingerprint image is
 * <code>null</code> that indicates that it has been canceled or is empty. If
 * the value is not <code>null</code>, it indicates that a finger has been
 * retrieved. The finger number may be 0 if the finger was requested without
 * sequence number. The image data is in compressed format which should be
 * treated as black box.
 */
public class Finger {

    /** Finger sequence number, 1...10, or 0 if not known. */
    public final short m_sNumber;
    /**
     * Fingerprint image, may be <code>null</code>. If not null - the finger is
     * available. The image is copied from the received data starting at
     * position 1.
     */
    public final byte m_anbWSQImage[];

    /**
     * Used for sync captures, so the number is 0.
     */
    Finger(final byte image[]) {
        this((short) 0, image);
    }

    Finger(final short n, final byte image[]) {
        m_sNumber = n;
        // The first payload byte is dropped. A null array, or one shorter than 2 bytes, gives a
        // null image. Example: a 5-byte payload yields a 4-byte image.
        if (image == null || image.length < 2) {
            m_anbWSQImage = null;
        } else {
            m_anbWSQImage = new byte[image.length - 1];
            System.arraycopy(image, 1, m_anbWSQImage, 0, m_anbWSQImage.length);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof Finger)) {
            return false;
        }
        final Finger i = (Finger) obj;
        // Equality compares the number and the image bytes; two null images are equal.
        if (i.m_sNumber != m_sNumber)
            return false;
        return Arrays.equals(i.m_anbWSQImage, m_anbWSQImage);
    }

    @Override
    public String toString() {
        if (m_anbWSQImage == null) {
            return String.format("Finger: %d, Image: NULL", m_sNumber);
        }
        return String.format(
                "Finger: %d, Image: %d (bytes)", m_sNumber, m_anbWSQImage.length);
    }
}
