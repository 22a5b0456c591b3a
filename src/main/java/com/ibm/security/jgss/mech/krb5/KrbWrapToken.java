package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ConfounderGenerator;
import com.ibm.security.krb5.internal.crypto.CryptoHelper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapToken extends KrbMessageToken {
	private final static byte FLAG_VALUE = 0x01;
	private final static int VERSION_ONE = 1;
	private final static int CHECKSUM_LENGTH = 8;
	private final static byte KEY_XOR_MASK = (byte)0xF0;
	private final static byte[] prefix;

	private byte[] data;
	private int dataOffset;
	private int dataLength;
	private byte[] payload;

	private Debug debug = new Debug();

	/**
	 * Constructs a KrbWrapToken object holding the given message bytes.
	 *
	 * @param state the state; in state 3 the message is also kept as
	 *        the payload.
	 * @param data byte[] containing the message.
	 * @param offset where in <code>data</code> to take input data from.
	 * @param len number of bytes to be used from <code>data</code> as the
	 *        message.
	 * @param orig the MessageProp of the message.
	 * @param key Key object to be used in operations
	 * @exception GSSException if <code>data</code> is <i>null</i>
	 *		or has insufficient bytes.
	 */
	protected KrbWrapToken(int state, byte[] data, int offset, int len,
			MessageProp orig, int seqNo, boolean initiator,
			EncryptionKey key, TokenContext ctx) throws GSSException {
		super(state, orig, seqNo, initiator, key, ctx);

		if (data == null)
			I18NException.throwGSSException(GSSException.FAILURE,
					0, messages[14]);

		this.data = data;
		this.dataOffset = offset;
		this.dataLength = len;

		if ((offset == 0) && (data.length - offset == len)) {
			// the given byte array is exactly of the right size, use it.
		}
		else if (data.length - offset < len) {
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[15], new Integer[] { new Integer(data.length),
							new Integer(offset), new Integer(len) });
		}
		else {
			// copy the message into a new array
			byte[] tmpdata = new byte[len];
			System.arraycopy(data, offset, tmpdata, 0, len);
			this.data = tmpdata;
			this.dataOffset = 0; // point to beginning of array
		}

		if (state == 3) {
			this.payload = new byte[this.dataLength];
			System.arraycopy(this.data, dataOffset, payload, 0, dataLength);
		}
		return;
	}

	/**
	 * Constructs a KrbWrapToken object without message data.
	 *
	 * @param state the state: 1 to wrap, 2 to unwrap, 3 unwrapped.
	 * @param prop the MessageProp of the message.
	 */
	protected KrbWrapToken(int state, MessageProp prop, int seqNo,
			boolean initiator, EncryptionKey key, TokenContext ctx)
			throws GSSException {
		super(state, prop, seqNo, initiator, key, ctx);
	}

	@Override
    byte[] getPayload() throws GSSException {
		if (state == 3) {
			return payload;
		}
		else {
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[10], new Integer[] { new Integer(state) });
		}
		return null;
	}

	@Override
	byte[] wrap() throws GSSException {

		if (state != 1)
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[1], new Integer[] { new Integer(state)} );

		try {
	        if (debug.on(6)) {
	        	debug.out(6, messages[2] +
	        			dataLength + messages[0] + dataOffset + messages[5]);
	        	debug.out(6, data);
	        }

			ByteArrayOutputStream dot = new ByteArrayOutputStream();
			byte[] header = buildHeader();
			// CT = PREFIX | HEADER | CONFOUNDER | PAYLOAD | TRAILER
			byte[] confounder = ConfounderGenerator.generate(8);
			byte[] trailer = new byte[] { FLAG_VALUE };
			byte[] CT = new byte[(prefix.length + header.length) +
			                      8 + data.length + trailer.length];
			int i;
			System.arraycopy(prefix, 0, CT, 0, prefix.length);
			i = prefix.length;
			System.arraycopy(header, 0, CT, i, header.length);
			i += header.length;
			System.arraycopy(confounder, 0, CT, i, 8);
			i += 8;
			System.arraycopy(data, dataOffset, CT, i, dataLength);
			i += dataLength;
			System.arraycopy(trailer, 0, CT, i, trailer.length);
			byte[] ckSum = computeChecksum(key, CT);

			byte[] seqNumberBytes = new ChecksumHelper(initiator, ckSum, key)
					.computeChecksum(seqNumber);

			boolean MS = false;
			if (!GSSUtil.is2478Behavior()) {
				MS = true;
			}
			byte[] CI;
			if (MS) {
				byte[] tmpseqNumberBytes = new byte[4];
				GssToken.writeIntAt(seqNumber, tmpseqNumberBytes, 0);
				CI = encryptPayload(key, tmpseqNumberBytes, CT,
						messageProp.getPrivacy());
			}
			else {
				CI = encryptPayload(key, seqNumberBytes, CT,
						messageProp.getPrivacy());
			}
			// CI = CONFOUNDER | PAYLOAD | TRAILER
			int len = 8 + data.length + trailer.length;
			if (CI.length != len) {
				I18NException.throwGSSException(GSSException.FAILURE,
						0,
						messages[4], new Integer[] { new Integer(CI.length),
								new Integer(len) });
			}

			// output the token
			dot.write(header);
			dot.write(seqNumberBytes);
			dot.write(ckSum); // 8-byte checksum
			dot.write(CI); // variable length
			return finishToken(dot.toByteArray()); // encoded TOKEN

		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE,
					0, messages[3],
					new String[] { e.toString() });
		}
		return null;
	}

	@Override
	GssToken unwrapToken() throws GSSException {
		if ( state != 2 ) {
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[17], new Integer[] { new Integer(state)} );
		}
        if (debug.on(10)) {
        	debug.out(10, messages[16] +
        	dataLength + messages[18] + dataOffset + messages[19]);
        	debug.out(10, data);
        }
		return parseToken(sliceBytes(this.data, this.dataOffset, this.dataLength));
	}

	protected GssToken parseToken(byte[] msgBytes) throws GSSException {

		try {
			ParsedToken parsedToken = parseMessage(msgBytes);
			boolean MS = false;
			int seqNum = new ChecksumHelper(initiator, parsedToken.getChecksum(),
					key).decryptSequenceNumber(parsedToken.getSequenceBytes());
			byte[] CT = null;
			boolean doPrivacy = true;
			int tokenType = parsedToken.getType();

			switch (tokenType) {
				case SEALED:
					doPrivacy = true;
					if (!GSSUtil.is2478Behavior()) {
						MS = true;
					}
					if (MS) {
						byte[] tmpSeqNumberBytes = new byte[4];
						GssToken.writeIntAt(seqNum, tmpSeqNumberBytes, 0);
						CT = verifyAndDecrypt(key, tmpSeqNumberBytes,
								parsedToken.getPayload());
					}
					else {
						CT = verifyAndDecrypt(key,
								parsedToken.getSequenceBytes(),
								parsedToken.getPayload());
					}

					break;

				case NOT_SEALED:
					CT = parsedToken.getPayload(); // no decryption necessary
					doPrivacy = false;
					break;
				default:
					I18NException.throwGSSException(GSSException.BAD_QOP,
							0,messages[7],
							new Integer[] {new Integer(tokenType)});
			} // switch

			// strip of CONFOUNDER & TRAILER
			byte[] PAYLOAD = new byte[CT.length - 8
					- 1];
			System.arraycopy(CT, 8,
							PAYLOAD, 0, PAYLOAD.length);
			byte[] header = parsedToken.getHeader();

			byte[] CT2 = new byte[prefix.length + header.length
									+ CT.length];
			int i;
			System.arraycopy(prefix, 0, CT2, 0, prefix.length);
			i = prefix.length;
			System.arraycopy(header, 0, CT2, i, header.length);
			i += header.length;
			System.arraycopy(CT, 0, CT2, i, CT.length);

			byte[] myChecksum = computeChecksum(key, CT2);
			if (!Arrays.equals(myChecksum, parsedToken.getChecksum())) {
				// data has been corrupted. Cannot proceed further.
				I18NException.throwGSSException(GSSException.BAD_MIC,
						0,
						messages[8]);
			}
			MessageProp inProp = new MessageProp(false);
			inProp.setPrivacy(doPrivacy);

			return new KrbWrapToken(3,
					PAYLOAD, 0, PAYLOAD.length, inProp, seqNum, initiator, key,
					selectContext(tokenType, key));
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[6], new String[] {e.toString()});
		}
		return null;
	}

	/**
	 * Strips the 12-byte prefix from the given plaintext and encrypts the
	 * rest if privacy is requested.
	 */
	private byte[] encryptPayload(EncryptionKey key, byte[] seqNumberBytes,
			byte[] plaintext, boolean doPrivacy) throws Exception {

		// final cipher text to be sent.
		// We need to strip-out the 12-octet prefix
		byte[] CT = new byte[plaintext.length - 12];
		try {
			System.arraycopy(plaintext, 12,
							CT, 0, CT.length);

			if (!doPrivacy) {
				return CT;
			}
		} catch (Exception e) {
			throw e;
		}

		// If privacy is requested only then CT has to be encrypted.
		byte[] keyToUse = deriveCipherKey(key, seqNumberBytes);
		return CryptoHelper.process(keyToUse, CT, 0, CT.length, true);
	}

	/**
	 * Decrypts the "wrap" token and checks its minimum length.
	 */
	private byte[] verifyAndDecrypt(EncryptionKey key, byte[] seqNumberBytes,
			byte[] CT) throws Exception {

		byte[] keyToUse = deriveCipherKey(key, seqNumberBytes);
		byte[] CI = CryptoHelper.process(keyToUse, CT, 0, CT.length, false);

		// we have CI = CONFOUNDER | PAYLOAD | TRAILER
		// must be at least 8+0+1 bytes long
		final int minLength = 8 + 1;
		try {
			if (CI.length <  minLength) {
				I18NException.throwGSSException(GSSException.FAILURE,
						0,
						messages[9], new Integer[] { new Integer(CI.length),
								new Integer(minLength) });
			}
		} catch (Exception e) {
			throw e;
		}
		return CI;
	}

	/**
	 * Derives the cipher key from the session key XORed with 0xF0 and
	 * the given sequence number bytes.
	 */
	private byte[] deriveCipherKey(EncryptionKey key, byte[] seqNumberBytes)
			throws Exception {

		// create intermediate value
		byte[] keyBytes = key.getBytes();
		byte[] K = new byte[keyBytes.length];
		try {
			for (int i = 0; i < keyBytes.length; i++) {
				K[i] = (byte)((keyBytes[i] ^ KEY_XOR_MASK) & 0xFF);
			}
		} catch (Exception e) {
			throw e;
		}
		EncryptionKey keyToUse = new EncryptionKey(K,
								key.getKeyType(), key.getKeyVersionNumber());
		return new KeyedChecksum(keyToUse, seqNumberBytes, 0).compute();
	}

	/**
	 * Computes the 8-byte checksum of the given message: a digest of the
	 * message, keyed by a MAC, truncated to 8 bytes.
	 */
	private byte[] computeChecksum(EncryptionKey key, byte[] msgBytes)
			throws Exception {

		MessageDigest md5 = MessageDigest.getInstance(messages[11]);
		byte[] hash = md5.digest(msgBytes);

		Mac mac = Mac.getInstance(messages[13]);
		byte[] kCBytes =  CryptoHelper.mac(mac, key.getBytes(),
				CryptoHelper.defaultSalt);
		byte[] ckSum = CryptoHelper.mac(mac, kCBytes, hash);

		if (ckSum.length > CHECKSUM_LENGTH) {
			byte[] tmpckSum =new byte[CHECKSUM_LENGTH];
			System.arraycopy(ckSum, 0, tmpckSum, 0, CHECKSUM_LENGTH);
			ckSum = tmpckSum;
		}
		else if (ckSum.length != CHECKSUM_LENGTH) {
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[12], new Integer[] { new Integer(ckSum.length),
							new Integer(CHECKSUM_LENGTH) });
		}
		return ckSum;
	}

	private static final String[] messages;
	static {
		// each message is stored XOR-encoded with a five-value repeating mask
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[20];
		for (int messageIndex = 0; messageIndex < encoded.length; messageIndex++) {
			char[] chars = encoded[messageIndex].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 20;
					break;
				case 2:
					mask = 100;
					break;
				case 3:
					mask = 79;
					break;
				default:
					mask = 119;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			decoded[messageIndex] = new String(chars).intern();
		}
		messages = decoded;
		prefix = CryptoHelper.constantBytes(13);
	}
}
