/*
 * Fills fresh arrays from one shared SecureRandom; generate(0) gives an empty array and a negative
 * size throws NegativeArraySizeException.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders for encryption.
 */
public final class ConfounderGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ConfounderGenerator() {
    }

    /** The given number of random bytes. */
    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
