/*
 * Gathers the fields of one cached credential as public, mutable fields; the cache writer reads
 * them directly and treats null times, flags, addresses, authorization data and tickets as absent.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential of a credentials cache.
 */
public class Credential {

    public PrincipalName clientName;
    public PrincipalName serverName;
    /**
     * Taken from serverName in the constructor and not kept in step if serverName is later
     * replaced.
     */
    public Realm serverRealm;
    public EncryptionKey key;
    public KerberosTime authTime;
    public KerberosTime endTime;
    public KerberosTime renewTill;
    public KerberosTime startTime;
    public boolean isEncInSKey;
    public TicketFlags flags;
    public HostAddresses clientAddresses;
    public AuthorizationData authorizationData;
    public Ticket ticket;
    public Ticket secondTicket;

    /**
     * serverName must not be null, since its realm is read here; the times come as auth, end,
     * renew, start, unlike the writer's auth, start, end, renew order, so arguments are easy to
     * swap.
     */
    public Credential(PrincipalName clientName, PrincipalName serverName, EncryptionKey key,
            KerberosTime authTime, KerberosTime endTime, KerberosTime renewTill, KerberosTime startTime,
            boolean isEncInSKey, TicketFlags flags, HostAddresses clientAddresses,
            AuthorizationData authorizationData, Ticket ticket, Ticket secondTicket) {
        this.clientName = clientName;
        this.serverName = serverName;
        this.serverRealm = serverName.getRealm();
        this.key = key;
        this.authTime = authTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.startTime = startTime;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.clientAddresses = clientAddresses;
        this.authorizationData = authorizationData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }
}
