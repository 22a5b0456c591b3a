/*
 * Keeps the 32 KDC option bits of a request as booleans and encodes them through TicketFlags, so
 * both flag types share one BIT STRING layout.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TicketFlags;

import java.io.IOException;

/**
 * The KDC options of a request (RFC 4120 KDCOptions, a 32-bit KerberosFlags).
 */
public class KDCOptions {

    private final boolean[] bits = new boolean[32];

    public KDCOptions() {
    }

    /**
     * Bit numbers run from 0 to 31, and any other throws ArrayIndexOutOfBoundsException.
     */
    public boolean get(int bit) {
        return bits[bit];
    }

    /** A BIT STRING of four octets, coded as TicketFlags codes the same KerberosFlags. */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return new TicketFlags(bits).asn1Encode();
    }
}
