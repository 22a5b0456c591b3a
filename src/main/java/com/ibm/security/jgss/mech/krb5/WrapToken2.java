/*
 * Builds and parses the 16-byte header of Kerberos v5 GSS wrap tokens and picks a concrete token
 * class from the session key's encryption type. The two create factories send byte-array input or
 * stream input to one of four subclasses for key types 17 and 18, and reject any other type with
 * BAD_QOP. The constructors check the token type, key and message properties, then store them.
 * When emitting, subclasses use buildHeader or writeTo; when reading, they use parseHeader;
 * checksum supplies integrity values, and subclasses implement process and finish. A type 3 token
 * also carries a received checksum and header, which getPayload and getReceivedHeader expose.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base class for the Kerberos v5 GSS wrap tokens.
 */
abstract class WrapToken2 extends GssToken {
	protected static final Debug DebugLog = new Debug();
	protected static final byte[] tokenId = { (byte) 4, (byte) 4 };
	/**
	 * Per-instance flag bytes copied into the header after the token id; a constructor given
	 * non-null flags replaces this single zero byte, and parseHeader overwrites it with the byte
	 * read from a received token.
	 */
	protected byte[] flags = { (byte) 0 };

	/**
	 * Five 0xFF bytes placed between the flags and the sequence field; with the two id bytes, one
	 * flag byte and eight sequence bytes they make up the 16-byte header.
	 */
	protected static final byte[] filler = { (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	protected int sequenceNumber;
	protected MessageProp messageProp;
	protected EncryptionKey key;
	// Is this side the context initiator
	protected boolean initiator = true;
	/**
	 * Set only by the eight-argument constructor; getPayload and getReceivedHeader return these
	 * for type 3 tokens.
	 */
	protected byte[] receivedChecksum = null;
	protected byte[] receivedHeader = null;
	protected int tokenType;

	// encoded message texts
	private static final String[] MESSAGES = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * XORs each character with a key that cycles through five values by position (index modulo 5),
	 * then interns the result; every MESSAGES entry passes through here once when the class loads.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 111;
				break;
			case 1:
				mask = 81;
				break;
			case 2:
				mask = 100;
				break;
			case 3:
				mask = 79;
				break;
			default:
				mask = 44;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Chooses the byte-array subclass by the key's encryption type: 17 gives Krb5WrapToken, 18
	 * gives Krb5WrapToken2, and any other type raises BAD_QOP with the type as argument. subKey
	 * must not be null, since getEType is called before any check.
	 */
	static WrapToken2 create(int tokenType, byte[] buf, int offset, int len,
			MessageProp mprop, int seqNum, boolean thisIsInitiator,
			EncryptionKey subKey, byte[] flags) throws GSSException {

		int keyType = subKey.getEType();

		switch (keyType) {
		case 17:
			return new Krb5WrapToken(tokenType, buf, offset, len, mprop,
					seqNum, thisIsInitiator, subKey, flags);
		case 18:
			return new Krb5WrapToken2(tokenType, buf, offset, len, mprop,
					seqNum, thisIsInitiator, subKey, flags);
		}

		I18NException.throwGSSException(GSSException.BAD_QOP, 0,
				MESSAGES[13], new Integer[] { new Integer(keyType) });
		return null;
	}

	/**
	 * Stream counterpart of the factory above with the same type rule: 17 gives
	 * Krb5StreamWrapToken and 18 gives Krb5WrapTokenStream.
	 */
	static WrapToken2 create(int tokenType, InputStream in, MessageProp mprop,
			int seqNum, boolean thisIsInitiator, EncryptionKey subKey,
			byte[] flags) throws GSSException {

		int keyType = subKey.getEType();
		switch (keyType) {
		case 17:
			return new Krb5StreamWrapToken(tokenType, in, mprop, seqNum,
					thisIsInitiator, subKey, flags);
		case 18:
			return new Krb5WrapTokenStream(tokenType, in, mprop, seqNum,
					thisIsInitiator, subKey, flags);
		}

		I18NException.throwGSSException(GSSException.BAD_QOP, 0,
				MESSAGES[16], new Integer[] { new Integer(keyType) });
		return null;
	}

	/**
	 * Accepts only token types 1, 2 and 3; a missing key raises FAILURE and missing message
	 * properties raise BAD_QOP, both before any field other than tokenType is stored.
	 */
	protected WrapToken2(int tokenType, MessageProp mprop, int seqNum,
			boolean thisIsInitiator, EncryptionKey subKey, byte[] flags)
			throws GSSException {

		if (!(tokenType == 1 || tokenType == 2 || tokenType == 3)) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					MESSAGES[2], new Integer[] { new Integer(tokenType) });
		} else
			this.tokenType = tokenType;

		if (subKey == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					MESSAGES[1]);

		if (mprop == null)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0,
					MESSAGES[0]);

		messageProp = mprop;
		sequenceNumber = seqNum;
		initiator = thisIsInitiator;

		key = subKey;
		// A null flags array keeps the default single zero byte.
		if (flags != null)
			this.flags = flags;

	}

	protected WrapToken2(int tokenType, MessageProp mprop, int seqNum,
			boolean thisIsInitiator, EncryptionKey subKey, byte[] checksum,
			byte[] header, byte[] flags) throws GSSException {

		this(tokenType, mprop, seqNum, thisIsInitiator, subKey, flags);

		receivedChecksum = checksum;
		receivedHeader = header;
	}

	/**
	 * Layout: token id at bytes 0 and 1, flags at byte 2, filler at bytes 3 to 7, sequence field
	 * at bytes 8 to 15.
	 */
	protected byte[] buildHeader() throws GSSException {
		// build the header
		byte[] result = new byte[16];
		int ptr = 0;

		System.arraycopy(tokenId, 0, result, ptr, tokenId.length);
		ptr += tokenId.length;

		System.arraycopy(flags, 0, result, ptr, flags.length);
		ptr += flags.length;

		System.arraycopy(filler, 0, result, ptr, filler.length);
		ptr += filler.length;

		// append the sequence number, the low half of the 8-byte SND_SEQ
		byte[] seqNumBytes = new byte[8];
		// The first four bytes of the field stay zero, so sequenceNumber fills bytes 4 to 7 of it,
		// which are header bytes 12 to 15.
		writeIntAt(sequenceNumber, seqNumBytes, 4);
		System.arraycopy(seqNumBytes, 0, result, ptr, seqNumBytes.length);
		ptr += seqNumBytes.length;

		return result;
	}

	/**
	 * Rejects a null stream through the IllegalArgumentException helper, then writes only a
	 * freshly built header.
	 */
	protected void writeTo(ByteArrayOutputStream os) throws GSSException {
		if (os == null)
			I18NException.throwIllegalArgumentException(MESSAGES[3]);
		byte[] header = buildHeader();
		os.write(header, 0, header.length);
	}

	/**
	 * Reads a received token in the layout buildHeader writes, followed by a checksum. The token
	 * must hold at least 16 bytes, or the first arraycopy throws IndexOutOfBoundsException. The
	 * returned DecryptedToken holds the key type, a copy of the 16 header bytes, the 8 sequence
	 * bytes, the checksum and the flag byte.
	 */
	protected DecryptedToken parseHeader(byte[] token) throws Exception {
		// copy the whole header; the fields are then read from its start
		byte[] buf = new byte[16];
		System.arraycopy(token, 0, buf, 0, 16);
		int ptr = 0;

		byte[] tok_id = new byte[tokenId.length];
		try {
			System.arraycopy(token, ptr, tok_id, 0, tok_id.length);
			if (!Arrays.equals(tok_id, tokenId))
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
						0, MESSAGES[14]);
		} catch (Exception e) {
			throw e;
		}
		ptr += tok_id.length;

		byte[] flags = new byte[1];
		System.arraycopy(token, ptr, flags, 0, 1);
		ptr += flags.length;
		// Replaces this token's flags with the received byte, so a later buildHeader on this
		// object writes that byte.
		this.flags = flags;

		// Skips the filler bytes without checking their values.
		ptr += filler.length;
		byte[] seqNumBytes = new byte[8];
		System.arraycopy(token, ptr, seqNumBytes, 0, seqNumBytes.length);
		ptr += seqNumBytes.length;

		// get checksum value
		byte[] cksum = null;
		int cksumlen;

		// Checksum length depends on the key type: 12 bytes for 17 or 18, 8 for any other.
		int etype = key.getEType();
		if (etype == 17)
			cksumlen = 12;
		else if (etype == 18)
			cksumlen = 12;

		else
			cksumlen = 8;

		try {
			// The checksum must fit after the 16-byte header: with a 12-byte checksum the token
			// needs at least 28 bytes, otherwise FAILURE is raised.
			if (ptr + cksumlen > token.length)
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						MESSAGES[15]);
		} catch (Exception e) {
			throw e;
		}
		cksum = new byte[cksumlen];
		System.arraycopy(token, ptr, cksum, 0, cksum.length);
		ptr += cksum.length;

		return new DecryptedToken(etype, buf, seqNumBytes, cksum, this.flags);
	}

	/**
	 * Only a type 3 token exposes its received checksum as payload; other types raise UNAVAILABLE
	 * with the type as argument.
	 */
	byte[] getPayload() throws GSSException {
		if (tokenType == 3)
			return receivedChecksum;
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				MESSAGES[12], new Integer[] { new Integer(tokenType) });
		return null;
	}

	int getSequenceNumber() {
		return sequenceNumber;
	}

	MessageProp getMessageProp() {
		return messageProp;
	}

	/**
	 * Same rule as getPayload, returning the header given to the eight-argument constructor.
	 */
	byte[] getReceivedHeader() throws GSSException {
		if (tokenType == 3)
			return receivedHeader;
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				MESSAGES[4], new Integer[] { new Integer(tokenType) });
		return null;
	}

	abstract void process(byte[] tok, int offset, int len) throws GSSException;

	abstract byte[] finish() throws GSSException;

	/**
	 * Overridable hook that by default passes its arguments unchanged to computeChecksum.
	 */
	protected byte[] checksum(byte[] buf, byte[] tt, EncryptionKey ky,
			int usage, boolean encrypted) throws GSSException {
		return computeChecksum(buf, tt, ky, usage, encrypted);
	}

	/**
	 * Builds a ChecksumCalculator from the data, the second byte array, the key, the encrypted
	 * flag and the usage number, and returns what it computes; at debug level 10 it also logs the
	 * thread name, both inputs, the result and the usage.
	 */
	protected byte[] computeChecksum(byte[] buf, byte[] tt, EncryptionKey ky,
			int usage, boolean encrypted) throws GSSException {
		ChecksumCalculator ke = new ChecksumCalculator(buf, tt, ky, encrypted,
				usage);
		byte[] result = ke.compute();

		if (DebugLog.on(10)) {
			DebugLog.out(10, MESSAGES[11]
					+ Thread.currentThread().getName() + MESSAGES[10]);
			DebugLog.out(10, MESSAGES[9]);
			DebugLog.out(10, buf);
			DebugLog.out(10, MESSAGES[7]);
			DebugLog.out(10, tt);
			DebugLog.out(10, MESSAGES[5]);
			DebugLog.out(10, result);
			DebugLog.out(10, MESSAGES[6] + usage);
		}

		return result;
	}
}
