/*
 * A KrbException subtype for application errors that adds no state: each constructor passes its
 * code, and optionally a message key and arguments, straight to the superclass. Callers can
 * therefore catch these errors apart from other KrbExceptions.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (the KRB_AP_ERR codes of RFC 4120).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String messageKey, Object[] args) {
        super(code, messageKey, args);
    }
}
