package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 style token for RC4 keys: it hands the message to the RC4 wrap token
 * (KrbWrapToken, RFC 4757).
 */
class DefaultWrapToken extends WrapToken {

    DefaultWrapToken(int state, byte[] message, int offset, int length, MessageProp msgProp, int sequenceNumber,
            boolean confidential, EncryptionKey key, TokenContext algorithm) throws GSSException {
        super(state, msgProp, sequenceNumber, confidential, key, algorithm);
        throw new UnsupportedOperationException();
    }

    protected DefaultWrapToken(int state, MessageProp msgProp, int sequenceNumber, boolean confidential,
            EncryptionKey key, TokenContext algorithm) throws GSSException {
        super(state, msgProp, sequenceNumber, confidential, key, algorithm);
    }

    @Override
    void verify(byte[] buffer, int off, int len) throws GSSException {
        throw new UnsupportedOperationException();
    }

    @Override
    byte[] getData() throws GSSException {
        throw new UnsupportedOperationException();
    }
}
