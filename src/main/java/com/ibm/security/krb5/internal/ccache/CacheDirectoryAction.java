/*
 * Returns the user.home system property as a PrivilegedAction result, so a caller can run it under
 * doPrivileged.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user's home directory, where the default cache lies.
 */
class CacheDirectoryAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.home");
    }
}
