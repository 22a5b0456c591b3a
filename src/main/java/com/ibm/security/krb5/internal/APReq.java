package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * The AP-REQ message (RFC 4120 section 5.5.1, [APPLICATION 14]).
 */
public class APReq {

    public APOptions apOptions;
    public Ticket ticket;
    public EncryptedData authenticator;

    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        throw new UnsupportedOperationException();
    }

    public APReq(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
