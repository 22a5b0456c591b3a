package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * The AP-REP message (RFC 4120 section 5.5.2, [APPLICATION 15]).
 */
public class APRep {

    public EncryptedData encPart;

    public APRep(EncryptedData encPart) {
        throw new UnsupportedOperationException();
    }

    public APRep(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
