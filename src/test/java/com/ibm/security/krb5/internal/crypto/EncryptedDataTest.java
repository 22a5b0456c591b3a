/*
 * Tests AES EncryptedData for etypes 17 and 18 from end to end: encryption under a key usage,
 * decryption both through EncryptedData and through Decryptor, DER encoding, integrity failures,
 * and the default etype lists EType reads from krb5.conf. Keys and plaintexts follow fixed byte
 * patterns, so every run uses the same inputs. defaultTypes temporarily points the krb5.conf
 * property at its own file and restores it, with a Config refresh, in finally.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.util.DerValue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** AES EncryptedData of RFC 3962 through EType, and the etypes offered. */
class EncryptedDataTest {

    private static EncryptionKey key(int etype, Integer kvno) {
        // Etype 18 takes a 32-byte key and 17 a 16-byte one; byte i is 7 * i + etype, so for 17
        // the key starts 17, 24, 31.
        byte[] bytes = new byte[etype == 18 ? 32 : 16];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (7 * i + etype);
        }
        return new EncryptionKey(bytes, etype, kvno);
    }

    private static byte[] text(int length) {
        byte[] plain = new byte[length];
        for (int i = 0; i < length; i++) {
            plain[i] = (byte) i;
        }
        return plain;
    }

    /** Lengths below, at and above one block, confounder included or not (the CTS branches differ). */
    @Test
    void roundTrip() throws Exception {
        for (int etype : new int[] { 17, 18 }) {
            EncryptionKey key = key(etype, null);
            // 0, 1, 15, 16, 17 and 40 bytes cover empty input, less than one block, exactly one
            // block and more than one, with the 16-byte confounder added in front.
            for (int length : new int[] { 0, 1, 15, 16, 17, 40 }) {
                byte[] plain = text(length);
                EncryptedData data = new EncryptedData(key, plain, 11);
                assertEquals(etype, data.getEType());
                // 16-byte confounder + plaintext + 12-byte HMAC-SHA1-96 checksum; 17 bytes of
                // plaintext give 45.
                assertEquals(16 + length + 12, data.getBytes().length);
                assertArrayEquals(plain, data.decrypt(key, 11), "etype " + etype + ", " + length + " bytes");
                // as the GSS tokens open it: the etype from the key length
                Decryptor byKey = new Decryptor();
                // Takes the raw cipher bytes and raw key rather than the EncryptedData object, and
                // must use key usage 11, as the encryption did.
                byKey.decrypt(data.getBytes(), key.getBytes(), null, 11);
                assertEquals(etype, byKey.eType());
                assertArrayEquals(plain, byKey.decryptedData(null));
            }
        }
    }

    @Test
    void integrityFailures() throws Exception {
        EncryptionKey key = key(18, null);
        EncryptedData data = new EncryptedData(key, text(20), 11);
        // A different key usage (12 instead of 11) derives different keys, so the checksum fails
        // with 31, the Kerberos bad-integrity code.
        assertEquals(31, assertThrows(KrbApErrException.class, () -> data.decrypt(key, 12)).returnCode());
        // The encryption is 16 + 20 + 12 = 48 bytes long: one bit flips in the first byte, in byte
        // 20 of the encrypted part, and in the last byte, inside the checksum.
        for (int at : new int[] { 0, 20, data.getBytes().length - 1 }) {
            byte[] cipher = data.getBytes().clone();
            cipher[at] ^= 1;
            // A new Decryptor, fixed to etype 18, for each try.
            Decryptor aes = new Decryptor(18);
            assertEquals(31, assertThrows(KrbApErrException.class,
                    () -> aes.decrypt(cipher, key.getBytes(), null, 11)).returnCode(), "byte " + at);
        }
    }

    @Test
    void derRoundTrip() throws Exception {
        // kvno 5 and no kvno, so the optional field is checked both present and absent, and
        // re-encoding the parsed value must give the same bytes.
        for (Integer kvno : new Integer[] { 5, null }) {
            EncryptionKey key = key(17, kvno);
            EncryptedData data = new EncryptedData(key, text(9), 3);
            byte[] der = data.asn1Encode();
            EncryptedData parsed = new EncryptedData(new DerValue(der));
            assertEquals(17, parsed.getEType());
            assertArrayEquals(data.getBytes(), parsed.getBytes());
            assertArrayEquals(der, parsed.asn1Encode());
            assertArrayEquals(text(9), parsed.decrypt(key, 3));
        }
    }

    @Test
    void defaultTypes() throws Exception {
        // An empty setting name gives the built-in order, 18 then 17.
        assertArrayEquals(new int[] { 18, 17 }, EType.getDefaultTypes(""));
        Path conf = Files.createTempFile("krb5", ".conf");
        String before = System.getProperty("java.security.krb5.conf");
        try {
            // Names and numbers are mixed, separated by spaces and a comma; des3-cbc-sha1 is not
            // kept, so 17 and 18 remain, in file order.
            Files.writeString(conf, "[libdefaults]\n default_tkt_enctypes = aes128-cts-hmac-sha1-96 des3-cbc-sha1, 18\n");
            System.setProperty("java.security.krb5.conf", conf.toString());
            Config.refresh();
            assertArrayEquals(new int[] { 17, 18 }, EType.getDefaultTypes("default_tkt_enctypes"));
            // With keys given, only etypes that both the setting and a key have remain: 17 has no
            // key and 16 is not in the setting, which leaves 18.
            assertArrayEquals(new int[] { 18 }, EType.getDefaultTypes("default_tkt_enctypes",
                    new EncryptionKey[] { key(16, null), key(18, null) }));
            // A setting the file lacks falls back to the built-in order.
            assertArrayEquals(new int[] { 18, 17 }, EType.getDefaultTypes("permitted_enctypes"));
        } finally {
            // Restores the property exactly, including its absence, so later tests read the
            // configuration they expect.
            if (before == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", before);
            }
            Config.refresh();
            Files.delete(conf);
        }
    }
}
