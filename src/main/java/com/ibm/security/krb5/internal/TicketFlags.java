/*
 * Keeps 32 flags as booleans indexed by bit number and converts them to and from the four-octet
 * BIT STRING of KerberosFlags, where bit 0 is the top bit of the first octet. match() checks a
 * ticket's flags against those requested at login.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * RFC 4120 TicketFlags (a 32-bit KerberosFlags): bit 1 forwardable, 2 forwarded, 3 proxiable,
 * 4 proxy, 5 may-postdate, 6 postdated, 7 invalid, 8 renewable, 9 initial, 10 pre-authent,
 * 11 hw-authent.
 */
public class TicketFlags {

    private final boolean[] bits = new boolean[32];

    /** Flags whose index is the bit number. */
    public TicketFlags(boolean[] flags) {
        // A shorter array leaves the remaining flags false and entries past 32 are ignored; the
        // flags are copied, so later changes to the argument do not reach this object.
        System.arraycopy(flags, 0, bits, 0, Math.min(flags.length, bits.length));
    }

    public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
        readBits(encoding, bits);
    }

    /** Reads a KerberosFlags BIT STRING into the bits; bit 0 is the top bit of the first octet. */
    static void readBits(DerValue encoding, boolean[] bits) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_BitString) {
            throw new Asn1Exception(Ticket.ASN1_BAD_ID);
        }
        byte[] octets = encoding.getBitString();
        // Stops at 32 bits or at the end of the octets, so a short string leaves the rest false;
        // bit 9 (initial) comes from octet 1 under mask 0x40.
        for (int i = 0; i < bits.length && i / 8 < octets.length; i++) {
            bits[i] = (octets[i / 8] & (0x80 >>> (i % 8))) != 0;
        }
    }

    public boolean[] toBooleanArray() {
        // A copy, so callers cannot change the flags through it.
        return bits.clone();
    }

    /** True when the ticket has each flag the login options ask for. */
    public boolean match(LoginOptions options) {
        for (int i = 0; i < bits.length; i++) {
            // Only requested flags are checked; extra flags on the ticket never fail the match.
            if (options.get(i) && !bits[i]) {
                return false;
            }
        }
        return true;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return encodeBits(bits);
    }

    /** The 32 bits as a BIT STRING of four octets; bit 0 is the top bit of the first. */
    static byte[] encodeBits(boolean[] bits) {
        // The array must hold at most 32 entries, since bit 32 would index a fifth octet.
        byte[] octets = new byte[4];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                octets[i / 8] |= 0x80 >>> (i % 8);
            }
        }
        DerOutputStream out = new DerOutputStream();
        out.putBitString(octets);
        return out.toByteArray();
    }
}
