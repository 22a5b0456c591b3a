/*
 * Builds and checks wrap tokens for algorithm types 2 and 5, with the inherited state value
 * deciding which operation is allowed. In state 1, wrap() emits a header, an encrypted sequence
 * number and a digest computed over the header and payload. In state 2, unwrap() parses the
 * received bytes and returns a new state-3 token that carries the parsed header, the checksum and
 * the decrypted sequence number. A state-3 token hands out a copy of its bytes through getData()
 * and checks a message against the stored checksum in verify(). Calling any of these in the wrong
 * state throws a GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class ConfidentialWrapToken extends WrapToken {

	/**
	 * Bytes to wrap or unwrap. After setPayload this is either the caller's array used whole or a
	 * private copy of the requested slice, and in the copy case payloadOffset is 0.
	 */
	private byte[] payload;
	private int payloadOffset;
	private int payloadLength;
	/**
	 * Copy of the payload slice, set only when the token is built in state 3, and returned by
	 * getData().
	 */
	private byte[] data;
    private Debug debug = new Debug();
    
    /**
     * Message texts, indexed by the throw sites below and decoded once when the class loads.
     */
    private static final String MESSAGES[] = decodeTokenMessages(new String[] {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    });

    // Messages are stored XOR-masked with a repeating five-value key.
    private static String[] decodeTokenMessages(String[] masked) {
        int[] key = {38, 35, 44, 100, 15};
        String[] plain = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            // Interning lets identical decoded texts share one String instance.
            plain[n] = new String(chars).intern();
        }
        return plain;
    }
    
	/**
	 * Token for an outgoing (state 1) or received (state 2) message; the slice appMessage[offset,
	 * offset+len) becomes the payload.
	 */
	protected ConfidentialWrapToken(
			int state,
			byte[] appMessage,
			int offset,
			int len,
			MessageProp msgProp,
			int sequenceNumber,
			boolean initiator,
			EncryptionKey encryptionKey, 
			TokenContext algorithm) throws GSSException {
		super(state, msgProp, sequenceNumber, initiator, encryptionKey, algorithm);
		setPayload(appMessage, offset, len);
	}
	
	/**
	 * Sets only the inherited fields, so payload, the offsets and data stay at their defaults.
	 */
	protected ConfidentialWrapToken(
			int state,
			MessageProp msgProp,
			int sequenceNumber,
			boolean initiator,
			EncryptionKey encryptionKey, 
			TokenContext algorithm) throws GSSException {
		super(state, msgProp, sequenceNumber, initiator, encryptionKey, algorithm);
	}

	/**
	 * Used by buildUnwrapped for state 3. It keeps the parsed checksum and header in the inherited
	 * fields so verify can recompute and compare.
	 */
	private ConfidentialWrapToken(
			int state,
			byte[] appMessage,
			int offset,
			int len,
			MessageProp msgProp,
			int sequenceNumber,
			boolean initiator,
			EncryptionKey encryptionKey, 
			byte[] desChecksum, 
			byte[] header, 
			TokenContext algorithm) throws GSSException {
		super(state, msgProp, sequenceNumber, initiator, encryptionKey, desChecksum, header, algorithm);
		setPayload(appMessage, offset, len);
	}
	
	/**
	 * A null array is rejected with FAILURE before anything is stored.
	 */
	private void setPayload(byte[] appMessage, int offset, int len) throws GSSException {
		try {
			if (appMessage == null) {
				I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					MESSAGES[1]);
			}
		} catch (GSSException e) {
			throw e;
		}
		try {
			this.payload = appMessage;
			this.payloadOffset = offset;
			this.payloadLength = len;
			//Unless appMessage is used whole, copy out the
			//requested slice; fail if the array is too short for it.
			if ((offset != 0) || ((appMessage.length - offset) != len)) {
				try {
					// Example: a 10-byte array with offset 2 leaves 8 bytes, so len 5 is copied
					// out and len 9 fails here.
					if ((appMessage.length - offset) < len) {
						I18NException.throwGSSException(
							GSSException.FAILURE,
							0,
							MESSAGES[0],
							new Integer[] {new Integer(appMessage.length), new Integer(offset), new Integer(len)});
					}
				} catch (GSSException e) {
					throw e;
				}
				byte[] tmp = new byte[len];
				System.arraycopy(appMessage, offset, tmp, 0, len);
				this.payload = tmp;
				this.payloadOffset = 0;
			}
			// Only a state-3 token gets data, and it is always a new array, even when payload is
			// still the caller's own array.
			if (state == 3) {
				data = new byte[payloadLength];
				System.arraycopy(payload, payloadOffset, data, 0, payloadLength);
			}
		} catch (GSSException e) {
			throw e;
		}
	}
	
	@Override
	byte[] wrap() throws GSSException {
		try {
			// wrap is valid only on a token created in state 1.
			if (state != 1) {
				I18NException.throwGSSException(
					GSSException.UNAVAILABLE,
					0,
					MESSAGES[3],
					new Integer[] {new Integer(state)});
			}
		} catch (GSSException e) {
			throw e;
		}
		try {
			if (debug.on(6)) { 
			    debug.out(6, MESSAGES[7] + payloadLength + MESSAGES[4] + payloadOffset + MESSAGES[5]);
				debug.out(6, payload); 
			} 
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The header is written first and also fed into the cipher, so the digest covers the
			// header as well as the payload.
			byte[] tokenHeader = buildHeader();
			bos.write(tokenHeader);
			int algorithmType = algorithm.getType();
			PayloadCipher cipher = 
				new PayloadCipher(
					tokenHeader, 
					payload,
					encryptionKey,
					algorithmType,
					true);
			// The digest is used twice: as input to the sequence-number encryption and as the
			// trailing checksum.
			byte[] digest = cipher.compute();
			byte[] encryptedSeq = 
				new SequenceNumberHelper().
					encryptSequenceNumber(
						sequenceNumber, 
						initiator,
						digest,
						encryptionKey);
			// Output order is header, then encrypted sequence number, then digest; parseToken
			// reads the fields back in that order.
			bos.write(encryptedSeq);
			bos.write(digest);
			return finishToken(bos.toByteArray());
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				MESSAGES[6],
				new String[] {e.toString()});
			return null;
		}
	}

	@Override
	GssToken unwrap() throws GSSException {
		try {
			// unwrap is valid only in state 2; the payload slice is then parsed by buildUnwrapped.
			if (state != 2) {
				I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					MESSAGES[8],
					new Integer[] {new Integer(state)});
			}
		} catch (GSSException e) {
			throw e;
		}
		try {
			if (debug.on(10)) { 
				debug.out(10, MESSAGES[10] + payloadLength + MESSAGES[11] + payloadOffset + MESSAGES[9]);
				debug.out(10, payload); 
			} 
			byte[] buffer = sliceBytes(payload, payloadOffset, payloadLength);
			return buildUnwrapped(buffer);
		} catch (GSSException e) {
			throw e;
		}
	}
	/**
	 * Turns received bytes into a state-3 token. Only types 2 and 5 are accepted, and the sequence
	 * number is then decrypted with the parsed checksum as cipher input.
	 */
	protected GssToken buildUnwrapped(byte[] buffer) throws GSSException {
		try {
			ParsedToken tok = parseToken(buffer);
			int type = tok.getType();
			try {
				if ((type != 2) &&
					(type != 5)) {
					I18NException.throwGSSException(
						GSSException.BAD_QOP,
						0,
						MESSAGES[14],
						new Integer[] {new Integer(type)});
				}
			} catch (GSSException e) {
				throw e;
			}
			int seqNumber = 
				new SequenceNumberHelper().
					decryptSequenceNumberWithKey(
						tok.getSequenceBytes(),
						initiator,
						tok.getChecksum(),
						encryptionKey);
			// MessageProp(false) marks the result as having no privacy, with QOP 0.
			MessageProp msgProp = 
				new MessageProp(false);
			// The whole buffer becomes the payload (offset 0, full length), so setPayload copies
			// it into data. selectAlgorithm maps type 2 to (2, 6) and type 5 to (5, 8).
			return 
				new ConfidentialWrapToken(
					3, 
					buffer, 
					0, 
					buffer.length, 
					msgProp, 
					seqNumber,
					initiator,
					encryptionKey,
					tok.getChecksum(),
					tok.getHeader(),
					selectAlgorithm(type, encryptionKey));
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				MESSAGES[15],
				new String[] {e.toString()});
			return null;
		}
	}

	@Override
	void verify(byte[] buffer, int off, int len) throws GSSException {
		try {
			if (state != 3) {
				I18NException.throwGSSException(
					GSSException.UNAVAILABLE,
					0,
					MESSAGES[12],
					new Integer[] {new Integer(state)});
			}
		} catch (GSSException e) {
			throw e;
		}
		// Copies buffer[off, off+len); an out-of-range slice fails in arraycopy before the
		// checksum is compared.
		byte[] message = new byte[len];
		System.arraycopy(buffer, off, message, 0, len);
		// Recomputes over the header saved at unwrap time and the given message, then compares the
		// result with the saved checksum; a mismatch is BAD_MIC.
		PayloadCipher cipher = 
			new PayloadCipher(
				header, 
				message, 
				encryptionKey, 
				algorithm.getType(), 
				true).computeForMatch();
		try {
			if (!cipher.matches(checksum)) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[13]);
			}
		} catch (GSSException e) {
			throw e;
		}
	}
	
	@Override
	byte[] getData() throws GSSException {
		// Data exists only on state-3 tokens; any other state gets UNAVAILABLE.
		if (state == 3) {
			return data;
		}
		I18NException.throwGSSException(
			GSSException.UNAVAILABLE,
			0,
			MESSAGES[2],
			new Integer[] {new Integer(state)});
		return null;
	}
}
