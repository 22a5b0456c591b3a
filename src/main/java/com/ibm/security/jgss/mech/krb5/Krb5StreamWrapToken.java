package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * 
 * Wrap token whose bytes are read from an input stream.
 * 
 */
class Krb5StreamWrapToken extends Krb5WrapToken {

    private InputStream stream;

    protected Krb5StreamWrapToken(int appTokenType, InputStream stream,
            MessageProp msgProp, int seqNum, boolean thisIsInitiator,
            EncryptionKey sesKey, byte[] flags) throws GSSException {

        super(appTokenType, msgProp, seqNum, thisIsInitiator, sesKey, flags);

        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[0]);
        }

    }

    /**
     * Reads the wrap token from the stream and parses it.
     * @return the token built from the parsed data
     * @exception GSSException
     *                Thrown if errors are encountered
     */
    @Override
    GssToken unwrap() throws GSSException {

        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[1],
                    new Integer[] {
                            new Integer(tokenType) });
        }

        byte[] bytes = readToken(stream);

        return decodeBytes(bytes);

    }

    private static final String strings[] = unmaskStrings(new String[] {
            "\u00ec\r\u00ed\u00c5\u0084\u0088\u00a5g\u0099\u0007\u00af", // 0
            "L\u0085G\u0013\nl8\u00df\u009a\u00f1\u00e8\u008cd\u009a", // 1
    });

    // each char of the stored strings is xor-ed with a repeating five-value mask
    private static String[] unmaskStrings(String[] masked) {
        String[] result = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            result[n] = new String(chars).intern();
        }
        return result;
    }
}
