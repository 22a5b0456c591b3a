/*
 * Returns the user.name system property as a PrivilegedAction result, for use with doPrivileged.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user name, which ends the default cache file name.
 */
class CacheSuffixAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.name");
    }
}
