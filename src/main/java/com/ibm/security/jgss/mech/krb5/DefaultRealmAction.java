/*
 * Returns the java.security.krb5.realm system property, or null when it is unset, when run as a
 * PrivilegedAction.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the default realm from the system property java.security.krb5.realm.
 */
class DefaultRealmAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("java.security.krb5.realm");
    }
}
