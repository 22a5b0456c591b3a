/*
 * Keeps the 32 AP-REQ option bits as booleans, read from and written to a BIT STRING through the
 * TicketFlags helpers.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 APOptions, a 32-bit KerberosFlags).
 */
public class APOptions {

    public static final int MUTUAL_REQUIRED = 2;

    private final boolean[] bits = new boolean[32];

    public APOptions() {
    }

    /** Options with the given bit set. */
    public APOptions(int bit) {
        // The bit is an index from 0 to 31, for example MUTUAL_REQUIRED (2); any value outside
        // that range throws ArrayIndexOutOfBoundsException.
        bits[bit] = true;
    }

    /** Reads the BIT STRING of an AP-REQ. */
    APOptions(DerValue encoding) throws Asn1Exception, IOException {
        TicketFlags.readBits(encoding, bits);
    }

    public boolean get(int bit) {
        return bits[bit];
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return TicketFlags.encodeBits(bits);
    }
}
