package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 1964 style MIC token: a keyed checksum over the token header and the
 * message, cut to the length the algorithm type gives (8 bytes, 20 for type 5).
 */
class PayloadCipher {

    PayloadCipher(byte[] header, byte[] message, EncryptionKey key, int algorithmType, boolean sign) {
        throw new UnsupportedOperationException();
    }

    /** The checksum of header and message. */
    byte[] encrypt() throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** Computes the checksum of a received token, to compare with matches. */
    PayloadCipher decrypt() throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** Whether the computed checksum equals the given one. */
    boolean matches(byte[] checksum) {
        throw new UnsupportedOperationException();
    }
}
