/*
 * Looks up the system property named by PROPERTY as a PrivilegedAction; run returns null when the
 * property is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the refresh setting of a credentials cache: the system property
 * com.ibm.security.krb5.ccache.refresh, which says what a refresh does to the cache file.
 */
class RefreshSettingAction implements PrivilegedAction<String> {

    static final String PROPERTY = "com.ibm.security.krb5.ccache.refresh";

    RefreshSettingAction(FileCredentialsCache cache) {
    }

    @Override
    public String run() {
        return System.getProperty(PROPERTY);
    }
}
