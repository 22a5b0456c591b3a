/*
 * Encodes an AS-REQ as an [APPLICATION 10] KDC-REQ, writing protocol version 5 and message type 10
 * as fixed values; only encoding is provided.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The AS-REQ message (RFC 4120 section 5.4.1, [APPLICATION 10]).
 */
public class ASReq {

    public PAData[] pAData;
    public KDCReqBody reqBody;

    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        this.pAData = pAData;
        this.reqBody = reqBody;
    }

    /** KDC-REQ ::= SEQUENCE { pvno [1] (5), msg-type [2] (10), padata [3] SEQUENCE OF PA-DATA
     * OPTIONAL, req-body [4] KDC-REQ-BODY }. */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 1, 5);
        Ticket.putInteger(body, 2, 10);
        // A null padata leaves field [3] out, while an empty array still writes an empty SEQUENCE
        // at [3].
        if (pAData != null) {
            DerOutputStream list = new DerOutputStream();
            for (PAData pa : pAData) {
                byte[] encoding = pa.asn1Encode();
                list.write(encoding, 0, encoding.length);
            }
            body.write(Ticket.tag(3), Ticket.sequence(list, -1));
        }
        // The request body is written last so that the context tags appear in increasing order.
        body.write(Ticket.tag(4), reqBody.asn1Encode());
        return Ticket.sequence(body, 10);
    }
}
