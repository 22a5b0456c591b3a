package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.util.KerberosDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache in the file format that CCacheInputStream reads (versions 0x0501
 * to 0x0504): the version, then the principal, then the credentials.
 */
public class CCacheOutputStream extends KerberosDataOutputStream {

    /** Writes the version (and, for 0x0504, an empty header) to the stream. */
    public CCacheOutputStream(OutputStream out, int version) throws IOException {
        super(out, version);
        throw new UnsupportedOperationException();
    }

    public void writePrincipal(PrincipalName principal) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeCredential(Credential credential) throws IOException {
        throw new UnsupportedOperationException();
    }
}
