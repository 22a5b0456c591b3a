/*
 * Wraps a Kerberos V5 AP-REQ, AP-REP or KRB-ERROR message in a GSS token whose body is a two-byte
 * message id followed by the message's ASN.1 encoding. Mode 1 tokens are built from a message or
 * from credentials and turned into bytes by encode. Mode 2 tokens hold raw bytes, and decode turns
 * them into a new mode 3 token that carries the parsed message. The state field records which
 * message a token holds, and each getter checks it before returning anything. buildChecksumData
 * writes the authenticator checksum data, parse reads the same layout back, and every failure is
 * reported through I18NException.throwGSSException using text from the messages table.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class KerberosV5Token extends GssToken {
	/**
	 * Type given to the Checksum that encode wraps in the authenticator.
	 */
	public static final int CHECKSUM_TYPE = 32771;
	/**
	 * Size of the fixed part of the checksum data: a 4-byte length field, a 16-byte digest and 4
	 * bytes of flags, so 4 + 16 + 4 = 24. parse rejects shorter arrays and stops after the flags
	 * when an array is exactly this long.
	 */
	public static final int MIN_TOKEN_LENGTH = 24;

	/**
	 * Value that buildChecksumData writes into the length field, and the only length that parse
	 * accepts.
	 */
	public static final int CHECKSUM_LENGTH = 16;

	// Message types
	static final byte ZERO_BYTE = 0;
	/**
	 * Two-byte prefixes that encode writes before the message and that decode compares on both
	 * bytes; they are filled in by the static block.
	 */
	public static final byte[] AP_REQ_ID;
	public static final byte[] AP_REP_ID;
	public static final byte[] KRB_ERROR_ID;

	// Each message id contains 2 bytes
	public static final int ID_LENGTH = 2;

	// State of the Kerberos V5 Token
	static final int STATE_NONE = 0;
	static final int STATE_REQ = 1;
	static final int STATE_REP = 2;
	static final int STATE_ERROR = 3;

	/**
	 * Which message the token holds. The message constructors set it, the raw-bytes constructor
	 * leaves it at STATE_NONE, and the getters check it before returning fields.
	 */
	private int state;
	private APRep apRep;
	private APReq apReq;
	private KRBError krbError;

	// Raw bytes containing the token
	private byte[] rawBytes;

	// Information used to encode an AP-REQ
	private APOptions apOptions;
	/**
	 * Sequence number that encode places in the authenticator.
	 */
	private int seqNumber;
	/**
	 * When this is null, buildChecksumData uses ChannelBindingDigest.emptyDigest in place of a
	 * computed digest.
	 */
	private ChannelBindingDigest channelBindings;
	/**
	 * Set only by parse, to the 16 digest bytes taken from the checksum data.
	 */
	private byte[] checksum;
	/**
	 * Written into the checksum data by buildChecksumData and read back from it by parse.
	 */
	private int contextFlags;
	/**
	 * When non-null, appended to the checksum data after an option field of 1 and a length field;
	 * parse sets it from that tail.
	 */
	private KRBCred krbCred;
	/**
	 * Set only when encode builds the AP-REQ from credentials, so getAuthenticator returns null
	 * for a token made from an existing APReq.
	 */
	private Authenticator authenticator;
	private EncryptionKey subkey;
	private Credentials credentials;

	// Information used to decode the token
	private byte[] tokenBytes;

	// Mode of this token: 1, 2 or 3.
	private int mode;
	/**
	 * Texts for the GSSException reports; each method picks its entry by a fixed index. The array
	 * is built once by the static block.
	 */
	private static final String[] messages;

	static {
		// Each message is stored XOR-masked with a repeating five-character key.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		// Each of the 31 slots is unmasked one character at a time. Character n is XORed with key
		// entry n % 5, so the key repeats every five characters, and the result is interned.
		String[] s = new String[31];
		for (int slot = 0; slot < s.length; slot++) {
			char[] chars = encoded[slot].toCharArray();
			int n = 0;
			while (n < chars.length) {
				char key;
				switch (n % 5) {
				case 0: {
					key = '\f';
					break;
				}
				case 1: {
					key = 'k';
					break;
				}
				case 2: {
					key = 'Q';
					break;
				}
				case 3: {
					key = '<';
					break;
				}
				default: {
					key = 'N';
					break;
				}
				}
				chars[n] = (char) (chars[n] ^ key);
				n++;
			}
			s[slot] = new String(chars).intern();
		}
		messages = s;
		AP_REQ_ID = new byte[] { 1, 0 };
		AP_REP_ID = new byte[] { 2, 0 };
		KRB_ERROR_ID = new byte[] { 3, 0 };
	}

	// Constructor for tokens that build an AP-REQ from credentials.
	KerberosV5Token(int m, APOptions apo, Credentials creds, int seqno, ChannelBindingDigest cbd, int flags,
			KRBCred cred, EncryptionKey key) throws GSSException {
		// Every field is reset before the mode check. Each constructor repeats this, with its own
		// message index for an out-of-range mode.
		this.state = STATE_NONE;
		this.apRep = null;
		this.apReq = null;
		this.krbError = null;
		this.rawBytes = null;
		this.seqNumber = 0;
		this.channelBindings = null;
		this.checksum = null;
		this.contextFlags = 0;
		this.krbCred = null;
		this.authenticator = null;
		this.credentials = null;
		this.tokenBytes = null;
		this.subkey = null;
		if (m != 1 && m != 2 && m != 3) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12], new Integer[] { new Integer(m) });
		} else {
			this.mode = m;
		}
		// Leaves apReq null, so encode builds the AP-REQ later from the inputs stored below.
		this.state = STATE_REQ;
		this.apOptions = apo;
		this.credentials = creds;
		this.seqNumber = seqno;
		this.channelBindings = cbd;
		this.contextFlags = flags;
		this.krbCred = cred;
		this.subkey = key;
	}

	// Constructor for tokens with AP-REQ message in them.
	KerberosV5Token(int m, APReq areq) throws GSSException {
		this.state = STATE_NONE;
		this.apRep = null;
		this.apReq = null;
		this.krbError = null;
		this.rawBytes = null;
		this.seqNumber = 0;
		this.channelBindings = null;
		this.checksum = null;
		this.contextFlags = 0;
		this.krbCred = null;
		this.authenticator = null;
		this.credentials = null;
		this.tokenBytes = null;
		this.subkey = null;
		if (m != 1 && m != 2 && m != 3) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5], new Integer[] { new Integer(m) });
		} else {
			this.mode = m;
		}
		// Stored as given; encode encodes it directly, without building an authenticator.
		this.apReq = areq;
		this.state = STATE_REQ;
	}

	// Constructor for tokens with AP-REP message in them.
	KerberosV5Token(int m, APRep arep) throws GSSException {
		this.state = STATE_NONE;
		this.apRep = null;
		this.apReq = null;
		this.krbError = null;
		this.rawBytes = null;
		this.seqNumber = 0;
		this.channelBindings = null;
		this.checksum = null;
		this.contextFlags = 0;
		this.krbCred = null;
		this.authenticator = null;
		this.credentials = null;
		this.tokenBytes = null;
		this.subkey = null;
		if (m != 1 && m != 2 && m != 3) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[30], new Integer[] { new Integer(m) });
		} else {
			this.mode = m;
		}
		this.apRep = arep;
		this.state = STATE_REP;
	}

	// Constructor for tokens with KRB-ERROR message in them.
	KerberosV5Token(int m, KRBError error) throws GSSException {
		this.state = STATE_NONE;
		this.apRep = null;
		this.apReq = null;
		this.krbError = null;
		this.rawBytes = null;
		this.seqNumber = 0;
		this.channelBindings = null;
		this.checksum = null;
		this.contextFlags = 0;
		this.krbCred = null;
		this.authenticator = null;
		this.credentials = null;
		this.tokenBytes = null;
		this.subkey = null;
		if (m != 1 && m != 2 && m != 3) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11], new Integer[] { new Integer(m) });
		} else {
			this.mode = m;
		}
		this.krbError = error;
		this.state = STATE_ERROR;
	}

	// Constructor for tokens given as raw bytes.
	KerberosV5Token(int m, byte[] mb, int offset, int len) throws GSSException {
		this.state = STATE_NONE;
		this.apRep = null;
		this.apReq = null;
		this.krbError = null;
		this.rawBytes = null;
		this.seqNumber = 0;
		this.channelBindings = null;
		this.checksum = null;
		this.contextFlags = 0;
		this.krbCred = null;
		this.authenticator = null;
		this.credentials = null;
		this.tokenBytes = null;
		this.subkey = null;
		if (m != 1 && m != 2 && m != 3) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new Integer[] { new Integer(m) });
		} else {
			this.mode = m;
		}
		// rawBytes keeps the caller's array itself. Only the len bytes starting at offset are
		// copied into tokenBytes, which is what decode reads, and state stays STATE_NONE.
		this.rawBytes = mb;
		System.arraycopy(this.rawBytes, offset, this.tokenBytes = new byte[len], 0, len);
	}

	// This method encodes the tokens.
	@Override
	byte[] encode() throws GSSException {
		// Encoding is only allowed for mode 1 tokens.
		if (this.mode != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16], new Integer[] { new Integer(this.mode) });
		}
		try {
			byte[] messageId = null;
			byte[] data = null;
			if (this.state == STATE_REQ) {
				messageId = KerberosV5Token.AP_REQ_ID;
				// An APReq that already exists, whether from a constructor or from an earlier
				// encode, is encoded as it is, so calling encode again does not create a new
				// authenticator.
				if (this.apReq != null) {
					data = this.apReq.asn1Encode();
				} else {
					byte[] buildChecksumData = this.buildChecksumData();
					KerberosTime ctime = new KerberosTime(true);
					Realm realm = this.credentials.getClient().getRealm();
					// The realm is taken from the client first, then from the configured default
					// realm, then from the server. Errors while reading the configuration are
					// ignored so that the server realm can still be tried.
					if (realm == null) {
						try {
							realm = new Realm(Config.getInstance().getDefaultRealm());
						} catch (RealmException ex) {
						} catch (KrbException ex) {
						}
						if (realm == null) {
							realm = this.credentials.getServer().getRealm();
						}
					}
					// The authenticator carries a checksum over the buildChecksumData bytes, the
					// current time with microseconds, the optional subkey and the sequence number.
					this.authenticator = new Authenticator(realm, this.credentials.getClient(),
							new Checksum(buildChecksumData, KerberosV5Token.CHECKSUM_TYPE), ctime.getMicroSeconds(),
							ctime, this.subkey, new Integer(this.seqNumber), null);
					// The authenticator's ASN.1 bytes are encrypted under the ticket's session key
					// with key usage KD_AP_REQ_AUTH.
					EncryptionKey sessionKey = this.credentials.getSessionKey();
					byte[] asn1Encode = this.authenticator.asn1Encode();
					EncryptedData encryptedData;
					if (!EncryptedData.isDesEncType(sessionKey.getEType())) {
						encryptedData = new EncryptedData(sessionKey, asn1Encode, Des3EType.KD_AP_REQ_AUTH);
					} else {
						encryptedData = new EncryptedData(sessionKey, asn1Encode, Des3EType.KD_AP_REQ_AUTH);
					}
					// Kept so that later encode calls and getApReq return this same APReq.
					this.apReq = new APReq(this.apOptions, this.credentials.getTicket(), encryptedData);
					data = this.apReq.asn1Encode();
				}
			} else if (this.state == STATE_REP && this.apRep != null) {
				messageId = KerberosV5Token.AP_REP_ID;
				data = this.apRep.asn1Encode();
			} else if (this.state == STATE_ERROR && this.krbError != null) {
				messageId = KerberosV5Token.KRB_ERROR_ID;
				data = this.krbError.asn1Encode();
			} else {
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new Integer[] { new Integer(this.state) });
			}
			// The output is the id followed by the message. For example, a 90-byte AP-REP body
			// gives a 92-byte token that starts 2, 0.
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byteArrayOutputStream.write(messageId, 0, ID_LENGTH);
			byteArrayOutputStream.write(data, 0, data.length);
			return byteArrayOutputStream.toByteArray();
		} catch (KrbException ex) {
			I18NException.throwGSSException(GSSException.FAILURE, ex.returnCode(), messages[14],
					new String[] { ex.toString() });
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17], new String[] { e.toString() });
		}
		return null;
	}

	// This method decodes the tokens.
	@Override
	GssToken decode() throws GSSException {
		// Decoding is only allowed for mode 2 tokens, the ones built from raw bytes.
		if (this.mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[] { new Integer(this.mode) });
		}
		try {
			// The first two bytes are the id and the rest is the message. A token shorter than
			// ID_LENGTH makes these copies throw, and the last catch reports that as FAILURE.
			final byte[] messageId = new byte[ID_LENGTH];
			System.arraycopy(this.tokenBytes, 0, messageId, 0, ID_LENGTH);
			final byte[] message = new byte[this.tokenBytes.length - ID_LENGTH];
			System.arraycopy(this.tokenBytes, ID_LENGTH, message, 0, message.length);
			if (Arrays.equals(messageId, KerberosV5Token.AP_REQ_ID)) {
				// Each match returns a new mode 3 token that carries the parsed message; this
				// token itself is not changed.
				return new KerberosV5Token(3, new APReq(message));
			}
			if (Arrays.equals(messageId, KerberosV5Token.AP_REP_ID)) {
				return new KerberosV5Token(3, new APRep(message));
			}
			if (Arrays.equals(messageId, KerberosV5Token.KRB_ERROR_ID)) {
				return new KerberosV5Token(3, new KRBError(message));
			}
			// For an unknown id, reports DEFECTIVE_TOKEN with both bytes joined as decimal text.
			// For example, {4, 0} gives "40".
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[7],
					new String[] { Byte.toString(messageId[0]) + Byte.toString(messageId[1]) });
		} catch (KrbException ex) {
			I18NException.throwGSSException(GSSException.FAILURE, ex.returnCode(), messages[8],
					new String[] { ex.toString() });
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9], new String[] { e.toString() });
		}
		return null;
	}

	// This method gets the state of the token.
	int getState() {
		return this.state;
	}

	// This method gets the AP-REP in the token.
	APRep getApRep() throws GSSException {
		// Each message getter returns its field only in the matching state and otherwise reports
		// UNAVAILABLE with the current state.
		if (this.state == STATE_REP) {
			return this.apRep;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[10], new Integer[] { new Integer(this.state) });
		return null;
	}

	// This method gets the AP-REQ in the token.
	APReq getApReq() throws GSSException {
		if (this.state == STATE_REQ) {
			return this.apReq;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[29], new Integer[] { new Integer(this.state) });
		return null;
	}

	// This method gets the KRB-ERROR in the token.
	KRBError getKrbError() throws GSSException {
		if (this.state == STATE_ERROR) {
			return this.krbError;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[0], new Integer[] { new Integer(this.state) });
		return null;
	}

	// This method always throws a GSSException.
	byte[] getUnsupported() throws GSSException {
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2], new String[] { messages[1] });
		return null;
	}

	// This method builds the checksum data for the authenticator.
	private byte[] buildChecksumData() throws GSSException {
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The layout is the length value 16, then the channel-binding digest, then 4 bytes of
			// context flags, which is 24 bytes when there are no credentials.
			byte[] lengthBytes = intToBytesOfSize(CHECKSUM_LENGTH, 4);
			byte[] digest;
			byteArrayOutputStream.write(lengthBytes, 0, lengthBytes.length);
			if (this.channelBindings == null) {
				digest = ChannelBindingDigest.emptyDigest();
			} else {
				// encode is called on the bindings before their digest is taken.
				this.channelBindings.encode();
				digest = this.channelBindings.computeDigest();
			}
			byteArrayOutputStream.write(digest, 0, digest.length);
			final byte[] flagBytes = intToBytesOfSize(this.contextFlags, 4);
			byteArrayOutputStream.write(flagBytes, 0, flagBytes.length);
			// With credentials, the data continues with a 2-byte option value of 1, a 2-byte
			// length and the ASN.1 KRB-CRED. For example, a 100-byte KRB-CRED gives 24 + 2 + 2 +
			// 100 = 128 bytes.
			if (this.krbCred != null) {
				final byte[] optionBytes = intToBytesOfSize(1, 2);
				byteArrayOutputStream.write(optionBytes, 0, optionBytes.length);
				final byte[] asn1Encode = this.krbCred.asn1Encode();
				final byte[] credLengthBytes = intToBytesOfSize(asn1Encode.length, 2);
				byteArrayOutputStream.write(credLengthBytes, 0, 2);
				byteArrayOutputStream.write(asn1Encode, 0, asn1Encode.length);
			}
			return byteArrayOutputStream.toByteArray();
		} catch (KrbException ex) {
			I18NException.throwGSSException(GSSException.FAILURE, ex.returnCode(), messages[19],
					new String[] { ex.toString() });
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new String[] { e.toString() });
		}
		return null;
	}

	// This method parses checksum data.
	void parse(byte[] array) throws GSSException {
		try {
			// Reverses the buildChecksumData layout, filling checksum, contextFlags and, if
			// present, krbCred. Fields set before a later check fails stay set.
			if (array.length < MIN_TOKEN_LENGTH) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[26],
						new Integer[] { new Integer(array.length), new Integer(MIN_TOKEN_LENGTH) });
			}
			int n = 0;
			// The length field must equal 16; any other value is reported as DEFECTIVE_TOKEN.
			int checksumLength = bytesToIntOfSize(array, 4);
			if (checksumLength != KerberosV5Token.CHECKSUM_LENGTH) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, KerberosV5Token.messages[22] + checksumLength
						+ KerberosV5Token.messages[25] + KerberosV5Token.CHECKSUM_LENGTH);
			}
			n += 4;
			this.checksum = new byte[checksumLength];
			System.arraycopy(array, n, this.checksum, 0, this.checksum.length);
			n += this.checksum.length;
			byte[] flagBytes = new byte[4];
			System.arraycopy(array, n, flagBytes, 0, flagBytes.length);
			this.contextFlags = bytesToIntOfSize(flagBytes, 4);
			n += 4;
			// Exactly 24 bytes means no forwarded credentials, so krbCred stays null.
			if (array.length == MIN_TOKEN_LENGTH) {
				return;
			}
			// Arrays of 25 to 27 bytes are rejected, because the option and length fields need
			// four more bytes.
			if (array.length < 28) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[27],
						new Integer[] { new Integer(array.length), new Integer(28) });
			}
			// Skips the two-byte option field without checking its value.
			n += 2;
			final byte[] credLengthBytes = new byte[2];
			System.arraycopy(array, n, credLengthBytes, 0, credLengthBytes.length);
			int credLength = bytesToIntOfSize(credLengthBytes, 2);
			n += 2;
			// The stored length must equal the bytes left after the 24 fixed bytes and the 4 bytes
			// of option and length. For example, a 128-byte array needs a length of 100.
			if (credLength != array.length - 24 - 4) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[21],
						new Integer[] { new Integer(credLength), new Integer(array.length - 24 - 4) });
			}
			final byte[] credBytes = new byte[credLength];
			System.arraycopy(array, n, credBytes, 0, credBytes.length);
			// A KrbException raised while parsing these bytes is reported as FAILURE with its
			// return code.
			this.krbCred = new KRBCred(credBytes);
		} catch (KrbException ex) {
			I18NException.throwGSSException(GSSException.FAILURE, ex.returnCode(), messages[23],
					new String[] { ex.toString() });
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[24], new String[] { e.toString() });
		}
	}

	// This method gets the authenticator for the token.
	Authenticator getAuthenticator() throws GSSException {
		// Checks only the state, not the mode, so a mode 1 AP-REQ token can return the
		// authenticator that encode built.
		if (this.state != STATE_REQ) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[13], new Integer[] { new Integer(this.state) });
		}
		return this.authenticator;
	}

	// This method gets the context flags for the token.
	int getContextFlags() throws GSSException {
		// The values filled by parse can only be read from a mode 3 token in STATE_REQ, which is
		// what decode returns for an AP-REQ.
		if (this.state != STATE_REQ || this.mode != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[20],
					new Integer[] { new Integer(this.state), new Integer(this.mode) });
		}
		return this.contextFlags;
	}

	// This method gets the KRB-CRED for the token.
	KRBCred getKrbCred() throws GSSException {
		if (this.state != STATE_REQ || this.mode != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[3],
					new Integer[] { new Integer(this.state), new Integer(this.mode) });
		}
		return this.krbCred;
	}

	// This method gets the checksum for the token.
	byte[] getChecksum() throws GSSException {
		// Returns the array itself rather than a copy, and returns null if parse has not run.
		if (this.state != STATE_REQ || this.mode != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[28],
					new Integer[] { new Integer(this.state), new Integer(this.mode) });
		}
		return this.checksum;
	}
}
