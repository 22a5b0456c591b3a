package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * 
 * Wrap token carrying the token data together with a checksum computed over
 * the header and the data.
 * 
 */
class Krb5WrapToken extends WrapToken2 {

    private int offset;

    private int length;

    private byte[] tokenBytes;

    private byte[] payload2; // copy of the token data for tokenType 3

    protected Krb5WrapToken(int appTokenType, byte[] token, int offset, int len,
            MessageProp msgProp, int seqNum, boolean thisIsInitiator,
            EncryptionKey sesKey, byte[] flags) throws GSSException {
        super(appTokenType, msgProp, seqNum, thisIsInitiator, sesKey, flags);
        parseToken(token, offset, len, flags);
    }

    protected Krb5WrapToken(int appTokenType, MessageProp msgProp, int seqNum,
            boolean thisIsInitiator, EncryptionKey sesKey, byte[] flags)
            throws GSSException {
        super(appTokenType, msgProp, seqNum, thisIsInitiator, sesKey, flags);
    }

    private Krb5WrapToken(int appTokenType, byte[] token, int offset, int len,
            MessageProp msgProp, int seqNum, boolean thisIsInitiator,
            EncryptionKey sesKey, byte[] checksum, byte[] header,
            byte[] flags) throws GSSException {
        // for tokenType 3
        super(appTokenType, msgProp, seqNum, thisIsInitiator, sesKey,
                checksum, header, flags);
        parseToken(token, offset, len, flags);
    }

    private void parseToken(byte[] token, int offset, int len, byte[] flags)
            throws GSSException {

        if (token == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages3[1]);

        // save pointer to existing token
        if (0 == offset && token.length - offset == len) {
            tokenBytes = token;
            this.offset = offset;
            this.length = len;
        } else {
            if (token.length - offset < len) {
                I18NException.throwGSSException(GSSException.FAILURE,
                        0, messages3[2],
                        new Integer[] {
                                new Integer(token.length), new Integer(offset),
                                new Integer(len) });
            } else {
                byte[] temp = new byte[len];
                System.arraycopy(token, offset, temp, 0, len);
                tokenBytes = temp;
                this.offset = 0;
                this.length = len;
            }
        }

        // use the supplied flags, if any
        if (flags != null)
            this.flags = flags;

        // keep a copy of the token data for tokenType 3
        if (tokenType == 3) {
            payload2 = new byte[length];
            System.arraycopy(tokenBytes, this.offset, payload2, 0, length);
        }
    }

    /**
     * Constructs and returns the complete wrap token.
     * @return The bytes for this context token
     * @exception GSSException
     *                Thrown if errors are encountered
     */
    @Override
    byte[] wrap() throws GSSException {

        if (tokenType != 1)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages3[10],
                    new Integer[] {
                            new Integer(tokenType) });

        try {
            if (DebugLog.on(6)) {
                DebugLog.out(6, messages3[7]
                        + length + messages3[6]
                        + offset + messages3[8]);
                DebugLog.out(6, tokenBytes);
            }

            ByteArrayOutputStream wrapTokenByteArrayOutputStream = new ByteArrayOutputStream();
            byte[] header = buildHeader();

            wrapTokenByteArrayOutputStream.write(header);

            int usage;

            // key usage number depends on the side that wraps
            usage = (initiator) ? 25 : 23;

            byte[] signature = computeChecksum(header, tokenBytes, key, usage, true);

            // header followed by the checksum
            wrapTokenByteArrayOutputStream.write(signature);

            return wrapTokenByteArrayOutputStream.toByteArray();

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException
                    .throwGSSException(GSSException.FAILURE, 0,
                            messages3[9],
                            new String[] {
                            e.toString() });
            return null;
        }
    }

    /**
     * Parses the received wrap token.
     * @return the token built from the parsed data
     * @exception GSSException
     *                Thrown if errors are encountered
     */
    @Override
    GssToken unwrap() throws GSSException {

        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages3[4],
                    new Integer[] {
                            new Integer(tokenType) });

        if (DebugLog.on(10)) {
            DebugLog.out(10, messages3[3]);
            DebugLog.out(10, tokenBytes);
        }

        return decodeBytes(tokenBytes);
    }

    protected GssToken decodeBytes(byte[] plainToken) throws GSSException {
        try {
            DecryptedToken decryptedToken = parseHeader(plainToken);

            // extract sequence number
            int newSeqNum = new SequenceNumberHelper().decodeSequenceNumber(
                    decryptedToken.getSequenceBytes(), initiator, key);

            // token of tokenType 3 for the data
            MessageProp newMsgProp = new MessageProp(false);
            return new Krb5WrapToken(3, plainToken, 0, plainToken.length,
                    newMsgProp, newSeqNum, initiator, key, decryptedToken.getChecksum(),
                    decryptedToken.getHeader(), decryptedToken.getFlags());

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException
                    .throwGSSException(GSSException.FAILURE, 0,
                            messages3[0],
                            new String[] {
                            e.toString() });
            return null;
        }
    }

    /**
     * Validates the wrap token packet signature.
     * @param in --
     *            token packet
     * @param offset --
     *            offset of the data
     * @param len --
     *            data length
     * @exception GSSException
     *                Thrown if errors are encountered
     */
    @Override
    void process(byte[] in, int offset, int len) throws GSSException {

        if (tokenType != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages3[13],
                    new Integer[] {
                            new Integer(tokenType) });

        byte[] data = new byte[len];
        System.arraycopy(in, offset, data, 0, len);

        // key usage number of the peer that wrapped the data
        int usage = (initiator) ? 23 : 25;

        byte[] newSignature = computeChecksum(receivedHeader, data, key, usage, true);

        if (DebugLog.on(10)) {
            DebugLog.out(10, messages3[16] +
                    Thread.currentThread().getName() + messages3[12]);
            DebugLog.out(10, messages3[15]);
            DebugLog.out(10, newSignature);
            DebugLog.out(10, messages3[17]);
            DebugLog.out(10, data);
            DebugLog.out(10, messages3[14]);
            DebugLog.out(10, String.valueOf(key.getEType()));
            DebugLog.out(10, messages3[18] +
                    usage);
        }

        if (!Arrays.equals(newSignature, receivedChecksum)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                    messages3[11]);
        }
    }

    @Override
    byte[] finish() throws GSSException {
        if (tokenType == 3) {
            return payload2;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages3[5],
                new Integer[] {
                        new Integer(tokenType) });
        return null;
    }

    private static final String messages3[] = unmask(new String[] {

            /* 0 */ "\u00c4\u00d7\u00c1\u00dc\u00e4)'\u009d%\u00c2\u00c1\u00d7\u00ddK\u00db\u00e8\u008a\u0098\u00c9\u001ca7",
            /* 1 */ "\u008c\u00d8\u00d7\u00c5\u00ca\u0081T\u00df\u00d4\u001b\u00e6\u0010H\u001b0@\u008ezD",
            /* 2 */ "<\u00c6\u009d\u00c8v\u00a6\u009c\u00b2w\u00201\u00c80\u00c2\u00f4\u00ea\u0015\u009eV\u008f\u00e4N\u0011m\u00c75\u0013R^\u00a3\u00dd\u00c0\u008adZ\u00dc\u00dd\u009d:\u0093\u00b7\u009a\u008b\u00cb\u001de\u00b0pYH\u00f6\u0017\u0081\u00b5Hok-\u00c8\u00d0\u00bbH\u00ad4%D\u007f51",
            /* 3 */ "\u00d8\u00f2\u00b9\u009b3\u0099\u00f2i\u00efqY4:J*\u00fe\u0091\u00edW\u00d7 \u00a1e\u00f2\u00b8\u00c7\u0013",
            /* 4 */ "\u00f6\u00f0\u00eb\u00d9d\u0086\u0081%\u00eb\u00f9dcl\u001fq\u0083?@@/I\u0082\tx\u009b\u001a\u0010\u0089",
            /* 5 */ "L\u009c`1\u00f0Njg\u001b\u000b\u001d\u0014\r\u00b7\u008b)\u0005\u0019~9\u0085\tg\u00c1\u00c2\u00bf(\u00cb",
            /* 6 */ "\u00c0\u00f4\u0080\u0080\u0014E\u000bA\\\u00bc\u0097l\u009e4Am\t\u008c4\u00d1\u000bl[\u00c0\u001a\u009e\u0019\u00d8 +\u00a6",
            /* 7 */ "\u0083\u00d0\u0086\u009daaw\u009e\u00dc],2\u009c\u0002\u001a|\u0089C\u00de\u00e2Ijc\f\u001a\u000f\u00c0\u00ca7X\u0005K\u00d5",
            /* 8 */ "\u00a4y\u00cf@\u00da\u00d3\u00db~\b@\u00d8\u00c0\u00e66Mz\u00cc\u0011\u0090@\u00c0u\u008eFLp\u00c34\u0015b",
            /* 9 */ "9\u00f7\u00997Q^\u00b0\"E&M\u00e0\u0083xc\u0005\u008eL\u008d\u00f1\u00d4\u0084\u00d1m\u009fj\u0014J\u0018\u00f3 ",
            /* 10 */ "b\u00c6\u00d9F\u00ad\u001e^\u00f5bE\u00c2y\u00f9\u00c5T\u00a6\u001f^kz\u001f#+%\u00ee;P",
            /* 11 */ "\u00f2\u00a7\u00c6\u00d6\u0086\u00b3@L\u00b7\u00f8\u00c6\u00de\u00c0\u00da\u0096\t#\u0088S\u00da\u00f3\u00a3$dy\u00a6\u00d2\u00d1c",
            /* 12 */ "\u00c9\u00b1\u00d7\u00c8g\u00d2g\f=O\u0019\u00e4\u00f9\u0099A\u00da\u0011\u00f6\u00da\u00e7\u0080\u0080b\u00b0Y\u00d5\u009d",
            /* 13 */ "\u0082U\u00e6N\u000e\u00a4V\u001d\u00d1-\u00d9\\\u0091@\u00c3\u00c9T\u00ce\u00c7$2NX\u00a8\u0094\u0013",
            /* 14 */ "\u0085\u00dfn\u0018dx\u00b9\u00f5|M;\u00a3\r\u009c\u00cc",
            /* 15 */ "\u008b\u000b\u00c9\u00c3tJ\u00bfH\u008e\u00d0O\u00b0}\u0002\u000e0\u000fo\u00f6\u0094HW\u00d3\u008f?tbH",
            /* 16 */ "\u001dCtd\u0010L\u0018\u00e7\u00a8 t\u00d5\u0001XD\u00ad\u0011S\u00a2EW\u00ed\u00d1O",
            /* 17 */ "f\u000b\u00a9K+C\u0005\u00cf\u00b7_\u00c1O\u0099\u00d5x\u0005\u0015\u00e6T\u0092tQBE\u009d\u00d20I",
            /* 18 */ "Nj\u00eb|V6aHp\u009bb\u00c5;\u00f5\u008c\u00b0H\u00a7\u0094#J\u00bd+\u00a7\u00fen\u00f1\u0098\u001b6\u00c0\u0081",
    });

    // each char of the stored strings is xor-ed with a repeating five-value mask
    private static String[] unmask(String[] masked) {
        String[] result = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 64;
                        break;
                    case 3:
                        mask = 121;
                        break;
                    default:
                        mask = 58;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            result[n] = new String(chars).intern();
        }
        return result;
    }
}
