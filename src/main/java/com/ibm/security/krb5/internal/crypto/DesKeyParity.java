/*
 * Adjusts DES key bytes in place so that every byte holds an odd number of one bits, keeping its
 * top seven bits.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the odd parity bits of DES keys.
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    /** Gives each of the eight key bytes from the offset odd parity in its low bit. */
    public static void setParity(byte[] key, int offset) {
        // The array must hold eight bytes from offset onward, or ArrayIndexOutOfBoundsException is
        // thrown part way through the loop.
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            // For example, 0x00 becomes 0x01 and 0x03 becomes 0x02, because only the low bit is
            // ever changed.
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
