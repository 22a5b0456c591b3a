/*
 * Stand-in for the outside class com.ibm.security.util.DerOutputStream: writes DER values
 * one after another.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes a value of the given tag around the given contents. */
    public void write(byte tag, byte[] content) {
        write(tag);
        DerValue.writeLength(this, content.length);
        write(content, 0, content.length);
    }

    /** Writes a value of the given tag around what the other stream holds. */
    public void write(byte tag, DerOutputStream content) {
        write(tag, content.toByteArray());
    }

    public void putDerValue(DerValue value) {
        byte[] encoding = value.toByteArray();
        write(encoding, 0, encoding.length);
    }

    public void putInteger(BigInteger value) {
        write(DerValue.tag_Integer, value.toByteArray());
    }

    public void putInteger(int value) {
        putInteger(BigInteger.valueOf(value));
    }

    public void putEnumerated(BigInteger value) {
        write(DerValue.tag_Enumerated, value.toByteArray());
    }

    public void putOctetString(byte[] value) {
        write(DerValue.tag_OctetString, value);
    }

    /** A BIT STRING whose bits fill whole octets. */
    public void putBitString(byte[] bits) {
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        write(DerValue.tag_BitString, content);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        byte[] encoding = oid.encode();
        write(encoding, 0, encoding.length);
    }

    public void putGeneralString(String value) {
        write(DerValue.tag_GeneralString, value.getBytes(StandardCharsets.UTF_8));
    }

    /** A GeneralizedTime YYYYMMDDHHMMSSZ in UTC, whole seconds. */
    public void putGeneralizedTime(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        write(DerValue.tag_GeneralizedTime, format.format(time).getBytes(StandardCharsets.US_ASCII));
    }

    /** A SEQUENCE of the given members. */
    public void putSequence(DerValue[] members) {
        DerOutputStream body = new DerOutputStream();
        for (DerValue member : members) {
            body.putDerValue(member);
        }
        write(DerValue.tag_Sequence, body);
    }
}
