/*
 * Parses and encodes an AP-REP: an [APPLICATION 15] SEQUENCE holding the common header followed by
 * the encrypted part at [2], which stays encrypted here.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The AP-REP message (RFC 4120 section 5.5.2, [APPLICATION 15]).
 */
public class APRep {

    public EncryptedData encPart;

    public APRep(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        DerInputStream in = Ticket.sequence(new DerValue(encoding), 15);
        // Handled before field [2], the same order asn1Encode writes them in: header first, then
        // enc-part.
        Ticket.readHeader(in, 15);
        encPart = new EncryptedData(Ticket.field(in, 2, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putHeader(body, 15);
        body.write(Ticket.tag(2), encPart.asn1Encode());
        return Ticket.sequence(body, 15);
    }
}
