/*
 * Wraps the type, bytes and optional key version of a Kerberos key, and derives AES keys from a
 * password. A key comes from raw bytes, which are copied on the way in, from a parsed DER encoding
 * that carries no version, or from acquireSecretKey. asn1Encode writes only the type and the
 * bytes. getBytes hands out the live array, so destroy zeroes what every holder of that array
 * sees, while clone gives an independent copy.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Decryptor;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A Kerberos encryption key (RFC 4120 EncryptionKey): its type, its bytes and the version of
 * the key it came from.
 */
public class EncryptionKey implements Cloneable {

    /** The constant of the last step of RFC 3962 string-to-key. */
    private static final byte[] KERBEROS = "kerberos".getBytes(StandardCharsets.US_ASCII);

    private int keyType;
    private byte[] keyValue;
    /**
     * Null when unknown, which is always the case for keys parsed from DER.
     */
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
        DerInputStream in = Ticket.sequence(encoding, -1);
        keyType = Ticket.field(in, 0, false).getInteger();
        keyValue = Ticket.field(in, 1, false).getOctetString();
    }

    /** RFC 3962 string-to-key: the password and salt through PBKDF2-HMAC-SHA1 (the iteration
     * count from params, 4096 when null), then DK(key, "kerberos"). */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] params)
            throws KrbException {
        // Only etypes 17 and 18 go through the AES string-to-key below, and any other is refused
        // as not supported.
        if (etype != 17 && etype != 18) {
            throw new KrbException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
        // params is read as a four-byte big-endian count, so it needs at least four bytes; for
        // example, the bytes 00 00 10 00 give 4096, the same as the default.
        int iterations = params == null ? 4096
                : (params[0] & 0xff) << 24 | (params[1] & 0xff) << 16 | (params[2] & 0xff) << 8 | (params[3] & 0xff);
        // The PBKDF2 output is 16 bytes for etype 17 and 32 bytes for etype 18, given here in bits
        // (128 or 256).
        PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8), iterations,
                (etype == 18 ? 32 : 16) * 8);
        byte[] baseKey = null;
        byte[] key = null;
        try {
            baseKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            key = Decryptor.deriveKey(baseKey, KERBEROS);
            // The constructor copies key, so zeroing the local arrays in finally leaves the
            // returned key intact.
            return new EncryptionKey(key, etype, null);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Runs on success and on failure alike, so the password copy in the spec and both
            // intermediate byte arrays never outlive the call.
            spec.clearPassword();
            if (baseKey != null) {
                Arrays.fill(baseKey, (byte) 0);
            }
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /** The first key of the given etype, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        // Returns the first match in array order, so when several keys share an etype the earlier
        // one wins.
        for (EncryptionKey key : keys) {
            if (key.getEType() == etype) {
                return key;
            }
        }
        return null;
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
        Arrays.fill(keyValue, (byte) 0);
    }

    @Override
    public Object clone() {
        // Goes through the copying constructor, so calling destroy on the clone leaves this key's
        // bytes alone.
        return new EncryptionKey(keyValue, keyType, kvno);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 0, keyType);
        Ticket.putOctetString(body, 1, keyValue);
        return Ticket.sequence(body, -1);
    }
}
