package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;

/**
 * A keyed checksum over data with a key usage: HMAC-SHA1-96 of RFC 3962 for AES keys, the
 * HMAC-MD5 of RFC 4757 (keyed with HMAC(key, usage)) for RC4 keys.
 */
class KeyedChecksum {

    KeyedChecksum(EncryptionKey key, byte[] data, int usage) {
        throw new UnsupportedOperationException();
    }

    byte[] compute() throws GSSException {
        throw new UnsupportedOperationException();
    }
}
