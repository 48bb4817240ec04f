/*
 * Sends e-mail through a native method after checking arguments in Java: the constructor requires
 * a non-empty sender address on top of the server check done by MailClient, and each public Send
 * requires a non-empty recipient. Both public variants hand the stored server settings and sender
 * to the same native Send.
 */
package com.quaranix.cogent.androidsdk.email;

import com.quaranix.cogent.androidsdk.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Wrapper for the native SMTP API */
public final class SMTP extends MailClient {

    /** The logger used to debug activities related to SMTP */
    private final static Logger log = LoggerFactory.getLogger(SMTP.class);

    /**
     * Sender address, fixed for the client's lifetime and passed to every native call.
     */
    private final String from;


    /** Constructor. Validates the parameters */
    public SMTP(final String server, final String user, final String password, final int port, final int timeout, final String from) {
        super(server, user, password, port, timeout, "SMTP server");

        if(from == null || from.length() == 0) {
            throw new IllegalArgumentException(Strings.get("ERR_EMPTY", "FROM e-mail"));
        }

        this.from = from;

        log.info("Created SMTP client for '{}', from address '{}'", server, from);
    }


    public final void Send(String to, String subject, String text) throws Exception {

        // Only null or empty is rejected; the address format is not checked here.
        if(to == null || to.length() == 0) {
            throw new IllegalArgumentException(Strings.get("ERR_EMPTY", "TO e-mail"));
        }

        log.info("Sending e-mail to '{}'", to);

        // The plain variant passes null for both attachment arguments.
        Send(server, user, password, port, timeout, from, to, subject, text, null, null);
        log.info("E-mail sent");
    }

    public final void Send(String to, String subject, String text, String attName, byte[] attData) throws Exception {

        if(to == null || to.length() == 0) {
            throw new IllegalArgumentException(Strings.get("ERR_EMPTY", "TO e-mail"));
        } else if(attData == null || attData.length <= 0) {
            throw new IllegalArgumentException(Strings.get("ERR_EMAIL_ATT_EMPTY"));
        } else if(attName == null || attName.length() == 0) {
            throw new IllegalArgumentException(Strings.get("ERR_EMAIL_ATT_NM_EMPTY"));
        }

        log.info("Sending e-mail to '{}', att. '{}'", to, attName);

        Send(server, user, password, port, timeout, from, to, subject, text, attName, attData);
        log.info("E-mail with attachment sent");
    }


    private static native void Send(String server, String user, String password, int port, int timeout, String from, String to, String subject, String text,
                                    String attName, byte[] attData) throws Exception;
}
