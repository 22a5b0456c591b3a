/*
 * Encodes an authenticator as an [APPLICATION 2] SEQUENCE, with version 5 at [0] and the remaining
 * fields in tag order. crealm, cname, cusec and ctime are always written. The checksum, subkey,
 * sequence number and authorization data are written only when non-null, which is how those
 * optional fields are left out. The fields are public and stored as given.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ (RFC 4120 section 5.5.1, [APPLICATION 2]).
 */
public class Authenticator {

    public Realm crealm;
    public PrincipalName cname;
    public Checksum cksum;
    /**
     * The microsecond part of the client time, 0 to 999999 under RFC 4120; it is written at [4] as
     * given, with no range check.
     */
    public int cusec;
    public KerberosTime ctime;
    public EncryptionKey subKey;
    public Integer seqNumber;
    public AuthorizationData authorizationData;

    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 0, 5);
        body.write(Ticket.tag(1), crealm.asn1Encode());
        body.write(Ticket.tag(2), cname.asn1Encode());
        if (cksum != null) {
            body.write(Ticket.tag(3), cksum.asn1Encode());
        }
        Ticket.putInteger(body, 4, cusec);
        body.write(Ticket.tag(5), ctime.asn1Encode());
        if (subKey != null) {
            body.write(Ticket.tag(6), subKey.asn1Encode());
        }
        // The mask widens the int as unsigned, so a negative value such as -1 is written as
        // 4294967295 rather than as a negative INTEGER.
        if (seqNumber != null) {
            // seq-number is a UInt32
            Ticket.putInteger(body, 7, seqNumber & 0xffffffffL);
        }
        if (authorizationData != null) {
            body.write(Ticket.tag(8), authorizationData.asn1Encode());
        }
        return Ticket.sequence(body, 2);
    }
}
