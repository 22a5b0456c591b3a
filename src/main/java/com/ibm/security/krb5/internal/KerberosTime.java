package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * RFC 4120 KerberosTime (a GeneralizedTime in whole seconds), kept in milliseconds with the
 * microseconds that go beside it in a message.
 */
public class KerberosTime {

    /** The current time when now is true, else the epoch. */
    public KerberosTime(boolean now) {
        throw new UnsupportedOperationException();
    }

    /** The time of the given milliseconds since the epoch. */
    public KerberosTime(long millis) {
        throw new UnsupportedOperationException();
    }

    public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        throw new UnsupportedOperationException();
    }

    /** The microseconds within the second. */
    public int getMicroSeconds() {
        throw new UnsupportedOperationException();
    }

    public Date toDate() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
