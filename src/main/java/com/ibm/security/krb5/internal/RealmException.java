/*
 * Signals realm errors as a KrbException with a code and an optional message key.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm name that is missing or not valid.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(int code) {
        super(code);
    }

    public RealmException(int code, String messageKey) {
        // The cast passes null as the whole argument array, not as one null argument.
        super(code, messageKey, (Object[]) null);
    }
}
