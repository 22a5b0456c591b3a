/*
 * Builds a DefaultWrapToken over an input stream by calling the constructor that creates no RC4
 * token and then setting rc4Token to a KrbWrapTokenStream, so every inherited delegating method
 * works on the stream token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The stream form of DefaultWrapToken: the RC4 token is read from a stream.
 */
class DefaultStreamToken extends DefaultWrapToken {

    DefaultStreamToken(int state, InputStream stream, MessageProp msgProp, int sequenceNumber,
            boolean initiator, EncryptionKey key, TokenContext algorithm) throws GSSException {
        super(state, msgProp, sequenceNumber, initiator, key, algorithm);
        rc4Token = new KrbWrapTokenStream(state, stream, msgProp, sequenceNumber, initiator, key, algorithm);
    }
}
