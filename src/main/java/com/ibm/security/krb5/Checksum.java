package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Kerberos Checksum (RFC 4120 section 5.2.9): a checksum type and its bytes.
 */
public class Checksum {

    /** The code of an ASN.1 value of the wrong tag. */
    private static final int ASN1_BAD_ID = 906;

    private final int type;
    private final byte[] checksum;

    /** A checksum of the given type whose value is the given bytes, such as the 0x8003 GSS checksum. */
    public Checksum(byte[] checksum, int type) {
        this.checksum = checksum.clone();
        this.type = type;
    }

    /** Parses Checksum ::= SEQUENCE { cksumtype [0] Int32, checksum [1] OCTET STRING }. */
    public Checksum(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(ASN1_BAD_ID);
        }
        DerInputStream in = encoding.getData();
        type = EncryptionKey.field(in, 0).getInteger();
        checksum = EncryptionKey.field(in, 1).getOctetString();
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return checksum;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream cksumType = new DerOutputStream();
        cksumType.putInteger(type);
        DerOutputStream value = new DerOutputStream();
        value.putOctetString(checksum);
        DerOutputStream body = new DerOutputStream();
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), cksumType);
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), value);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        return out.toByteArray();
    }
}
