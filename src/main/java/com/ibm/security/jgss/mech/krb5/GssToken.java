/*
 * Gives every Kerberos token the same default for each operation, a GSSException with status
 * UNAVAILABLE, so a subclass overrides only what it supports. The static helpers convert integers
 * to and from bytes in both byte orders, copy ranges, and read a whole token from a stream.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * Base of the Kerberos GSS-API tokens: the operations a token may offer, each refused unless the
 * token overrides it, and the byte helpers the tokens share.
 */
abstract class GssToken {

    /** The token's bytes, for a token built to be sent. */
    byte[] encode() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /** The token read from received bytes. */
    GssToken decode() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /** The token's bytes, for a per-message token built to be sent. */
    byte[] wrap() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /** The per-message token read from received bytes. */
    GssToken unwrap() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /** The message an unwrapped token carries. */
    byte[] getPayload() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /** The value as size bytes, little-endian. */
    static byte[] intToBytesOfSize(int value, int size) {
        byte[] bytes = new byte[size];
        // Stops at four bytes because an int has no more; with size 6 the last two bytes stay
        // zero. Example: 0x01020304 with size 2 gives {04, 03}.
        for (int i = 0; i < size && i < 4; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /** The value of the first size bytes, little-endian. */
    static int bytesToIntOfSize(byte[] bytes, int size) {
        int value = 0;
        // Reads at most four bytes; an array shorter than size throws
        // ArrayIndexOutOfBoundsException. Example: {04, 03} with size 2 gives 0x0304.
        for (int i = 0; i < size && i < 4; i++) {
            value |= (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /** Writes the value as four bytes, big-endian, at the offset. */
    static void writeIntAt(int value, byte[] bytes, int offset) {
        // Example: 0x01020304 at offset 0 writes 01 02 03 04; the array needs at least offset + 4
        // bytes.
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    /** The value of the first four bytes, big-endian. */
    static int readInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8)
                | (bytes[3] & 0xFF);
    }

    /** A copy of the range. */
    static byte[] sliceBytes(byte[] bytes, int offset, int length) {
        // Arrays.copyOfRange pads with zeros when offset + length runs past the array's end, and
        // throws when offset lies past the end or length is negative.
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    /** The finished token as it is sent: the per-message tokens carry no further framing. */
    static byte[] finishToken(byte[] token) {
        return token;
    }

    /** The whole token the stream holds: the stream is read to its end. */
    static byte[] readToken(InputStream in) throws GSSException {
        try {
            // Reads until end of stream, so the stream must hold this token alone; an I/O failure
            // becomes DEFECTIVE_TOKEN carrying the exception's text.
            return in.readAllBytes();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    /** The key bytes as a DES key. */
    static SecretKey toSecretKey(byte[] key) {
        return new SecretKeySpec(key, "DES");
    }
}
