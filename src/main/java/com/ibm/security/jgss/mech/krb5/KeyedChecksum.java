/*
 * Chooses the checksum by the key's encryption type: types 17 and 18 go to Decryptor.checksum,
 * RC4-HMAC types get two HmacMD5 passes, and any other type fails with BAD_QOP.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoHelper;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

/**
 * A keyed checksum over data with a key usage: HMAC-SHA1-96 of RFC 3962 for AES keys, the
 * HMAC-MD5 of RFC 4757 (keyed with HMAC(key, usage)) for RC4 keys.
 */
class KeyedChecksum {

    private final EncryptionKey key;
    private final byte[] data;
    private final int usage;

    KeyedChecksum(EncryptionKey key, byte[] data, int usage) {
        this.key = key;
        this.data = data;
        this.usage = usage;
    }

    byte[] compute() throws GSSException {
        int etype = key.getEType();
        try {
            if (etype == 17 || etype == 18) {
                return Decryptor.checksum(key.getBytes(), data, usage);
            }
            if (EncryptedData.isRc4HMacEncType(etype)) {
                // the usage, four bytes little-endian, gives the key of the checksum
                Mac mac = Mac.getInstance("HmacMD5");
                byte[] usageKey = CryptoHelper.mac(mac, key.getBytes(), CryptoHelper.constantBytes(usage));
                // The usage-derived key, not the session key, keys the MAC over the data, so each
                // key usage gives a different checksum for the same data.
                return CryptoHelper.mac(mac, usageKey, data);
            }
        } catch (Exception e) {
            // Every exception from inside the try, a GSSException included, is rethrown as FAILURE
            // with its text; BAD_QOP is thrown after the try and so is not rewrapped.
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
        throw new GSSException(GSSException.BAD_QOP);
    }
}
