package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * The AES encryption types of RFC 3962: aes128-cts-hmac-sha1-96 (17) and
 * aes256-cts-hmac-sha1-96 (18), told apart by the key length.
 */
public final class Decryptor extends EType {

    /** An AES etype that takes its etype from the key it is given. */
    public Decryptor() {
        throw new UnsupportedOperationException();
    }

    /** The AES etype 17 or 18. */
    public Decryptor(int etype) {
        throw new UnsupportedOperationException();
    }

    /** The HMAC-SHA1-96 checksum of RFC 3962 over the data, keyed with Kc of the usage. */
    public static byte[] checksum(byte[] key, byte[] data, int usage) throws KrbCryptoException {
        throw new UnsupportedOperationException();
    }

    @Override public int eType() {         throw new UnsupportedOperationException(); }
    @Override public byte[] decryptedData(byte[] encryptedData) {         throw new UnsupportedOperationException(); }
    @Override public int confounderSize() {         throw new UnsupportedOperationException(); }
    @Override public int minimumPadSize() {         throw new UnsupportedOperationException(); }
    @Override public int blockSize() {         throw new UnsupportedOperationException(); }
    @Override public byte[] calculateChecksum(byte[] source, int keyUsage) throws KrbCryptoException {         throw new UnsupportedOperationException(); }
    @Override public int checksumSize() {         throw new UnsupportedOperationException(); }
    @Override public int checksumType() {         throw new UnsupportedOperationException(); }
    @Override public int keyType() {         throw new UnsupportedOperationException(); }
    @Override public int keySize() {         throw new UnsupportedOperationException(); }
    @Override public byte[] encrypt(byte[] source, byte[] key, byte[] ivec) throws KrbCryptoException {         throw new UnsupportedOperationException(); }
    @Override public void decrypt(byte[] source, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {         throw new UnsupportedOperationException(); }
    @Override public byte[] encrypt(byte[] source, byte[] key) throws KrbCryptoException {         throw new UnsupportedOperationException(); }
    @Override public void decrypt(byte[] source, byte[] key) throws KrbApErrException, KrbCryptoException {         throw new UnsupportedOperationException(); }
    @Override public void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {         throw new UnsupportedOperationException(); }
    @Override public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {         throw new UnsupportedOperationException(); }
    @Override public byte[] encrypt(byte[] plain, byte[] key, int usage) throws KrbCryptoException {         throw new UnsupportedOperationException(); }
    @Override public byte[] encrypt(byte[] plain, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {         throw new UnsupportedOperationException(); }
}
