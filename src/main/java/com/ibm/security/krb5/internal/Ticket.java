/*
 * Models a ticket as version, realm, server name and encrypted part, and holds the DER helpers
 * that the other message classes share. RFC 4120 tags every field explicitly, so writers wrap each
 * value in a constructed context tag through tag() and the put methods, then wrap the body with
 * sequence(). Readers unwrap with sequence() and then call field() for each number in order,
 * because field() only looks at the next value in the stream.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * A Kerberos ticket (RFC 4120 section 5.3, [APPLICATION 1]).
 */
public class Ticket {

    /** The code of a required ASN.1 field that is missing. */
    public static final int ASN1_MISSING_FIELD = 901;
    /** The code of an ASN.1 value of the wrong tag. */
    public static final int ASN1_BAD_ID = 906;

    public int tktVNo;
    public Realm realm;
    public PrincipalName sname;
    public EncryptedData encPart;

    public Ticket(PrincipalName sname, EncryptedData encPart) {
        this.tktVNo = 5;
        // The ticket's realm is always the server name's realm.
        this.realm = sname.getRealm();
        this.sname = sname;
        this.encPart = encPart;
    }

    public Ticket(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        this(new DerValue(encoding));
    }

    public Ticket(DerValue encoding) throws Asn1Exception, IOException, KrbException {
        // A ticket arrives as [APPLICATION 1] around its SEQUENCE; any other outer tag throws
        // Asn1Exception with ASN1_BAD_ID.
        DerInputStream in = sequence(encoding, 1);
        tktVNo = field(in, 0, false).getInteger();
        realm = new Realm(field(in, 1, false));
        // Read after the realm because the name is built with that realm.
        sname = new PrincipalName(field(in, 2, false), realm);
        encPart = new EncryptedData(field(in, 3, false));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        putInteger(body, 0, tktVNo);
        body.write(tag(1), realm.asn1Encode());
        body.write(tag(2), sname.asn1Encode());
        body.write(tag(3), encPart.asn1Encode());
        return sequence(body, 1);
    }

    // The ASN.1 helpers that the Kerberos messages share (RFC 4120 tags fields explicitly).

    /** The constructed context tag [n]. */
    public static byte tag(int n) {
        // Sets the context class and the constructed bit around n, so tag(3) is the byte 0xA3;
        // numbers from 31 up do not fit this one-byte form.
        return DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n);
    }

    /** Writes the INTEGER as the field [n]. */
    public static void putInteger(DerOutputStream out, int n, long value) {
        DerOutputStream integer = new DerOutputStream();
        integer.putInteger(BigInteger.valueOf(value));
        out.write(tag(n), integer);
    }

    /** Writes the OCTET STRING as the field [n]. */
    public static void putOctetString(DerOutputStream out, int n, byte[] value) {
        DerOutputStream octets = new DerOutputStream();
        octets.putOctetString(value);
        out.write(tag(n), octets);
    }

    /** Writes pvno [0] (5) and msg-type [1] of a message. */
    static void putHeader(DerOutputStream out, int msgType) {
        putInteger(out, 0, 5);
        putInteger(out, 1, msgType);
    }

    /** Reads pvno [0] and msg-type [1] of a message; KrbApErrException when they are not 5 and
     * the message's type. */
    static void readHeader(DerInputStream in, int msgType) throws KrbException, IOException {
        // The version is read before the type, matching the field order; either mismatch throws
        // before any later field is consumed.
        if (field(in, 0, false).getInteger() != 5) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        if (field(in, 1, false).getInteger() != msgType) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MSG_TYPE);
        }
    }

    /** The body as a SEQUENCE, wrapped in [APPLICATION app] when app is not negative. */
    public static byte[] sequence(DerOutputStream body, int app) {
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, body);
        // A negative app gives the bare SEQUENCE, as PA-DATA uses; Ticket passes 1.
        if (app < 0) {
            return seq.toByteArray();
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) app), seq);
        return out.toByteArray();
    }

    /** The members of the SEQUENCE, which is wrapped in [APPLICATION app] when app is not negative. */
    public static DerInputStream sequence(DerValue encoding, int app) throws Asn1Exception, IOException {
        if (app >= 0) {
            if (!encoding.isApplication((byte) app)) {
                throw new Asn1Exception(ASN1_BAD_ID);
            }
            // Steps inside the application tag to the SEQUENCE it wraps.
            encoding = encoding.getData().getDerValue();
        }
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(ASN1_BAD_ID);
        }
        return encoding.getData();
    }

    /** The value inside the field [n] when it comes next; else null for an optional field and
     * Asn1Exception for a required one. */
    public static DerValue field(DerInputStream in, int n, boolean optional) throws Asn1Exception, IOException {
        int next = in.peekByte();
        // Accepts context class with tag number n and ignores the constructed bit: for [2] the
        // byte 0xA2 masks to 0x80 and 2.
        if (next != -1 && (next & 0xC0) == 0x80 && (next & 0x1F) == n) {
            // Drops the context wrapper and returns the single value inside it; the stream moves
            // past the whole field.
            return in.getDerValue().getData().getDerValue();
        }
        if (optional) {
            return null;
        }
        // End of stream means the field is missing; any other next value means it is out of place
        // or unknown.
        throw new Asn1Exception(next == -1 ? ASN1_MISSING_FIELD : ASN1_BAD_ID);
    }
}
