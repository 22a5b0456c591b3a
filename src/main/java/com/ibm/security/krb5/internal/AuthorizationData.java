/*
 * Holds a list of authorization-data entries and DER-encodes it as one SEQUENCE. Each entry's own
 * encoding is appended to a single buffer in array order, and the buffer is then wrapped through
 * Ticket.sequence.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * RFC 4120 AuthorizationData: a sequence of entries.
 */
public class AuthorizationData {

    private final AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        // A shallow clone: later changes to the caller's array don't reach this list, but the
        // entry objects themselves are shared.
        this.entries = entries.clone();
    }

    public AuthorizationDataEntry[] getEntries() {
        return entries.clone();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        for (AuthorizationDataEntry entry : entries) {
            byte[] encoding = entry.asn1Encode();
            body.write(encoding, 0, encoding.length);
        }
        return Ticket.sequence(body, -1);
    }
}
