/*
 * Unwraps a token that arrives on an InputStream: unwrap reads the stream to its end and passes
 * the bytes to the inherited buildUnwrapped.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The stream form of ConfidentialWrapToken: the token to unwrap is read from a stream.
 */
class ConfidentialStreamToken extends ConfidentialWrapToken {

    private InputStream stream;

    ConfidentialStreamToken(int state, InputStream stream, MessageProp msgProp, int sequenceNumber,
            boolean initiator, EncryptionKey key, TokenContext algorithm) throws GSSException {
        super(state, msgProp, sequenceNumber, initiator, key, algorithm);
        this.stream = stream;
    }

    /** Reads the token from the stream and unwraps it. */
    @Override
    GssToken unwrap() throws GSSException {
        // Only a token built to unwrap, state 2, may read the stream; any other state fails with
        // FAILURE before any byte is read.
        if (state != 2) {
            throw new GSSException(GSSException.FAILURE);
        }
        return buildUnwrapped(readToken(stream));
    }
}
