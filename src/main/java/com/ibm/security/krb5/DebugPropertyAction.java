/*
 * Returns the raw value of the Kerberos debug system property, or null when it is unset, when run
 * as a PrivilegedAction.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug options, a list of levels, from their system property.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    static final String PROPERTY = "com.ibm.security.krb5.debug";

    @Override
    public String run() {
        return System.getProperty(PROPERTY);
    }
}
