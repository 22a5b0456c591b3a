/*
 * Round-trips SPNEGO tokens through their DER encoding. A NegTokenTarg with every field filled,
 * and a list of two mechanism OIDs, must decode to equal values. An undeclared member tag must
 * raise IOException. The last test shows how the interop system property changes the mechListMIC
 * that is read back.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpnegoTokensTest {

    private static final byte[] RESPONSE = { 0x60, 0x01, 0x02, 0x03 };
    private static final byte[] MIC = { 0x0a, 0x0b };

    @AfterEach
    void clearInterop() {
        // Clearing the property after every test keeps a test that fails part way from leaking
        // interop mode into other tests.
        System.clearProperty(GSSUtil.MS_INTEROP_PROPERTY);
    }

    private static TargNegToken roundTrip(TargNegToken token) throws Exception {
        // Each token is encoded and then parsed again through the DerInputStream constructor.
        return new TargNegToken(new DerInputStream(token.encode()));
    }

    @Test
    void targTokenWithAllFieldsDecodesToTheSameValues() throws Exception {
        // The Kerberos V5 mechanism OID; the decoded token must hold an equal Oid.
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        TargNegToken decoded = roundTrip(new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, krb5, RESPONSE, MIC));

        assertEquals(TargNegToken.ACCEPT_INCOMPLETE, decoded.getNegResult().intValue());
        assertEquals(krb5, decoded.getMechType());
        assertArrayEquals(RESPONSE, decoded.getResponseToken());
        assertArrayEquals(MIC, decoded.getMechListMIC());
    }

    @Test
    void mechTypeListOfTwoOidsDecodesToTheSameList() throws Exception {
        Oid[] mechs = { new Oid("1.2.840.113554.1.2.2"), new Oid("1.2.840.48018.1.2.2") };
        byte[] encoded = new MechTypeList(mechs).encode();

        // The array comparison also checks that the order of the OIDs is kept.
        assertArrayEquals(mechs, new MechTypeList(new DerInputStream(encoded)).getMechTypes());
    }

    @Test
    void memberWithUnknownTagIsRefused() {
        DerOutputStream inner = new DerOutputStream();
        inner.write(DerValue.tag_OctetString, new byte[0]);
        DerOutputStream seq = new DerOutputStream();
        // A constructed context-specific tag [4], beyond the [0] to [3] members of NegTokenTarg,
        // wrapping an empty OCTET STRING.
        seq.putSequence(new DerValue[] {
            new DerValue(DerValue.createTag((byte) -128, true, (byte) 4), inner.toByteArray()) });

        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(seq.toByteArray())));
    }

    @Test
    void msInteropDropsTheReceivedMicAndReusesTheResponseAsMic() throws Exception {
        byte[] withMic = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, null, RESPONSE, MIC).encode();
        // The property is set only after encoding, so it affects decoding alone.
        System.setProperty(GSSUtil.MS_INTEROP_PROPERTY, "true");

        assertNull(new TargNegToken(new DerInputStream(withMic)).getMechListMIC());

        byte[] withoutMic = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, null, RESPONSE, null).encode();
        // With the property cleared, decoding a token that carries no MIC yields the response
        // token as its mechListMIC.
        System.clearProperty(GSSUtil.MS_INTEROP_PROPERTY);
        assertArrayEquals(RESPONSE, new TargNegToken(new DerInputStream(withoutMic)).getMechListMIC());
    }
}
