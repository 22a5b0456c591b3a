/*
 * Reads RFC 4121 header fields at fixed offsets of a received token and assumes at least 16 bytes,
 * which KrbToken.parseToken requires before creating it.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * The parts of a received RFC 4121 wrap token.
 */
class ParsedToken2 {

    /** The whole token: 16 header bytes, then the data. */
    private final byte[] token;

    ParsedToken2(byte[] token) {
        this.token = token;
    }

    /** The token flags, as the one byte header the unwrapped token keeps. */
    byte[] getHeader() {
        return new byte[] { token[2] };
    }

    /** What follows the 16-byte header: the data and checksum, or the cipher text. */
    byte[] getData() {
        // A token of exactly 16 bytes gives an empty array.
        return Arrays.copyOfRange(token, 16, token.length);
    }

    /** Whether the Sealed flag is set. */
    boolean getPrivacy() {
        return (token[2] & KrbToken.privacyMask[0]) != 0;
    }

    /** The 16-byte header with EC and RRC zero, as the checksum covers it. */
    byte[] getTokenHeader() {
        byte[] header = Arrays.copyOf(token, 16);
        // EC and RRC are zeroed so the checksum is taken over the header as if both were zero,
        // whatever values the sender put there.
        Arrays.fill(header, 4, 8, (byte) 0);
        return header;
    }

    /** The EC field: the checksum length of a token without confidentiality. */
    int getChecksumLength() {
        // EC is big-endian: bytes 00 0C give 12.
        return ((token[4] & 0xFF) << 8) | (token[5] & 0xFF);
    }

    /** The eight bytes of SND_SEQ. */
    byte[] getSequenceNumber() {
        return Arrays.copyOfRange(token, 8, 16);
    }
}
