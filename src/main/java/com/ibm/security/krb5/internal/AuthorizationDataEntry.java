package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One entry of RFC 4120 AuthorizationData: ad-type and ad-data.
 */
public class AuthorizationDataEntry {

    public int adType;
    public byte[] adData;

    public AuthorizationDataEntry(int adType, byte[] adData) {
        this.adType = adType;
        this.adData = adData;
    }

    /** Parses SEQUENCE { ad-type [0] Int32, ad-data [1] OCTET STRING }. */
    public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = Ticket.sequence(encoding, -1);
        adType = Ticket.field(in, 0, false).getInteger();
        adData = Ticket.field(in, 1, false).getOctetString();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 0, adType);
        Ticket.putOctetString(body, 1, adData);
        return Ticket.sequence(body, -1);
    }
}
