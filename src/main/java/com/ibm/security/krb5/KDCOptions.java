package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The KDC options of a request (RFC 4120 KDCOptions, a 32-bit KerberosFlags).
 */
public class KDCOptions {

    public static final int FORWARDABLE = 1;
    public static final int FORWARDED = 2;
    public static final int PROXIABLE = 3;
    public static final int PROXY = 4;
    public static final int ALLOW_POSTDATE = 5;
    public static final int POSTDATED = 6;
    public static final int RENEWABLE = 8;
    public static final int RENEWABLE_OK = 27;
    public static final int ENC_TKT_IN_SKEY = 28;
    public static final int RENEW = 30;
    public static final int VALIDATE = 31;

    private final boolean[] bits = new boolean[32];

    public KDCOptions() {
    }

    public boolean get(int bit) {
        return bits[bit];
    }

    public void set(int bit, boolean value) {
        bits[bit] = value;
    }

    /** A BIT STRING of four octets; bit 0 is the top bit of the first. */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        byte[] octets = new byte[4];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                octets[i / 8] |= 0x80 >>> (i % 8);
            }
        }
        DerOutputStream out = new DerOutputStream();
        out.putBitString(octets);
        return out.toByteArray();
    }
}
