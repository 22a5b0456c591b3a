/*
 * Exercises the per-message tokens under fixed AES keys, always with a sender in state 1 and a
 * receiver in state 2 built over the sender's bytes. It covers RFC 4121 wrap tokens, read through
 * KrbWrapToken2, GssToken2 and a split stream, and MIC tokens built by WrapToken2.create. It also
 * covers RFC 1964-style MIC tokens from WrapToken. Other tests flip single bits to check that
 * checks fail with the right GSS major code, and that a full debug trace never contains the key
 * bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PerMessageTokensTest {

    private static final byte[] MSG = "per-message token test".getBytes();
    /**
     * The key bytes are fixed (i * 7 + 3, so 3, 10, 17 and on), so sender and receiver derive
     * identical keys without sharing an object.
     */
    private static final EncryptionKey AES128 = new EncryptionKey(key(16), 17, null);
    private static final EncryptionKey AES256 = new EncryptionKey(key(32), 18, null);

    private static byte[] key(int length) {
        byte[] key = new byte[length];
        for (int i = 0; i < length; i++) {
            key[i] = (byte) (i * 7 + 3);
        }
        return key;
    }

    private static MessageProp prop(boolean privacy) {
        // The QOP is 0 and only the confidentiality request varies.
        return new MessageProp(0, privacy);
    }

    /**
     * Works on a copy, so the original token or message stays valid for the other assertions. Only
     * the lowest bit of one byte is flipped.
     */
    private static byte[] altered(byte[] bytes, int index) {
        byte[] copy = bytes.clone();
        copy[index] ^= 0x01;
        return copy;
    }

    // RFC 4121 wrap token (05 04): KrbWrapToken2 and GssToken2 are one format

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void wrapTokenCarriesMessageFromInitiatorToAcceptor(boolean privacy) throws Exception {
        byte[] token = new KrbWrapToken2(1, MSG, 0, MSG.length, prop(privacy), 42, true, AES256, null).wrap();

        // Byte 2 holds the RFC 4121 flags: the initiator sets no SentByAcceptor bit, and Sealed
        // (0x02) is set only with privacy. Byte 3 is the 0xFF filler. The low byte of EC is 12 for
        // an integrity-only token, which is the length of the checksum, and 0 for a sealed one.
        assertEquals(0x05, token[0]);
        assertEquals(0x04, token[1]);
        assertEquals(privacy ? 0x02 : 0x00, token[2]);
        assertEquals((byte) 0xFF, token[3]);
        assertEquals(privacy ? 0 : 12, token[5]);
        // SND_SEQ is a 64-bit big-endian number
        assertEquals(42, token[15]);

        // The receiver is built with sequence number 0 and the initiator flag false, so every
        // value it reports comes from the token bytes.
        KrbWrapToken2 unwrapped = (KrbWrapToken2) new KrbWrapToken2(2, token, 0, token.length, prop(false), 0,
                false, AES256, null).unwrap();
        assertArrayEquals(MSG, unwrapped.getPayload());
        assertEquals(42, unwrapped.seqNumber);
        assertEquals(privacy, unwrapped.msgProp.getPrivacy());

        GssToken2 decoded = (GssToken2) new GssToken2(2, token, 0, token.length, prop(false), 0, false, AES256,
                null).decode();
        assertArrayEquals(MSG, decoded.getPayload());
        assertEquals(42, decoded.seqNumber);

        // The sequence number 43 differs from the first token's, so the streamed result can't be
        // confused with the earlier one.
        byte[] encoded = new GssToken2(1, MSG, 0, MSG.length, prop(privacy), 43, true, AES256, null).encode();
        // a stream that hands the token over in two pieces
        SequenceInputStream pieces = new SequenceInputStream(new ByteArrayInputStream(encoded, 0, 10),
                new ByteArrayInputStream(encoded, 10, encoded.length - 10));
        // The first piece of 10 bytes ends inside the 16-byte header, so reading must continue
        // across the stream boundary.
        GssToken streamed = new InputStreamToken(2, null, pieces, prop(false), 0, false, AES256).unwrap();
        assertArrayEquals(MSG, streamed.getPayload());
        assertEquals(43, ((KrbWrapToken2) streamed).seqNumber);
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void wrapTokenRefusesChangedBytesAndTheWrongDirection(boolean privacy) throws Exception {
        byte[] token = new KrbWrapToken2(1, MSG, 0, MSG.length, prop(privacy), 1, true, AES128, null).wrap();

        // Byte 20 lies past the 16-byte header, in the protected data, so the integrity check must
        // fail.
        byte[] changed = altered(token, 20);
        assertThrows(GSSException.class,
                () -> new KrbWrapToken2(2, changed, 0, changed.length, prop(false), 0, false, AES128, null).unwrap());
        // the initiator's own token: the key usage of the other direction
        assertThrows(GSSException.class,
                () -> new KrbWrapToken2(2, token, 0, token.length, prop(false), 0, true, AES128, null).unwrap());

        // Changing the second id byte from 04 to 05 gives a token id that GssToken2 must reject as
        // DEFECTIVE_TOKEN.
        byte[] wrongId = altered(token, 1);
        GSSException e = assertThrows(GSSException.class,
                () -> new GssToken2(2, wrongId, 0, wrongId.length, prop(false), 0, false, AES128, null).decode());
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }

    // RFC 4121 MIC token (04 04): Krb5WrapToken for etype 17, Krb5WrapToken2 for etype 18

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void micTokenVerifiesTheMessage(int etype) throws Exception {
        EncryptionKey key = etype == 17 ? AES128 : AES256;
        // The sequence number 9 shows up in the last byte of the 8-byte big-endian SND_SEQ, at
        // index 15.
        byte[] mic = WrapToken2.create(1, MSG, 0, MSG.length, prop(false), 9, true, key, null).wrap();
        assertEquals(9, mic[15]);

        WrapToken2 received = (WrapToken2) WrapToken2.create(2, mic, 0, mic.length, prop(false), 0, false, key,
                null).unwrap();
        assertEquals(9, received.getSequenceNumber());
        // process returns normally when the MIC matches the message, and otherwise throws
        // GSSException.
        received.process(MSG, 0, MSG.length);

        // Reading from a stream must give the same sequence number and the same verification
        // result as reading from the byte array.
        WrapToken2 streamed = (WrapToken2) WrapToken2.create(2, new ByteArrayInputStream(mic), prop(false), 0, false,
                key, null).unwrap();
        assertEquals(9, streamed.getSequenceNumber());
        streamed.process(MSG, 0, MSG.length);

        byte[] other = altered(MSG, 3);
        GSSException e = assertThrows(GSSException.class, () -> received.process(other, 0, other.length));
        assertEquals(GSSException.BAD_MIC, e.getMajor());

        // The last byte belongs to the checksum, so unwrap still succeeds and the failure shows up
        // only in process.
        byte[] changedMic = altered(mic, mic.length - 1);
        WrapToken2 tampered = (WrapToken2) WrapToken2.create(2, changedMic, 0, changedMic.length, prop(false), 0,
                false, key, null).unwrap();
        e = assertThrows(GSSException.class, () -> tampered.process(MSG, 0, MSG.length));
        assertEquals(GSSException.BAD_MIC, e.getMajor());
    }

    @Test
    void debugTraceLeavesTheKeyOut() throws Exception {
        KrbWrapToken2 sender = new KrbWrapToken2(1, MSG, 0, MSG.length, prop(false), 1, true, AES256, null);
        byte[] token = sender.wrap();
        KrbWrapToken2 receiver = new KrbWrapToken2(2, token, 0, token.length, prop(false), 0, false, AES256, null);
        byte[] mic = WrapToken2.create(1, MSG, 0, MSG.length, prop(false), 2, true, AES128, null).wrap();
        WrapToken2 micReceived = (WrapToken2) WrapToken2.create(2, mic, 0, mic.length, prop(false), 0, false,
                AES128, null).unwrap();
        // The private debug field of the two wrap tokens is replaced through reflection, while the
        // MIC token's tracing goes through the static WrapToken2.DebugLog.
        Field field = KrbWrapToken2.class.getDeclaredField("debug");
        field.setAccessible(true);
        Debug all = new Debug();
        all.set(Debug.OPTS_ALL);
        field.set(sender, all);
        field.set(receiver, all);

        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // Set before the try and cleared in its finally, together with restoring System.out, so no
        // other test sees the debug setting.
        WrapToken2.DebugLog.set(Debug.OPTS_ALL);
        try {
            sender.wrap();
            receiver.unwrap();
            micReceived.process(MSG, 0, MSG.length);
        } finally {
            WrapToken2.DebugLog.unset(Debug.OPTS_ALL);
            System.setOut(saved);
        }
        String trace = out.toString();
        // A non-empty trace shows that tracing actually ran, so the absence checks that follow are
        // not met trivially.
        assertFalse(trace.isEmpty());
        HexDumpEncoder hex = new HexDumpEncoder();
        // The HexDumpEncoder form of the first 16 bytes of the 256-bit key, and of the whole
        // 128-bit key, must not appear anywhere in the trace.
        assertFalse(trace.contains(hex.encode(Arrays.copyOf(AES256.getBytes(), 16))));
        assertFalse(trace.contains(hex.encode(AES128.getBytes())));
    }

    // RFC 1964 style MIC token (01 01) under an AES key

    @Test
    void rfc1964StyleTokenVerifiesTheMessage() throws Exception {
        byte[] token = WrapToken.createFromBytes(1, MSG, 0, MSG.length, prop(false), 5, true, AES128).wrap();
        // The length stays 24 bytes whatever the 22-byte message is, because the token carries
        // only the MIC and not the message.
        assertEquals(24, token.length);

        WrapToken received = (WrapToken) WrapToken.createFromBytes(2, token, 0, token.length, prop(false), 0, false,
                AES128).unwrap();
        assertEquals(5, received.getSequenceNumber());
        received.verify(MSG, 0, MSG.length);

        WrapToken streamed = (WrapToken) WrapToken.createFromStream(2, new ByteArrayInputStream(token), prop(false),
                0, false, AES128).unwrap();
        assertEquals(5, streamed.getSequenceNumber());
        streamed.verify(MSG, 0, MSG.length);

        byte[] other = altered(MSG, 0);
        GSSException e = assertThrows(GSSException.class, () -> received.verify(other, 0, other.length));
        assertEquals(GSSException.BAD_MIC, e.getMajor());
    }

    @Test
    void rfc1964StyleTokenRefusesUnknownProtection() throws Exception {
        // QOP 7 is refused when the token is created, before wrap is ever called.
        GSSException e = assertThrows(GSSException.class,
                () -> WrapToken.createFromBytes(1, MSG, 0, MSG.length, new MessageProp(7, false), 1, true, AES128));
        assertEquals(GSSException.BAD_QOP, e.getMajor());

        // a key whose checksum the tokens do not know
        EncryptionKey des3 = new EncryptionKey(key(24), 16, null);
        // Here the refusal comes from wrap, not from createFromBytes, and it uses the same BAD_QOP
        // code.
        e = assertThrows(GSSException.class,
                () -> WrapToken.createFromBytes(1, MSG, 0, MSG.length, prop(false), 1, true, des3).wrap());
        assertEquals(GSSException.BAD_QOP, e.getMajor());
    }
}
