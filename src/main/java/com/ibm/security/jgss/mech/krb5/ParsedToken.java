/*
 * Holds the fields of a received token by reference, without copying; the four-argument
 * constructor leaves the payload null, so getPayload can return null.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 1964 style token: its type, its header, its sequence number
 * bytes, its checksum and what follows them.
 */
class ParsedToken {

    /**
     * When built by KrbMessageToken.parseMessage: SEALED, NOT_SEALED, or 0 for an unknown
     * SEAL_ALG.
     */
    private final int type;
    private final byte[] header;
    private final byte[] sequenceBytes;
    private final byte[] checksum;
    private final byte[] payload;

    ParsedToken(int type, byte[] header, byte[] sequenceBytes, byte[] checksum) {
        this(type, header, sequenceBytes, checksum, null);
    }

    ParsedToken(int type, byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] payload) {
        this.type = type;
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
        this.payload = payload;
    }

    int getType() {
        return type;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getPayload() {
        return payload;
    }
}
