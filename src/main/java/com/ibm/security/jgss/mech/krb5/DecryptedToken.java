/*
 * Holds the header, sequence bytes, checksum and flags of a received MIC token so the unwrapped
 * token can read them back.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 MIC token, as WrapToken2.parseHeader reads them.
 */
class DecryptedToken {

    private final byte[] header;
    private final byte[] sequenceBytes;
    private final byte[] checksum;
    private final byte[] flags;

    DecryptedToken(int etype, byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] flags) {
        // The arrays are stored by reference, not copied, so a later change by the caller shows
        // through the getters.
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
        this.flags = flags;
    }

    /** The 16-byte header the checksum covers. */
    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    /** The checksum read from the token, which the unwrapped token compares. */
    byte[] getChecksum() {
        return checksum;
    }

    /** The token flags, which the unwrapped token keeps. */
    byte[] getFlags() {
        return flags;
    }
}
