/*
 * Stand-in for the outside class com.ibm.security.util.ObjectIdentifier: an ASN.1 OBJECT
 * IDENTIFIER, converted between its dotted and its DER form through org.ietf.jgss.Oid.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Wraps org.ietf.jgss.Oid to convert between dotted and DER forms. Unlike the library class, this
 * stub overrides neither equals nor hashCode, so two instances holding the same identifier compare
 * unequal.
 */
public final class ObjectIdentifier {

    private final Oid oid;

    /** An OID from its dotted form, such as "1.2.840.113554.1.2.2". */
    public ObjectIdentifier(String dotted) throws IOException {
        try {
            oid = new Oid(dotted);
        } catch (GSSException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Reads an OBJECT IDENTIFIER value from the stream. */
    public ObjectIdentifier(DerInputStream in) throws IOException {
        DerValue value = in.getDerValue();
        if (value.getTag() != DerValue.tag_ObjectId) {
            throw new IOException("not an OBJECT IDENTIFIER: tag " + value.getTag());
        }
        try {
            oid = new Oid(value.toByteArray());
        } catch (GSSException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** The DER encoding, tag and length included. */
    byte[] encode() throws IOException {
        try {
            return oid.getDER();
        } catch (GSSException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
