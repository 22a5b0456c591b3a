package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The KDC's reply to an AS request: an AS-REP whose encrypted part is opened with the client's
 * key, or a KRB-ERROR, which becomes a KrbException carrying the KRBError.
 */
class KrbAsRep {

    KrbAsRep(byte[] reply) throws KrbException, Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq request, PrincipalName clientName)
            throws KrbException, Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    void decryptUsingPassword(char[] password, KrbAsReq request, PrincipalName clientName)
            throws KrbException, Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }

    PAData[] getPAData() {
        throw new UnsupportedOperationException();
    }

    Credentials getCreds() {
        throw new UnsupportedOperationException();
    }

    Credential getCCreds() {
        throw new UnsupportedOperationException();
    }
}
