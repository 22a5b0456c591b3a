/*
 * Reports a failed Kerberos cryptographic operation as a KrbException, so handlers of KrbException
 * also catch it; both constructors pass their arguments unchanged to the superclass.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String message, boolean preformatted) {
        super(message, preformatted);
    }

    public KrbCryptoException(String messageKey, Object[] args) {
        super(messageKey, args);
    }
}
