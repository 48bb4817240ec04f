package com.quaranix.cogent.androidsdk.email;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Wrapper for the native POP3 API */
public final class POP3 extends MailClient {

    /** The logger used to debug activities related to POP3 */
    private final static Logger log = LoggerFactory.getLogger(POP3.class);


    /** Constructor. Validates the parameters */
    public POP3(final String server, final String user, final String password, final int port, final int timeout) {
        super(server, user, password, port, timeout, "POP3 server");

        log.info("Created POP3 client for '{}', user '{}'", server, user);
    }

    /** Checks for a single message waiting on the server (if any). 
     *  Will return null if there's no new message waiting. */
    public final Message receive() throws Exception {
        log.info("Checking for messages");

        Message m = receive(server, user, password, port, timeout);

        if(m == null) {
            log.info("No new messages");
        } else {
            log.info("New message from '{}'", m.m_from);
        }

        return m;
    }

    private static native Message receive(String server, String user, String password, int port, int timeout) throws Exception;



    /** Message class represents the structure sent by the native layer containing a parsed 
     *  response of the server. Its fields are accessible without getters */
    public static class Message {

        /** The message source, sender e-mail address actually */
        public final String      m_from;

        /** The subject line */
        public final String      m_subject;

        /** Decoded message body */
        public final String      m_text;

        /** List of attachments, if any */
        public final List<Attachment> m_attachments;


        /** Private constructor used by the native layer */
        private Message(String text) {
            m_from = "";
            m_subject = "";
            m_text = text;
            m_attachments = new ArrayList<Attachment>();
        }


        /** Private constructor used by the native layer.
         *  Creates a new message for the specified address and subject line, using the contents
         *  of the passed-in message template (auxM) */
        private Message(String from, String subject, Message auxM) {
            m_from = from;
            m_subject = subject;
            m_text = auxM.m_text;
            m_attachments = auxM.m_attachments;
        }



        /** Defines a binary attachment; it adds itself to the enclosing message */
        public class Attachment {
            public final String      m_contentType;
            public final String      m_name;
            public final String      m_fileName;
            public final byte[]      m_data;

            /** Private constructor used by the native layer */
            private Attachment(final String contentType, final String name, final String fileName, final byte[] data) {
                log.debug("New attachment - '{}', type '{}', length {}", new Object[] {name, contentType, data.length});

                m_contentType = contentType;
                m_name = name;
                m_fileName = fileName;
                m_data = data;
                m_attachments.add(this);
            }
        }
    }
}
