package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * The KRB-CRED message (RFC 4120 section 5.8.1, [APPLICATION 22]): tickets and their encrypted
 * part.
 */
public class KRBCred {

    public Ticket[] tickets;
    public EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        throw new UnsupportedOperationException();
    }

    public KRBCred(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
