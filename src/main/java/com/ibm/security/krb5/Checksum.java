/*
 * Stores a checksum type and a private copy of its bytes, and encodes them as the RFC 4120
 * Checksum sequence with the type as field 0 and the bytes as field 1.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * Kerberos Checksum (RFC 4120 section 5.2.9): a checksum type and its bytes.
 */
public class Checksum {

    private final int type;
    private final byte[] checksum;

    /** A checksum of the given type whose value is the given bytes, such as the 0x8003 GSS checksum. */
    public Checksum(byte[] checksum, int type) {
        this.checksum = checksum.clone();
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        // Returns the stored array itself, so a caller that changes it changes this checksum and
        // its encoding.
        return checksum;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 0, type);
        Ticket.putOctetString(body, 1, checksum);
        return Ticket.sequence(body, -1);
    }
}
