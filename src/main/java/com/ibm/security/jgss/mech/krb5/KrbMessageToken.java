package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RC4 wrap token of RFC 4757: its header (TOK_ID 02 01, SGN_ALG, SEAL_ALG, filler)
 * and its parsing.
 */
abstract class KrbMessageToken extends GssToken {

    /** 1 to wrap, 2 to unwrap, 3 unwrapped. */
    protected int state;
    protected MessageProp messageProp;
    protected int seqNumber;
    /** True on the context initiator's side. */
    protected boolean bogus;
    protected EncryptionKey key;
    protected TokenContext context;

    protected KrbMessageToken(int state, MessageProp messageProp, int seqNumber, boolean bogus,
            EncryptionKey key, TokenContext context) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** The read token, unwrapped. */
    abstract GssToken unwrapToken() throws GSSException;

    /** The eight header bytes; SEAL_ALG says whether the data is encrypted. */
    protected byte[] buildHeader() {
        throw new UnsupportedOperationException();
    }

    /** Splits a received token: header, SND_SEQ, SGN_CKSUM, and the confounder and data. */
    protected ParsedToken parseMessage(byte[] token) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** The context of a received token's type. */
    protected static TokenContext selectContext(int type, EncryptionKey key) throws GSSException {
        throw new UnsupportedOperationException();
    }
}
