package com.ibm.security.krb5.internal.ccache;

/**
 * Marks the classes that read the credentials cache file format.
 */
public interface CCacheReadable {
}
