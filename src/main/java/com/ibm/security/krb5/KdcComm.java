package com.ibm.security.krb5;

import java.io.IOException;

/**
 * Sends a request to the KDCs of a realm (RFC 4120 section 7.2): over UDP, and over TCP when the
 * reply is too big for UDP or UDP fails. The KDCs are the realm's kdc entries in the [realms]
 * section of the configuration.
 */
public class KdcComm {

    public KdcComm(String realm) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /** Sends the request and gives back the KDC's reply. */
    public byte[] send(byte[] request) throws IOException, KrbException {
        throw new UnsupportedOperationException();
    }
}
