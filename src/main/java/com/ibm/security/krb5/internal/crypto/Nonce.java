/*
 * Supplies random Kerberos request nonces from one SecureRandom shared by all callers.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random nonces for Kerberos requests.
 */
public final class Nonce {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Nonce() {
    }

    /** A random non-negative 31-bit nonce. */
    public static int value() {
        // Masking the sign bit keeps the value in 0 to 2^31-1, so a draw of -1 becomes 0x7fffffff.
        return RANDOM.nextInt() & 0x7fffffff;
    }
}
