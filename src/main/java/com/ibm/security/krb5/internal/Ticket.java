package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos ticket (RFC 4120 section 5.3, [APPLICATION 1]).
 */
public class Ticket {

    public int tktVNo;
    public Realm realm;
    public PrincipalName sname;
    public EncryptedData encPart;

    public Ticket(PrincipalName sname, EncryptedData encPart) {
        throw new UnsupportedOperationException();
    }

    public Ticket(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        throw new UnsupportedOperationException();
    }

    public Ticket(DerValue encoding) throws Asn1Exception, IOException, KrbException {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
