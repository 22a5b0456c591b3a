/*
 * Holds an instant as milliseconds since the epoch, made from the clock, from a number, or by
 * parsing a DER GeneralizedTime. It converts to a Date and encodes back to a GeneralizedTime.
 * getMicroSeconds derives the microseconds value from the millisecond part of the instant.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * RFC 4120 KerberosTime (a GeneralizedTime in whole seconds), kept in milliseconds with the
 * microseconds that go beside it in a message.
 */
public class KerberosTime {

    private final long millis;

    /** The current time when now is true, else the epoch. */
    public KerberosTime(boolean now) {
        this(now ? System.currentTimeMillis() : 0L);
    }

    /** The time of the given milliseconds since the epoch. */
    public KerberosTime(long millis) {
        this.millis = millis;
    }

    public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_GeneralizedTime) {
            // Any tag other than GeneralizedTime is rejected before decoding.
            throw new Asn1Exception(Ticket.ASN1_BAD_ID);
        }
        millis = encoding.getGeneralizedTime().getTime();
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return millis;
    }

    /** The microseconds within the second. */
    public int getMicroSeconds() {
        // floorMod keeps the result non-negative for instants before the epoch. For example, 1500
        // ms gives 500 * 1000 = 500000, and -1 ms gives 999 * 1000 = 999000.
        return (int) Math.floorMod(millis, 1000L) * 1000;
    }

    public Date toDate() {
        return new Date(millis);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(toDate());
        return out.toByteArray();
    }
}
