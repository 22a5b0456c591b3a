package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The keys read from a keytab, one cache a keytab. One ExpiryThread clears the keys of a cache
 * that goes unused.
 */
class KeyCache {

    static Debug getDebug() {
        throw new UnsupportedOperationException();
    }

    /** The caches, by keytab. */
    static Hashtable<String, KeyCache> getInstances() {
        throw new UnsupportedOperationException();
    }

    /** The cache's key lists, one a principal; the ExpiryThread clears them in place. */
    static Vector<EncryptionKey>[] getEntries(KeyCache cache) {
        throw new UnsupportedOperationException();
    }
}
