/*
 * Holds a realm name that is never null or empty, checked whether it is built from text or from a
 * DER GeneralString, and writes it back as a bare GeneralString.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos realm name (RFC 4120 Realm, a KerberosString).
 */
public class Realm {

    /** The code of a realm name that is missing or empty. */
    private static final int ILLEGAL_REALM = 600;

    private final String name;

    /** RealmException when the name is null or empty. */
    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException(ILLEGAL_REALM);
        }
        this.name = name;
    }

    public Realm(DerValue encoding) throws Asn1Exception, IOException, RealmException {
        // The tag is checked in a static call inside the argument because this(...) must come
        // first; an empty decoded string still fails in the other constructor with a
        // RealmException.
        this(checkTag(encoding).getGeneralString());
    }

    private static DerValue checkTag(DerValue encoding) throws Asn1Exception {
        if (encoding.getTag() != DerValue.tag_GeneralString) {
            throw new Asn1Exception(Ticket.ASN1_BAD_ID);
        }
        return encoding;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        // The realm is encoded without a context tag, and callers such as Authenticator add one
        // where a message needs it.
        out.putGeneralString(name);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return name;
    }
}
