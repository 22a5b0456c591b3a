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

    /** 1 to wrap, 2 to unwrap, 3 unwrapped. */
    protected int mode;
    /** The token flags of a received token. */
    protected byte[] header;
    protected MessageProp msgProp;
    protected int seqNumber;
    /** True on the context initiator's side. */
    protected boolean isExtended;
    protected EncryptionKey key;

    protected KrbToken(int mode, byte[] header, MessageProp msgProp, int seqNumber, boolean isExtended,
            EncryptionKey key) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** TOK_ID, Flags, Filler, EC and RRC: the first eight bytes of the token header. */
    protected byte[] buildHeader() {
        throw new UnsupportedOperationException();
    }

    /** The keyed checksum of RFC 4121 over the data range followed by the 16-byte header. */
    protected byte[] checksum(byte[] header, byte[] data, int offset, int length, int usage,
            EncryptionKey key) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** Splits a received token into its header fields and the rest. */
    protected ParsedToken2 parseToken(byte[] token) throws GSSException {
        throw new UnsupportedOperationException();
    }
}
