package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;

/**
 * RFC 4120 HostAddress: an address type (2 for IPv4, 24 for IPv6) and the address bytes.
 */
public class HostAddress {

    public int addrType;
    public byte[] address;

    public HostAddress(InetAddress inetAddress) {
        throw new UnsupportedOperationException();
    }

    public HostAddress(int addrType, byte[] address) {
        throw new UnsupportedOperationException();
    }

    public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
