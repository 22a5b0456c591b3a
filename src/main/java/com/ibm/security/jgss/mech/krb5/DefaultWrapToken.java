/*
 * Hands wrap, unwrap and getData to an RC4 token held in rc4Token, which the public constructor
 * creates over a byte range of the message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 style token for RC4 keys: it hands the message to the RC4 wrap token
 * (KrbWrapToken, RFC 4757).
 */
class DefaultWrapToken extends WrapToken {

    /** The RC4 token that does the work. */
    protected KrbWrapToken rc4Token;

    DefaultWrapToken(int state, byte[] message, int offset, int length, MessageProp msgProp, int sequenceNumber,
            boolean initiator, EncryptionKey key, TokenContext algorithm) throws GSSException {
        super(state, msgProp, sequenceNumber, initiator, key, algorithm);
        rc4Token = new KrbWrapToken(state, message, offset, length, msgProp, sequenceNumber, initiator, key,
                algorithm);
    }

    /**
     * Leaves rc4Token null for a subclass to set; until it does, wrap, unwrap and getData throw
     * NullPointerException.
     */
    protected DefaultWrapToken(int state, MessageProp msgProp, int sequenceNumber, boolean initiator,
            EncryptionKey key, TokenContext algorithm) throws GSSException {
        super(state, msgProp, sequenceNumber, initiator, key, algorithm);
    }

    @Override
    byte[] wrap() throws GSSException {
        // The RC4 token builds the header, checksum and sealed data, so this class adds no bytes
        // of its own.
        return rc4Token.wrap();
    }

    @Override
    GssToken unwrap() throws GSSException {
        return rc4Token.unwrapToken();
    }

    /** Nothing more to check: the RC4 token checks its checksum while it unwraps. */
    @Override
    void verify(byte[] buffer, int off, int len) throws GSSException {
    }

    @Override
    byte[] getData() throws GSSException {
        // The message recovered by unwrap, as the RC4 token reports it.
        return rc4Token.getPayload();
    }
}
