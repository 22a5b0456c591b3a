package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 4121 MIC token: the key's keyed checksum over the message followed by
 * the token header.
 */
class ChecksumCalculator {

    ChecksumCalculator(byte[] header, byte[] message, EncryptionKey key, boolean encrypted, int usage) {
        throw new UnsupportedOperationException();
    }

    byte[] compute() throws GSSException {
        throw new UnsupportedOperationException();
    }
}
