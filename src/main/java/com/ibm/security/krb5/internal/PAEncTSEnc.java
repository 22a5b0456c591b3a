package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * RFC 4120 PA-ENC-TS-ENC: the client's current time, for encrypted timestamp pre-authentication.
 */
public class PAEncTSEnc {

    public KerberosTime pATimeStamp;
    public Integer pAUSec;

    /** The current time. */
    public PAEncTSEnc() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
