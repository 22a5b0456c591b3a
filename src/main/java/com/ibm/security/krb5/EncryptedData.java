package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Kerberos EncryptedData (RFC 4120 section 5.2.9): an etype, an optional key version number and
 * a cipher text, made and opened by the etype's EType.
 */
public class EncryptedData {

    /** Encrypts the plain text under the key with the key usage (RFC 3961 encryption). */
    public EncryptedData(EncryptionKey key, byte[] plainText, int usage) throws KrbException {
        this(key, plainText, null, usage);
    }

    /** Encrypts with an initial cipher state (null for none). */
    public EncryptedData(EncryptionKey key, byte[] plainText, byte[] ivec, int usage) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /** Parses EncryptedData ::= SEQUENCE { etype [0], kvno [1] OPTIONAL, cipher [2] }. */
    public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    /** Decrypts with the key and the key usage; KrbApErrException(31) when the check fails. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /** The cipher text. */
    public byte[] getBytes() {
        throw new UnsupportedOperationException();
    }

    public int getEType() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    public static boolean isDesEncType(int etype) {
        return etype == 1 || etype == 3;
    }

    public static boolean isRc4HMacEncType(int etype) {
        return etype == 23;
    }
}
