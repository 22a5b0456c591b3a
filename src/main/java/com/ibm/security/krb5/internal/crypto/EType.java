/*
 * Declares the operations an RFC 3961 encryption profile must supply, and picks a profile and its
 * preference list. getInstance maps an etype number to an implementation, so etypes 17 and 18
 * share Decryptor and etype 16 gets Des3EType. getDefaultTypes starts from the fixed list {18, 17}
 * and may narrow and reorder it from a [libdefaults] entry. The two-argument form then keeps only
 * the etypes for which a key is at hand.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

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

    /**
     * The decrypt overloads return void, so a caller reads the plain text through decryptedData
     * after a successful decrypt call.
     */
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
        // Any number other than 16, 17 or 18 ends in KDC_ERR_ETYPE_NOSUPP, including numbers that
        // do appear in a configured list.
        switch (etype) {
            case 17:
            case 18:
                return new Decryptor(etype);
            case 16:
                return new Des3EType();
            default:
                throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
    }

    /** The etypes the library can use, in order of preference; configName names the
     * [libdefaults] list that may narrow them. */
    public static int[] getDefaultTypes(String configName) {
        int[] usable = { 18, 17 };
        String list = null;
        if (configName != null && !configName.isEmpty()) {
            // A failure to load the configuration is swallowed and leaves list null, so the full
            // usable list comes back.
            try {
                list = Config.getInstance().getDefault(configName, "libdefaults");
            } catch (Exception e) {
                // no configuration: no narrowing
            }
        }
        if (list == null) {
            return usable;
        }
        int[] chosen = new int[usable.length];
        int count = 0;
        // Trimming first stops a leading separator from yielding an empty first token. Names other
        // than the two AES ones go through number, which maps anything that isn't a number to -1,
        // and -1 is never usable. For example, "aes128-cts-hmac-sha1-96 18 17 des" gives {17, 18}:
        // 17 from the name, then 18, the repeated 17 is skipped and "des" is dropped.
        for (String name : list.trim().split("[\\s,]+")) {
            int etype = name.equals("aes256-cts-hmac-sha1-96") ? 18
                    : name.equals("aes128-cts-hmac-sha1-96") ? 17 : number(name);
            if (contains(usable, usable.length, etype) && !contains(chosen, count, etype)) {
                chosen[count++] = etype;
            }
        }
        // The configured order wins over the built-in one, and a list naming no usable etype gives
        // an empty array, not the defaults.
        return Arrays.copyOf(chosen, count);
    }

    /** The default etypes for which one of the keys is at hand. */
    public static int[] getDefaultTypes(String configName, EncryptionKey[] keys) {
        int[] types = getDefaultTypes(configName);
        int[] present = new int[types.length];
        int count = 0;
        // Iterating the preference list, not the keys, keeps the preference order in the result.
        for (int etype : types) {
            if (EncryptionKey.findKey(etype, keys) != null) {
                present[count++] = etype;
            }
        }
        return Arrays.copyOf(present, count);
    }

    /** The etype number written in the name, or -1. */
    private static int number(String name) {
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Only the first count entries are searched, so the unfilled zero tail of chosen never
     * produces a match.
     */
    private static boolean contains(int[] values, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }
}
