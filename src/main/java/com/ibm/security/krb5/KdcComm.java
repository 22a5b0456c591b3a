/*
 * Sends one Kerberos request to the KDCs of a realm and returns the first reply it gets. The KDC
 * list is read from the configuration once, in the constructor, which refuses a realm that has
 * none. For each KDC in turn, send tries UDP first. It falls back to TCP when UDP got no reply or
 * the reply is a KRB-ERROR saying the response is too big. It moves on to the next KDC only when
 * an IOException ends the attempt.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Sends a request to the KDCs of a realm (RFC 4120 section 7.2): over UDP, and over TCP when the
 * reply is too big for UDP or UDP fails. The KDCs are the realm's kdc entries in the [realms]
 * section of the configuration.
 */
public class KdcComm {

    /** The KDC port when an entry names none. */
    private static final int DEFAULT_PORT = 88;
    /** How long to wait for a KDC, in milliseconds. */
    private static final int TIMEOUT = 5000;
    /** How many times a UDP request is sent. */
    private static final int UDP_TRIES = 2;
    /** The largest UDP reply read. */
    private static final int MAX_DATAGRAM = 65507;

    private final String[] kdcs;

    public KdcComm(String realm) throws KrbException {
        kdcs = Config.getInstance().getKdcList(realm);
        if (kdcs == null || kdcs.length == 0) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC);
        }
    }

    /** Sends the request and gives back the KDC's reply. */
    public byte[] send(byte[] request) throws IOException, KrbException {
        IOException last = null;
        // The KDCs are tried in configuration order, and last keeps the most recent IOException so
        // that, when every KDC fails, the caller sees why the final one failed.
        for (String kdc : kdcs) {
            String host = kdc;
            int port = DEFAULT_PORT;
            int colon = kdc.lastIndexOf(':');
            // A port is split off only when the entry holds exactly one colon past its start. For
            // example, "kdc1:750" gives host kdc1 and port 750, while an entry with several
            // colons, such as an IPv6 literal, is taken whole as the host on port 88.
            if (colon > 0 && colon == kdc.indexOf(':')) {
                host = kdc.substring(0, colon);
                port = Integer.parseInt(kdc.substring(colon + 1));
            }
            try {
                byte[] reply = sendUdp(host, port, request);
                if (reply != null && !tooBig(reply)) {
                    return reply;
                }
                // Reached when UDP got nothing after its retries or the KDC asked for TCP; a TCP
                // failure is caught below just like a UDP one.
                return sendTcp(host, port, request);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /** The reply to one datagram, sent up to UDP_TRIES times; null when none came. */
    private static byte[] sendUdp(String host, int port, byte[] request) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // connected, so that a port nobody listens on fails at once
            socket.connect(new InetSocketAddress(host, port));
            socket.setSoTimeout(TIMEOUT);
            // Each try waits up to TIMEOUT for a reply, so with 2 tries of 5000 ms, one KDC spends
            // about ten seconds on UDP before TCP is tried.
            for (int i = 0; i < UDP_TRIES; i++) {
                try {
                    socket.send(new DatagramPacket(request, request.length));
                    DatagramPacket in = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
                    socket.receive(in);
                    // Only the received length is kept, not the whole 65507-byte buffer.
                    return Arrays.copyOf(in.getData(), in.getLength());
                } catch (IOException e) {
                    // try again, then over TCP
                }
            }
        }
        return null;
    }

    /** The reply over TCP, both ways with a four-byte big-endian length before the message. */
    private static byte[] sendTcp(String host, int port, byte[] request) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            // readInt is signed, so a length with the top bit set comes out negative and is
            // rejected before anything is allocated.
            if (length < 0) {
                throw new IOException("bad KDC reply length " + length);
            }
            byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
        }
    }

    /** True when the reply is a KRB-ERROR saying KRB_ERR_RESPONSE_TOO_BIG. */
    private static boolean tooBig(byte[] reply) {
        // 0x7e is the first octet of a constructed [APPLICATION 30] tag (0x60 | 30), which wraps a
        // KRB-ERROR; any other reply is passed through without being parsed.
        if (reply.length == 0 || reply[0] != 0x7e) {
            return false;
        }
        try {
            return new KRBError(reply).errorCode == Krb5.KRB_ERR_RESPONSE_TOO_BIG;
        } catch (IOException | KrbException e) {
            // A reply that looks like a KRB-ERROR but fails to parse counts as not too big, so
            // send returns it as it is.
            return false;
        }
    }
}
