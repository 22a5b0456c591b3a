/*
 * Common base for wrap tokens. It picks an algorithm from the message's QOP and key, checks the
 * shared fields, and builds and parses the fixed token header. The static factories map algorithm
 * types 2 and 5 to the confidential token classes and type 4 to the default ones, for byte arrays
 * and for streams. The state field (1 to wrap, 2 to unwrap, 3 unwrapped) gates the accessors, so
 * checksum, header and algorithm type can be read only in state 3. parseToken expects two marker
 * bytes, a two-byte type, four filler bytes, eight sequence bytes and then a checksum.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class WrapToken extends GssToken {

	private static Debug debug = new Debug();
	
	/**
	 * Marker bytes at the start of each token; parseToken rejects a buffer whose first two bytes
	 * differ.
	 */
	protected static final byte[] tokenHeader = new byte[] {0x01, 0x01};
	/**
	 * Filler after the type id; parseToken skips these four bytes without comparing them.
	 */
	protected static final byte[] tokenTrailer = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
	// 1 = new token to wrap, 2 = received token to unwrap, 3 = unwrapped and ready to verify
	protected int state;
	protected int sequenceNumber;
	/**
	 * Every constructor overwrites this default.
	 */
	protected boolean initiator = true;
    protected MessageProp messageProp;
    protected TokenContext algorithm;
    protected EncryptionKey encryptionKey;
    /**
     * Checksum and header are set only by the constructor that takes them, which is used for
     * tokens produced by unwrapping.
     */
    protected byte[] checksum = null;
    protected byte[] header= null;
    
    /**
     * Message texts, indexed by the throw sites below and decoded once when the class loads.
     */
    private static final String MESSAGES[] = decodeMessages(new String[] {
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
        "",
        "",
        ""
    });

    // Messages are stored XOR-masked with a repeating five-value key.
    private static String[] decodeMessages(String[] masked) {
        int[] key = {120, 58, 11, 79, 21};
        String[] plain = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            plain[n] = new String(chars).intern();
        }
        return plain;
    }
    

	/**
	 * Builds a token over a byte slice. The QOP in msgProp and the key pick the algorithm, and its
	 * type picks the class; for example, QOP 0 with key etype 16 gives type 5 and a
	 * ConfidentialWrapToken.
	 */
	static WrapToken createFromBytes(
			int state,
			byte[] buffer, 
			int off, 
			int len,
			MessageProp msgProp, 
			int sequenceNumber,
			boolean initiator,
			EncryptionKey subjectKey) throws GSSException {
		TokenContext algorithm = algorithmForProp(msgProp, subjectKey);
		try {
			switch (algorithm.getType()) {
			case 2:
			case 5:
				return new ConfidentialWrapToken(state, buffer, off, len, msgProp, sequenceNumber, initiator, subjectKey, algorithm);
			case 4:
				return new DefaultWrapToken(state, buffer, off, len, msgProp, sequenceNumber, initiator, subjectKey, algorithm);
			}
		} catch (GSSException e) {
			throw e;
		}
		// Any other type is refused with BAD_QOP; the null return is reached only if the helper
		// returns.
		I18NException.throwGSSException(
			GSSException.BAD_QOP,
			0,
			MESSAGES[0],
			new Integer[] {new Integer(algorithm.getType())});
		return null;
	}

	/**
	 * Same selection as createFromBytes, for tokens read from a stream.
	 */
	static WrapToken createFromStream(
			int state,
			InputStream stream,
			MessageProp msgProp,
			int sequenceNumber,
			boolean initiator,
			EncryptionKey subjectKey) throws GSSException {
		TokenContext algorithm = algorithmForProp(msgProp, subjectKey);
		try {
			switch (algorithm.getType()) {
			case 2:
			case 5:
				return new ConfidentialStreamToken(
					state,
					stream,
					msgProp,
					sequenceNumber,
					initiator,
					subjectKey,
					algorithm);
			case 4:
				return new DefaultStreamToken(
					state,
					stream,
					msgProp,
					sequenceNumber,
					initiator,
					subjectKey,
					algorithm);
			}
		} catch (GSSException e) {
			throw e;
		}
		I18NException.throwGSSException(
			GSSException.BAD_QOP,
			0,
			MESSAGES[15],
			new Integer[] {new Integer(algorithm.getType())});
		return null;
	}

	/**
	 * Maps a QOP to a TokenContext. QOP 0 means choose from the key's encryption type, QOP 2, 5
	 * and 4 map to algorithm ids 6, 8 and 7, and any other QOP is BAD_QOP.
	 */
	static TokenContext selectAlgorithm(int qop, EncryptionKey key) throws GSSException {
		TokenContext algorithm = null;
		if (qop == 0) {
			// A key is required only for QOP 0, since only this branch reads its encryption type.
			if (key == null){
        		I18NException.throwGSSException(
  					GSSException.FAILURE,
  					0,
  					MESSAGES[9]);

			}
			int eType = key.getEType();
			// Etype 16 gives (5, 8), an RC4-HMAC etype gives (4, 7), and any other etype falls
			// back to (2, 6).
			if (eType == 16) {
				algorithm = new TokenContext(5,8);
			}
			else if(EncryptedData.isRc4HMacEncType(eType)) {
		            algorithm = new TokenContext(4,7);
			}
			else {
		            algorithm = new TokenContext(2,6);
			}
            debug.out(6, MESSAGES[11] + algorithm + MESSAGES[12] + eType);
			return algorithm;
		}
		int algorithmID = 0;
		if (qop == 2) {
			algorithmID = 6;
		}
		else
		if (qop == 5) {
			algorithmID = 8;
		}
		else
		if (qop == 4) {
			algorithmID = 7;
		}
		else
		{
			I18NException.throwGSSException(
				GSSException.BAD_QOP,
				0,
				MESSAGES[8],
				new Integer[] {new Integer(qop)});
		}
		algorithm = new TokenContext(qop, algorithmID);
        debug.out(6, MESSAGES[10] + algorithm);
		return algorithm;
	}
		
	/**
	 * A null msgProp is refused before its QOP is read.
	 */
	private static TokenContext algorithmForProp(MessageProp msgProp, EncryptionKey subjectKey) throws GSSException {
		try {
			if (msgProp == null) {
				I18NException.throwGSSException(
					GSSException.BAD_QOP,
					0,
					MESSAGES[13]);
			}
		} catch (GSSException e) {
			throw e;
		}
		return selectAlgorithm(msgProp.getQOP(), subjectKey);
	}

	protected WrapToken(
			int state,
			MessageProp msgProp,
			int sequenceNumber,
			boolean initiator,
			EncryptionKey encryptionKey, 
			TokenContext algorithm) throws GSSException {
		// Only states 1, 2 and 3 are accepted; state is stored before the null checks on key,
		// msgProp and algorithm.
		if ((state != 1) && (state != 2) && (state != 3)) {
			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				MESSAGES[2],
				new Integer[] {new Integer(state)});
		}
		this.state = state;
		try {
			if (encryptionKey == null) {
				I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					MESSAGES[4]);
			}
		} catch (GSSException e) {
			throw e;
		}
		try {
			if (msgProp == null) {
				I18NException.throwGSSException(
					GSSException.BAD_QOP,
					0,
					MESSAGES[3]);
			}
		} catch (GSSException e) {
			throw e;
		}
		try {
			if (algorithm == null) {
				I18NException.throwGSSException(
					GSSException.BAD_QOP,
					0,
					MESSAGES[5]);
			}
		} catch (GSSException e) {
			throw e;
		}
		this.messageProp = msgProp;
		this.algorithm = algorithm;
		this.sequenceNumber = sequenceNumber;
		this.initiator = initiator;
		this.encryptionKey = encryptionKey;
	}

	/**
	 * For unwrapped tokens: runs all checks of the other constructor, then keeps the parsed
	 * checksum and header for verify and the state-3 getters.
	 */
	protected WrapToken(
			int state,
			MessageProp msgProp,
			int sequenceNumber,
			boolean initiator,
			EncryptionKey encryptionKey, 
			byte[] desChecksum, 
			byte[] header, 
			TokenContext algorithm) throws GSSException {
		this(state, msgProp, sequenceNumber, initiator, encryptionKey, algorithm);
		this.checksum = desChecksum;
		this.header = header;
	}

	/**
	 * Example: with a two-byte token id the header is 2 + 2 + 4 = 8 bytes, the size parseToken
	 * copies as the signed header.
	 */
	protected byte[] buildHeader() throws GSSException {
		byte[] tokenId = algorithm.getTokenId();
		byte[] buffer = new byte[tokenHeader.length + tokenId.length + tokenTrailer.length];
		System.arraycopy(tokenHeader, 0, buffer, 0, tokenHeader.length);
		System.arraycopy(tokenId, 0, buffer, tokenHeader.length, tokenId.length);
		System.arraycopy(tokenTrailer, 0, buffer, tokenId.length + tokenHeader.length, tokenTrailer.length);
		return buffer;
	}

	/**
	 * A null stream is an IllegalArgumentException; otherwise the same bytes as buildHeader are
	 * appended.
	 */
	protected void writeHeader(ByteArrayOutputStream bos) throws GSSException {
		if (bos == null) {
			I18NException.throwIllegalArgumentException(MESSAGES[14]);
		}
		byte[] buffer = buildHeader();
		bos.write(buffer, 0, buffer.length);
	}
	
	/**
	 * Reads bytes 0-7 as the header and bytes 8-15 as sequence bytes, then the checksum: 20 bytes
	 * for type 5 and 8 for the others. For example, a type-5 token needs at least 36 bytes.
	 */
	protected ParsedToken parseToken(byte[] buffer) throws Exception {
		byte[] signedPayloadHeader = new byte[8];
		// A buffer shorter than 8 bytes fails here with an IndexOutOfBoundsException, before the
		// marker check.
		System.arraycopy(buffer, 0, signedPayloadHeader, 0, signedPayloadHeader.length);
		int pos = 0;
		byte[] tmp = new byte[tokenHeader.length];
		try {
			System.arraycopy(buffer, pos, tmp, 0, tokenHeader.length);
			if (!Arrays.equals(tmp, tokenHeader)) {
				I18NException.throwGSSException(
					GSSException.DEFECTIVE_TOKEN, 
					0,
					MESSAGES[6]);
			}
		} catch (Exception e) {
			throw e;
		}
		pos += tokenHeader.length;
		tmp = new byte[2];
		System.arraycopy(buffer, pos, tmp, 0, 2);
		pos += 2;
		int type = TokenContext.parseType(tmp);
		pos += tokenTrailer.length;
		byte[] sequenceBytes = new byte[8];
		System.arraycopy(buffer, pos, sequenceBytes, 0, sequenceBytes.length);
		pos += sequenceBytes.length;
		int len = 0;
		if (type == 5) { 
			len = 20;
		} else {
			len = 8;
		}
		try {
			// Only the checksum read is length-checked; a buffer too short for the sequence bytes
			// fails earlier, in arraycopy.
			if (pos + len > buffer.length) {
				I18NException.throwGSSException(
					GSSException.FAILURE,
					0, 
					MESSAGES[7]);
			}
		} catch (Exception e) {
			throw e;
		}
		tmp = new byte[len];
		System.arraycopy(buffer, pos, tmp, 0, tmp.length);
		pos += tmp.length;
		// Any bytes past the checksum are ignored.
		return new ParsedToken(type, signedPayloadHeader, sequenceBytes, tmp);
	}

	abstract void verify(byte[] buffer, int off, int len) throws GSSException;

	abstract byte[] getData() throws GSSException;
	
	/**
	 * Checksum, header and algorithm type are readable only in state 3; other states get
	 * UNAVAILABLE.
	 */
	byte[] getChecksum() throws GSSException {
		if (state == 3) {
			return checksum;
		}
		I18NException.throwGSSException(
			GSSException.UNAVAILABLE,
			0,
			MESSAGES[16],
			new Integer[] {new Integer(state)});
		return null;
	}
	
    int getSequenceNumber() {
        return sequenceNumber;
    }
    
    MessageProp getMessageProp() {
        return messageProp;
    }
    
    byte[] getHeader() throws GSSException {
    	if (state == 3) {
    		return header;
    	}
    	//Unknown internal state, inform app we ran into an access error.
    	I18NException.throwGSSException(
    			GSSException.UNAVAILABLE,
    			0,
    			MESSAGES[1],
    			new Integer[] {new Integer(state)});
    	return null;
    }
    
    /**
     * Returns algorithm.getType(); the -1 is reached only if the helper does not throw.
     */
    int getAlgorithmId() throws GSSException {
        if (state == 3) {
            return algorithm.getType();
        }
      //Unknown internal state, inform app we ran into an access error.
        I18NException.throwGSSException(
                GSSException.UNAVAILABLE,
                0,
                MESSAGES[17],
                new Integer[] {new Integer(state)});
        return -1;
    }
}
