package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * RFC 4120 PA-DATA: a pre-authentication type and its value.
 */
public class PAData {

    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    /** The salt and the string-to-key parameters a KDC names for an etype. */
    public static class SaltAndParams {
        public final String salt;
        public final byte[] params;

        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }

    public PAData(int type, byte[] value) {
        throw new UnsupportedOperationException();
    }

    public PAData(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    public int getType() {
        throw new UnsupportedOperationException();
    }

    public byte[] getValue() {
        throw new UnsupportedOperationException();
    }

    /** The salt and parameters of the etype in the PA-ETYPE-INFO2 (or PA-ETYPE-INFO) among the
     * given PA-DATA; both null when none names it. */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] paData) {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
