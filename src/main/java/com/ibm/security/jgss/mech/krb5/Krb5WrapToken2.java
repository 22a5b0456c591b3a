/*
 * Implements a wrap token whose behaviour depends on tokenType: type 1 builds an outgoing token
 * from stored bytes, type 2 parses an incoming token and yields a new type 3 token, and type 3
 * checks a checksum and returns the payload. The constructors that take input bytes run parse,
 * which sets tokenBytes, payloadOffset and payloadLength and, for type 3, copies the payload into
 * payload3. A receiver calls unwrap on a type 2 token, then process and finish on the type 3 token
 * it returns; wrap, unwrap, process and finish each raise a GSSException for any other type.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends WrapToken2
{

    /**
     * Holds either a fresh copy of the input slice or the caller's own array, which is used
     * without copying when offset is 0 and length spans the whole array.
     */
    private byte[] tokenBytes;
    private int payloadOffset;
    private int payloadLength;
    /**
     * Set only for type 3 tokens, as a private copy of the payload; finish returns it.
     */
    private byte[] payload3;

    /**
     * Runs parse after the superclass constructor, because parse reads tokenType to decide whether
     * to fill payload3.
     */
    protected Krb5WrapToken2(int type, byte[] inputBytes, int offset, int length,
                             MessageProp messageProp, int sequenceNumber,
                             boolean thisIsInitiator, EncryptionKey key, byte[] flags) throws GSSException
    {
        super(type, messageProp, sequenceNumber, thisIsInitiator, key, flags);
        parse(inputBytes, offset, length, flags);
    }

    /**
     * No parse runs here, so tokenBytes, payloadOffset, payloadLength and payload3 keep their
     * default values.
     */
    protected Krb5WrapToken2(int type, MessageProp messageProp, int sequenceNumber,
                             boolean thisIsInitiator, EncryptionKey key, byte[] flags) throws GSSException
    {
        super(type, messageProp, sequenceNumber, thisIsInitiator, key, flags);
    }

    /**
     * Used by unwrapToken to carry the checksum, header and flags taken from a parsed token into a
     * new type 3 token.
     */
    private Krb5WrapToken2(int type, byte[] inputBytes, int offset, int length,
                           MessageProp messageProp, int sequenceNumber, boolean thisIsInitiator,
                           EncryptionKey key, byte[] checksum, byte[] header, byte[] flags) throws GSSException
    {
        super(type, messageProp, sequenceNumber, thisIsInitiator, key, checksum, header, flags);
        parse(inputBytes, offset, length, flags);
    }

    private void parse(byte[] inputBytes, int offset, int length, byte[] flags) throws GSSException
    {
        if (inputBytes == null)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8]);
        }

        // Example: a 10-byte array with offset 2 and length 8 is copied into a new 8-byte array
        // with payloadOffset 0, while offset 0 and length 10 take the else branch and skip the
        // copy.
        if ((offset != 0) || (inputBytes.length - offset != length))
        {
            // Input is shorter than the specified offset plus length.
            if (inputBytes.length - offset < length)
            {
                final Integer[] args = { new Integer(inputBytes.length), new Integer(offset), new Integer(length) };
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9], args);
            }

            byte[] bytes = new byte[length];
            System.arraycopy(inputBytes, offset, bytes, 0, length);

            tokenBytes = bytes;
            payloadOffset = 0;
        }
        else
        { // offset == 0 && inputBytes.length - offset == length
          // tokenBytes <- inputBytes
            tokenBytes = inputBytes;
            // Offset is 0 on this branch, so payloadOffset is 0 in both branches.
            payloadOffset = offset;
        }

        // Null flags leave whatever value the superclass constructor stored.
        if (flags != null) {
            this.flags = flags;
        }

        payloadLength  = length;

        // Type 3 takes its own copy so that the bytes returned by finish do not share storage with
        // tokenBytes.
        if (tokenType == 3) {
            payload3 = new byte[payloadLength];
            System.arraycopy(tokenBytes, payloadOffset, payload3, 0, payloadLength);
        }
    }

    @Override
    byte[] wrap() throws GSSException
    {
        if (tokenType != 1)
        {
            final Integer[] args = { new Integer(tokenType) };
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[3], args);
        }

        try
        {
            if (DebugLog.on(6))
            {
                DebugLog.out(6, messages[6] + payloadLength + messages[2] +
                                payloadOffset + messages[5]);
                DebugLog.out(6, tokenBytes);
            }

            ByteArrayOutputStream tokenStream = new ByteArrayOutputStream();
            byte[] header = buildHeader();
            tokenStream.write(header);
            // The sender picks 25 on the initiator side and 23 otherwise; process makes the
            // opposite choice, so a receiver checks the checksum with the value its peer used.
            int usage = initiator ? 25 : 23;
            // The output is the header followed by the checksum computed over the header and
            // tokenBytes; tokenBytes are not written into the stream.
            tokenStream.write(checksum(header, tokenBytes, key, usage, true));
            return tokenStream.toByteArray();
        }
        catch (GSSException gsse)
        {
            // Rethrowing keeps the original GSSException and its major code, which the generic
            // catch below would otherwise replace with FAILURE.
            throw gsse;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new String[] { e.toString() });
            return null;
        }
    }

    @Override
    GssToken unwrap() throws GSSException
    {
        if (tokenType != 2)
        {
            final Integer[] args = { new Integer(tokenType) };
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], args);
        }

        if (DebugLog.on(10))
        {
            DebugLog.out(10, messages[0]);
            DebugLog.out(10, tokenBytes);
        }

        return unwrapToken(tokenBytes);
    }

    /**
     * Also called by the stream subclass with bytes read from its stream.
     */
    protected GssToken unwrapToken(byte[] bytes) throws GSSException
    {
        try
        {
            DecryptedToken decryptedToken = parseHeader(bytes);

            SequenceNumberHelper snHelper = new SequenceNumberHelper();

            // The sequence number is decoded from the header's sequence bytes using the key and
            // this side's role.
            int sn = snHelper.decodeSequenceNumber(decryptedToken.getSequenceBytes(), initiator, key);

            MessageProp messageProp = new MessageProp(false);

            // The new token spans all of bytes (offset 0, full length), so parse stores bytes
            // without copying and payload3 becomes a full copy of them.
            return new Krb5WrapToken2(3, bytes, 0, bytes.length, messageProp, sn,
                                      initiator, key, decryptedToken.getChecksum(), decryptedToken.getHeader(),
                                      decryptedToken.getFlags());
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7], new String[] { e.toString() });
            return null;
        }
    }

    @Override
    void process(byte[] inputBytes, int offset, int len) throws GSSException
    {
        if (tokenType != 3)
        {
            final Integer[] args = { new Integer(tokenType) };
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[12], args);
        }

        // Copy the token data and verify its checksum.
        byte[] tokenBytes = new byte[len];
        // The local tokenBytes hides the field, so the checksum covers the slice passed in, not
        // the bytes stored by parse.
        System.arraycopy(inputBytes, offset, tokenBytes, 0, len);

        int usage = initiator ? 23 : 25;

        // receivedHeader and receivedChecksum come from the superclass constructor used by the
        // private constructor, so this check depends on the token having been built by
        // unwrapToken.
        byte[] newSignature = checksum(receivedHeader, tokenBytes, key, usage, true);

        if (DebugLog.on(10))
        {
          DebugLog.out(10, messages[17] + Thread.currentThread().getName() + messages[18]);
          DebugLog.out(10, messages[16]);
          DebugLog.out(10, newSignature);
          DebugLog.out(10, messages[15]);
          DebugLog.out(10, tokenBytes);
          DebugLog.out(10, messages[14]);
          DebugLog.out(10, messages[11] + usage);
        }

        // A checksum that differs in any byte or in length fails this test and raises BAD_MIC.
        if (!Arrays.equals(newSignature, receivedChecksum))
        {
            if (DebugLog.on(10))
            {
                DebugLog.out(10, messages[10]);
                DebugLog.out(10, receivedChecksum);
                DebugLog.out(10, newSignature);
            }

            String cksum_msg = messages[13];

            // Then there was a checksum error.  Raise an exception
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, cksum_msg);
        }
    }

    @Override
    byte[] finish() throws GSSException
    {
        if (tokenType == 3) {
            // Returns the payload3 array itself, so changes made by a caller show up in later
            // calls to finish.
            return payload3;
        }

        // Wrong token type
        final Integer[] args = { new Integer(tokenType) };
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[19], args);
        return null;
    }

    // Message strings are stored XOR-masked and unmasked once when the class loads.
    private static final String[] messages;
    static
    {
        String[] masked = new String[] {
                                  "", "", "", "", "", "", "", "", "", "",
                                  "", "", "", "", "", "", "", "", "", ""
        };
        messages = new String[masked.length];
        for (int i = 0; i < masked.length; i++)
        {
            // Each entry is unmasked once, so later lookups by index cost nothing.
            messages[i] = unmask(masked[i]);
        }
    }

    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            // Each character is XORed with a key chosen by its position; for example index 7 gives
            // 7 % 5 = 2, so the character is XORed with 54.
            chars[i] = (char) (chars[i] ^ maskFor(i));
            i++;
        }
        // Interning makes equal message strings share one instance.
        return new String(chars).intern();
    }

    private static int maskFor(int index)
    {
        // The key cycles every five characters, so indices 0, 5 and 10 all use 122.
        switch (index % 5)
        {
            case 0:
                return 122;
            case 1:
                return 127;
            case 2:
                return 54;
            case 3:
                return 45;
            default:
                return 104;
        }
    }
}
