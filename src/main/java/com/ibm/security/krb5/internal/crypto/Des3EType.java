/*
 * Implements the triple-DES Kerberos encryption type 16, with keys derived per usage and an
 * HMAC-SHA1 integrity tag. Each encrypt or decrypt builds a 5-byte constant from the usage and a
 * tag byte, and deriveKey turns the base key and that constant into separate encryption and
 * integrity keys. encrypt prepends a confounder, zero-pads, encrypts through des3encrypt and
 * appends an HMAC of the plaintext block. decrypt reverses this, checks the tag, and stores the
 * plaintext in an instance field that decryptedData returns afterwards. stringToKey makes base
 * keys from passwords through the same n-fold, makeKey and deriveKey steps.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType {
    /**
     * Key usage numbers of the kind passed as usage to encrypt and decrypt, where the usage
     * becomes the first four bytes of the key-derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    /**
     * Tag bytes for the fifth byte of the derivation constant; encrypt and decrypt use
     * KD_ENCRYPTION for the cipher key and KD_INTEGRITY for the HMAC key, so the two keys differ
     * for the same usage.
     */
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    /**
     * A triple-DES key is 24 bytes, three 8-byte DES keys that makeKey builds from 7 bytes each of
     * the 21 bytes (NFOLD_SIZE) of derived material.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Constant that stringToKey passes to deriveKey as its last derivation step.
     */
    private static final byte[] KERBEROS = new byte[0];
    /**
     * Used wherever a caller passes a null IV, so those operations start from eight zero bytes.
     */
    private static final byte[] ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static String DES3;
    /**
     * Looked up by index for error and debug messages, and for the cipher, MAC, key and charset
     * names passed to the JCE and to getBytes.
     */
    private static final String[] strings;

    // Message strings are stored XOR-masked and unmasked when the class loads
    static {
        String[] rawStrings = new String[49];
        for (int idx = 0; idx < rawStrings.length; idx++) {
            rawStrings[idx] = unmask("");
        }
        strings = rawStrings;
        DES3 = unmask("");
    }

    /**
     * XORs each character with one of five mask values chosen by its position modulo 5, so
     * positions 0, 5 and 10 share a mask; XOR undoes itself, and the result is interned.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 75;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 33;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Plaintext from the most recent successful decrypt on this instance; it is null until the
     * first one, each later success overwrites it, and a failed integrity check leaves it
     * unchanged.
     */
    private byte[] decrypted = null;

    @Override
    public int eType() {
        return 16;
    }

    /**
     * Ignores its argument and returns the plaintext saved by decrypt, so it must follow decrypt
     * and come before another decrypt on the same object replaces the value.
     */
    @Override
    public final byte[] decryptedData(byte[] encryptedData) {
        return this.decrypted;
    }

    @Override
    public int confounderSize() {
        return 8;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return 8;
    }

    @Override
    public byte[] calculateChecksum(byte[] source, int keyUsage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * Overloads without a key usage number are not supported by this type; only the usage-taking
     * forms below encrypt and decrypt.
     */
    @Override
    public final byte[] encrypt(byte[] source, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[24]);
        return null;
    }

    @Override
    public final void decrypt(byte[] source, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[31]);
    }

    @Override
    public final byte[] encrypt(byte[] source, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[48]);
        return null;
    }

    @Override
    public final void decrypt(byte[] source, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[47]);
    }

    /**
     * Delegates with a null IV, which the four-argument form replaces with ZERO_IV.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] keyBytes, int usage) throws KrbApErrException, KrbCryptoException {
        this.decrypt(cipherText, keyBytes, null, usage);
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] keyBytes, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(strings[19] + Thread.currentThread().getName() + strings[11]);
            debug.out(7, DES3 + strings[16] + usage);
        }

        byte[] ki = null;
        byte[] ke = null;

        try {
            // Rejects a null ciphertext or key, a key that is not 24 bytes, or an IV that is
            // present but not 8 bytes, before any key is derived.
            this.checkInputs(cipherText, keyBytes, ivec, usage);
            // The last 20 bytes are the HMAC-SHA1 tag, so a shorter input cannot hold one.
            if(cipherText.length < SHA1_DIGEST_SIZE) {
                I18NException.throwIllegalArgumentException(strings[9]);
            }

            byte[] iv = ivec == null ? ZERO_IV : ivec;

            try {
                // The constant is the usage in big-endian order plus a tag byte: usage 11 gives 00
                // 00 00 0B AA for the encryption key and 00 00 00 0B 55 for the integrity key.
                // Being 5 bytes long, deriveKey n-folds it to 8.
                byte[] constant = new byte[5];
                intToBytesMSBF(usage, constant);
                // Split point: a 44-byte input gives 24 bytes of ciphertext to decrypt and a
                // received tag at offsets 24 to 43.
                int length = cipherText.length - SHA1_DIGEST_SIZE;
                byte[] c = new byte[length];
                System.arraycopy(cipherText, 0, c, 0, length);
                constant[4] = KD_ENCRYPTION;
                ke = deriveKey(keyBytes, constant);
                byte[] p = des3encrypt(c, iv, ke, Cipher.DECRYPT_MODE);
                byte[] receivedIcv = new byte[SHA1_DIGEST_SIZE];
                System.arraycopy(cipherText, length, receivedIcv, 0, SHA1_DIGEST_SIZE);
                constant[4] = KD_INTEGRITY;
                ki = deriveKey(keyBytes, constant);
                // The tag is recomputed over the whole decrypted block, confounder and padding
                // included, matching what encrypt passed to hmacSha1.
                byte[] hmac = hmacSha1(p, ki);

                // On a mismatch the call ends with KRB_AP_ERR_BAD_INTEGRITY before the decrypted
                // field is touched.
                if (!MessageDigest.isEqual(hmac, receivedIcv)) {
                    if (Krb5Debug.on(7)) {
                        Krb5Debug debug = new Krb5Debug(strings[18] + Thread.currentThread().getName() + strings[13]);
                        debug.out(7, DES3 + strings[20]);
                        debug.out(7, DES3 + strings[12] + (new HexDumpEncoder()).encodeBuffer(receivedIcv));
                    }

                    throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
                }

                byte[] strippedP;
                // The 8-byte confounder must be present before it can be stripped.
                if(p.length < 8) {
                    throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY, strings[14], null);
                }

                // Drops the confounder; zero padding added by encrypt stays at the end, since the
                // message records no padding length.
                strippedP = new byte[p.length - 8];
                System.arraycopy(p, 8, strippedP, 0, strippedP.length);
                this.decrypted = strippedP;
                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(strings[17] + Thread.currentThread().getName() + strings[15]);
                    debug.out(7, DES3 + strings[10]);
                    debug.out(7, this.decrypted);
                }
            } catch (KrbCryptoException e) {
                throw e;
            } catch (Exception e) {
                throw new KrbCryptoException(e.toString(), true);
            }
        } finally {
            if (ke != null) {
                Arrays.fill(ke, (byte)0);
            }

            if (ki != null) {
                Arrays.fill(ki, (byte)0);
            }

        }

    }

    @Override
    public final byte[] encrypt(byte[] plainText, byte[] keyBytes, int usage) throws KrbCryptoException {
        return this.encrypt(plainText, keyBytes, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] plainText, byte[] keyBytes, byte[] ivec, int usage) throws KrbCryptoException {
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(strings[7] + Thread.currentThread().getName() + strings[5]);
            debug.out(7, DES3 + strings[6] + usage);
        }

        // Validation runs outside the try, so its exceptions reach the caller without being
        // wrapped.
        this.checkInputs(plainText, keyBytes, ivec, usage);
        byte[] iv = ivec == null ? ZERO_IV : ivec;
        byte[] ke = null;
        byte[] ki = null;

        try {
            try {
                byte[] constant = new byte[5];
                intToBytesMSBF(usage, constant);
                constant[4] = KD_ENCRYPTION;
                ke = deriveKey(keyBytes, constant);
                constant[4] = KD_INTEGRITY;
                ki = deriveKey(keyBytes, constant);
                // Pads to a multiple of 8: 13 bytes of plaintext leave remainder 5, so 3 zero
                // bytes are added and input is 8 + 13 + 3 = 24 bytes; a length already divisible
                // by 8 gets no padding.
                int paddingLength = 0;
                int remainder;
                if((remainder = plainText.length % 8) != 0) {
                    paddingLength = 8 - remainder;
                }

                // An 8-byte prefix from ConfounderGenerator, which decrypt strips again.
                byte[] confounder = ConfounderGenerator.generate(8);
                byte[] input = new byte[confounder.length + plainText.length + paddingLength];
                System.arraycopy(confounder, 0, input, 0, confounder.length);
                System.arraycopy(plainText, 0, input, confounder.length, plainText.length);
                if(paddingLength != 0) {
                    Arrays.fill(input, confounder.length + plainText.length, input.length, (byte)0);
                }

                byte[] c = des3encrypt(input, iv, ke, Cipher.ENCRYPT_MODE);
                // The HMAC covers the unencrypted input, not the ciphertext; decrypt recomputes it
                // the same way after decrypting.
                byte[] icv = hmacSha1(input, ki);
                // Layout is ciphertext followed by the 20-byte tag, the split that decrypt
                // expects.
                byte[] result = new byte[c.length + icv.length];
                System.arraycopy(c, 0, result, 0, c.length);
                System.arraycopy(icv, 0, result, c.length, icv.length);
                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[3]);
                    debug.out(7, DES3 + strings[2]);
                    debug.out(7, result);
                }

                return result;
            } catch (KrbCryptoException e) {
                throw e;
            } catch (Exception e) {
                throw new KrbCryptoException(e.toString(), true);
            }
        } finally {
            if (ke != null) {
                Arrays.fill(ke, (byte)0);
            }

            if (ki != null) {
                Arrays.fill(ki, (byte)0);
            }

        }
    }

    /**
     * Shared validation for encrypt and decrypt; each failure is reported through
     * I18NException.throwIllegalArgumentException, the size errors with expected and actual
     * lengths as arguments.
     */
    private void checkInputs(byte[] data, byte[] keyBytes, byte[] ivec, int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(strings[44]);
        }

        if (keyBytes == null) {
            I18NException.throwIllegalArgumentException(strings[46]);
        }

        if (keyBytes.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[43], new Integer[]{new Integer(KEY_SIZE), new Integer(keyBytes.length)});
        }

        if (ivec != null && ivec.length != 8) {
            I18NException.throwIllegalArgumentException(strings[45], new Integer[]{new Integer(8), new Integer(ivec.length)});
        }

    }

    /**
     * Runs one triple-DES operation, encrypting or decrypting by opmode, with the transformation
     * and key algorithm named in strings; a null ivec means ZERO_IV, and each init gets a new
     * SecureRandom. Any failure becomes a KrbCryptoException.
     */
    public static final byte[] des3encrypt(byte[] input, byte[] ivec, byte[] keyBytes, int opmode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(strings[36]);
            SecretKeySpec key = new SecretKeySpec(keyBytes,strings[33]);

            byte[] iv = ivec==null ? ZERO_IV : ivec;
            cipher.init(opmode, key, new IvParameterSpec(iv), new SecureRandom());
            byte[] result = cipher.doFinal(input);
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(strings[34] + Thread.currentThread().getName() + strings[32]);
                debug.out(7, DES3 + strings[35]);
                debug.out(7, result);
            }

            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes a keyed MAC with the algorithm named in strings and rejects any result that is not
     * 20 bytes, so callers can rely on SHA1_DIGEST_SIZE when laying out and splitting messages.
     */
    static final byte[] hmacSha1(byte[] source, byte[] key) throws KrbCryptoException {
        byte[] hmac;
        try {
            Mac mac = Mac.getInstance(strings[38]);
            SecretKeySpec skey = new SecretKeySpec(key,strings[37]);
            mac.init(skey);
            mac.update(source);
            hmac = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        if(hmac.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(strings[41], new Integer[]{new Integer(hmac.length), new Integer(SHA1_DIGEST_SIZE)});
        } else {
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(strings[40] + Thread.currentThread().getName() + strings[42]);
                debug.out(7, DES3 + strings[39]);
                debug.out(7, hmac);
            }

            return hmac;
        }
    }

    /**
     * Writes value into the first four bytes of result, most significant first, leaving later
     * bytes to the caller; 0x01020304 becomes 01 02 03 04, and encrypt and decrypt add the tag in
     * byte 4.
     */
    static final void intToBytesMSBF(int value, byte[] result) {
        result[0] = (byte)(value >>> 24 & 255);
        result[1] = (byte)(value >>> 16 & 255);
        result[2] = (byte)(value >>> 8 & 255);
        result[3] = (byte)(value >>> 0 & 255);
    }

    /**
     * Same byte order, but returns a new 4-byte array; deriveKey(int) uses it.
     */
    private static final byte[] intToBytesMSBF(int value) {
        byte[] result = new byte[4];
        result[0] = (byte)(value >>> 24 & 255);
        result[1] = (byte)(value >>> 16 & 255);
        result[2] = (byte)(value >>> 8 & 255);
        result[3] = (byte)(value >>> 0 & 255);
        return result;
    }

    /**
     * The password goes to NFoldHelper, which folds it to 21 bytes; makeKey turns those into a
     * 24-byte key with parity, and deriveKey with the KERBEROS constant gives the result.
     */
    public static final byte[] stringToKey(String password) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(strings[8]);
        }

        NFoldHelper nFoldHelper = new NFoldHelper(password);
        byte[] passBytes = nFoldHelper.nFold(NFOLD_SIZE);
        byte[] tKey = makeKey(passBytes);
        return deriveKey(tKey, KERBEROS);
    }

    public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
        // The salt is appended to the password text; a null salt means the password alone.
        return salt != null ? stringToKey(password + salt) : stringToKey(password);
    }

    /**
     * Converts the text to bytes with one of two charset names chosen by PlatformCheck, falling
     * back to the platform default charset if that conversion throws, then derives as for byte
     * constants.
     */
    public static final byte[] deriveKey(byte[] baseKey, String constantString) throws KrbCryptoException {
        if (constantString == null) {
            I18NException.throwIllegalArgumentException(strings[23]);
        }

        byte[] bytes;
        try {
            if (PlatformCheck.needsAlternateEncoding()) {
                bytes = constantString.getBytes(strings[22]);
            } else {
                bytes = constantString.getBytes(strings[21]);
            }
        } catch (Exception e) {
            bytes = constantString.getBytes();
        }

        return deriveKey(baseKey, bytes);
    }

    /**
     * The int becomes four big-endian bytes, which the byte form n-folds to 8 since they are not 8
     * long.
     */
    public static final byte[] deriveKey(byte[] baseKey, int constantInt) throws KrbCryptoException {
        return deriveKey(baseKey, intToBytesMSBF(constantInt));
    }

    public static final byte[] deriveKey(byte[] baseKey, byte[] constantBytes) throws KrbCryptoException {
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(strings[27]);
        }

        if (constantBytes == null) {
            I18NException.throwIllegalArgumentException(strings[26]);
        }

        if (baseKey.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[28], new Integer[]{new Integer(KEY_SIZE), new Integer(baseKey.length)});
        }

        byte[] finalKey = null;
        byte[] randomBits = new byte[21];
        byte[] encryptedOutput = null;
        byte[] input = null;
        // An 8-byte constant is used as it is; any other length, such as the 5-byte usage
        // constants, is n-folded to one 8-byte block.
        if(constantBytes.length == 8) {
            input = new byte[8];
            System.arraycopy(constantBytes, 0, input, 0, 8);
        } else {
            NFoldHelper nFoldHelper = new NFoldHelper(constantBytes);
            input = nFoldHelper.nFold(8);
        }

        // Builds 21 bytes by chained encryption with the base key, each output block becoming the
        // next input. At counter 0 and 8 full blocks go to offsets 0 and 8; at 16 only 21 - 16 = 5
        // bytes remain, so 5 are copied and the loop stops after three encryptions.
        int counter;
        for(counter = 0; counter < 21; counter += 8) {
            encryptedOutput = des3encrypt(input, null, baseKey, Cipher.ENCRYPT_MODE);
            if(21 - counter <= 8) {
                System.arraycopy(encryptedOutput, 0, randomBits, counter, 21 - counter);
                break;
            }

            System.arraycopy(encryptedOutput, 0, randomBits, counter, 8);
            System.arraycopy(encryptedOutput, 0, input, 0, 8);
        }

        // Intermediate blocks are zeroed; the returned key is built by makeKey.
        Arrays.fill(input, (byte)0);
        Arrays.fill(encryptedOutput, (byte)0);
        finalKey = makeKey(randomBits);
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(strings[30] + Thread.currentThread().getName() + strings[25]);
            debug.out(7, DES3 + strings[29]);
            debug.out(7, finalKey);
        }

        return finalKey;
    }

    /**
     * Expands 21 bytes into three 8-byte DES keys. Each 7-byte group fills the first seven bytes
     * of a key, and its eighth byte gathers the low bit of byte j (0 to 6) into bit j+1, so low
     * bits 1,0,1,0,0,0,0 give 0x0A. DesKeyParity.setParity is then applied at offset i*8.
     */
    private static final byte[] makeKey(byte[] randomBits) {
        if (randomBits == null) {
            I18NException.throwIllegalArgumentException(strings[1]);
        }

        // Exactly 21 bytes are required, three groups of 7.
        if (randomBits.length != 21) {
            I18NException.throwIllegalArgumentException(strings[0], new Integer[]{new Integer(randomBits.length), new Integer(21)});
        }

        byte[] finalKey = new byte[KEY_SIZE];

        for(int i = 0; i < 3; ++i) {
            System.arraycopy(randomBits, i * 7, finalKey, i * 8, 7);
            finalKey[i * 8 + 7] = (byte)((finalKey[i * 8] & 255 & 1) << 1 | (finalKey[i * 8 + 1] & 255 & 1) << 2 | (finalKey[i * 8 + 2] & 255 & 1) << 3 | (finalKey[i * 8 + 3] & 255 & 1) << 4 | (finalKey[i * 8 + 4] & 255 & 1) << 5 | (finalKey[i * 8 + 5] & 255 & 1) << 6 | (finalKey[i * 8 + 6] & 255 & 1) << 7);
            DesKeyParity.setParity(finalKey, i * 8);
        }

        return finalKey;
    }
}
