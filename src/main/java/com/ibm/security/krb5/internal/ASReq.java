package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * The AS-REQ message (RFC 4120 section 5.4.1, [APPLICATION 10]).
 */
public class ASReq {

    public PAData[] pAData;
    public KDCReqBody reqBody;

    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        throw new UnsupportedOperationException();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        throw new UnsupportedOperationException();
    }
}
