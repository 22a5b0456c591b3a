/*
 * Reports two switches by reading system properties on every call, so a change to a property takes
 * effect at the next call.
 */
package com.ibm.security.jgss;

/**
 * Switches of the GSS-API mechanisms, read from system properties at each call.
 */
public final class GSSUtil {

    /** Property that, set to true, keeps to RFC 2478 rather than the Microsoft behaviour. */
    public static final String RFC2478_PROPERTY = "com.ibm.security.jgss.rfc2478";

    /** Property that, set to true, turns on interoperation with Microsoft SPNEGO. */
    public static final String MS_INTEROP_PROPERTY = "com.ibm.security.jgss.msinterop";

    private GSSUtil() {
    }

    public static boolean is2478Behavior() {
        // Boolean.getBoolean is true only when the value equals "true" in any letter case; an
        // unset property or any other value gives false.
        return Boolean.getBoolean(RFC2478_PROPERTY);
    }

    public static boolean useMSInterop() {
        return Boolean.getBoolean(MS_INTEROP_PROPERTY);
    }
}
