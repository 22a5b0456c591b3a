/*
 * Parses and encodes an AP-REQ: an [APPLICATION 14] SEQUENCE holding the header, the options at
 * [2], the ticket at [3] and the authenticator at [4]. The authenticator stays encrypted as
 * EncryptedData. Both directions handle the fields in that tag order.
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
 * The AP-REQ message (RFC 4120 section 5.5.1, [APPLICATION 14]).
 */
public class APReq {

    public APOptions apOptions;
    public Ticket ticket;
    public EncryptedData authenticator;

    /**
     * The parts are stored as given, not copied, so later changes to them show up in asn1Encode.
     */
    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        DerInputStream in = Ticket.sequence(new DerValue(encoding), 14);
        Ticket.readHeader(in, 14);
        apOptions = new APOptions(Ticket.field(in, 2, false));
        // The ticket is parsed into its own structure here, while the authenticator is kept only
        // as cipher text.
        ticket = new Ticket(Ticket.field(in, 3, false));
        authenticator = new EncryptedData(Ticket.field(in, 4, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putHeader(body, 14);
        body.write(Ticket.tag(2), apOptions.asn1Encode());
        body.write(Ticket.tag(3), ticket.asn1Encode());
        body.write(Ticket.tag(4), authenticator.asn1Encode());
        return Ticket.sequence(body, 14);
    }
}
