/*
 * Converts between an int sequence number and the 8-byte sequence field of a token, choosing the
 * method by the key's encryption type. encryptSequenceNumber puts the number in bytes 0–3 and a
 * direction flag in bytes 4–7, then encrypts with triple DES for etype 16, leaves the bytes as
 * they are for etypes 17 and 18, or uses a Cipher whose transformation comes from the message
 * table. decryptSequenceNumberWithKey reverses this and checks the flag. encodeSequenceNumber and
 * decodeSequenceNumber use a second layout, with the number in bytes 4–7 and no flag. The message
 * table is built once when the class loads, and the methods keep no state between calls beyond the
 * debug helpers.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * <p>
 * SequenceNumberHelper is a utility class that facilitates the encryption and
 * decryption of sequence numbers and the decoding of unwrapped sequence
 * numbers.
 *
 */
class SequenceNumberHelper {

    private Debug debug = new Debug();

    /**
     * Used only to turn byte arrays into text for the debug lines.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Messages used for debug output, exceptions and the cipher lookup,
     * looked up by index.
     */
    private static final String[] strings;

    static {
        // Sized to 17 because the state machine below writes exactly indexes 0 through 16, one per
        // pass.
        String[] filler = new String[17];
        int iFiller = 0;

        String collector = "";
        // Starting at -1 sends the first pass to the default branch, which fills index 0 and moves
        // on to state 0.
        int state = -1;

        // Each pass turns the current collector into one interned string and stores it at iFiller.
        // Case k then stores at index k+1, so the slots fill in order. Case 15 fills index 16,
        // publishes the array as strings and leaves the loop through the break after the switch.
        do {
            int key = state;
            char[] chars = collector.toCharArray();

            // XOR each character with a repeating five-value pad
            for (int ci = 0; ci < chars.length; ci++) {
                char c = chars[ci];
                int pad = 0;
                switch (ci % 5) {
                case 0:
                    pad = 59;
                    break;
                case 1:
                    pad = 37;
                    break;
                case 2:
                    pad = 38;
                    break;
                case 3:
                    pad = 107;
                    break;
                default:
                    pad = 7;
                    break;
                }
                chars[ci] = (char) (c ^ pad);
            }

            String str = new String(chars);
            str = str.intern();
            switch (key) {

            case 0:
                filler[iFiller] = str;
                iFiller = 2;
                collector = "";
                state = 1;
                continue;

            case 1:
                filler[iFiller] = str;
                iFiller = 3;
                collector = "";
                state = 2;
                continue;

            case 2:
                filler[iFiller] = str;
                iFiller = 4;
                collector = "";
                state = 3;
                continue;

            case 3:
                filler[iFiller] = str;
                iFiller = 5;
                collector = "";
                state = 4;
                continue;

            case 4:
                filler[iFiller] = str;
                iFiller = 6;
                collector = "";
                state = 5;
                continue;

            case 5:
                filler[iFiller] = str;
                iFiller = 7;
                collector = "";
                state = 6;
                continue;

            case 6:
                filler[iFiller] = str;
                iFiller = 8;
                collector = "";
                state = 7;
                continue;

            case 7:
                filler[iFiller] = str;
                iFiller = 9;
                collector = "";
                state = 8;
                continue;

            case 8:
                filler[iFiller] = str;
                iFiller = 10;
                collector = "";
                state = 9;
                continue;

            case 9:
                filler[iFiller] = str;
                iFiller = 11;
                collector = "";
                state = 10;
                continue;

            case 10:
                filler[iFiller] = str;
                iFiller = 12;
                collector = "";
                state = 11;
                continue;

            case 11:
                filler[iFiller] = str;
                iFiller = 13;
                collector = "";
                state = 12;
                continue;

            case 12:
                filler[iFiller] = str;
                iFiller = 14;
                collector = "";
                state = 13;
                continue;

            case 13:
                filler[iFiller] = str;
                iFiller = 15;
                collector = "";
                state = 14;
                continue;

            case 14:
                filler[iFiller] = str;
                iFiller = 16;
                collector = "";
                state = 15;
                continue;

            case 15:
                filler[iFiller] = str;
                // The static final field is assigned here and nowhere else; every path that does
                // not reach this case continues the loop.
                strings = filler;
                break;

            default:
                filler[iFiller] = str;
                iFiller = 1;
                collector = "";
                state = 0;
                continue;
            }
            break;
        } while (true);

    }

    /**
     * Encodes and encrypts an unwrapped sequence number.
     *
     * @param sequenceNumber
     *            the sequence number to encode and encrypt.
     * @param initiator
     *            the initiator flag.
     * @param iv
     *            the initialization vector; its first 8 bytes are used.
     * @param encryptionKey
     *            the encryption key.
     * @return the encrypted sequence number.
     * @throws GSSException
     *             if an error occurs during encryption.
     */
    byte[] encryptSequenceNumber(int sequenceNumber, boolean initiator,
            byte[] iv,
            EncryptionKey encryptionKey) throws GSSException {
        try {
            // Bytes 0–3 get the sequence number and bytes 4–7 get the flag, so the block matches
            // the 8-byte size that the length check below requires.
            byte[] outSeq = new byte[8];

            // Encode the sequence number.
            GssToken.writeIntAt(sequenceNumber, outSeq, 0);

            int start;

            // Pad with all 0s if initiator is true, otherwise pad with all 0xFFs.
            byte fill = (byte) (initiator ? 0x00 : 0xff);

            // The filled value is the opposite of the one decryptSequenceNumberWithKey expects for
            // the same initiator value. A block built with initiator false holds 0xff, and a peer
            // decrypting it with initiator true checks for 0xff, so each side accepts only tokens
            // from the other side.
            for (start = 4; start < 8; start++)
                outSeq[start] = fill;

            debug.out(6, strings[11] + sequenceNumber);
            debug.out(6, outSeq);

            byte[] encryptedSeq = null;

            // The etype picks the transform. For example, etype 16 sends the block through
            // des3Encrypt, 17 or 18 return the plain 8 bytes, and any other value uses the generic
            // Cipher path.
            switch (encryptionKey.getEType()) {
                // Use triple DES encryption
                case 16:
                    encryptedSeq = des3Encrypt(outSeq, encryptionKey.getBytes(), iv,
                                           Cipher.ENCRYPT_MODE);
                    break;
                // AES keys: the sequence number is not encrypted
                case 17:
                case 18:
                    encryptedSeq = outSeq;
                    break;
                // Other key types: encrypt with the looked-up cipher
                default:
                    // The transformation name is read from the message table. Only the first 8
                    // bytes of iv are used, and an iv shorter than 8 bytes makes IvParameterSpec
                    // throw, which the catch below turns into a FAILURE.
                    Cipher cipher = Cipher.getInstance(strings[15]);
                    IvParameterSpec ivps = new IvParameterSpec(iv, 0, 8);
                    cipher.init(Cipher.ENCRYPT_MODE, GssToken.toSecretKey(encryptionKey.getBytes()), ivps,
                                new SecureRandom());
                    encryptedSeq = cipher.doFinal(outSeq);

            }
            // A cipher that adds padding or changes the block size would give a length other than
            // 8 and ends here.
            if (encryptedSeq.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[12],
                                                new Integer[] { new Integer(encryptedSeq.length),
                                                          new Integer(8) });
            }
            debug.out(6, strings[14] + hexEncoder.encode(encryptedSeq));
            return encryptedSeq;
        } catch (Exception e) {
            // Every exception raised in the try, including the GSSException from the length check
            // above, is caught here and reported again as a FAILURE carrying its text.
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[13],
                                            new String[] { e.toString() });
            // will never be reached
            return null;
        }
    }

    /**
     * Writes the number at offset 4, leaving bytes 0–3 zero. For sequence number 5, bytes 0–3 stay
     * 0 and bytes 4–7 hold 5 as written by GssToken.writeIntAt. The key only decides whether the
     * result is logged, and the bytes are never encrypted.
     */
    byte[] encodeSequenceNumber(int sequenceNumber, boolean initiator,
            EncryptionKey encryptionKey) throws GSSException {
        byte[] encodedSeq = new byte[8];

        // Encode the sequence number as the low half of the 64-bit field.
        GssToken.writeIntAt(sequenceNumber, encodedSeq, 4);

        // AES keys: log the encoded sequence number
        if (encryptionKey.getEType() == 17 ||
                 encryptionKey.getEType() == 18) {

            debug.out(6,
                           strings[16] +
                                    hexEncoder.encode(encodedSeq));
        }
        return encodedSeq;
    }

    /**
     * Decrypts and decodes an unwrapped sequence number.
     *
     * @param input
     *            the encrypted sequence number.
     * @param initiator
     *            the initiator flag.
     * @param iv
     *            the initialization vector; its first 8 bytes are used.
     * @param encryptionKey
     *            the decryption key.
     * @return the decrypted sequence number.
     * @throws GSSException
     *             if an error occurs during decryption.
     */
    int decryptSequenceNumberWithKey(byte[] input, boolean initiator, byte[] iv,
            EncryptionKey encryptionKey) throws GSSException {
        try {
            // Working on a copy means that in the pass-through case the returned bytes are never
            // the caller's own array.
            byte[] inSeq = new byte[input.length];
            System.arraycopy(input, 0, inSeq, 0, input.length);

            byte[] decryptedSeq = null;

            switch (encryptionKey.getEType()) {
                // Use triple DES decryption
                case 16:
                    decryptedSeq = des3Encrypt(inSeq, encryptionKey.getBytes(), iv,
                                           Cipher.DECRYPT_MODE);
                    break;
                // AES keys: the sequence number is not encrypted
                case 17:
                case 18:
                    decryptedSeq = inSeq;
                    break;
                // Other key types: decrypt with the looked-up cipher
                default:
                    // This transformation name comes from a different table slot than the one used
                    // for encryption.
                    Cipher cipher = Cipher.getInstance(strings[9]);
                    IvParameterSpec ivps = new IvParameterSpec(iv, 0, 8);
                    cipher.init(Cipher.DECRYPT_MODE, GssToken.toSecretKey(encryptionKey.getBytes()), ivps,
                                new SecureRandom());
                    decryptedSeq = cipher.doFinal(inSeq);
            }
            // Etypes 17 and 18 do not transform the input, so for them this check requires the
            // caller's input to be exactly 8 bytes.
            if (decryptedSeq.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[7],
                                                new Integer[] { new Integer(decryptedSeq.length),
                                                          new Integer(8) });
            }
            debug.out(10,strings[5] + hexEncoder.encode(decryptedSeq));

            // Bytes 4 through 7 should contain the initiator flag.
            byte flag = (byte) (initiator ? 0xff : 0x00);
            // Each of the four flag bytes must match; one wrong byte gives BAD_MIC. That
            // GSSException is thrown inside the try, so the catch below reports it again as a
            // FAILURE.
            for (int i = 4; i < 8; i++) {
                if (decryptedSeq[i] != flag)
                    I18NException.throwGSSException(GSSException.BAD_MIC,
                                                    0,
                                                    strings[4]);
            }
            // GssToken.readInt is given the whole 8-byte array, and the number is taken from it
            // after the flag bytes have been checked.
            int sn = GssToken.readInt(decryptedSeq);
            debug.out(10, strings[6] + sn);
            return sn;

        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[8],
                                            new String[] { e.toString() });
            // will never be reached
            return -1;
        }
    }

    /**
     * This is the reverse of encodeSequenceNumber: the number is read from bytes 4–7 and bytes 0–3
     * are not checked.
     */
    int decodeSequenceNumber(byte[] input, boolean initiator,
            EncryptionKey encryptionKey) throws GSSException {
        try {
            byte[] inSeq = new byte[input.length];
            System.arraycopy(input, 0, inSeq, 0, input.length);

            // decodedSeq is set only for etypes 17 and 18. For any other etype, the length check
            // below throws, and the catch turns that into a FAILURE.
            byte[] decodedSeq = null;

            // AES keys: the sequence number is used as is
            if (encryptionKey.getEType() == 17 ||
                     encryptionKey.getEType() == 18)
                decodedSeq = inSeq;

            if (decodedSeq.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[3],
                                                new Integer[] { new Integer(decodedSeq.length),
                                                          new Integer(8) });
            }
            debug.out(10, strings[0] + hexEncoder.encode(decodedSeq));

            // Only the low half of the field is read, matching the offset 4 that
            // encodeSequenceNumber writes to.
            int sn = GssToken.readInt(GssToken.sliceBytes(decodedSeq, 4, 4));
            debug.out(10, strings[2] + sn);

            return sn;

        } catch (Exception e) {
            // Like the other public methods, any exception here, the length check's GSSException
            // included, becomes a FAILURE carrying the original text.
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[1],
                                            new String[] { e.toString() });
            // will never be reached
            return -1;
        }
    }

    //**************************************************************************
    // Support Methods
    //**************************************************************************

    private byte[] des3Encrypt(byte[] data, byte[] cKey, byte[] iv, int mode)
            throws Exception {

        // Used for both directions: mode carries Cipher.ENCRYPT_MODE or DECRYPT_MODE straight
        // through to Des3EType.des3encrypt.
        if (iv.length < 8)
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[10],
                                            new Integer[] { new Integer(iv.length),
                                                      new Integer(8) });

        // Only the first 8 bytes are copied, so a longer iv is accepted and its extra bytes are
        // ignored.
        byte[] ivec = new byte[8];
        System.arraycopy(iv, 0, ivec, 0, 8);

        return Des3EType.des3encrypt(data, ivec, cKey, mode);

    }
}
