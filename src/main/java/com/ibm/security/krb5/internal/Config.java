package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration: the krb5.conf that the system property java.security.krb5.conf
 * names, and the default realm, which java.security.krb5.realm may also give.
 */
public class Config {

    /** The configuration, read once; KrbException when the file can't be read. */
    public static synchronized Config getInstance() throws KrbException {
        throw new UnsupportedOperationException();
    }

    /** Forgets the configuration read, so that the next getInstance reads it anew. */
    public static synchronized void refresh() {
        throw new UnsupportedOperationException();
    }

    /** The value of the name in the section (such as "default_realm" in "libdefaults"), or null. */
    public String getDefault(String name, String section) {
        throw new UnsupportedOperationException();
    }

    /** The default realm; KrbException when none is configured. */
    public String getDefaultRealm() throws KrbException {
        throw new UnsupportedOperationException();
    }

    /** Replaces the default realm for this process. */
    public void resetDefaultRealm(String realm) throws KrbException {
        throw new UnsupportedOperationException();
    }

    /** Whether requests carry the host's addresses (the noaddresses setting, false by default). */
    public boolean useAddresses() {
        throw new UnsupportedOperationException();
    }

    /** The kdc entries (host or host:port) of the realm in [realms], or an empty array. */
    public String[] getKdcList(String realm) {
        throw new UnsupportedOperationException();
    }
}
