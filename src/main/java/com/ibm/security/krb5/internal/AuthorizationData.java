package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RFC 4120 AuthorizationData: a sequence of entries.
 */
public class AuthorizationData {

    private final AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        this.entries = entries.clone();
    }

    public AuthorizationData(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = Ticket.sequence(encoding, -1);
        List<AuthorizationDataEntry> read = new ArrayList<>();
        while (in.available() > 0) {
            read.add(new AuthorizationDataEntry(in.getDerValue()));
        }
        entries = read.toArray(new AuthorizationDataEntry[0]);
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
