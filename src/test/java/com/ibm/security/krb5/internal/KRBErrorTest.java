/*
 * Builds a KRB-ERROR from its parts, encodes it and parses the encoding back, then checks the
 * fields and the pre-authentication hints in its e-data. The helpers build DER with the Ticket
 * encoding helpers: sequenceOf wraps already encoded members in a SEQUENCE, and entry builds one
 * ETYPE-INFO or ETYPE-INFO2 entry. PAData.getSaltAndParams then picks the salt and s2kparams for
 * an etype from the parsed PA-DATA list.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class KRBErrorTest {

    /**
     * Members are complete encodings, so they are copied as they are, in order, into the body.
     */
    private static byte[] sequenceOf(byte[]... members) {
        DerOutputStream body = new DerOutputStream();
        for (byte[] member : members) {
            body.write(member, 0, member.length);
        }
        return Ticket.sequence(body, -1);
    }

    /** An ETYPE-INFO2-ENTRY (salt a GeneralString) or ETYPE-INFO-ENTRY (salt an OCTET STRING). */
    private static byte[] entry(int etype, String salt, boolean info2, byte[] params) {
        DerOutputStream body = new DerOutputStream();
        // Etype under tag 0 as an INTEGER, salt under tag 1 in the form info2 selects, and params
        // under tag 2 only when they are not null.
        Ticket.putInteger(body, 0, etype);
        DerOutputStream value = new DerOutputStream();
        if (info2) {
            value.putGeneralString(salt);
        } else {
            value.putOctetString(salt.getBytes(StandardCharsets.UTF_8));
        }
        body.write(Ticket.tag(1), value);
        if (params != null) {
            DerOutputStream octets = new DerOutputStream();
            octets.putOctetString(params);
            body.write(Ticket.tag(2), octets);
        }
        return Ticket.sequence(body, -1);
    }

    /** A KRB-ERROR read back from its encoding; its e-data METHOD-DATA gives the salt and
     * s2kparams of PA-ETYPE-INFO2, else the salt of PA-ETYPE-INFO, and the etype to use. */
    @Test
    void eDataGivesSaltsAndETypes() throws Exception {
        // Four bytes big-endian, 0x1000 = 4096, in the s2kparams form.
        byte[] params = { 0, 0, 0x10, 0 };
        // Three PA-DATA in this order: an empty PA-ENC-TIMESTAMP, a PA-ETYPE-INFO with entries for
        // 23 and 18, and a PA-ETYPE-INFO2 with one entry for 18.
        byte[] methodData = sequenceOf(
                new PAData(PAData.PA_ENC_TIMESTAMP, new byte[0]).asn1Encode(),
                new PAData(PAData.PA_ETYPE_INFO, sequenceOf(entry(23, "OLDSALT", false, null),
                        entry(18, "IGNORED", false, null))).asn1Encode(),
                new PAData(PAData.PA_ETYPE_INFO2, sequenceOf(entry(18, "EXAMPLE.COMalice", true, params)))
                        .asn1Encode());
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName server = new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        // The inner KRBError is built from parts, and the outer one parses its asn1Encode output,
        // so each assertion below also checks that a field survives encode and parse.
        KRBError error = new KRBError(new KRBError(new KerberosTime(true), 5, Krb5.KDC_ERR_PREAUTH_REQUIRED,
                client, server, null, methodData).asn1Encode());

        assertEquals(Krb5.KDC_ERR_PREAUTH_REQUIRED, error.errorCode);
        assertEquals(5, error.suSec);
        assertEquals("alice@EXAMPLE.COM", error.cname.toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", error.sname.toString());
        assertNull(error.eText);
        assertEquals(3, error.getPA().length);

        // Etype 18 appears in both lists; the PA-ETYPE-INFO2 entry wins, giving its salt and
        // params rather than "IGNORED".
        PAData.SaltAndParams sp = PAData.getSaltAndParams(18, error.getPA());
        assertEquals("EXAMPLE.COMalice", sp.salt);
        assertArrayEquals(params, sp.params);
        // Etype 23 appears only in PA-ETYPE-INFO, so its salt comes from there and there are no
        // params.
        sp = PAData.getSaltAndParams(23, error.getPA());
        assertEquals("OLDSALT", sp.salt);
        assertNull(sp.params);
        // Etype 17 appears in neither list: both fields are null, and no exception is thrown.
        sp = PAData.getSaltAndParams(17, error.getPA());
        assertNull(sp.salt);
        assertNull(sp.params);
        // 18 is the etype of the only PA-ETYPE-INFO2 entry, not the 23 that comes first in
        // PA-ETYPE-INFO.
        assertEquals(18, error.getEType());

        // Without e-data getPA is null and getEType falls back to 0; a null cname is accepted.
        KRBError bare = new KRBError(new KerberosTime(false), 0, 6, null, server, "x", null);
        assertNull(bare.getPA());
        assertEquals(0, bare.getEType());
        // another message where a KRB-ERROR is expected
        assertThrows(Asn1Exception.class, () -> new KRBError(new Ticket(server, null).sname.asn1Encode()));
    }
}
