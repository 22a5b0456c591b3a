/*
 * Static helpers for RC4 encryption, keyed MACs and little-endian usage numbers; cipher failures
 * in process come back unchecked.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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
        try {
            // A new Cipher on every call, so the helper keeps no state between calls.
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return rc4.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception, so callers see an unchecked IllegalStateException for a
            // missing algorithm or a bad key.
            throw new IllegalStateException(e.toString(), e);
        }
    }

    /** The MAC of the data under the key. */
    public static byte[] mac(Mac mac, byte[] key, byte[] data) throws Exception {
        // Re-keys the caller's Mac object and replaces any key it held, so one Mac should not be
        // shared by calls running at once.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    /** The value as four bytes, little-endian (RFC 4757 writes its usage numbers so). */
    public static byte[] constantBytes(int value) {
        // For 0x01020304 this gives 04 03 02 01; usage 9 gives 09 00 00 00.
        return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
    }
}
