/*
 * Gathers the fields of a KDC request body and DER-encodes them as a SEQUENCE of context-tagged
 * fields. Optional members that are null are left out, and required ones are always written.
 * getNonce exposes the nonce so the reply can be matched against it.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The body of a KDC request (RFC 4120 section 5.4.1 KDC-REQ-BODY).
 */
public class KDCReqBody {

    private final KDCOptions options;
    private final PrincipalName cname;
    private final Realm crealm;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eTypes;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm crealm, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
            HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.crealm = crealm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eTypes = eTypes;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        // Arrays and objects are kept as given, not copied.
        this.additionalTickets = additionalTickets;
    }

    public int getNonce() {
        return nonce;
    }

    /** The KDC-REQ-BODY SEQUENCE; the optional fields that are null are left out. */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        // options, crealm, till and eTypes are always encoded; a null in any of them fails here
        // with a NullPointerException.
        body.write(Ticket.tag(0), options.asn1Encode());
        if (cname != null) {
            body.write(Ticket.tag(1), cname.asn1Encode());
        }
        body.write(Ticket.tag(2), crealm.asn1Encode());
        if (sname != null) {
            body.write(Ticket.tag(3), sname.asn1Encode());
        }
        if (from != null) {
            body.write(Ticket.tag(4), from.asn1Encode());
        }
        body.write(Ticket.tag(5), till.asn1Encode());
        if (rtime != null) {
            body.write(Ticket.tag(6), rtime.asn1Encode());
        }
        // nonce is a UInt32
        Ticket.putInteger(body, 7, nonce & 0xffffffffL);
        DerOutputStream etypes = new DerOutputStream();
        // The etypes are written in array order; an empty array encodes an empty SEQUENCE.
        for (int etype : eTypes) {
            etypes.putInteger(etype);
        }
        body.write(Ticket.tag(8), Ticket.sequence(etypes, -1));
        if (addresses != null) {
            body.write(Ticket.tag(9), addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            body.write(Ticket.tag(10), encAuthorizationData.asn1Encode());
        }
        // A null array leaves out field 11, while an empty array encodes an empty SEQUENCE under
        // it.
        if (additionalTickets != null) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket ticket : additionalTickets) {
                byte[] encoding = ticket.asn1Encode();
                tickets.write(encoding, 0, encoding.length);
            }
            body.write(Ticket.tag(11), Ticket.sequence(tickets, -1));
        }
        // The fields are written in ascending tag order 0 to 11; reordering the writes above
        // changes the encoding.
        return Ticket.sequence(body, -1);
    }
}
