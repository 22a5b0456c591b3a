/*
 * Stand-in for the outside class com.ibm.security.util.DerValue: one ASN.1 DER value (tag,
 * length, contents), built from its parts or parsed from its encoding.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;
    public static final byte TAG_CONTEXT = (byte) 0x80;
    public static final byte TAG_APPLICATION = 0x40;

    private final byte tag;
    private final byte[] content;

    /** A value from its tag and its contents. */
    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content.clone();
    }

    /** Parses a value from its whole encoding. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue value = in.getDerValue();
        this.tag = value.tag;
        this.content = value.content;
    }

    /** Builds a tag octet from its class (0x00, 0x40, 0x80, 0xC0), form and number (below 31). */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /** True when this is an application value [APPLICATION number]. */
    public boolean isApplication(byte number) {
        return (tag & 0xC0) == 0x40 && (tag & 0x1F) == number;
    }

    /** A stream over the contents, for constructed and explicitly tagged values. */
    public DerInputStream getData() {
        return new DerInputStream(content);
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        writeLength(out, content.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int bytes = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
        out.write(0x80 | bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
    }

    private void expect(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + (tag & 0xff) + " where " + (expected & 0xff) + " was expected");
        }
    }

    public int getInteger() throws IOException {
        expect(tag_Integer);
        if (content.length == 0) {
            throw new IOException("empty INTEGER");
        }
        BigInteger value = new BigInteger(content);
        if (value.bitLength() > 32) {
            throw new IOException("INTEGER too large: " + value);
        }
        return value.intValue();
    }

    public BigInteger getEnumerated() throws IOException {
        expect(tag_Enumerated);
        return new BigInteger(content);
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return content.clone();
    }

    /** The bits of a BIT STRING, its unused-bits octet left out. */
    public byte[] getBitString() throws IOException {
        expect(tag_BitString);
        if (content.length == 0) {
            throw new IOException("empty BIT STRING");
        }
        byte[] bits = new byte[content.length - 1];
        System.arraycopy(content, 1, bits, 0, bits.length);
        return bits;
    }

    /** A GeneralString (or another string type), read as UTF-8. */
    public String getGeneralString() throws IOException {
        // This stub reads any universal tag from 0x0C up as a UTF-8 string, whereas the library's
        // getGeneralString throws unless the tag is GeneralString.
        if ((tag & 0xE0) != 0 || tag < 0x0C) {
            throw new IOException("not a string: tag " + (tag & 0xff));
        }
        return new String(content, StandardCharsets.UTF_8);
    }

    /** A GeneralizedTime of the form YYYYMMDDHHMMSS[.fff]Z. */
    public Date getGeneralizedTime() throws IOException {
        expect(tag_GeneralizedTime);
        String text = new String(content, StandardCharsets.US_ASCII);
        if (text.length() < 15 || !text.endsWith("Z")) {
            throw new IOException("bad GeneralizedTime: " + text);
        }
        try {
            // This stub drops fractional seconds and accepts only a trailing Z, whereas the
            // library keeps milliseconds and also accepts +hhmm or -hhmm offsets.
            java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(4, 6)) - 1,
                    Integer.parseInt(text.substring(6, 8)), Integer.parseInt(text.substring(8, 10)),
                    Integer.parseInt(text.substring(10, 12)), Integer.parseInt(text.substring(12, 14)));
            return cal.getTime();
        } catch (NumberFormatException e) {
            throw new IOException("bad GeneralizedTime: " + text);
        }
    }
}
