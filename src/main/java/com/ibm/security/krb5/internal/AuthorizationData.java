package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * RFC 4120 AuthorizationData: a sequence of entries.
 */
public class AuthorizationData {

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        throw new UnsupportedOperationException();
    }

    public AuthorizationData(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    public AuthorizationDataEntry[] getEntries() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
