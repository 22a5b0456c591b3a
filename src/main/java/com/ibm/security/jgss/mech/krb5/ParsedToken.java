package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 1964 style token: its type, its header, its sequence number
 * bytes, its checksum and what follows them.
 */
class ParsedToken {

    ParsedToken(int type, byte[] header, byte[] sequenceBytes, byte[] checksum) {
        throw new UnsupportedOperationException();
    }

    ParsedToken(int type, byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] payload) {
        throw new UnsupportedOperationException();
    }

    int getType() {
        throw new UnsupportedOperationException();
    }

    byte[] getHeader() {
        throw new UnsupportedOperationException();
    }

    byte[] getSequenceBytes() {
        throw new UnsupportedOperationException();
    }

    byte[] getChecksum() {
        throw new UnsupportedOperationException();
    }

    byte[] getPayload() {
        throw new UnsupportedOperationException();
    }
}
