/*
 * Looks up each message in the exception bundle, formats it, and throws an exception of the chosen
 * type carrying it; every public method throws and none returns normally. The overloads without
 * arguments pass null, which leaves the message pattern unformatted.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from the exception bundle, formatted with their
 * arguments.
 */
public final class I18NException {

    private I18NException() {
    }

    /**
     * Goes through PropertyResource, so a key the bundle lacks becomes the message itself, and
     * null args leave placeholders such as {0} in the text as written.
     */
    private static String message(String key, Object[] args) {
        return PropertyResource.getExceptionInstance().getFormattedString(key, args);
    }

    /**
     * Declared void, so the compiler still needs a return or throw after a call before code that
     * depends on the exception being thrown.
     */
    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
            throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] args) throws IOException {
        throw new IOException(message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwRuntimeException(String key) {
        throw new RuntimeException(message(key, null));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }

    public static void throwException(String key, Object[] args) throws Exception {
        throw new Exception(message(key, args));
    }
}
