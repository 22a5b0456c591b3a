package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type of RFC 3961: how a profile encrypts, decrypts and checksums.
 */
public abstract class EType {

    /** The etype number. */
    public abstract int eType();

    /** The plain text of the last decryption. */
    public abstract byte[] decryptedData(byte[] encryptedData);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] source, int keyUsage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] source, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract void decrypt(byte[] source, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] source, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] source, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] plain, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plain, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

    /** The EType that serves the etype; KrbException (KDC_ERR_ETYPE_NOSUPP) for one it doesn't. */
    public static EType getInstance(int etype) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /** The etypes the library can use, in order of preference; configName names the
     * [libdefaults] list that may narrow them. */
    public static int[] getDefaultTypes(String configName) {
        throw new UnsupportedOperationException();
    }

    /** The default etypes for which one of the keys is at hand. */
    public static int[] getDefaultTypes(String configName, EncryptionKey[] keys) {
        throw new UnsupportedOperationException();
    }
}
