/*
 * Pairs a type with an algorithm id; only the type goes into token bytes, through getTokenId and
 * back through parseType.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithm of an RFC 1964 style token: its type (the quality of protection) and its
 * algorithm id.
 */
class TokenContext {

    private final int type;
    private final int algorithmId;

    TokenContext(int type, int algorithmId) {
        this.type = type;
        this.algorithmId = algorithmId;
    }

    int getType() {
        return type;
    }

    /** The two bytes that name the algorithm in the token header: the type, then zero. */
    byte[] getTokenId() {
        // The cast keeps the low byte, so types 0 to 255 round-trip: 4 gives {04, 00}, and
        // parseType gives 4 back.
        return new byte[] { (byte) type, 0 };
    }

    /** The type the two bytes of a token header name. */
    static int parseType(byte[] tokenId) {
        return tokenId[0] & 0xFF;
    }

    @Override
    public String toString() {
        return "type " + type + ", id " + algorithmId;
    }
}
