/*
 * Represents a host address as a type number and raw bytes, built from an InetAddress, from
 * explicit values or by parsing DER. It encodes back to a SEQUENCE with the type under field tag 0
 * and the bytes under tag 1.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * RFC 4120 HostAddress: an address type (2 for IPv4, 24 for IPv6) and the address bytes.
 */
public class HostAddress {

    public int addrType;
    public byte[] address;

    public HostAddress(InetAddress inetAddress) {
        // An Inet6Address gets type 24 and any other address gets 2; getAddress gives 16 or 4
        // bytes to match.
        this(inetAddress instanceof Inet6Address ? 24 : 2, inetAddress.getAddress());
    }

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        // The byte array is kept, not copied.
        this.address = address;
    }

    /** Parses HostAddress ::= SEQUENCE { addr-type [0] Int32, address [1] OCTET STRING }. */
    public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = Ticket.sequence(encoding, -1);
        // The fields are read in tag order 0 then 1, and both are required.
        addrType = Ticket.field(in, 0, false).getInteger();
        address = Ticket.field(in, 1, false).getOctetString();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 0, addrType);
        Ticket.putOctetString(body, 1, address);
        return Ticket.sequence(body, -1);
    }
}
