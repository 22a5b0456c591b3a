package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithm of an RFC 1964 style token: its type (the quality of protection) and its
 * algorithm id.
 */
class TokenContext {

    TokenContext(int type, int algorithmId) {
        throw new UnsupportedOperationException();
    }

    int getType() {
        throw new UnsupportedOperationException();
    }

    /** The two bytes that name the algorithm in the token header. */
    byte[] getTokenId() {
        throw new UnsupportedOperationException();
    }

    /** The type the two bytes of a token header name. */
    static int parseType(byte[] tokenId) {
        throw new UnsupportedOperationException();
    }
}
