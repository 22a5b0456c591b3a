package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;

/**
 * The KRB-ERROR message (RFC 4120 section 5.9.1, [APPLICATION 30]).
 */
public class KRBError {

    public KerberosTime sTime;
    public int suSec;
    public int errorCode;
    public Realm realm;
    public PrincipalName sname;
    public Realm crealm;
    public PrincipalName cname;
    public String eText;
    public byte[] eData;

    public KRBError(KerberosTime sTime, int suSec, int errorCode, PrincipalName cname, PrincipalName sname,
            String eText, byte[] eData) {
        throw new UnsupportedOperationException();
    }

    public KRBError(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        throw new UnsupportedOperationException();
    }

    /** The PA-DATA of the e-data (a METHOD-DATA), or null. */
    public PAData[] getPA() {
        throw new UnsupportedOperationException();
    }

    /** The first etype of the PA-ETYPE-INFO2 (or PA-ETYPE-INFO) in the e-data that the library
     * can use, or 0. */
    public int getEType() {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
