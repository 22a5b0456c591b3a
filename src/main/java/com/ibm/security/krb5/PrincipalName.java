package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos principal name (RFC 4120 PrincipalName) with the realm it belongs to.
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    /** Parses "a/b@REALM" (the realm optional) as a name of type KRB_NT_PRINCIPAL. */
    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    /** Parses "a/b@REALM" (the realm optional) as a name of the given type. */
    public PrincipalName(String name, int nameType) throws RealmException {
        throw new UnsupportedOperationException();
    }

    /** A name of the given components and type, without a realm. */
    public PrincipalName(String[] nameStrings, int nameType) {
        throw new UnsupportedOperationException();
    }

    /** Parses PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF
     * KerberosString } and gives it the realm. */
    public PrincipalName(DerValue encoding, Realm realm) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    public Realm getRealm() {
        throw new UnsupportedOperationException();
    }

    public String getRealmAsString() {
        throw new UnsupportedOperationException();
    }

    public String getRealmString() {
        throw new UnsupportedOperationException();
    }

    public void setRealm(String realm) throws RealmException {
        throw new UnsupportedOperationException();
    }

    public void setRealm(Realm realm) {
        throw new UnsupportedOperationException();
    }

    public String[] getNameStrings() {
        throw new UnsupportedOperationException();
    }

    public int getNameType() {
        throw new UnsupportedOperationException();
    }

    /** The default salt (RFC 4120 section 4): the realm followed by the name components. */
    public String getSalt() {
        throw new UnsupportedOperationException();
    }

    /** True when both have the same components and realm (case-insensitively). */
    public boolean match(PrincipalName other) {
        throw new UnsupportedOperationException();
    }

    /** The name's encoding, without the realm. */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    /** "a/b@REALM", or "a/b" without a realm. */
    @Override
    public String toString() {
        throw new UnsupportedOperationException();
    }
}
