/*
 * Holds an ordered list of Kerberos host addresses, built from given addresses, from a DER
 * SEQUENCE OF HostAddress, or from this machine's network interfaces. Each element encodes itself,
 * and asn1Encode concatenates those encodings and wraps them in one SEQUENCE. The array is copied
 * on the way in and on the way out, so callers cannot replace entries after construction.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of host addresses (RFC 4120 HostAddresses).
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    /** Parses HostAddresses ::= SEQUENCE OF HostAddress. */
    public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = Ticket.sequence(encoding, -1);
        List<HostAddress> read = new ArrayList<>();
        // Reads until the SEQUENCE body is used up, so an empty SEQUENCE gives an empty list.
        while (in.available() > 0) {
            read.add(new HostAddress(in.getDerValue()));
        }
        addresses = read.toArray(new HostAddress[0]);
    }

    /** The addresses of this host's network interfaces that are up and not loopback. */
    public static HostAddresses getLocalAddresses() throws KrbException {
        List<HostAddress> found = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Every address of every interface that is up and not loopback is kept, IPv4 and
                // IPv6 alike; when none is found the list is empty rather than an error.
                if (nif.isUp() && !nif.isLoopback()) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        found.add(new HostAddress(address));
                    }
                }
            }
        } catch (SocketException e) {
            // A failure while querying the interfaces becomes a KRB_ERR_GENERIC KrbException that
            // carries the exception text.
            throw new KrbException(Krb5.KRB_ERR_GENERIC, e.toString(), true);
        }
        return new HostAddresses(found.toArray(new HostAddress[0]));
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        for (HostAddress address : addresses) {
            byte[] encoding = address.asn1Encode();
            body.write(encoding, 0, encoding.length);
        }
        return Ticket.sequence(body, -1);
    }
}
