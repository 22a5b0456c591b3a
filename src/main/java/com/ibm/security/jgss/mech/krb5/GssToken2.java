package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class GssToken2 extends KrbToken
{
  /** Debug output */
  private Debug debug = new Debug();

  /** The user data input buffer. */
  private byte[] buffer;

  /** The offset within the input buffer from whence the user data
    * starts.
    */
  private int offset;

  /** The length of the user data in the input buffer beginning at
    * <code>offset</code>.
    */
  private int length;

  /** The user data in token2 form.  <b>Note:</b> The payload is only
    * set for tokens of type 3, which are created when a token is decoded.
    */
  private byte[] payload;

  /** Is this token to be encrypted vs. only integrity checked? */
  private boolean privacy = false;

  /** Message and debug strings, stored encoded and decoded at class load. */
  private static final String[] strings;

  static {
    String[] encoded =
      {
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
      };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decodeString(encoded[i]);
    }
  }

  /** Reverses the XOR encoding applied to the stored strings. */
  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 80;
          break;
        case 1:
          mask = 120;
          break;
        case 2:
          mask = 124;
          break;
        case 3:
          mask = 8;
          break;
        default:
          mask = 118;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Constructs a new wrap token from a range of a data buffer.
   *
   * @param tokType The type of token (1 to encode, 2 to decode, 3 for
   * unwrapped data).
   * @param data The buffer holding the token or application data.
   * @param offset The offset within "data" that defines where the
   * bytes start.  The offset is zero based.
   * @param length The number of bytes in the "data" buffer to use.
   *
   * @exception org.ietf.jgss.GSSException
   * {@link org.ietf.jgss.GSSException#FAILURE FAILURE} if data is null
   * or the range does not fit in the buffer.
   */
  GssToken2(int tokType, byte[] data, int offset, int length,
            MessageProp msgProp, int seqNum, boolean initiator,
            EncryptionKey key, byte[] header) throws GSSException
  {
    super(tokType, header, msgProp, seqNum, initiator, key);

    if (data == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[32]);
    }

    // Use the user's buffer as is when it holds exactly the requested
    // range, otherwise copy that range into a buffer of its own
    if (offset == 0 && data.length - offset == length) {
      buffer = data;
    } else {
      if (data.length - offset < length) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[31],
                new Integer[] {new Integer(data.length), new Integer(offset),
                               new Integer(length) });
      }
      buffer = new byte[length];
      System.arraycopy(data, offset, buffer, 0, length);
      offset = 0;
    }

    this.offset = offset;
    this.length = length;

    // Only applicable for unwrapped tokens.
    if (tokType == 3) {
      // Allocate a chunk of memory & copy it in
      payload = new byte[length];
      System.arraycopy(buffer, offset, payload, 0, length);
    }

    if (header != null) {
      this.header = header;
      if ((this.header[0] & privacyMask[0]) == privacyMask[0]) {
        msgProp.setPrivacy(true);
      } else {
        msgProp.setPrivacy(false);
      }
    }
    this.privacy = msgProp.getPrivacy();
  }

  /**
   * Constructs a new wrap token from a token header only.
   *
   * @param tokType the type of token
   * @param header the token header; its first byte carries the privacy flag
   * @param msgProp holds the QOP values and privacy
   * @param seqNum the sequence number
   * @param initiator whether this side is the context initiator
   * @param key the session key
   *
   * @exception org.ietf.jgss.GSSException Used to indicate that a
   * failure occured.
   */
  protected GssToken2(int tokType, byte[] header,
                      MessageProp msgProp, int seqNum, boolean initiator,
                      EncryptionKey key)
          throws GSSException
  {
    super(tokType, header, msgProp, seqNum, initiator, key);

    if (header != null) {
      this.header = header;
      if ((this.header[0] & privacyMask[0]) == privacyMask[0]) {
        msgProp.setPrivacy(true);
      } else {
        msgProp.setPrivacy(false);
      }
    }
    this.privacy = msgProp.getPrivacy();
  }

  /** @return the payload data. */
  @Override
  byte[] getPayload() throws GSSException
  {
    // Let's just double-check the token type
    if (mode != 3) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[33],
              new Integer[] {new Integer(mode) });
    }
    return payload;
  }

  /**
   * This method is where the real work is done.  This method constructs
   * a buffer of bytes that represent the :
   *   o WRAP token header
   *   o checksum
   *   o encrypted data region
   */
  @Override
  byte[] encode() throws GSSException
  {
    if (mode != 1) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0],
              new Integer[] {new Integer(mode) });
    }

    try {
      //-------------------------------------------------------------------------
      // Start building the encoded byte array...
      //-------------------------------------------------------------------------

      // Display some debug output, if debug is on
      if (debug.on(6)) {
        debug.out(6, strings[13] + length + strings[4] + offset + strings[7]);
        debug.out(6, buffer);
      }

      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

      // First things first.  Build the token header ...
      byte[] header = buildHeader();

      // Build the sequence number bytes ...
      var seqNumGen = new SequenceNumberHelper();
      byte[] seqNumData = seqNumGen.encodeSequenceNumber(seqNumber, initiator, key);

      debug.out(10, strings[5]);
      debug.out(10, seqNumData);

      // Combine the header and the sequence number into a 16 byte token header
      byte[] tokenHeader = new byte[16];
      System.arraycopy(header, 0, tokenHeader, 0, header.length);
      System.arraycopy(seqNumData, 0, tokenHeader, header.length, seqNumData.length);

      // Work out the key usage from the direction of the message.
      int keyUsage = initiator ? 24 : 22;
      byte[] encData = null;
      byte[] cksum = null;

      // -------------------------------------------------------------
      // If data confidentiality is not requested, then simply compute a checksum over
      // the data bytes and the header fields. Otherwise, encrypt the data bytes
      // to achieve confidentiality.
      if (!privacy)
      {
        if (debug.on(6)) {
          debug.out(6, strings[10]);
        }
        cksum = checksum(tokenHeader, buffer, offset, length, keyUsage, key);

        // get checksum len and write it to the token header.
        int cksumLen = cksum.length;

        tokenHeader[4] = (byte) (cksumLen >>> 8);
        tokenHeader[5] = (byte) cksumLen;
      }
      else
      {
        // -------------------------------------------------------------
        // Into the world of encrypting the data portion ......
        // -------------------------------------------------------------
        if (debug.on(6) ) {
          debug.out(6, strings[1]);
        }

        // Append the token header to the user data
        byte[] data = new byte[length + tokenHeader.length];
        System.arraycopy(buffer, offset, data, 0, length);
        System.arraycopy(tokenHeader, 0, data, length, tokenHeader.length);

        // Encrypt the data including the token header
        encData = new EncryptedData(key, data, null, keyUsage).getBytes();
      }

      // Write the token header followed by either the data bytes and the
      // checksum, or the encrypted data bytes
      bytesOut.write(tokenHeader);
      if (encData == null) {
        bytesOut.write(buffer);
        bytesOut.write(cksum);
      } else {
        bytesOut.write(encData);
      }

      // Display some debug output, if debug is on
      if (debug.on(6)) {
        debug.out(6, strings[11]);
        debug.out(6, tokenHeader);
        debug.out(6, strings[8]);
        debug.out(6, cksum);
        debug.out(6, strings[9]);
        debug.out(6, encData != null ? encData : buffer);
        debug.out(6, strings[6]);
        debug.out(6, strings[12] + keyUsage);
      }

      return bytesOut.toByteArray();
    }
    catch (GSSException e) {
      throw e;
    }
    catch (KrbException e) {
      I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), strings[2],
                                      new String[] { e.toString() });
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3],
                                      new String[] {e.toString()});
    }
    return null;
  }

  @Override
  GssToken decode() throws GSSException
  {
    if (mode != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[34],
              new Integer[] {new Integer(mode)});
    }

    if (debug.on(10)) {
      debug.out(10, strings[35]);
      debug.out(10, buffer);
    }

    return unwrap(buffer);
  }

  /**
   * This method is where the real work is done.  The token is passed in
   * as an array of bytes.  This method will unpackage and verify the
   * token that was received and extract the data.
   */
  protected GssToken unwrap(byte[] theToken) throws GSSException
  {
    try {
      byte[] data;
      int keyUsage;

      // Parse the wrap token
      var gssTokenParsed = parseToken(theToken);
      if (debug.on(10)) {
        debug.out(10, strings[27]);
      }

      byte[] theTokenHeader = gssTokenParsed.getHeader();
      byte[] theBody        = gssTokenParsed.getData();

      // Obtain the key_usage from the direction of the message
      if (initiator) { keyUsage = 22; }
      else keyUsage = 24;

      privacy = gssTokenParsed.getPrivacy();

      if (!privacy) {
        if (debug.on(10)) {
          debug.out(10, strings[23]);
        }
        // Save off the user's data bytes...
        int userDataLen = theBody.length- 12;
        data = new byte[userDataLen];
        System.arraycopy(theBody, 0, data, 0, userDataLen);

        // Read the message checksum 12 bytes
        byte[] msgChecksum = new byte[12];
        System.arraycopy(theBody, userDataLen, msgChecksum, 0, 12);


        // compute a checksum and compare with the received checksum
        byte[] computedChecksum = checksum(gssTokenParsed.getTokenHeader(), data, 0, data.length, keyUsage, key);

        if (debug.on(10)) {
          debug.out(10, strings[25] + Thread.currentThread().getName() + strings[16]);
          debug.out(10, strings[21]);
          debug.out(10, gssTokenParsed.getTokenHeader());
          debug.out(10, strings[26]);
          debug.out(10, data);
          debug.out(10, strings[17]);
          debug.out(10, computedChecksum);
          debug.out(10, strings[15] + offset + strings[22] + length);
          debug.out(10, strings[18]);
          debug.out(10, strings[29] + keyUsage);
        }

        // Compare with the received checksum
        if (gssTokenParsed.getChecksumLength() != computedChecksum.length) {
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[14]);
        }

        if (!Arrays.equals(computedChecksum, msgChecksum)) {
          if (debug.on(10)) {
            debug.out(10, strings[20]);
            debug.out(10, msgChecksum);
            debug.out(10, computedChecksum);
          }
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[19]);
        }
      }  // -- end of: if (!privacy) {...} ---------------------------------

      else  // ---------------------------------------------------------------
            // decrypt the user's message ...
            // ---------------------------------------------------------------
      {
        if (debug.on(10)) {
          debug.out(10, strings[28]);
        }

        Decryptor cipher = new Decryptor();
        cipher.decrypt(theBody, key.getBytes(), null, keyUsage);
        data = cipher.decryptedData(null);

        // Remove the trailing 16 byte token header from the decrypted bytes
        int dataBytesLen = data.length - 16;
        byte[] dataBytes = new byte[dataBytesLen];
        System.arraycopy(data, 0, dataBytes, 0, dataBytes.length);
        data = dataBytes;
      }
      if (debug.on()) {
        debug.out(10, strings[24]);
      }

      var sequenceHelper = new SequenceNumberHelper();
      int sequenceNumber = sequenceHelper.decodeSequenceNumber(gssTokenParsed.getSequenceNumber(), initiator, key);

      // Create the message properties object ...
      MessageProp msgProp = new MessageProp(privacy);

      // Prepare (finally) to return the new buffer filled with our user data
      return new GssToken2(3, data, 0, data.length,
                                       msgProp, sequenceNumber,
                                       initiator, key, theTokenHeader);
    }
    catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[30],
              new String[] { e.toString() });
    }
    return null;
  }
}
