package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KerberosDataInputStream extends BufferedInputStream {
	protected int version = 0x0503;

	private static Charset charset;

	private boolean bigEndian = true;

	private static final String[] messages;

	static {
		messages = new String[] {
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars("")),
				descramble(scrambledChars(""))
		};
		if (System.getProperty(descramble(scrambledChars(""))).equals(
				descramble(scrambledChars("")))) {
			String property;
			if (null != (property = System.getProperty(descramble(scrambledChars(""))))
					&& property.equalsIgnoreCase("")) {
				charset = Charset.forName(descramble(scrambledChars("")));
			} else {
				if (PlatformCheck.isEnabled()) {

					charset = Charset.forName(descramble(scrambledChars("")));

				} else {

					charset = Charset.forName(descramble(scrambledChars("")));
				}
			}
		} else if (PlatformCheck.isEnabled()) {
			charset = Charset.forName(descramble(scrambledChars("")));
		} else {
			charset = Charset.forName(descramble(scrambledChars("")));
		}
	}

	/**
	 * Constructor from an InputStream
	 * 
	 * @param data
	 *            the InputStream
	 */
	public KerberosDataInputStream(InputStream data) {
		super(data);
	}

	/**
	 * Read an <code>int</code> stored in the given number of bytes.
	 * 
	 * @param size
	 *            number of bytes to represent an int.
	 * @return the value as an int
	 * @exception java.io.IOException
	 */
	public int readSizedInt(int size) throws IOException {
		byte[] buffer = readFully(size);
		int value = 0;
		for (int i = 0; i < size; i++) {
			if (bigEndian)
				value |= (buffer[i] & 0x000000FF) << (size - i - 1) * 8;
			else
				value |= (buffer[i] & 0x000000FF) << i * 8;
		}

		return value;
	}

	public int readUnsignedShort() throws IOException {
		return readUInt16();
	}

	/**
	 * Read an integer (32 bits).
	 * 
	 * @returns the value as an int
	 * @exception java.io.IOException
	 */
	public int readInt() throws IOException {
		return readInt32();
	}

	/**
	 * Read the version.
	 * @exception IOException 
	 */
	public int readVersion() throws IOException {
		version = readUInt16();
		return version;
	}

	/**
	 * Read a one-word (32 bit) integer.
	 * @exception java.io.IOException
	 */
	protected int readInt32() throws IOException {
		byte[] result = readFully(4);
		return ((result[3] & 0x000000FF)) | ((result[2] & 0x000000FF) << 8)
				| ((result[1] & 0x000000FF) << 16)
				| ((result[0] & 0x000000FF) << 24);
	}

	/**
	 * Read one unsigned 16 bit integer.
	 * @return integer
	 * @exception IOException
	 */
	protected int readUInt16() throws IOException {
		byte[] buffer = readFully(2);
		return (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
	}

	/**
	 * Read exactly the given number of bytes.
	 * @exception EOFException if the stream ends first
	 */
	protected byte[] readFully(int length) throws IOException {
		byte[] buffer = readNBytes(length);
		if (buffer.length != length)
			throw new EOFException();
		return buffer;
	}

	/**
	 * Read a counted string of char.
	 * 
	 * @return the string value (represented as a String object)
	 * @exception java.io.IOException
	 */
	protected String readString() throws IOException {
		String str;
		byte[] data = readByteArray();
		if (data != null) {
			str = new String(data, charset);
			if (Krb5Debug.on(9)) {
				new Krb5Debug(
								messages[0]
										+ Thread.currentThread()
												.getName()
										+ messages[1])
						.out(9, messages[2] + str);
			}
		} else {
			return null;
		}
		return str;
	}

	/**
	 * Read a counted byte[].
	 * 
	 * @return the byte[]
	 * @exception java.io.IOException
	 */
	protected byte[] readByteArray() throws IOException {
		// Read the length of the array
		int count = readInt();
		if (count < 0)
			throw new IOException(messages[9] + count);
		if (count > available())
			throw new IOException(messages[5] + count);
		if (count > 0) {
			byte[] bytes = new byte[count];
			int result = read(bytes, 0, count);
			if (result != count)
				throw new IOException(messages[7] + count
						+ messages[4] + result
						+ messages[3]);

			if (Krb5Debug.on(9)) {
				new Krb5Debug(
								messages[10]
										+ Thread.currentThread()
												.getName()
										+ messages[8])
						.out(9, messages[6]
								+ (new HexDumpEncoder()).encodeBuffer(bytes));
			}
			return bytes;
		}
		return null;
	}

	// A single-character string gets an extra XOR before descrambling
	private static char[] scrambledChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x13);
		}
		return chars;
	}

	// XOR every character with a five-byte rolling key
	private static String descramble(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 13;
				break;
			case 1:
				key = 16;
				break;
			case 2:
				key = 89;
				break;
			case 3:
				key = 118;
				break;
			default:
				key = 19;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
