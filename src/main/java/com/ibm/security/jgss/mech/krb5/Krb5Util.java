/*
 * Looks up a principal's keys in a javax KeyTab through KeyCache, with the PrincipalName's string
 * form as the principal's key in the cache, so repeated lookups reuse keys already read.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KeyTab;

/**
 * Kerberos helpers of the GSS-API mechanism.
 */
public final class Krb5Util {

    private Krb5Util() {
    }

    /** The principal's keys in the keytab, through its KeyCache. */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        return KeyCache.getKeys(keyTab, principal.toString());
    }
}
