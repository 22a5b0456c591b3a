package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class represents a Mech Type List ASN.1 type as defined
 * in the SPNEGO specification. It is composed of a sequence of OIDs
 * each of which identify a mechanism.
 *
 */
class MechTypeList {

    // A list of oids of various mech types
    private Oid[] mechTypes;

    private static final String[] messages;

    static {
        messages = new String[] {
            unmask(""),
            unmask(""),
            unmask(""),
            unmask("")
        };
    }

    /**
     * Constructs a MechTypeList from an array of Mechanism Object
     * Identifiers.
     *
     * @param mechs Mech Object Identifiers.
     */
    public MechTypeList(Oid[] mechs) {

        if ((mechs != null) && mechs.length != 0) {
            /**
             * %%% NOTE: We don't verify if the elements of "mechs"
             * are valid mechanism/oid.
             */
            mechTypes = mechs.clone();

        } else {
            throw new IllegalArgumentException(messages[3]);
        }
    }

    /**
     * Constructs a MechTypeList from an array of Mechanism Object
     * Identifier strings.
     *
     * @param mechs Mech Object Identifier strings i.e
     * {"1.2.3.4","1.2.4.6"}.
     */
    public MechTypeList(String[] mechs) throws IllegalArgumentException {

        if ((mechs != null) && mechs.length != 0) {
            mechTypes = new Oid[mechs.length];
            for (int i = 0; i < mechs.length; i++) {
                try {
                    mechTypes[i] = new Oid(mechs[i]);
                } catch (Exception e) {
                    throw new IllegalArgumentException(messages[1]);
                }
            }
        } else {
            throw new IllegalArgumentException(messages[0]);
        }
    }

    /**
     * Constructs a MechTypeList from the input stream.
     *
     * @param is The input stream containing MechTypeList
     * @throws IOException If an I/O error occurs reading the input stream.
     * @throws GSSException If the mech list is read from the input
     * buffer contains Oids that cannot be instantiated.
     */
    public MechTypeList(DerInputStream is)
            throws GSSException, IOException {

        decode(is);
    }

    private void decode(DerInputStream is)
            throws GSSException, IOException {

        DerValue[] members = is.getSequence(3);

        mechTypes = new Oid[members.length];
        for (int i = 0; i < members.length; i++) {
            ObjectIdentifier oid = new ObjectIdentifier(
                    new DerInputStream(members[i].toByteArray()));
            mechTypes[i] = new Oid(oid.toString());
        }
    }

    /**
     * Returns a byte array representation of this MechTypeList.
     */
    public byte[] encode() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        for (int i = 0; i < mechTypes.length; i++) {
            // JGSS represents OID as string
            ObjectIdentifier oid = new ObjectIdentifier(mechTypes[i].toString());
            // Get a DER encoded byte array of the ObjectIdentifier
            DerOutputStream oos = new DerOutputStream();
            oos.putOID(oid);
            // Get the byte array and write it out
            bOut.write(oos.toByteArray());
        }

        DerValue tmp = new DerValue(DerValue.tag_Sequence,
                                bOut.toByteArray());
        bOut.close();

        return tmp.toByteArray();
    }

    /**
     * Retrieves the decoded list of mech types.
     * @return An array of enqueued mech types.
     */
    public Oid[] getMechTypes() {
        return mechTypes.clone();
    }

    @Override
    public String toString() {

        StringBuffer retVal = new StringBuffer();

        retVal.append(messages[2]);
        try {
            for (int i = 0; i < mechTypes.length; i++) {
                retVal.append(mechTypes[i] + "\n");
            }
        } catch (IllegalArgumentException e) {
            throw (e);
        }
        retVal.append("");
        return retVal.toString();
    }

    // Strings are stored XOR-masked with a repeating five-value key
    private static String unmask(String masked) {
        final int[] key = {93, 96, 70, 88, 83};
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }
}
