package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 MIC token, as WrapToken2.parseHeader reads them.
 */
class DecryptedToken {

    DecryptedToken(int etype, byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] flags) {
        throw new UnsupportedOperationException();
    }

    /** The 16-byte header the checksum covers. */
    byte[] getHeader() {
        throw new UnsupportedOperationException();
    }

    byte[] getSequenceBytes() {
        throw new UnsupportedOperationException();
    }

    /** The checksum read from the token, which the unwrapped token compares. */
    byte[] getFlags() {
        throw new UnsupportedOperationException();
    }

    /** The token flags, which the unwrapped token keeps. */
    byte[] getPayload() {
        throw new UnsupportedOperationException();
    }
}
