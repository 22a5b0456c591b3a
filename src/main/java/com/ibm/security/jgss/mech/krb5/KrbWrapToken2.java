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

class KrbWrapToken2 extends KrbToken {

	/* token variables */
	private Debug debug = new Debug();	// debugging
	private byte[] token;			// token byte array
	private int offset;				// offset in token byte array
	private int length;				// length in token byte array
	private byte[] payload;			// unwrapped message from token
	private boolean privacy = false;	// wrap with privacy

	// size of the header plus sequence number block
	static final int BLOCK_SIZE = 16;
	private static final int PADDING_LENGTH = BLOCK_SIZE;
	private static final String[] messages;

	// the message strings are stored obfuscated and decoded once at class load
	static {
		String[] encoded = new String[] {
				"", // 0
				"", // 1
				"", // 2
				"", // 3
				"", // 4
				"", // 5
				"", // 6
				"", // 7
				"", // 8
				"", // 9
				"", // 10
				"", // 11
				"", // 12
				"", // 13
				"", // 14
				"", // 15
				"", // 16
				"", // 17
				"", // 18
				"", // 19
				"", // 20
				"", // 21
				"", // 22
				"", // 23
				"", // 24
				"", // 25
				"", // 26
				"", // 27
				"", // 28
				"", // 29
				"", // 30
				"", // 31
				"", // 32
				"", // 33
				"", // 34
		};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 125;
					break;
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 84;
					break;
				case 3:
					mask = 24;
					break;
				default:
					mask = 39;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			decoded[index] = new String(chars).intern();
		}
		messages = decoded;
	}

	// create wrap token
	KrbWrapToken2(int mode, byte[] mesg, int offset, int length,
			MessageProp msgProp, int seqNumber, boolean initiator,
			EncryptionKey key, byte[] v2Header) throws GSSException {
		super(mode, v2Header, msgProp, seqNumber, initiator, key);

		if (mesg == null) {
			// nothing to unwrap from
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[33]);
		}

		this.token = mesg;
		this.offset = offset;
		this.length = length;
		this.privacy = msgProp.getPrivacy();

		// unless the message spans the whole array, copy out the subarray
		if (!((offset == 0) && (mesg.length - offset == length))) {

			// is the array too short?
			if (mesg.length - offset < length) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[34], new Integer[] {
								new Integer(mesg.length), new Integer(offset),
								new Integer(length)
						});
			}

			// copy contents out so the subarray is correct for unwrapping
			byte[] subarray = new byte[length];
			System.arraycopy(mesg, offset, subarray, 0, length);
			this.token = subarray;
			this.offset = 0;
		}

		// mode 3 holds an unwrapped message; keep a copy as the payload
		if (mode == 3) {
			payload = new byte[length];
			System.arraycopy(this.token, this.offset, payload, 0, length);
		}

		// we either keep the privacy bit from the calling applications
		// request, or pick it up from the wrapped token
		if (v2Header != null) {
			this.header = v2Header;
			if ((this.header[0] & privacyMask[0]) == privacyMask[0]) {
				msgProp.setPrivacy(true);
			} else {
				msgProp.setPrivacy(false);
			}
		}
		this.privacy = msgProp.getPrivacy();
	}

	// create wrap token from a header
	protected KrbWrapToken2(int mode, byte[] bytes, MessageProp msgProp,
			int seqNumber, boolean initiator, EncryptionKey key)
			throws GSSException {
		super(mode, bytes, msgProp, seqNumber, initiator, key);
		if (bytes != null) {
			// the passed in bytes are the header and we read the
			// privacy bit from there
			this.header = bytes;

			if ((this.header[0] & privacyMask[0]) == privacyMask[0]) {
				msgProp.setPrivacy(true);
			} else {
				msgProp.setPrivacy(false);
			}
		}

		this.privacy = msgProp.getPrivacy();
	}

	/**
	 * Return the unwrapped message from a KRB v2 token
	 *
	 * @return unwrapped message
	 * @throws GSSException
	 */
	@Override
	byte[] getPayload() throws GSSException {

		if (mode == 3) {
			return payload;
		}

		// else fail
		I18NException.throwGSSException(GSSException.FAILURE, 0,
				messages[32], new Integer[] { new Integer(mode) });
		return null;
	}

	/**
	 * Produce the on-the-wire token format for the wrap message.
	 *
	 * @return token to be sent to recipient
	 */
	@Override
	byte[] wrap() throws GSSException {

		if (mode != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[30], new Integer[] { new Integer(mode) });
		}

		try {

			// pose some useful items for debugging
			if (debug.on(6)) {
				debug.out(6, messages[28] + this.length + messages[27]
						+ this.offset + messages[21]);
				debug.out(6, this.token);
			}

			// create a stream for our token
			ByteArrayOutputStream tokenArray = new ByteArrayOutputStream();

			// create a token header, and pack it into a KRB header bytearray
			byte[] token2HeaderBytes = buildHeader();

			// encode the sequence number
			byte[] seqNumBytes = new SequenceNumberHelper().encodeSequenceNumber(seqNumber,
					initiator, key);

			// log some useful junk
			debug.out(10, messages[24]);
			debug.out(10, seqNumBytes);

			// build the body - header + sequence number - for encryption,
			// checksum, etc.
			byte[] bodyBytes = new byte[BLOCK_SIZE];

			System.arraycopy(token2HeaderBytes, 0, bodyBytes, 0,
					token2HeaderBytes.length);
			System.arraycopy(seqNumBytes, 0, bodyBytes, token2HeaderBytes.length,
					seqNumBytes.length);

			// key usage depends on whether this side is the initiator
			int keyUsage;
			if (initiator) {
				keyUsage = 24;
			} else {
				keyUsage = 22;
			}

			byte[] encryptedToken = null;
			byte[] cksumBytes = null;

			// if not encrypting, just compute a simple checksum of the body
			// and user data.
			if (!privacy) {
				if (debug.on(6)) {
					debug.out(6, messages[29]);
				}
				cksumBytes = checksum(bodyBytes, this.token, this.offset,
						this.length, keyUsage, key);
				// update the header to known checksum length
				bodyBytes[4] = (byte) (cksumBytes.length >>> 8);
				bodyBytes[5] = (byte) cksumBytes.length;
			} else {
				// encrypt the user data followed by the body
				if (debug.on(6)) {
					debug.out(6, messages[31]);
				}
				// have a buffer for encryption purposes
				byte[] tempBuffer = new byte[this.length + bodyBytes.length];

				System.arraycopy(this.token, this.offset, tempBuffer, 0,
						this.length);
				System.arraycopy(bodyBytes, 0, tempBuffer, this.length,
						bodyBytes.length);

				encryptedToken = new EncryptedData(key, tempBuffer,
						null, keyUsage).getBytes();

			}
			// write out the token parts
			tokenArray.write(bodyBytes);
			if (encryptedToken == null) {
				tokenArray.write(this.token);
				tokenArray.write(cksumBytes);
			} else {
				tokenArray.write(encryptedToken);
			}

			// log some more useful junk
			if (debug.on(6)) {
				debug.out(6, messages[18]);
				debug.out(6, bodyBytes);
				debug.out(6, messages[20]);
				debug.out(6, cksumBytes);
				debug.out(6, messages[25]);
				debug.out(6, encryptedToken != null ? encryptedToken : this.token);
				debug.out(6, messages[22]);
				debug.out(6, String.valueOf(key.getEType()));
				debug.out(6, messages[19] + keyUsage);
			}

			return tokenArray.toByteArray();

		} catch (GSSException e) {
			throw e;

		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE,
					e.returnCode(), messages[26], new String[] { e.toString() });

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[23], new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Reads in a token and unwraps it.
	 */
	@Override
	GssToken unwrap() throws GSSException {

		if (mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[0], new Integer[] { new Integer(mode) });
		}

		if (debug.on(10)) {
			debug.out(10, messages[1]);
			debug.out(10, token);
		}
		return decodeToken(token);
	}

	protected GssToken decodeToken(byte[] bytes) throws GSSException {

		try {

			// build out our unwrapped message
			byte[] payload = null;

			// extract token2 header elements
			ParsedToken2 ptoken = parseToken(bytes);

			debug.out(10, messages[12]);

			int keyUsage;
			byte[] tchksum;
			byte[] unwrappedToken;

			// header of the received token, passed on to the unwrapped token
			byte[] flags = ptoken.getHeader();
			byte[] payloadArea = ptoken.getData();

			// key usage depends on whether this side is the initiator
			if (initiator) {
				keyUsage = 22;
			} else {
				keyUsage = 24;
			}

			privacy = ptoken.getPrivacy();

			// if not encrypted, don't decrypt, just separate out the checksum
			// and user data
			if (!privacy) {
				if (debug.on(10)) {
					debug.out(10, messages[6]);
				}

				// parse out the user data and the trailing 12 byte checksum
				if (payloadArea == null || payloadArea.length < 12) {
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[17]);
				}
				int dataLen = payloadArea.length - 12;
				payload = new byte[dataLen];
				System.arraycopy(payloadArea, 0, payload, 0, payload.length);
				tchksum = new byte[12];
				System.arraycopy(payloadArea, dataLen, tchksum, 0,
						tchksum.length);

				byte[] testChecksum = null;

				// grab the token header for checksumming
				byte[] tokenHeader = ptoken.getTokenHeader();

				testChecksum = checksum(tokenHeader, payload, 0, payload.length,
						keyUsage, this.key);

				if (debug.on(10)) {
					debug.out(10, messages[7]
					+ Thread.currentThread().getName() + messages[14]);
					debug.out(10, messages[8]);
					debug.out(10, tokenHeader);
					debug.out(10, messages[11]);
					debug.out(10, payload);
					debug.out(10, messages[4]);
					debug.out(10, testChecksum);
					debug.out(10, messages[5] + this.offset
							+ messages[2] + this.length);
					debug.out(10, messages[15]);
					debug.out(10, String.valueOf(key.getEType()));
					debug.out(10, messages[3] + keyUsage);
				}

				// check that the checksum length matches the one in the token
				if (ptoken.getChecksumLength() != testChecksum.length) {
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[17]);
				}

				// compare the new checksum with the checksum from the token
				if (!Arrays.equals(testChecksum, tchksum)) {

					if (debug.on(10)) {
						debug.out(10, messages[16]);
						debug.out(10, tchksum);
						debug.out(10, testChecksum);
					}

					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[13]);
				}
			} else {
				// decrypt it

				Decryptor decryptor = new Decryptor();

				decryptor.decrypt(payloadArea, key.getBytes(), null, keyUsage);

				// strip the trailing header block from the decrypted data
				byte[] rawDecryptedWrapMessage = decryptor.decryptedData(null);
				unwrappedToken = new byte[rawDecryptedWrapMessage.length - BLOCK_SIZE];
				System.arraycopy(rawDecryptedWrapMessage, 0, unwrappedToken, 0,
						unwrappedToken.length);

				// set the unwrapped message in the token
				payload = unwrappedToken;
			}

			if (debug.on())
				debug.out(10, messages[10]);

			// retrieve the sequence number from the wrap header
			int seqNumber = new SequenceNumberHelper()
					.decodeSequenceNumber(ptoken.getSequenceNumber(),
							initiator, key);

			// instantiate a MessageProp to be returned to the JDK
			MessageProp msgProp = new MessageProp(privacy);

			return new KrbWrapToken2(3, payload, 0, payload.length,
					msgProp, seqNumber, initiator, key, flags);
		} catch (GSSException e) {
			throw e;

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[9], new String[] { e.toString() });
		}
		return null;

	}
}
