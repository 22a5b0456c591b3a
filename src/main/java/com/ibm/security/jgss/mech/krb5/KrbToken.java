/*
 * Builds the header of an RFC 4121 token from the side and the privacy setting, computes its keyed
 * checksum through ChecksumCalculator, and checks a received token before handing it to
 * ParsedToken2, whose fixed offsets depend on that check.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RFC 4121 wrap token (05 04): its header, its checksum and its parsing.
 */
abstract class KrbToken extends GssToken {

    /** The Sealed flag of the token flags (RFC 4121 section 4.2.2). */
    static final byte[] privacyMask = { 0x02 };

    /** The SentByAcceptor flag of the token flags. */
    private static final byte SENT_BY_ACCEPTOR = 0x01;

    /** 1 to wrap, 2 to unwrap, 3 unwrapped. */
    protected int mode;
    /** The token flags of a received token. */
    protected byte[] header;
    protected MessageProp msgProp;
    protected int seqNumber;
    /** True on the context initiator's side. */
    protected boolean initiator;
    protected EncryptionKey key;

    protected KrbToken(int mode, byte[] header, MessageProp msgProp, int seqNumber, boolean initiator,
            EncryptionKey key) throws GSSException {
        this.mode = mode;
        this.header = header;
        this.msgProp = msgProp;
        this.seqNumber = seqNumber;
        this.initiator = initiator;
        this.key = key;
    }

    /** TOK_ID, Flags, Filler, EC and RRC: the first eight bytes of the token header. */
    protected byte[] buildHeader() {
        byte flags = 0;
        // Example: an acceptor wrapping with privacy gets flags 0x01 | 0x02 = 0x03; an initiator
        // without privacy gets 0x00.
        if (!initiator) {
            flags |= SENT_BY_ACCEPTOR;
        }
        if (msgProp.getPrivacy()) {
            flags |= privacyMask[0];
        }
        // EC and RRC stay zero; the callers set EC once the checksum is known
        return new byte[] { 0x05, 0x04, flags, (byte) 0xFF, 0, 0, 0, 0 };
    }

    /** The keyed checksum of RFC 4121 over the data range followed by the 16-byte header. */
    protected byte[] checksum(byte[] header, byte[] data, int offset, int length, int usage,
            EncryptionKey key) throws GSSException {
        // The range is copied out first, so only length bytes from offset enter the checksum,
        // placed before the header as ChecksumCalculator orders them.
        return new ChecksumCalculator(header, sliceBytes(data, offset, length), key, false, usage).compute();
    }

    /** Splits a received token into its header fields and the rest. */
    protected ParsedToken2 parseToken(byte[] token) throws GSSException {
        // At least 16 bytes are required because ParsedToken2 reads header fields up to offset 16
        // without checking the length itself.
        if (token.length < 16 || token[0] != 0x05 || token[1] != 0x04) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        return new ParsedToken2(token);
    }
}
