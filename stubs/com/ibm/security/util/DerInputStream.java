/*
 * Stand-in for the outside class com.ibm.security.util.DerInputStream: reads DER values one
 * after another from a byte array.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {

    private final byte[] buffer;
    private int pos;

    public DerInputStream(byte[] data) {
        buffer = data;
        pos = 0;
    }

    /** The number of bytes not read yet. */
    public int available() {
        return buffer.length - pos;
    }

    /** The next tag octet, not consumed; -1 at the end. */
    public int peekByte() {
        // At the end this stub gives -1, whereas the library's peekByte throws IOException there.
        return pos < buffer.length ? buffer[pos] & 0xff : -1;
    }

    public DerValue getDerValue() throws IOException {
        if (available() < 2) {
            throw new IOException("DER value truncated");
        }
        byte tag = buffer[pos++];
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("multi-byte DER tags are not supported");
        }
        int length = buffer[pos++] & 0xff;
        if (length == 0x80) {
            throw new IOException("indefinite DER length");
        }
        if (length > 0x80) {
            int count = length & 0x7f;
            if (count > 4 || available() < count) {
                throw new IOException("bad DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buffer[pos++] & 0xff);
            }
            if (length < 0) {
                throw new IOException("bad DER length");
            }
        }
        if (available() < length) {
            throw new IOException("DER value truncated: " + length + " bytes announced, " + available() + " left");
        }
        byte[] content = new byte[length];
        System.arraycopy(buffer, pos, content, 0, length);
        pos += length;
        return new DerValue(tag, content);
    }

    /** Reads a SEQUENCE and gives back its members; startLen is the expected member count, a hint. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("not a SEQUENCE: tag " + (seq.getTag() & 0xff));
        }
        DerInputStream in = seq.getData();
        List<DerValue> members = new ArrayList<>(Math.max(startLen, 1));
        while (in.available() > 0) {
            members.add(in.getDerValue());
        }
        return members.toArray(new DerValue[0]);
    }

    public BigInteger getEnumerated() throws IOException {
        return getDerValue().getEnumerated();
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(this);
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }
}
