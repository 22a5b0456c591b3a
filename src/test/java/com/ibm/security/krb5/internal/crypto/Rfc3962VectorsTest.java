/*
 * Checks string-to-key for etypes 17 and 18 and the n-fold function against fixed expected bytes.
 * Expected values are written as hex text and turned into bytes by hex. acquireSecretKey derives
 * each key from password, salt, etype and the s2kparams built by iterations.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import org.junit.jupiter.api.Test;

/** The test vectors of RFC 3961 (n-fold) and RFC 3962 Appendix B (string-to-key). */
class Rfc3962VectorsTest {

    /**
     * Spaces are dropped first; an odd digit count loses its last digit, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** The s2kparams of RFC 3962: the iteration count, four bytes big-endian. */
    private static byte[] iterations(int count) {
        // Only the lowest byte is set, so counts from 0 to 255 come out right and 256 would give
        // 0.
        return new byte[] { 0, 0, 0, (byte) count };
    }

    @Test
    void stringToKey() throws Exception {
        char[] password = "password".toCharArray();
        String salt = "ATHENA.MIT.EDUraeburn";
        String[][] vectors = {
            { "1", "17", "42263c6e89f4fc28b8df68ee09799f15" },
            { "1", "18", "fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161" },
            { "2", "17", "c651bf29e2300ac27fa469d693bdda13" },
            { "2", "18", "a2e16d16b36069c135d5e9d2e25f896102685618b95914b467c67622225824ff" },
        };
        for (String[] v : vectors) {
            int etype = Integer.parseInt(v[1]);
            EncryptionKey key = EncryptionKey.acquireSecretKey(password, salt, etype,
                    iterations(Integer.parseInt(v[0])));
            assertEquals(etype, key.getEType());
            assertArrayEquals(hex(v[2]), key.getBytes(), "iterations " + v[0] + ", etype " + v[1]);
        }
        // Etype 16 has no string-to-key here, so the call throws with 14, the Kerberos
        // unsupported-etype code.
        KrbException e = assertThrows(KrbException.class,
                () -> EncryptionKey.acquireSecretKey(password, salt, 16, null));
        assertEquals(14, e.returnCode());
    }

    @Test
    void nFold() {
        // nFold(n) folds the string's bytes into n bytes: 8 gives 64 bits, 7 gives 56 and 21 gives
        // 168, both shorter and longer than the input.
        assertArrayEquals(hex("be072631276b1955"), new NFoldHelper("012345").nFold(8));
        assertArrayEquals(hex("78a07b6caf85fa"), new NFoldHelper("password").nFold(7));
        assertArrayEquals(hex("6b65726265726f73"), new NFoldHelper("kerberos").nFold(8));
        assertArrayEquals(hex("8372c236344e5f1550cd0747e15d62ca7a5a3bcea4"), new NFoldHelper("kerberos").nFold(21));
    }
}
