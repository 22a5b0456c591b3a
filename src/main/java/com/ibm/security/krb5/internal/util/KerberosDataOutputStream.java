package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KerberosDataOutputStream extends BufferedOutputStream {
    private static Charset charset;

	protected int version = 0x0503;

    static {
                if (System.getProperty(descramble(scrambledChars(""))).equals(
                		descramble(scrambledChars("")))) {
                	String property;
                	if ((null != (property = System.getProperty(descramble(scrambledChars(""))))) && property.equalsIgnoreCase("")) {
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
	 * Allocates a new KerberosDataOutputStream and saves its argument, the
	 * output stream <b>out</b>, for later uses.
	 * 
	 */

	public KerberosDataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Allocates a new KerberosDataOutputStream and saves its argument, the
	 * output stream <b>out</b>, for later uses. This method also stores the
	 * given version number.
	 * 
	 */
	public KerberosDataOutputStream(OutputStream out, int version) {
		super(out);
		this.version = version;
	}

	public void writeInt(int x) throws IOException {
		writeInt32(x);
	}

	public void writeShort(int i) throws IOException {
		writeUInt16(i);
	}

	public void writeByte(int x) throws IOException {
		x = x & 0xFF;
		write(x);
	}

	protected void writeInt32(int x) throws IOException {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) ((x >>> 24) & 0xFF);
		bytes[1] = (byte) ((x >>> 16) & 0xFF);
		bytes[2] = (byte) ((x >>> 8) & 0xFF);
		bytes[3] = (byte) (x & 0xFF);
		write(bytes, 0, 4);
	}

	protected void writeUInt16(int i) throws IOException {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((i & 0xFF00) >>> 8 & 0xFF);
		bytes[1] = (byte) (i & 0x00FF);
		write(bytes, 0, 2);
	}

	/**
	 * Write a counted string of char.
	 * 
	 * @param s
	 *            the String value.
	 * @exception java.io.IOException
	 */
	protected void writeString(String s) throws IOException {
		if (s == null)
			return;
		byte[] data = s.getBytes(charset);
		writeInt(data.length);
		if (data.length > 0)
			write(data); // Write the data
	}

	// A single-character string gets an extra XOR before descrambling
	private static char[] scrambledChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x33);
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
				key = 105;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 88;
				break;
			case 3:
				key = 119;
				break;
			default:
				key = 51;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
	
}
