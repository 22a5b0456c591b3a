/*
 * Implements RFC 3961 n-fold over a private copy of its input bytes, so later changes to the
 * caller's array don't affect it. nFold repeats the input, rotating each copy with rotateRight,
 * and sums the pieces with addOnesComplement. For example, 6 input bytes folded to 8 give gcd 2
 * and lcm 24, so 4 copies rotated by 0, 13, 26 and 39 bits are added as 3 chunks of 8 bytes.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The n-fold operation of RFC 3961 section 5.1: the input is repeated, each copy rotated 13
 * bits further to the right, up to the least common multiple of both lengths, and the result
 * is cut into pieces of the output length that are added in ones'-complement arithmetic.
 */
public class NFoldHelper {

    private final byte[] input;

    public NFoldHelper(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    public NFoldHelper(byte[] input) {
        this.input = input.clone();
    }

    /** The input folded to the given number of bytes. */
    public byte[] nFold(int outBytes) {
        int inBytes = input.length;
        // Dividing before multiplying keeps the intermediate value no larger than the lcm itself.
        int lcm = outBytes / gcd(outBytes, inBytes) * inBytes;
        byte[] repeated = new byte[lcm];
        for (int copy = 0; copy < lcm / inBytes; copy++) {
            System.arraycopy(rotateRight(input, 13 * copy), 0, repeated, copy * inBytes, inBytes);
        }
        byte[] sum = new byte[outBytes];
        for (int off = 0; off < lcm; off += outBytes) {
            addOnesComplement(sum, Arrays.copyOfRange(repeated, off, off + outBytes));
        }
        return sum;
    }

    private static byte[] rotateRight(byte[] in, int bits) {
        // Bits are numbered from the most significant bit of byte 0, and output bit i takes input
        // bit i - shift, wrapping around. For a 6-byte input, a 13-bit rotation puts input bit 0
        // at output bit 13.
        int n = in.length * 8;
        int shift = bits % n;
        byte[] out = new byte[in.length];
        for (int i = 0; i < n; i++) {
            int src = (i - shift + n) % n;
            if ((in[src >>> 3] & (0x80 >>> (src & 7))) != 0) {
                out[i >>> 3] |= (byte) (0x80 >>> (i & 7));
            }
        }
        return out;
    }

    /** sum += chunk, big-endian, with the carry out of the top byte added back at the bottom. */
    private static void addOnesComplement(byte[] sum, byte[] chunk) {
        int carry = 0;
        for (int i = sum.length - 1; i >= 0; i--) {
            carry += (sum[i] & 0xff) + (chunk[i] & 0xff);
            sum[i] = (byte) carry;
            carry >>>= 8;
        }
        // Adding the carry back can itself overflow, so this repeats until no carry is left. For
        // example, FF FF plus 00 01 gives 00 00 with carry 1, which adds back to 00 01.
        while (carry != 0) {
            for (int i = sum.length - 1; i >= 0 && carry != 0; i--) {
                carry += sum[i] & 0xff;
                sum[i] = (byte) carry;
                carry >>>= 8;
            }
        }
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm, for example gcd(8, 6) goes to gcd(6, 2), then gcd(2, 0), which is 2.
        return b == 0 ? a : gcd(b, a % b);
    }
}
