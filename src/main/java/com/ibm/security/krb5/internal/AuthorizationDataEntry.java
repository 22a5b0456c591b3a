package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One entry of RFC 4120 AuthorizationData: ad-type and ad-data.
 */
public class AuthorizationDataEntry {

    public int adType;
    public byte[] adData;

    public AuthorizationDataEntry(int adType, byte[] adData) {
        throw new UnsupportedOperationException();
    }

    public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
