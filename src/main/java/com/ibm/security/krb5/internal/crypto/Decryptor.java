/*
 * Encrypts and decrypts with AES-CBC and ciphertext stealing, deriving keys per usage as RFC 3961
 * and 3962 describe, and checks integrity with a truncated HMAC-SHA1. encrypt and decrypt each
 * derive an encryption key and an integrity key from the base key and usage, run cts over a random
 * confounder plus the data, and clear both derived keys when done. An instance holds state: the
 * etype may change with each key, and decrypt stores its plain text for decryptedData, so one
 * instance should not serve concurrent calls.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES encryption types of RFC 3962: aes128-cts-hmac-sha1-96 (17) and
 * aes256-cts-hmac-sha1-96 (18), told apart by the key length.
 */
public final class Decryptor extends EType {

    private static final int BLOCK_SIZE = 16;
    private static final int CHECKSUM_SIZE = 12;
    /**
     * The last byte of a usage constant picks which key is derived: encryption, integrity or
     * checksum.
     */
    private static final byte KD_ENCRYPTION = (byte) 0xAA;
    private static final byte KD_INTEGRITY = 0x55;
    private static final byte KD_CHECKSUM = (byte) 0x99;
    /**
     * Never written, so a null ivec always means an all-zero IV.
     */
    private static final byte[] ZERO_IV = new byte[BLOCK_SIZE];

    /** True when the etype follows the length of each key given. */
    private final boolean byKeyLength;
    private int etype;
    /**
     * Plain text of the last decrypt that passed its integrity check, with the confounder removed.
     */
    private byte[] decrypted;

    /** An AES etype that takes its etype from the key it is given. */
    public Decryptor() {
        this.byKeyLength = true;
        this.etype = 18;
    }

    /** The AES etype 17 or 18. */
    public Decryptor(int etype) {
        this.byKeyLength = false;
        this.etype = etype;
    }

    /** The HMAC-SHA1-96 checksum of RFC 3962 over the data, keyed with Kc of the usage. */
    public static byte[] checksum(byte[] key, byte[] data, int usage) throws KrbCryptoException {
        // For usage 2 the constant is 00 00 00 02 99 before folding.
        byte[] kc = deriveKey(key, usageConstant(usage, KD_CHECKSUM));
        try {
            return hmac(kc, data);
        } finally {
            Arrays.fill(kc, (byte) 0);
        }
    }

    /** DK(baseKey, constant) of RFC 3961 for AES: the constant n-folded to a block and encrypted
     * again and again until there are as many bytes as the key has (random-to-key is the identity). */
    public static byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
        // A 16-byte constant is cloned because the finally block zeroes this buffer, which would
        // otherwise wipe the caller's array; the five-byte usage constants built here always go
        // through n-fold.
        byte[] block = constant.length == BLOCK_SIZE ? constant.clone() : new NFoldHelper(constant).nFold(BLOCK_SIZE);
        byte[] derived = new byte[baseKey.length];
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(baseKey, "AES"));
            // Each pass encrypts the previous block: a 16-byte key takes one pass, a 32-byte key
            // two, the second filling bytes 16 to 31.
            for (int off = 0; off < derived.length; off += BLOCK_SIZE) {
                block = aes.doFinal(block);
                System.arraycopy(block, 0, derived, off, Math.min(BLOCK_SIZE, derived.length - off));
            }
            return derived;
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            Arrays.fill(block, (byte) 0);
        }
    }

    @Override public int eType() { return etype; }
    /**
     * Ignores its argument and returns what the last successful decrypt stored, or null before
     * one.
     */
    @Override public byte[] decryptedData(byte[] encryptedData) { return decrypted; }
    @Override public int confounderSize() { return BLOCK_SIZE; }
    /**
     * Ciphertext stealing needs no padding, so the encrypted part is exactly as long as its input.
     */
    @Override public int minimumPadSize() { return 0; }
    @Override public int blockSize() { return BLOCK_SIZE; }
    @Override public int checksumSize() { return CHECKSUM_SIZE; }
    @Override public int checksumType() { return etype == 18 ? 16 : 15; }
    @Override public int keyType() { return etype; }
    @Override public int keySize() { return etype == 18 ? 32 : 16; }

    /** Not offered: the checksum needs a key, see {@link #checksum(byte[], byte[], int)}. */
    @Override
    public byte[] calculateChecksum(byte[] source, int keyUsage) throws KrbCryptoException {
        throw new UnsupportedOperationException("unkeyed AES checksums are not offered");
    }

    @Override
    public byte[] encrypt(byte[] source, byte[] key, byte[] ivec) throws KrbCryptoException {
        return encrypt(source, key, ivec, 0);
    }

    @Override
    public void decrypt(byte[] source, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        decrypt(source, key, ivec, 0);
    }

    @Override
    public byte[] encrypt(byte[] source, byte[] key) throws KrbCryptoException {
        return encrypt(source, key, null, 0);
    }

    @Override
    public void decrypt(byte[] source, byte[] key) throws KrbApErrException, KrbCryptoException {
        decrypt(source, key, null, 0);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, null, usage);
    }

    @Override
    public byte[] encrypt(byte[] plain, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(plain, key, null, usage);
    }

    /** Checks the HMAC of confounder and plain text (KrbApErrException(31) on a mismatch) and keeps
     * the plain text for {@link #decryptedData(byte[])}. */
    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        follow(key);
        // At least 28 bytes are needed, one 16-byte block for the confounder plus the 12-byte
        // checksum; anything shorter fails before any key is derived.
        if (cipher.length < BLOCK_SIZE + CHECKSUM_SIZE) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
        }
        byte[] ke = null;
        byte[] ki = null;
        try {
            ke = deriveKey(key, usageConstant(usage, KD_ENCRYPTION));
            ki = deriveKey(key, usageConstant(usage, KD_INTEGRITY));
            int length = cipher.length - CHECKSUM_SIZE;
            byte[] plain = cts(ke, ivec, Arrays.copyOf(cipher, length), false);
            // The HMAC covers the decrypted confounder and plain text, not the cipher text;
            // MessageDigest.isEqual compares the two 12-byte values.
            if (!MessageDigest.isEqual(hmac(ki, plain), Arrays.copyOfRange(cipher, length, cipher.length))) {
                throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
            }
            // Drops the 16-byte confounder, so 33 bytes of input leave 5 bytes of plain text.
            decrypted = Arrays.copyOfRange(plain, BLOCK_SIZE, plain.length);
        } finally {
            // Runs on success and on failure alike, so derived keys never outlive the call.
            clear(ke);
            clear(ki);
        }
    }

    /** Confounder and plain text encrypted with Ke, followed by their HMAC-SHA1-96 with Ki. */
    @Override
    public byte[] encrypt(byte[] plain, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        follow(key);
        byte[] ke = null;
        byte[] ki = null;
        try {
            ke = deriveKey(key, usageConstant(usage, KD_ENCRYPTION));
            ki = deriveKey(key, usageConstant(usage, KD_INTEGRITY));
            byte[] input = new byte[BLOCK_SIZE + plain.length];
            // A fresh random confounder makes equal plain texts encrypt differently.
            System.arraycopy(ConfounderGenerator.generate(BLOCK_SIZE), 0, input, 0, BLOCK_SIZE);
            System.arraycopy(plain, 0, input, BLOCK_SIZE, plain.length);
            byte[] encrypted = cts(ke, ivec, input, true);
            // Output is 16 + plain length + 12 bytes: 5 bytes of plain text give 21 encrypted
            // bytes and then the checksum, 33 in all.
            byte[] result = Arrays.copyOf(encrypted, encrypted.length + CHECKSUM_SIZE);
            // The checksum is taken over the unencrypted input, which is what decrypt recomputes
            // after decrypting.
            System.arraycopy(hmac(ki, input), 0, result, encrypted.length, CHECKSUM_SIZE);
            return result;
        } finally {
            clear(ke);
            clear(ki);
        }
    }

    /** Takes the etype from the key length when built without one. */
    private void follow(byte[] key) {
        if (byKeyLength) {
            etype = key.length == 32 ? 18 : 17;
        }
    }

    /** The usage as four bytes big-endian, then the kind of key. */
    private static byte[] usageConstant(int usage, byte kind) {
        // For usage 2 and KD_ENCRYPTION this is 00 00 00 02 AA.
        return new byte[] { (byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage, kind };
    }

    /** HMAC-SHA1 truncated to 96 bits. */
    private static byte[] hmac(byte[] key, byte[] data) throws KrbCryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return Arrays.copyOf(mac.doFinal(data), CHECKSUM_SIZE);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /** AES-CBC with ciphertext stealing (RFC 3962 section 5) of at least one block; a zero IV
     * when ivec is null. */
    private static byte[] cts(byte[] key, byte[] ivec, byte[] data, boolean encrypt) throws KrbCryptoException {
        // A non-null ivec must be 16 bytes long.
        IvParameterSpec iv = new IvParameterSpec(ivec == null ? ZERO_IV : ivec);
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        int n = data.length;
        try {
            Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
            // A single block needs no stealing and is plain CBC; inputs shorter than one block
            // leave prev negative and fail in arraycopy, which the callers here never produce
            // because the confounder alone fills a block.
            if (n == BLOCK_SIZE) {
                cbc.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, aesKey, iv);
                return cbc.doFinal(data);
            }
            // For 21 bytes: padded 32, last 16, prev 0, tail 5.
            int padded = (n + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
            int last = padded - BLOCK_SIZE;      // where the last, possibly partial, block starts
            int prev = last - BLOCK_SIZE;        // where the block before it starts
            int tail = n - last;                 // bytes in the last block
            byte[] out = new byte[n];
            if (encrypt) {
                // CBC over the zero-padded text, then the last two blocks swapped, the last cut
                cbc.init(Cipher.ENCRYPT_MODE, aesKey, iv);
                byte[] c = cbc.doFinal(Arrays.copyOf(data, padded));
                System.arraycopy(c, 0, out, 0, prev);
                // For 21 bytes the output is the second cipher block in full, then the first 5
                // bytes of the first; a length that is a multiple of 16 still swaps the last two
                // blocks.
                System.arraycopy(c, last, out, prev, BLOCK_SIZE);
                System.arraycopy(c, prev, out, last, tail);
                return out;
            }
            // the full block at prev decrypts to the last plain block xor the stolen block
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.DECRYPT_MODE, aesKey);
            // Decrypting the full block gives the zero-padded last plain block xor the truncated
            // block's full cipher text, so its bytes from tail on are exactly that cipher block's
            // cut-off bytes.
            byte[] d = ecb.doFinal(data, prev, BLOCK_SIZE);
            byte[] c = new byte[last];
            System.arraycopy(data, 0, c, 0, prev);
            System.arraycopy(data, last, c, prev, tail);
            // Restores the complete second-to-last cipher block so ordinary CBC can decrypt
            // everything before the tail.
            System.arraycopy(d, tail, c, prev + tail, BLOCK_SIZE - tail);
            cbc.init(Cipher.DECRYPT_MODE, aesKey, iv);
            byte[] p = cbc.doFinal(c);
            System.arraycopy(p, 0, out, 0, last);
            for (int i = 0; i < tail; i++) {
                // c now holds that restored cipher block at prev, so xor with d yields the last
                // tail bytes of plain text.
                out[last + i] = (byte) (d[i] ^ c[prev + i]);
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    private static void clear(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
