package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ (RFC 4120 section 5.5.1, [APPLICATION 2]).
 */
public class Authenticator {

    public Realm crealm;
    public PrincipalName cname;
    public Checksum cksum;
    public int cusec;
    public KerberosTime ctime;
    public EncryptionKey subKey;
    public Integer seqNumber;
    public AuthorizationData authorizationData;

    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
        throw new UnsupportedOperationException();
    }

    public Authenticator(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
