/*
 * Fetches one system property as a privileged action: the static block builds the property name
 * once by XORing each character with a rotating key, and run returns that property's value, or
 * null when it is unset.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class PrivilegedPropertyFetch implements PrivilegedAction {

	final KinitOptions owner;

	private static final String propertyName;

	static {
		// XOR every character with a five-byte rolling key
		char[] chars = "".toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			// The key repeats every five characters, so index 7 takes key 103 because 7 % 5 = 2.
			switch (i % 5) {
			case 0:
				key = 26;
				break;
			case 1:
				key = 26;
				break;
			case 2:
				key = 103;
				break;
			case 3:
				key = 46;
				break;
			default:
				key = 8;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		propertyName = new String(chars).intern();
	}

	PrivilegedPropertyFetch(KinitOptions parent) {
		owner = parent;
	}

	@Override
	public Object run() {
		return System.getProperty(propertyName);
	}
	
}
