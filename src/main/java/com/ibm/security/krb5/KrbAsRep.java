/*
 * Turns the KDC's answer to an AS request into credentials. The constructor either throws the
 * reply's KRB-ERROR as a KrbException or keeps the AS-REP's padata, client name, ticket and
 * still-encrypted part. One of the decryptUsing methods must then be called to find the client's
 * key, from a keytab or a password, and open that part. Until then, getCreds and getCCreds return
 * null. The keys built for decryption are destroyed before those methods return.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The KDC's reply to an AS request: an AS-REP whose encrypted part is opened with the client's
 * key, or a KRB-ERROR, which becomes a KrbException carrying the KRBError.
 */
class KrbAsRep {

    /** The key usage of the AS-REP's encrypted part (RFC 4120 section 7.5.1). */
    private static final int KU_AS_REP_ENC_PART = 3;

    private PAData[] paData;
    private PrincipalName cname;
    private Ticket ticket;
    private EncryptedData encPart;
    private Credentials creds;
    private Credential ccreds;

    /** Parses AS-REP ::= [APPLICATION 11] KDC-REP, or throws the KRB-ERROR it is. */
    KrbAsRep(byte[] reply) throws KrbException, Asn1Exception, IOException {
        DerValue rep = new DerValue(reply);
        if (rep.isApplication((byte) 30)) {
            KRBError err = new KRBError(reply);
            throw new KrbException(err.errorCode, err);
        }
        if (!rep.isApplication((byte) 11)) {
            throw new Asn1Exception(Ticket.ASN1_BAD_ID);
        }
        Realm crealm = null;
        // Fields are walked in encoding order and picked by context tag number; pvno [0], msg-type
        // [1] and any unknown tag fall to default and are skipped.
        for (DerValue field : rep.getData().getSequence(7)) {
            DerValue value = field.getData().getDerValue();
            switch (field.getTag() & 0x1F) {
            case 2:
                DerValue[] pa = new DerInputStream(value.toByteArray()).getSequence(2);
                paData = new PAData[pa.length];
                for (int i = 0; i < pa.length; i++) {
                    paData[i] = new PAData(pa[i]);
                }
                break;
            case 3:
                crealm = new Realm(value);
                break;
            case 4:
                // crealm [3] comes before cname [4] in the encoding, so the realm is already set
                // when the name is built; a reply without [3] gives a name with a null realm.
                cname = new PrincipalName(value, crealm);
                break;
            case 5:
                ticket = new Ticket(value);
                break;
            case 6:
                encPart = new EncryptedData(value);
                break;
            default:
                break;
            }
        }
    }

    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq request, PrincipalName clientName)
            throws KrbException, Asn1Exception, IOException {
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
        try {
            // The key is chosen by the etype the KDC used for the encrypted part, and a keytab
            // with no key of that etype gives KRB_AP_ERR_NOKEY.
            EncryptionKey key = EncryptionKey.findKey(encPart.getEType(), keys);
            if (key == null) {
                throw new KrbException(Krb5.KRB_AP_ERR_NOKEY);
            }
            decrypt(key, request);
        } finally {
            // Runs whether or not decryption succeeded and clears every keytab key; the session
            // key read during decrypt is a separate object and survives.
            for (EncryptionKey key : keys) {
                key.destroy();
            }
        }
    }

    void decryptUsingPassword(char[] password, KrbAsReq request, PrincipalName clientName)
            throws KrbException, Asn1Exception, IOException {
        int etype = encPart.getEType();
        // The salt and string-to-key parameters come from the reply's padata when it had any, and
        // otherwise from the padata sent in the request.
        PAData.SaltAndParams sp = PAData.getSaltAndParams(etype,
                paData != null ? paData : request.getAsReq().pAData);
        // With no salt from padata, the client's default salt is used; for example, host/node1 in
        // realm R.TEST gives "R.TESThostnode1".
        String salt = sp.salt != null ? sp.salt : clientName.getSalt();
        EncryptionKey key = EncryptionKey.acquireSecretKey(password, salt, etype, sp.params);
        try {
            decrypt(key, request);
        } finally {
            key.destroy();
        }
    }

    /** Opens the encrypted part, EncASRepPart ::= [APPLICATION 25] EncKDCRepPart (or 26). */
    private void decrypt(EncryptionKey key, KrbAsReq request)
            throws KrbException, Asn1Exception, IOException {
        DerValue part = new DerValue(encPart.decrypt(key, KU_AS_REP_ENC_PART));
        // Tag 25 is EncASRepPart, and tag 26 (EncTGSRepPart) is accepted as well.
        if (!part.isApplication((byte) 25) && !part.isApplication((byte) 26)) {
            throw new Asn1Exception(Ticket.ASN1_BAD_ID);
        }
        EncryptionKey sessionKey = null;
        TicketFlags flags = null;
        KerberosTime authTime = null, startTime = null, endTime = null, renewTill = null;
        Realm srealm = null;
        PrincipalName sname = null;
        HostAddresses caddr = null;
        for (DerValue field : part.getData().getSequence(12)) {
            DerValue value = field.getData().getDerValue();
            switch (field.getTag() & 0x1F) {
            case 0:
                sessionKey = new EncryptionKey(value);
                break;
            case 2:
                // The nonce must equal the one sent in this request's body, so a reply made for a
                // different request fails with KRB_AP_ERR_MODIFIED instead of yielding
                // credentials.
                if (value.getInteger() != request.getAsReq().reqBody.getNonce()) {
                    throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
                }
                break;
            case 4:
                flags = new TicketFlags(value);
                break;
            case 5:
                authTime = new KerberosTime(value);
                break;
            case 6:
                startTime = new KerberosTime(value);
                break;
            case 7:
                endTime = new KerberosTime(value);
                break;
            case 8:
                renewTill = new KerberosTime(value);
                break;
            case 9:
                srealm = new Realm(value);
                break;
            case 10:
                // As with cname, srealm [9] comes before sname [10], so the service name gets its
                // realm.
                sname = new PrincipalName(value, srealm);
                break;
            case 11:
                caddr = new HostAddresses(value);
                break;
            default:
                break;
            }
        }
        // Fields missing from the encrypted part stay null and are passed on as null.
        creds = new Credentials(ticket, cname, sname, sessionKey, endTime);
        ccreds = new Credential(cname, sname, sessionKey, authTime, endTime, renewTill, startTime,
                false, flags, caddr, null, ticket, null);
    }

    PAData[] getPAData() {
        return paData;
    }

    Credentials getCreds() {
        return creds;
    }

    Credential getCCreds() {
        return ccreds;
    }
}
