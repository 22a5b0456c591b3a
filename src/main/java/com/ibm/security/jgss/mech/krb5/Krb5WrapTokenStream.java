/*
 * Reads an incoming wrap token from an InputStream instead of a byte array. The constructor only
 * stores the stream, which must not be null, and does no parsing. unwrap reads the token bytes
 * with readToken and passes them to the inherited unwrapToken, which returns an ordinary type 3
 * Krb5WrapToken2 for the caller to use with process and finish.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapTokenStream extends Krb5WrapToken2
{
    private InputStream stream;

    protected Krb5WrapTokenStream(int tokenType, InputStream stream,
                                  MessageProp messageProp, int sequenceNumber,
                                  boolean thisIsInitiator, EncryptionKey key, byte[] flags) throws GSSException
    {
        super(tokenType, messageProp, sequenceNumber, thisIsInitiator, key, flags);
        // A null stream raises a GSSException; messages here refers to this class's own array,
        // since the parent's array is private.
        if (stream != null)
        {
            this.stream = stream;
        }
        else
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
    }

    @Override
    GssToken unwrap() throws GSSException
    {
        // Like the parent, only a type 2 token may be unwrapped.
        if (tokenType != 2)
        {
            final Integer[] args = { new Integer(tokenType) };
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], args);
        }

        // The stream is read only when unwrap is called, not in the constructor.
        return unwrapToken(readToken(stream));
    }

    // Message strings are stored XOR-masked and unmasked once when the class loads.
    private static final String[] messages;
    static
    {
        // Uses the same unmasking scheme as the parent, but with its own key table in maskFor.
        String[] masked = new String[] { "", "" };
        messages = new String[masked.length];
        for (int i = 0; i < masked.length; i++)
        {
            messages[i] = unmask(masked[i]);
        }
    }

    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            chars[i] = (char) (chars[i] ^ maskFor(i));
            i++;
        }
        return new String(chars).intern();
    }

    private static int maskFor(int index)
    {
        // Example: index 6 gives 6 % 5 = 1, so that character is XORed with 44.
        switch (index % 5)
        {
            case 0:
                return 115;
            case 1:
                return 44;
            case 2:
                return 38;
            case 3:
                return 79;
            default:
                return 17;
        }
    }
}
