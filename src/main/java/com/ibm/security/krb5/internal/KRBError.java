/*
 * Holds a KRB-ERROR message, either built from known values or parsed from an application-30
 * SEQUENCE, and encodes it back in the same field order. getPA reads the e-data as a sequence of
 * PA-DATA, and getEType searches those for the first encryption type that the library supports.
 * cTime and cuSec are only filled by parsing, so an error built from values never carries fields 2
 * and 3.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

    /** The client's time and microseconds, when the error carries them. */
    private KerberosTime cTime;
    /**
     * Boxed so that an absent microseconds field is null and is left out on encoding.
     */
    private Integer cuSec;

    public KRBError(KerberosTime sTime, int suSec, int errorCode, PrincipalName cname, PrincipalName sname,
            String eText, byte[] eData) {
        this.sTime = sTime;
        this.suSec = suSec;
        this.errorCode = errorCode;
        this.cname = cname;
        // crealm follows cname, so a null cname leaves both the client name and the client realm
        // out of the encoding.
        this.crealm = cname == null ? null : cname.getRealm();
        this.sname = sname;
        // sname is required: a null one fails here with a NullPointerException.
        this.realm = sname.getRealm();
        this.eText = eText;
        this.eData = eData;
    }

    public KRBError(byte[] encoding) throws Asn1Exception, IOException, KrbException {
        DerInputStream in = Ticket.sequence(new DerValue(encoding), 30);
        Ticket.readHeader(in, 30);
        // Optional fields are read with true and come back null when absent; required ones are
        // read with false.
        DerValue value = Ticket.field(in, 2, true);
        if (value != null) {
            cTime = new KerberosTime(value);
        }
        value = Ticket.field(in, 3, true);
        if (value != null) {
            cuSec = value.getInteger();
        }
        sTime = new KerberosTime(Ticket.field(in, 4, false));
        suSec = Ticket.field(in, 5, false).getInteger();
        errorCode = Ticket.field(in, 6, false).getInteger();
        value = Ticket.field(in, 7, true);
        if (value != null) {
            crealm = new Realm(value);
        }
        value = Ticket.field(in, 8, true);
        if (value != null) {
            // cname takes crealm, which is null when field 7 is absent.
            cname = new PrincipalName(value, crealm);
        }
        realm = new Realm(Ticket.field(in, 9, false));
        // Fields must appear in tag order, since each field call reads from the same stream in
        // sequence.
        sname = new PrincipalName(Ticket.field(in, 10, false), realm);
        value = Ticket.field(in, 11, true);
        if (value != null) {
            eText = value.getGeneralString();
        }
        value = Ticket.field(in, 12, true);
        if (value != null) {
            eData = value.getOctetString();
        }
    }

    /** The PA-DATA of the e-data (a METHOD-DATA), or null. */
    public PAData[] getPA() {
        // No e-data gives null rather than an empty array.
        if (eData == null) {
            return null;
        }
        try {
            DerInputStream in = Ticket.sequence(new DerValue(eData), -1);
            List<PAData> read = new ArrayList<>();
            while (in.available() > 0) {
                read.add(new PAData(in.getDerValue()));
            }
            return read.toArray(new PAData[0]);
        } catch (Asn1Exception | IOException e) {
            // e-data that is no METHOD-DATA carries no PA-DATA
            return null;
        }
    }

    /** The first etype of the PA-ETYPE-INFO2 (or PA-ETYPE-INFO) in the e-data that the library
     * can use, or 0. */
    public int getEType() {
        PAData[] paData = getPA();
        if (paData == null) {
            return 0;
        }
        // The candidates that count as usable are the default etypes from
        // EType.getDefaultTypes("").
        int[] usable = EType.getDefaultTypes("");
        // Every PA-ETYPE-INFO2 is searched before any PA-ETYPE-INFO. So if e-data holds ETYPE-INFO
        // naming 17 and then ETYPE-INFO2 naming 18, and both are usable, the result is 18.
        for (int type : new int[] { PAData.PA_ETYPE_INFO2, PAData.PA_ETYPE_INFO }) {
            for (PAData pa : paData) {
                if (pa.getType() != type) {
                    continue;
                }
                try {
                    for (DerInputStream entry : pa.entries()) {
                        int etype = Ticket.field(entry, 0, false).getInteger();
                        // The first entry in e-data order that matches wins, whatever its position
                        // in the usable list.
                        for (int known : usable) {
                            if (known == etype) {
                                return etype;
                            }
                        }
                    }
                } catch (Asn1Exception | IOException e) {
                    // a value that is no ETYPE-INFO names no etype
                }
            }
        }
        // 0 also results when the e-data is missing, is not PA-DATA, or lists only etypes that are
        // not usable.
        return 0;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream body = new DerOutputStream();
        Ticket.putHeader(body, 30);
        // Only a parsed error has cTime or cuSec set.
        if (cTime != null) {
            body.write(Ticket.tag(2), cTime.asn1Encode());
        }
        if (cuSec != null) {
            Ticket.putInteger(body, 3, cuSec);
        }
        body.write(Ticket.tag(4), sTime.asn1Encode());
        Ticket.putInteger(body, 5, suSec);
        Ticket.putInteger(body, 6, errorCode);
        if (crealm != null) {
            body.write(Ticket.tag(7), crealm.asn1Encode());
        }
        if (cname != null) {
            body.write(Ticket.tag(8), cname.asn1Encode());
        }
        body.write(Ticket.tag(9), realm.asn1Encode());
        body.write(Ticket.tag(10), sname.asn1Encode());
        if (eText != null) {
            DerOutputStream text = new DerOutputStream();
            text.putGeneralString(eText);
            // eText is wrapped as a GeneralString under tag 11, matching how the parsing
            // constructor reads it.
            body.write(Ticket.tag(11), text);
        }
        if (eData != null) {
            Ticket.putOctetString(body, 12, eData);
        }
        return Ticket.sequence(body, 30);
    }
}
