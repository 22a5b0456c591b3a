/*
 * Reads one system property inside a privileged action: the static block builds the property name
 * once by XORing each character with a five-value repeating key, and run returns that property's
 * value, or null when it is unset.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class PrivilegedPropertyQuery implements PrivilegedAction {

	final KinitOptions owner;

	private static final String propertyName;

	static {
		// XOR every character with a five-byte rolling key
		char[] chars = "".toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			// The key depends on the index modulo 5, so index 6 takes key 126 because 6 % 5 = 1.
			switch (i % 5) {
			case 0:
				key = 12;
				break;
			case 1:
				key = 126;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 122;
				break;
			default:
				key = 69;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		propertyName = new String(chars).intern();
	}

	PrivilegedPropertyQuery(KinitOptions parent) {
		owner = parent;
	}

	@Override
	public Object run() {
		return System.getProperty(propertyName);
	}

}
