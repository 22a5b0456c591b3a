package com.ibm.security.jgss.mech.krb5;

import java.io.InputStream;

import javax.crypto.SecretKey;

import org.ietf.jgss.GSSException;

/**
 * Base of the Kerberos GSS-API tokens: the operations a token may offer, each refused unless the
 * token overrides it, and the byte helpers the tokens share.
 */
abstract class GssToken {

    /** The token's bytes, for a token built to be sent. */
    byte[] encode() throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** The token read from received bytes. */
    GssToken decode() throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** The token's bytes, for a per-message token built to be sent. */
    byte[] wrap() throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** The per-message token read from received bytes. */
    GssToken unwrap() throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** The message an unwrapped token carries. */
    byte[] getPayload() throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** The value as size bytes, little-endian. */
    static byte[] intToBytesOfSize(int value, int size) {
        throw new UnsupportedOperationException();
    }

    /** The value of the first size bytes, little-endian. */
    static int bytesToIntOfSize(byte[] bytes, int size) {
        throw new UnsupportedOperationException();
    }

    /** Writes the value as four bytes, big-endian, at the offset. */
    static void writeIntAt(int value, byte[] bytes, int offset) {
        throw new UnsupportedOperationException();
    }

    /** The value of the first four bytes, big-endian. */
    static int readInt(byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    /** A copy of the range. */
    static byte[] sliceBytes(byte[] bytes, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    /** The finished token as it is sent. */
    static byte[] finishToken(byte[] token) {
        throw new UnsupportedOperationException();
    }

    /** The whole token the stream holds. */
    static byte[] readToken(InputStream in) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** The key bytes as a DES key. */
    static SecretKey toSecretKey(byte[] key) {
        throw new UnsupportedOperationException();
    }
}
