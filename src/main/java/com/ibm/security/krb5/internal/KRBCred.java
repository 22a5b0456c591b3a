/*
 * Holds a KRB-CRED message as its tickets and encrypted part. The message is parsed from, or
 * encoded to, an application-22 SEQUENCE: a header is handled by Ticket.readHeader or putHeader,
 * then the ticket list under tag 2 and the encrypted part under tag 3. Both directions handle the
 * fields in the same order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The KRB-CRED message (RFC 4120 section 5.8.1, [APPLICATION 22]): tickets and their encrypted
 * part.
 */
public class KRBCred {

    public Ticket[] tickets;
    public EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        this.tickets = tickets;
        // Arrays and objects are kept as given, not copied.
        this.encPart = encPart;
    }

    public KRBCred(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        DerInputStream in = Ticket.sequence(new DerValue(encoding), 22);
        Ticket.readHeader(in, 22);
        DerInputStream list = Ticket.sequence(Ticket.field(in, 2, false), -1);
        List<Ticket> read = new ArrayList<>();
        // Tickets are read until the inner SEQUENCE is used up; an empty list gives an empty
        // array.
        while (list.available() > 0) {
            read.add(new Ticket(list.getDerValue()));
        }
        tickets = read.toArray(new Ticket[0]);
        encPart = new EncryptedData(Ticket.field(in, 3, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream list = new DerOutputStream();
        for (Ticket ticket : tickets) {
            byte[] encoding = ticket.asn1Encode();
            list.write(encoding, 0, encoding.length);
        }
        DerOutputStream body = new DerOutputStream();
        Ticket.putHeader(body, 22);
        body.write(Ticket.tag(2), Ticket.sequence(list, -1));
        // The encrypted part is encoded as it stands, with no encryption done here.
        body.write(Ticket.tag(3), encPart.asn1Encode());
        return Ticket.sequence(body, 22);
    }
}
