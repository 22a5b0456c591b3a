package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Mac;

/**
 * Helpers of the RC4-HMAC encryption type (RFC 4757).
 */
public final class CryptoHelper {

    /** The constant keyed into the session key for the checksum key: "signaturekey" and a NUL. */
    public static final byte[] defaultSalt = { 's', 'i', 'g', 'n', 'a', 't', 'u', 'r', 'e', 'k', 'e', 'y', 0 };

    private CryptoHelper() {
    }

    /** RC4 over the bytes of the range under the key (the same in both directions). */
    public static byte[] process(byte[] key, byte[] data, int offset, int length, boolean encrypt) {
        throw new UnsupportedOperationException();
    }

    /** The MAC of the data under the key. */
    public static byte[] mac(Mac mac, byte[] key, byte[] data) throws Exception {
        throw new UnsupportedOperationException();
    }

    /** The value as four bytes, little-endian (RFC 4757 writes its usage numbers so). */
    public static byte[] constantBytes(int value) {
        throw new UnsupportedOperationException();
    }
}
