package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos realm name (RFC 4120 Realm, a KerberosString).
 */
public class Realm {

    /** RealmException when the name is null or empty. */
    public Realm(String name) throws RealmException {
        throw new UnsupportedOperationException();
    }

    public Realm(DerValue encoding) throws Asn1Exception, IOException, RealmException {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException();
    }
}
