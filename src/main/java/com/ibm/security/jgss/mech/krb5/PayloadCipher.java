/*
 * Concatenates header then message, computes a keyed checksum with usage 15 through KeyedChecksum,
 * and cuts it to the type's length. For a received token, computeForMatch stores the result for
 * matches to compare, so matches must come after computeForMatch.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 1964 style MIC token: a keyed checksum over the token header and the
 * message, cut to the length the algorithm type gives (8 bytes, 20 for type 5). Both sides sign
 * with the one key usage 15 (the keyed message checksum of RFC 4120, KRB-SAFE).
 */
class PayloadCipher {

    private static final int SIGN_USAGE = 15;

    private final byte[] header;
    private final byte[] message;
    private final EncryptionKey key;
    private final int algorithmType;
    private byte[] computed;

    PayloadCipher(byte[] header, byte[] message, EncryptionKey key, int algorithmType, boolean sign) {
        this.header = header;
        this.message = message;
        this.key = key;
        this.algorithmType = algorithmType;
    }

    /** The checksum of header and message. */
    byte[] compute() throws GSSException {
        byte[] input = new byte[header.length + message.length];
        System.arraycopy(header, 0, input, 0, header.length);
        System.arraycopy(message, 0, input, header.length, message.length);
        byte[] checksum = new KeyedChecksum(key, input, SIGN_USAGE).compute();
        int length = (algorithmType == 5) ? 20 : 8;
        // Only longer checksums are cut: a 16-byte checksum becomes its first 8 bytes, while under
        // type 5 it stays 16 bytes.
        if (checksum.length > length) {
            checksum = Arrays.copyOf(checksum, length);
        }
        return checksum;
    }

    /** Computes the checksum of a received token, to compare with matches. */
    PayloadCipher computeForMatch() throws GSSException {
        computed = compute();
        return this;
    }

    /** Whether the computed checksum equals the given one. */
    boolean matches(byte[] checksum) {
        // Before computeForMatch runs, computed is null and Arrays.equals gives false for any
        // non-null checksum.
        return Arrays.equals(computed, checksum);
    }
}
