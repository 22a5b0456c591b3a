package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoHelper;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
* ChecksumHelper builds the 8-byte checksum block for a sequence number and
* recovers the sequence number from such a block. The block holds the
* sequence number followed by the initiator flag.
*
*/
class ChecksumHelper {

    private boolean initiator;
    private byte[] seedBytes;
    private EncryptionKey encryptionKey;
    private Debug debug = new Debug();

    /**
     * Messages used for debug output and exceptions, looked up by index.
     */
    private static final String[] strings;

    static {
        String[] filler = new String[12];
        int iFiller = 0;

        String collector = "";
        int state = -1;

        do {
            int key = state;
            char[] chars = collector.toCharArray();

            // XOR each character with a repeating five-value pad
            for (int ci = 0; ci < chars.length; ci++) {
                char c = chars[ci];
                int pad = 0;
                switch (ci % 5) {
                case 0:
                    pad = 107;
                    break;
                case 1:
                    pad = 109;
                    break;
                case 2:
                    pad = 10;
                    break;
                case 3:
                    pad = 56;
                    break;
                default:
                    pad = 109;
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

    private static final int defaultValue = 0;

    /**
     * Constructs an instance.
     *
     * @param initiator
     *            the initiator flag.
     * @param seedBytes
     *            the seed used together with the session key for the checksum.
     * @param encryptionKey
     *            the session key.
     * @throws IllegalArgumentException
     *             if the specified encryptionKey or seedBytes are null.
     */
    ChecksumHelper(boolean initiator, byte[] seedBytes,
            EncryptionKey encryptionKey) {
        if (encryptionKey == null)
            I18NException.throwIllegalArgumentException(strings[1]);
        if (seedBytes == null)
            I18NException.throwIllegalArgumentException(strings[0]);

        this.initiator = initiator;
        this.seedBytes = seedBytes;
        this.encryptionKey = encryptionKey;

    }

    /**
     * Computes the 8-byte checksum block for the specified sequence number.
     *
     * @param sequenceNumber
     *            the unwrapped sequence number.
     * @return the computed checksum.
     * @throws GSSException
     *             if the checksum could not be computed.
     */
    byte[] computeChecksum(int sequenceNumber) throws GSSException {
        try {
            byte[] tokenWrapper = new byte[8];
            GssToken.writeIntAt(sequenceNumber, tokenWrapper, 0);

            // Fill in the last 4 bytes of tokenWrapper with the
            // initiator flag.
            Arrays.fill(tokenWrapper, 4, tokenWrapper.length,
                       (byte) (initiator ? 0 : 0xff));

            debug.out(6, strings[6] +
                                              sequenceNumber +
                                              strings[4] +
                                              initiator);
            debug.out(6, tokenWrapper);

            KeyedChecksum keyedChecksum;

            keyedChecksum = new KeyedChecksum(encryptionKey, seedBytes,
                                                          0);

            byte[] digest = keyedChecksum.compute();
            digest = CryptoHelper.process(digest, tokenWrapper, 0, tokenWrapper.length, true);
            byte[] checksum = null;

            // Return an 8-byte checksum from what may have been a larger checksum.
            if (digest.length > 8) {
                checksum = new byte[8];
                System.arraycopy(digest, 0, checksum, 0, 8);
            } else if (digest.length < 8) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[5],
                                                new Integer[] {
                                                          new Integer(digest.length),
                                                          new Integer(8) });
            } else {
                checksum = digest;
            }
            debug.out(6, strings[2]);
            debug.out(6, checksum);
            return checksum;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            // Catch all other errors
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[3],
                                            new String[] { e.toString() });
            // will never be reached
            return null;
        }
    }

    /**
     * Decrypts the sequence number, if possible, from the specified checksum.
     *
     * @param checksum
     *            the checksum from which the sequence number is taken.
     * @return the decrypted sequence number.
     * @throws GSSException
     *             if the sequence number cannot be decrypted.
     */
    int decryptSequenceNumber(byte[] checksum) throws GSSException {
        try {

            KeyedChecksum keyedChecksum = new KeyedChecksum(encryptionKey, seedBytes,
                                                                     0);

            byte[] digest = keyedChecksum.compute();
            digest = CryptoHelper.process(digest, checksum, 0, checksum.length, false);
            byte[] tokenWrapper = null;

            // Return an 8-byte tokenWrapper from what may have been a larger checksum
            if (digest.length > 8) {
                tokenWrapper = new byte[8];
                System.arraycopy(digest, 0, tokenWrapper, 0, 8);
            } else if (digest.length < 8) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[11],
                                                new Integer[] { new Integer(digest.length),
                                                          new Integer(8) });
            } else {
                tokenWrapper = digest;
            }

            debug.out(6, strings[9]);
            debug.out(6, tokenWrapper);

            // Bytes 4 through 7 of tokenWrapper should contain the
            // initiator flag.
            byte checkFlag = (byte) (initiator ? 0xff : 0x00);
            for (int i = 4; i < 8; i++) {
                if (tokenWrapper[i] != checkFlag)
                    I18NException.throwGSSException(GSSException.BAD_MIC,
                                                    0,
                                                    strings[10]);

            }
            int sn = GssToken.readInt(tokenWrapper);

            debug.out(10, strings[7] + sn);
            return sn;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[8],
                                            new String[] { e.toString() });
            // will never be reached
            return -1;
        }
    }

}
