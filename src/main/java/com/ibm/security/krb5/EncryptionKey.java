package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos encryption key (RFC 4120 EncryptionKey): its type, its bytes and the version of
 * the key it came from.
 */
public class EncryptionKey implements Cloneable {

    private int keyType;
    private byte[] keyValue;
    private Integer kvno;

    /** A key of the given type (an etype) and bytes, as read from a credentials cache. */
    public EncryptionKey(int keyType, byte[] keyValue) {
        this(keyValue, keyType, null);
    }

    /** A key of the given bytes, type and key version number (null when not known). */
    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /** Parses EncryptionKey ::= SEQUENCE { keytype [0] Int32, keyvalue [1] OCTET STRING }. */
    public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    /** RFC 3962 string-to-key: the password and salt through PBKDF2-HMAC-SHA1 (the iteration
     * count from params, 4096 when null), then DK(key, "kerberos"). */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] params)
            throws KrbException {
        throw new UnsupportedOperationException();
    }

    /** The first key of the given etype, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        throw new UnsupportedOperationException();
    }

    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /** Clears the key bytes. */
    public void destroy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object clone() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
