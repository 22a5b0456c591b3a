package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A list of host addresses (RFC 4120 HostAddresses).
 */
public class HostAddresses {

    public HostAddresses(HostAddress[] addresses) {
        throw new UnsupportedOperationException();
    }

    /** Parses HostAddresses ::= SEQUENCE OF HostAddress. */
    public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    /** The addresses of this host's network interfaces. */
    public static HostAddresses getLocalAddresses() throws KrbException {
        throw new UnsupportedOperationException();
    }

    public HostAddress[] getAddresses() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
