/*
 * Returns the KRB5CCNAME environment variable as a PrivilegedAction result; getenv yields null
 * when it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the path that the KRB5CCNAME environment variable gives, or null.
 */
class CachePathAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getenv("KRB5CCNAME");
    }
}
