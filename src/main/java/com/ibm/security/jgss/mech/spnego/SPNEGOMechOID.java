package com.ibm.security.jgss.mech.spnego;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Represents the SPNEGO mechanism oid
 * ASN1 type defined by
 * <pre>
 *       mechType ::= OBJECT IDENTIFIER
 * </pre>
 */
public final class SPNEGOMechOID {

    public static final Oid MechOID;

    private static final String oidString;

    static {
        oidString = unmask("");
        Oid oid = null;
        try {
            oid = new Oid(oidString);
        } catch (GSSException ignore) {
        }
        MechOID = oid;
    }

    // Strings are stored XOR-masked with a repeating five-value key
    private static String unmask(String masked) {
        final int[] key = {34, 115, 59, 13, 73};
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }
}
