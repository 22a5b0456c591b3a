/*
 * Wrap token whose body is supplied as an InputStream. The constructor hands the mode, header,
 * message properties, sequence number, direction flag and key to KrbWrapToken2 and rejects a null
 * stream. unwrap() then reads the stream to its end and passes the bytes to the inherited
 * decodeToken(). Only mode 2 may be unwrapped.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputStreamToken extends KrbWrapToken2 {

    /**
     * Source of the token body; set once by the constructor and read only by unwrap().
     */
    private InputStream inputStream = null;

    //I18N Support
    private static final String messages[];

    static {
        messages = initMessages();
    }

    protected
    InputStreamToken(int mode, byte header[], InputStream inputstream,
        MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key) throws GSSException {
        super(mode, header, msgProp, seqNumber, initiator, key);
        // A null stream fails at construction rather than later in unwrap().
        if(inputstream != null) {
            inputStream = inputstream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
    }

    @Override
    GssToken unwrap()
    throws GSSException {
        // Any mode other than 2 is refused, and the error carries the mode that was found.
        if(mode != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {
                new Integer(mode)
            });
        byte token[] = null;
        try {
            // Reading consumes the stream to its end, so a second unwrap() on the same token gets
            // no remaining bytes; the stream is not closed here.
            token = inputStream.readAllBytes();
        }
        catch(IOException ioexception) {
            // A read failure becomes a GSS FAILURE; the IOException itself is not passed on.
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);
        }
        return decodeToken(token);
    }

    private static
    String[] initMessages() {
        String as[] = new String[3];
        as[0] = decode("");
        as[1] = decode("");
        as[2] = decode("");
        return as;
    }

    // Message keys are stored XOR-obfuscated with a five-character key.
    private static
    String decode(String s) {
        // The key for each character depends on its position modulo 5, so position 3 uses key 112;
        // the result is interned.
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length) {
            int key;
            switch(i % 5)
            {
            case 0: // '\0'
                key = 91;
                break;

            case 1: // '\001'
                key = 54;
                break;

            case 2: // '\002'
                key = 91;
                break;

            case 3: // '\003'
                key = 112;
                break;

            default:
                key = 55;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
            i++;
        }
        return (new String(ac)).intern();
    }
}
