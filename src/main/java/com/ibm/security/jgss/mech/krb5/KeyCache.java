/*
 * Caches keys read from keytabs: a shared table maps each keytab's name to a KeyCache whose
 * parallel arrays pair each principal with its key list. getKeys starts the single ExpiryThread on
 * first use, finds or adds the cache and the principal's slot, reads the keytab only when that
 * slot is null, records the time of use and returns new EncryptionKey objects rather than the
 * cached ones. It takes the class lock for the thread and the table, then the cache's own lock for
 * its arrays.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * The keys read from a keytab, one cache a keytab. One ExpiryThread clears the keys of a cache
 * that goes unused.
 */
class KeyCache {

    /** The system property that gives the ExpiryThread's interval in seconds. */
    private static final String INTERVAL_PROPERTY = "com.ibm.security.jgss.keycache.interval";
    /** The interval when the property gives none. */
    private static final int DEFAULT_INTERVAL = 60;

    private static final Hashtable<String, KeyCache> instances = new Hashtable<>();
    private static final Debug debug = new Debug();
    private static ExpiryThread expiryThread;

    /** The principals, each beside its key list in entries. */
    private String[] principals = new String[0];
    @SuppressWarnings("unchecked")
    private Vector<EncryptionKey>[] entries = new Vector[0];

    static Debug getDebug() {
        return debug;
    }

    /** The caches, by keytab. */
    static Hashtable<String, KeyCache> getInstances() {
        return instances;
    }

    /** The cache's key lists, one a principal; the ExpiryThread clears them in place. */
    static Vector<EncryptionKey>[] getEntries(KeyCache cache) {
        return cache.entries;
    }

    /** Copies of the principal's keys in the keytab, read again when the cache was cleared. */
    static EncryptionKey[] getKeys(KeyTab keyTab, String principal) {
        // The keytab's string form names its cache, so two KeyTab objects with the same string
        // share one cache.
        String name = String.valueOf(keyTab);
        KeyCache cache;
        synchronized (KeyCache.class) {
            if (expiryThread == null) {
                // Integer.getInteger gives 60 when the property is unset or is not an integer.
                expiryThread = new ExpiryThread(Integer.getInteger(INTERVAL_PROPERTY, DEFAULT_INTERVAL));
                expiryThread.setDaemon(true);
                expiryThread.start();
            }
            cache = instances.get(name);
            if (cache == null) {
                cache = new KeyCache();
                instances.put(name, cache);
            }
        }
        synchronized (cache) {
            int i = Arrays.asList(cache.principals).indexOf(principal);
            if (i < 0) {
                i = cache.principals.length;
                // Both arrays grow together so that index i names the same principal in each; the
                // new entries slot is null, which makes the next step read the keytab.
                cache.principals = Arrays.copyOf(cache.principals, i + 1);
                cache.entries = Arrays.copyOf(cache.entries, i + 1);
                cache.principals[i] = principal;
            }
            if (cache.entries[i] == null) {
                // A principal with no keys in the keytab gets an empty list, which is not null, so
                // the keytab is not read again for it until its slot is set to null.
                Vector<EncryptionKey> keys = new Vector<>();
                for (KerberosKey key : keyTab.getKeys(new KerberosPrincipal(principal))) {
                    keys.add(new EncryptionKey(key.getEncoded(), key.getKeyType(), key.getVersionNumber()));
                }
                cache.entries[i] = keys;
            }
            expiryThread.setTimestamp(name, System.currentTimeMillis());
            EncryptionKey[] copies = new EncryptionKey[cache.entries[i].size()];
            for (int k = 0; k < copies.length; k++) {
                EncryptionKey key = cache.entries[i].get(k);
                copies[k] = new EncryptionKey(key.getBytes(), key.getKeyType(), key.getKeyVersionNumber());
            }
            return copies;
        }
    }
}
