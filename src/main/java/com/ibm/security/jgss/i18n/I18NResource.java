package com.ibm.security.jgss.i18n;

/**
 * A source of localized messages, looked up by key.
 */
public interface I18NResource {

    /** The message for the key, or the key itself when there is none. */
    String getString(String key);

    /** The message for the key with the arguments put in its places. */
    String getFormattedString(String key, Object[] args);
}
