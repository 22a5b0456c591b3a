package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 wrap token.
 */
class ParsedToken2 {

    /** The token flags, as the one byte header the unwrapped token keeps. */
    byte[] getHeader() {
        throw new UnsupportedOperationException();
    }

    /** What follows the 16-byte header: the data and checksum, or the cipher text. */
    byte[] getData() {
        throw new UnsupportedOperationException();
    }

    /** Whether the Sealed flag is set. */
    boolean getPrivacy() {
        throw new UnsupportedOperationException();
    }

    /** The 16-byte header with EC and RRC zero, as the checksum covers it. */
    byte[] getKeyBytes() {
        throw new UnsupportedOperationException();
    }

    /** The EC field: the checksum length of a token without confidentiality. */
    int getChecksumLength() {
        throw new UnsupportedOperationException();
    }

    /** The eight bytes of SND_SEQ. */
    byte[] getSequenceNumber() {
        throw new UnsupportedOperationException();
    }
}
