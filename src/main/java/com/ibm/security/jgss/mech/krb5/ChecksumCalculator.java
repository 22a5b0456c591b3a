/*
 * Joins the message and the header, message first, into one buffer and hands it to KeyedChecksum
 * with the stored key usage.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 4121 MIC token: the key's keyed checksum over the message followed by
 * the token header.
 */
class ChecksumCalculator {

    private final byte[] header;
    private final byte[] message;
    private final EncryptionKey key;
    private final int usage;

    ChecksumCalculator(byte[] header, byte[] message, EncryptionKey key, boolean encrypted, int usage) {
        this.header = header;
        this.message = message;
        this.key = key;
        this.usage = usage;
    }

    byte[] compute() throws GSSException {
        // Example: a 5-byte message and a 16-byte header give a 21-byte input whose header starts
        // at offset 5.
        byte[] input = new byte[message.length + header.length];
        System.arraycopy(message, 0, input, 0, message.length);
        System.arraycopy(header, 0, input, message.length, header.length);
        return new KeyedChecksum(key, input, usage).compute();
    }
}
