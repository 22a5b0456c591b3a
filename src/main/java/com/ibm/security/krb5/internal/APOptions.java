package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 APOptions, a 32-bit KerberosFlags).
 */
public class APOptions {

    public static final int USE_SESSION_KEY = 1;
    public static final int MUTUAL_REQUIRED = 2;

    public APOptions() {
    }

    /** Options with the given bit set. */
    public APOptions(int bit) {
        throw new UnsupportedOperationException();
    }

    public boolean get(int bit) {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
