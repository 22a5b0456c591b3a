package com.ibm.security.krb5;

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

    public KDCOptions() {
    }

    public boolean get(int bit) {
        throw new UnsupportedOperationException();
    }

    public void set(int bit, boolean value) {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
