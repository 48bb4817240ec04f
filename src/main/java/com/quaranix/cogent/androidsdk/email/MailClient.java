/*
 * Holds the connection settings shared by the mail clients and rejects a null or empty server at
 * construction, with the caller's paramName naming the field in the error message.
 */
package com.quaranix.cogent.androidsdk.email;

import com.quaranix.cogent.androidsdk.Strings;

abstract class MailClient {

    final String server;
    final String user;
    final String password;

    final int port;
    final int timeout;


    MailClient(final String server, final String user, final String password, final int port, final int timeout, final String paramName) {

        if(server == null || server.length() == 0) {
            throw new IllegalArgumentException(Strings.get("ERR_EMPTY", paramName));
        }

        this.server = server;
        this.user = user;
        this.password = password;
        this.port = port;
        this.timeout = timeout;
    }
}
