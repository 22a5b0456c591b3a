/*
 * Holds a Kerberos EncryptedData value and moves it between three forms: plain text sealed under
 * an EncryptionKey, the DER encoding read from or written to a message, and plain text again. Both
 * encryption and decryption go through the EType instance picked by the stored etype number. The
 * key's etype and key version number are copied in when encrypting, so asn1Encode can write them
 * back out.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Kerberos EncryptedData (RFC 4120 section 5.2.9): an etype, an optional key version number and
 * a cipher text, made and opened by the etype's EType.
 */
public class EncryptedData {

    private final int eType;
    /**
     * Null when the key had no version number or the parsed encoding had no [1] field, and
     * asn1Encode then leaves [1] out.
     */
    private final Integer kvno;
    private final byte[] cipher;

    /** Encrypts the plain text under the key with the key usage (RFC 3961 encryption). */
    public EncryptedData(EncryptionKey key, byte[] plainText, int usage) throws KrbException {
        this(key, plainText, null, usage);
    }

    /** Encrypts with an initial cipher state (null for none). */
    public EncryptedData(EncryptionKey key, byte[] plainText, byte[] ivec, int usage) throws KrbException {
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        // The cipher text is made by the key's own etype, so a later decrypt needs a key of that
        // same etype.
        cipher = EType.getInstance(eType).encrypt(plainText, key.getBytes(), ivec, usage);
    }

    /** Parses EncryptedData ::= SEQUENCE { etype [0], kvno [1] OPTIONAL, cipher [2] }. */
    public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = Ticket.sequence(encoding, -1);
        eType = Ticket.field(in, 0, false).getInteger();
        // Field [1] is optional, so a missing version comes back as null rather than as an error.
        DerValue version = Ticket.field(in, 1, true);
        kvno = version == null ? null : version.getInteger();
        cipher = Ticket.field(in, 2, false).getOctetString();
    }

    /** Decrypts with the key and the key usage; KrbApErrException(31) when the check fails. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        EType type = EType.getInstance(eType);
        // The check runs on the cipher text here, and the plain text returned is what
        // decryptedData then takes out of that same cipher text.
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    /** The cipher text. */
    public byte[] getBytes() {
        return cipher;
    }

    public int getEType() {
        return eType;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 0, eType);
        if (kvno != null) {
            Ticket.putInteger(body, 1, kvno);
        }
        Ticket.putOctetString(body, 2, cipher);
        return Ticket.sequence(body, -1);
    }

    public static boolean isDesEncType(int etype) {
        return etype == 1 || etype == 3;
    }

    public static boolean isRc4HMacEncType(int etype) {
        return etype == 23;
    }
}
