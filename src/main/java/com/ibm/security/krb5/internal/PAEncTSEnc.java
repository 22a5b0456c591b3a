/*
 * Captures the current time once at construction and encodes it as the timestamp that
 * encrypted-timestamp pre-authentication sends.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * RFC 4120 PA-ENC-TS-ENC: the client's current time, for encrypted timestamp pre-authentication.
 */
public class PAEncTSEnc {

    public KerberosTime pATimeStamp;
    public Integer pAUSec;

    /** The current time. */
    public PAEncTSEnc() {
        pATimeStamp = new KerberosTime(true);
        // Taken from the same KerberosTime, so the seconds and the microseconds describe one
        // instant.
        pAUSec = pATimeStamp.getMicroSeconds();
    }

    /** PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1] Microseconds OPTIONAL }. */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        body.write(Ticket.tag(0), pATimeStamp.asn1Encode());
        // The field is optional; setting pAUSec to null leaves [1] out of the encoding.
        if (pAUSec != null) {
            Ticket.putInteger(body, 1, pAUSec);
        }
        return Ticket.sequence(body, -1);
    }
}
