/*
 * Returns the raw value of the GSS-API debug system property, or null when it is unset, when run
 * as a PrivilegedAction.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS-API debug options, a list of categories, from their system property.
 */
class DebugOptionsAction implements PrivilegedAction<String> {

    static final String PROPERTY = "com.ibm.security.jgss.debug";

    @Override
    public String run() {
        return System.getProperty(PROPERTY);
    }
}
