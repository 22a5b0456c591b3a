package com.ibm.security.krb5.internal.crypto;

/**
 * RC4 of a whole byte array, for the sequence numbers of RFC 4757 tokens.
 */
public final class w {

    private w() {
    }

    /** The data through RC4 under the key. */
    public static byte[] a(byte[] key, byte[] data, boolean encrypt) {
        return CryptoHelper.process(key, data, 0, data.length, encrypt);
    }
}
