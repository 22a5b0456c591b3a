/*
 * Groups a ticket, its client and server names, its session key and its end time as one unchanging
 * set of references; nothing is checked or copied, so null values are accepted and returned as
 * given.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

/**
 * A ticket with its session key and what the KDC said of it.
 */
public class Credentials {

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final KerberosTime endTime;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
            KerberosTime endTime) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.endTime = endTime;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    /**
     * The same EncryptionKey object that was passed in, shared with whoever built these
     * credentials.
     */
    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }
}
