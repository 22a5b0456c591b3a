/*
 * Holds one pre-authentication entry as a type number and raw value bytes, parsed and encoded
 * through the DER helpers in Ticket. getSaltAndParams scans a whole array of entries for the salt
 * and string-to-key parameters of one encryption type. It parses each ETYPE-INFO2 or ETYPE-INFO
 * value through entries() on every call, since no parsed form is kept.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * RFC 4120 PA-DATA: a pre-authentication type and its value.
 */
public class PAData {

    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    /** The salt and the string-to-key parameters a KDC names for an etype. */
    public static class SaltAndParams {
        /**
         * Either field may be null: salt when the entry has none or nothing matched, params always
         * for ETYPE-INFO and when ETYPE-INFO2 omits it.
         */
        public final String salt;
        public final byte[] params;

        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }

    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    /** Parses PA-DATA ::= SEQUENCE { padata-type [1] Int32, padata-value [2] OCTET STRING }. */
    public PAData(DerValue encoding) throws Asn1Exception, IOException {
        // PA-DATA is a bare SEQUENCE with no application tag, and both fields are required, so a
        // missing or out-of-order one throws Asn1Exception.
        DerInputStream in = Ticket.sequence(encoding, -1);
        type = Ticket.field(in, 1, false).getInteger();
        value = Ticket.field(in, 2, false).getOctetString();
    }

    public int getType() {
        return type;
    }

    /** The salt and parameters of the etype in the PA-ETYPE-INFO2 (or PA-ETYPE-INFO) among the
     * given PA-DATA; both null when none names it. */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] paData) {
        if (paData != null) {
            // The kinds form the outer loop, so an ETYPE-INFO2 match anywhere in the array wins
            // over an ETYPE-INFO match, even one that comes earlier.
            for (int type : new int[] { PA_ETYPE_INFO2, PA_ETYPE_INFO }) {
                for (PAData pa : paData) {
                    if (pa.type != type) {
                        continue;
                    }
                    try {
                        // Within one value the first entry naming the etype decides; an entry
                        // lacking its etype field throws and ends the search in that value.
                        for (DerInputStream entry : pa.entries()) {
                            if (Ticket.field(entry, 0, false).getInteger() != etype) {
                                continue;
                            }
                            DerValue salt = Ticket.field(entry, 1, true);
                            // ETYPE-INFO carries its salt as an OCTET STRING, read here as UTF-8,
                            // and has no parameters field.
                            if (type == PA_ETYPE_INFO) {
                                return new SaltAndParams(salt == null ? null
                                        : new String(salt.getOctetString(), StandardCharsets.UTF_8), null);
                            }
                            DerValue params = Ticket.field(entry, 2, true);
                            return new SaltAndParams(salt == null ? null : salt.getGeneralString(),
                                    params == null ? null : params.getOctetString());
                        }
                    } catch (Asn1Exception | IOException e) {
                        // a value that is no ETYPE-INFO names no etype
                    }
                }
            }
        }
        // Also reached for a null array and when every candidate value failed to parse.
        return new SaltAndParams(null, null);
    }

    /** The entries of an ETYPE-INFO2 or ETYPE-INFO value (a SEQUENCE OF SEQUENCE), as streams
     * over their fields. */
    List<DerInputStream> entries() throws Asn1Exception, IOException {
        // Each element must itself be a SEQUENCE, or Asn1Exception ends the whole list; an empty
        // outer sequence gives an empty list.
        DerInputStream in = Ticket.sequence(new DerValue(value), -1);
        List<DerInputStream> entries = new ArrayList<>();
        while (in.available() > 0) {
            entries.add(Ticket.sequence(in.getDerValue(), -1));
        }
        return entries;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 1, type);
        Ticket.putOctetString(body, 2, value);
        return Ticket.sequence(body, -1);
    }
}
