package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * RFC 4120 TicketFlags (a 32-bit KerberosFlags): bit 1 forwardable, 2 forwarded, 3 proxiable,
 * 4 proxy, 5 may-postdate, 6 postdated, 7 invalid, 8 renewable, 9 initial, 10 pre-authent,
 * 11 hw-authent.
 */
public class TicketFlags {

    public TicketFlags(boolean[] flags) {
        throw new UnsupportedOperationException();
    }

    public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    public boolean get(int bit) {
        throw new UnsupportedOperationException();
    }

    public boolean[] toBooleanArray() {
        throw new UnsupportedOperationException();
    }

    /** True when the ticket has each flag the login options ask for. */
    public boolean match(LoginOptions options) {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
