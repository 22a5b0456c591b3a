package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapTokenStream extends KrbWrapToken {

	/** Reads in the WRAP token as an InputStream.
	 */
	private InputStream stream;

	/**
	 * Constructs a token that reads its bytes from the given stream.
	 * @param state the state: 1 to wrap, 2 to unwrap, 3 unwrapped.
	 * @param prop the MessageProp of the message.
	 */
	protected KrbWrapTokenStream(int state, InputStream is, MessageProp prop,
			int inSeqNo, boolean initiator, EncryptionKey key,
			TokenContext ctx)
			throws GSSException {

		super(state, prop, inSeqNo, initiator, key, ctx);
		if (is != null){
			stream = is;
		}
		else {
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[1]);
		}
	}

	@Override
	GssToken unwrapToken() throws GSSException {
		if (state != 2) {
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[0], new Integer[] { new Integer(state)} );
		}
		return parseToken(readToken(stream));
	}

	private static final String[] messages;
	static {
		// each message is stored XOR-encoded with a five-value repeating mask
		String[] encoded = { "", "" };
		String[] decoded = new String[2];
		for (int messageIndex = 0; messageIndex < encoded.length; messageIndex++) {
			char[] chars = encoded[messageIndex].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 16;
					break;
				case 2:
					mask = 62;
					break;
				case 3:
					mask = 97;
					break;
				default:
					mask = 82;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			decoded[messageIndex] = new String(chars).intern();
		}
		messages = decoded;
	}
}
