/*
 * Serves message text from two lazily created singletons: a general one with no bundle, whose
 * getString hands each key back, and an exception one backed by a ResourceBundle.
 * getFormattedString gets the pattern through getString and applies MessageFormat only when
 * arguments are given.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages read from a properties bundle. A key the bundle lacks gives back the key itself.
 */
public class PropertyResource implements I18NResource {

    private static final String EXCEPTION_BUNDLE = "com.ibm.security.jgss.i18n.exceptions";

    private static PropertyResource generalInstance;
    private static PropertyResource exceptionInstance;

    private final ResourceBundle bundle;

    private PropertyResource(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The general messages; their texts are not shipped, so each key stands for itself. */
    public static synchronized PropertyResource getGeneralInstance() {
        if (generalInstance == null) {
            generalInstance = new PropertyResource(null);
        }
        return generalInstance;
    }

    /** The exception messages, among them those of the Kerberos error codes. */
    public static synchronized PropertyResource getExceptionInstance() {
        if (exceptionInstance == null) {
            // If the bundle cannot be found, getBundle's MissingResourceException propagates and
            // the field stays null, so the next call tries again.
            exceptionInstance = new PropertyResource(ResourceBundle.getBundle(EXCEPTION_BUNDLE));
        }
        return exceptionInstance;
    }

    @Override
    public String getString(String key) {
        if (bundle == null || key == null || key.isEmpty()) {
            return key;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    @Override
    public String getFormattedString(String key, Object[] args) {
        String pattern = getString(key);
        // With null args there is no formatting, so "Bad {0}" comes back as written; with args
        // {"x"} it becomes "Bad x", and a malformed pattern comes back unformatted.
        if (pattern == null || args == null) {
            return pattern;
        }
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
