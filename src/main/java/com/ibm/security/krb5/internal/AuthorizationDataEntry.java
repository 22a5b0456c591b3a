/*
 * Pairs an ad-type integer with its ad-data bytes. It DER-encodes them as a SEQUENCE with the type
 * under field tag 0 and the data under tag 1, both written through Ticket helpers.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * One entry of RFC 4120 AuthorizationData: ad-type and ad-data.
 */
public class AuthorizationDataEntry {

    public int adType;
    public byte[] adData;

    public AuthorizationDataEntry(int adType, byte[] adData) {
        this.adType = adType;
        // The array is kept as given, not copied, so a later change by the caller shows up in the
        // encoding.
        this.adData = adData;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 0, adType);
        Ticket.putOctetString(body, 1, adData);
        return Ticket.sequence(body, -1);
    }
}
