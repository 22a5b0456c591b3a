/*
 * Builds and splits the RC4 wrap token: buildHeader writes eight header bytes whose SEAL_ALG
 * follows the message's privacy setting, and parseMessage checks a received token's TOK_ID and
 * length, classifies it by SEAL_ALG and cuts it into fixed fields. selectContext turns that
 * classification into the TokenContext the received token is processed with.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RC4 wrap token of RFC 4757: its header (TOK_ID 02 01, SGN_ALG, SEAL_ALG, filler)
 * and its parsing.
 */
abstract class KrbMessageToken extends GssToken {

    /** The type of a received token whose data is sealed (SEAL_ALG 10 00). */
    static final int SEALED = 7;
    /** The type of a received token whose data is not sealed (SEAL_ALG FF FF). */
    static final int NOT_SEALED = 9;

    /** 1 to wrap, 2 to unwrap, 3 unwrapped. */
    protected int state;
    protected MessageProp messageProp;
    protected int seqNumber;
    /** True on the context initiator's side. */
    protected boolean initiator;
    protected EncryptionKey key;

    protected KrbMessageToken(int state, MessageProp messageProp, int seqNumber, boolean initiator,
            EncryptionKey key, TokenContext context) throws GSSException {
        this.state = state;
        this.messageProp = messageProp;
        this.seqNumber = seqNumber;
        this.initiator = initiator;
        this.key = key;
    }

    /** The read token, unwrapped. */
    abstract GssToken unwrapToken() throws GSSException;

    /** The eight header bytes; SEAL_ALG says whether the data is encrypted. */
    protected byte[] buildHeader() {
        // Privacy gives SEAL_ALG 10 00 and no privacy FF FF, the two values parseMessage
        // recognises as SEALED and NOT_SEALED.
        byte seal0 = messageProp.getPrivacy() ? 0x10 : (byte) 0xFF;
        byte seal1 = messageProp.getPrivacy() ? 0 : (byte) 0xFF;
        // TOK_ID 02 01, SGN_ALG 11 00 (HMAC MD5), SEAL_ALG, filler FF FF
        return new byte[] { 0x02, 0x01, 0x11, 0x00, seal0, seal1, (byte) 0xFF, (byte) 0xFF };
    }

    /** Splits a received token: header, SND_SEQ, SGN_CKSUM, and the confounder and data. */
    protected ParsedToken parseMessage(byte[] token) throws GSSException {
        // 24 bytes cover header, SND_SEQ and SGN_CKSUM, so every slice below stays inside the
        // token; a shorter token or another TOK_ID fails as DEFECTIVE_TOKEN.
        if (token.length < 24 || token[0] != 0x02 || token[1] != 0x01) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        // Any other SEAL_ALG leaves type 0 and the token is still split rather than refused.
        int type = 0;
        if (token[4] == 0x10 && token[5] == 0) {
            type = SEALED;
        } else if (token[4] == (byte) 0xFF && token[5] == (byte) 0xFF) {
            type = NOT_SEALED;
        }
        // Example: a 40-byte token splits into 8, 8 and 8 bytes and a 16-byte remainder starting
        // at offset 24.
        return new ParsedToken(type, sliceBytes(token, 0, 8), sliceBytes(token, 8, 8),
                sliceBytes(token, 16, 8), sliceBytes(token, 24, token.length - 24));
    }

    /** The context of a received token's type: the RC4 quality of protection (4) with the type. */
    protected static TokenContext selectContext(int type, EncryptionKey key) throws GSSException {
        // The type becomes the algorithm id, so a SEALED token gives type 4, id 7.
        return new TokenContext(4, type);
    }
}
