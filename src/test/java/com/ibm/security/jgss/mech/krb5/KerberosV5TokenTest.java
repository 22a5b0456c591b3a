/*
 * Round-trips Kerberos GSS context tokens through KerberosV5Token. An AP-REQ is encoded for
 * credentials made from random AES-256 keys, then decoded. The test decrypts its authenticator
 * with the session key and parses the RFC 4121 checksum for flags and an optional KRB-CRED. A
 * KRB-ERROR token is read back through Krb5TokenErrorUtil. Tokens with the wrong id and a checksum
 * that is too short must raise GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class KerberosV5TokenTest {

    /** GSS context flags: mutual, sequence and confidentiality. */
    private static final int FLAGS = 2 | 8 | 16;

    /**
     * Each call draws a new random 32-byte etype-18 key, so the ticket's sealing key always
     * differs from the session key.
     */
    private static EncryptionKey aes256Key() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return new EncryptionKey(bytes, 18, null);
    }

    /** Credentials for host/server whose ticket is sealed under a service key. */
    private static Credentials credentials(EncryptionKey sessionKey) throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName server = new PrincipalName("host/server.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST);
        // The ticket's encrypted part is never decrypted here; only its ASN.1 encoding is compared
        // after the round trip.
        Ticket ticket = new Ticket(server, new EncryptedData(aes256Key(), "enc-ticket-part".getBytes(), 2));
        return new Credentials(ticket, client, server, sessionKey, null);
    }

    /** The AP-REQ token of the initiator, read back by the acceptor: the same ticket, and an
     * authenticator under the session key whose 0x8003 checksum gives the flags and the KRB-CRED. */
    @Test
    void apReqTokenCarriesTheGssChecksum() throws Exception {
        EncryptionKey sessionKey = aes256Key();
        Credentials creds = credentials(sessionKey);
        KRBCred delegated = new KRBCred(new Ticket[] { creds.getTicket() },
                new EncryptedData(sessionKey, new byte[] { 0x7d, 0x02, 0x30, 0x00 }, 14));

        // The loop runs once without delegation and once with it, so that both checksum layouts
        // are checked.
        for (KRBCred krbCred : new KRBCred[] { null, delegated }) {
            byte[] token = new KerberosV5Token(1, new APOptions(APOptions.MUTUAL_REQUIRED), creds, 1234, null,
                    FLAGS, krbCred, null).encode();
            // The encoded token starts with the two-byte AP-REQ token id 01 00.
            assertArrayEquals(new byte[] { 1, 0 }, Arrays.copyOf(token, 2));

            KerberosV5Token read = (KerberosV5Token) new KerberosV5Token(2, token, 0, token.length).decode();
            assertEquals(1, read.getState());
            APReq apReq = read.getApReq();
            assertArrayEquals(creds.getTicket().asn1Encode(), apReq.ticket.asn1Encode());
            assertTrue(apReq.apOptions.get(APOptions.MUTUAL_REQUIRED));

            Authenticator authenticator = new Authenticator();
            // Key usage 11 is the one RFC 4120 gives the AP-REQ authenticator, so a wrong usage or
            // key makes this decrypt fail.
            authenticator.decode(apReq.authenticator.decrypt(sessionKey, 11));
            assertEquals("alice@EXAMPLE.COM", authenticator.getCname().getName() + "@" + authenticator.getCrealm());
            assertEquals(1234, authenticator.getSeqNumber());
            byte[] cksum = authenticator.getCksum().getChecksum();
            // Re-encoding the raw bytes with type 0x8003 must reproduce the received checksum,
            // which proves both the type and the value.
            assertArrayEquals(new Checksum(cksum, 0x8003).asn1Encode(), authenticator.getCksum().encode());
            // RFC 4121 4.1.1: Lgth 16 little-endian, then 16 zero bytes for no channel bindings
            assertArrayEquals(new byte[] { 16, 0, 0, 0 }, Arrays.copyOfRange(cksum, 0, 4));
            assertArrayEquals(new byte[16], Arrays.copyOfRange(cksum, 4, 20));
            // The base layout is 4 bytes of Lgth, 16 bytes of Bnd and 4 bytes of Flags, which
            // makes 24. Delegation adds 2 bytes of DlgOpt and 2 bytes of Dlgth before the
            // KRB-CRED, giving 28 plus its length.
            assertEquals(krbCred == null ? 24 : 28 + krbCred.asn1Encode().length, cksum.length);

            read.parse(cksum);
            assertEquals(FLAGS, read.getContextFlags());
            if (krbCred == null) {
                assertNull(read.getKrbCred());
            } else {
                // Byte 24 is the low byte of the little-endian DlgOpt, and it is 1 when
                // credentials are delegated.
                assertEquals(1, cksum[24]);
                assertArrayEquals(krbCred.asn1Encode(), read.getKrbCred().asn1Encode());
            }
        }
    }

    /** A KRB-ERROR token gives its code, e-text and e-data; an AP-REQ token is no error token. */
    @Test
    void errorTokenIsReadThroughKrb5TokenErrorUtil() throws Exception {
        PrincipalName server = new PrincipalName("host/server.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST);
        // The error token must give back code 7, the e-text and the e-data exactly as they went
        // in.
        KRBError error = new KRBError(new KerberosTime(true), 0, 7, null, server, "unknown service",
                new byte[] { 1, 2, 3 });
        byte[] token = new KerberosV5Token(1, error).encode();
        // The encoded token starts with the KRB-ERROR token id 03 00.
        assertArrayEquals(new byte[] { 3, 0 }, Arrays.copyOf(token, 2));

        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(token, 0, token.length);
        assertTrue(util.isErrorToken());
        assertEquals(7, util.getErrorCode());
        assertEquals("unknown service", util.getErrorString());
        assertArrayEquals(new byte[] { 1, 2, 3 }, util.getEData());

        EncryptionKey sessionKey = aes256Key();
        byte[] apReq = new KerberosV5Token(1, new APOptions(), credentials(sessionKey), 1, null, 0, null, null)
                .encode();
        // An AP-REQ token passed to the same utility must report that it is not an error token.
        assertFalse(new Krb5TokenErrorUtil(apReq, 0, apReq.length).isErrorToken());
    }

    /** A token of another id, and a checksum shorter than 24 bytes, are refused. */
    @Test
    void badTokensAreRefused() throws Exception {
        byte[] token = { 4, 0, 0x30, 0 };
        // Id 04 00 is none of the context token ids, so decode refuses it.
        assertThrows(GSSException.class, () -> new KerberosV5Token(2, token, 0, token.length).decode());
        KerberosV5Token any = new KerberosV5Token(3, (APReq) null);
        // Twenty-three bytes is one byte short of the 24-byte minimum checksum layout checked
        // above.
        assertThrows(GSSException.class, () -> any.parse(new byte[23]));
    }
}
