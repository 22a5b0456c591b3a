package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KerberosDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class CCacheInputStream extends KerberosDataInputStream implements CCacheReadable {

	/**
	 * <code>CCacheInputStream</code> is a wrapper of
	 * <code>InputStream</code> and is useful for reading
	 * Kerberos V5 credentials cache data from a binary stream.
	 */
	/**
	 * Constructs a <code>CCacheInputStream</code> from
	 * a <code>InputStream</code>.
	 * @param is the input stream.
	 */
	public CCacheInputStream(InputStream is) {
		super(is);
	}

	/**
	 * Reads only the configuration header information from the
	 * credentials cache.
	 * @return a <code>ConfigHeader</code>
	 * @exception  IOException I/O exception.
	 */
	public ConfigHeader readConfigHeader()
			throws IOException {
		char[] buffer = new char[1024];
		int tagsnlen = -1;
		int tag = -1;
		int taglen = -1;
		Integer timeOffsetSeconds = null;
		Integer timeOffsetMicroseconds = null;
		tagsnlen = readSizedInt(2);
		if (tagsnlen < 0) {
			I18NException.throwIOException(strings[18]);
		}
		if (tagsnlen > buffer.length) {
			I18NException.throwIOException(strings[17]);
		}
		while(tagsnlen > 0) {
			tag = readSizedInt(2);
			taglen = readSizedInt(2);
			switch (tag) {
			case 1 :
				timeOffsetSeconds = new Integer(readSizedInt(4));
				timeOffsetMicroseconds = new Integer(readSizedInt(4));
				break;
			default :
			}
			tagsnlen -= taglen + 4;
		}
		return new ConfigHeader(tagsnlen,tag,timeOffsetSeconds,timeOffsetMicroseconds);
	}

	/**
	 * Reads a PrincipalName from the credentials cache.
	 * @exception  IOException I/O exception.
	 */
	public PrincipalName readPrincipal()
			throws IOException, RealmException {
		int nameType = 0;
		if (version != 0x0501) {
			nameType = readInt();
		}
		int numComponents = readInt();
		if (version == 0x0501) {
			// version 0x0501 stores the count one higher
			numComponents --;
		}
		if (numComponents < 0) {
			I18NException.throwIOException(strings[39],
							new Integer[] {new Integer(numComponents)});
		}
		String realm = readString();
		if (Krb5Debug.on(3)) {
			Krb5Debug debug = new Krb5Debug(
					strings[37] +
					Thread.currentThread().getName() +
					strings[38]
					);
			debug.out(3, strings[35] + realm);
		}
		String[] nameComponents = new String[numComponents];
		for (int i=0; i<numComponents; i++) {
			nameComponents[i] = readString();
		}
		PrincipalName pn = new PrincipalName(nameComponents, nameType);
		if (realm != null) {
			pn.setRealm(realm);
		}
		if (Krb5Debug.on(3)) {
			Krb5Debug debug = new Krb5Debug(
					strings[34] +
					Thread.currentThread().getName() +
					strings[33]
					);
			debug.out(3, strings[36] + pn);
		}
		return pn;
	}

	/**
	 * Reads times from the credentials cache.
	 * @return an array of four times in milliseconds.
	 * @exception  IOException I/O exception.
	 */
	long[] readTimes()
			throws IOException {
		long[] times = new long[4];
		for (int i=0; i<times.length; i++) {
			times[i] = readInt() * (long)1000;
		}
		return times;
	}

	/**
	 * Reads a <code>EncryptionKey</code> from the credentials cache.
	 * @exception  IOException I/O exception.
	 */
	EncryptionKey readEncryptionKey() throws IOException {
		int keyType = readUnsignedShort();
		// version 0x0503 has an extra field that is skipped
		if (version == 0x0503) {
			readUnsignedShort();
		}
		byte[] keyBytes = readByteArray();
		return new EncryptionKey(keyType, keyBytes);
	}

	/**
	 * Reads a <code>HostAddresses</code> from the credentials cache.
	 * @exception  IOException I/O exception.
	 * @exception  KrbApErrException Kerberos AP Error Exception.
	 */
	HostAddresses readHostAddresses()
			throws IOException, KrbApErrException {
		HostAddress[] addresses;
		int length = readInt();
		if (length == 0) {
			return null;
		}
		if (length > 0) {
			addresses = new HostAddress[length];
			for (int i=0; i<addresses.length; i++) {
				int addrType = readUnsignedShort();
				byte[] addrBytes = readByteArray();
				addresses[i] = new HostAddress(addrType, addrBytes);
			}
			return new HostAddresses(addresses);
		} else {
			I18NException.throwIOException(strings[16],
							new Integer[] {new Integer(length)});
		}
		return null;
	}

	/**
	 * Reads an <code>AuthorizationData</code> from the credentials cache.
	 * @exception  IOException I/O exception.
	 */
	AuthorizationData readAuthorizationData()
			throws IOException {
		AuthorizationDataEntry[] authDataEntries;
		int length = readInt();
		if (length == 0) {
			return null;
		}
		if (length > 0) {
			authDataEntries = new AuthorizationDataEntry[length];
			for (int i=0; i<authDataEntries.length; i++) {
				int adType = readUnsignedShort();
				byte[] adData = readByteArray();
				authDataEntries[i] = new AuthorizationDataEntry(adType, adData);
			}
			return new AuthorizationData(authDataEntries);
		} else {
			I18NException.throwIOException(strings[15],
							new Integer[] {new Integer(length)});
		}
		return null;
	}

	/**
	 * Reads data from the credentials cache, such as ticket and second_ticket.
	 * @exception  IOException I/O exception.
	 */
	byte[] readData() throws IOException {
		int length = readSizedInt(4);
		if (length == 0) {
			return null;
		}
		if (length < 0) {
			I18NException.throwIOException(strings[18]);
		}
		return readFully(length);
	}

	/**
	 * Checks whether the given string is a valid kerberos realm.
	 * @return true iff the string is a valid kerberos realm.
	 */
	boolean isValidRealm(String r) {
		try {
			Realm realm = new Realm(r);
		} catch (Exception e) {
			return false;
		}
		StringTokenizer t =
			new StringTokenizer(r, "");
		while(t.hasMoreTokens()) {
			String word = t.nextToken();
			for (int i=0; i<word.length(); i++) {
				if (word.charAt(i) >= 141) {
					return false;
				}
			}
		}
		return true;
	}

	boolean readBoolean()
				throws IOException {
		if (read() == 0)
			return false;
		return true;
	}

	/**
	 * Reads ticket flags from the credentials cache.
	 * @exception  IOException I/O exception.
	 * @return a boolean array representing the ticket flag bits.
	 */
	boolean[] readTicketFlags() throws IOException {
		boolean[] ticketflags = new boolean[12];
        int flags = readInt();
        if ((flags & 0x40000000) == 0x40000000)
			ticketflags[1] = true;
        if ((flags & 0x20000000) == 0x20000000)
			ticketflags[2] = true;
        if ((flags & 0x10000000) == 0x10000000)
			ticketflags[3] = true;
        if ((flags & 0x8000000) == 0x8000000)
			ticketflags[4] = true;
        if ((flags & 0x4000000) == 0x4000000)
			ticketflags[5] = true;
        if ((flags & 0x2000000) == 0x2000000)
			ticketflags[6] = true;
        if ((flags & 0x1000000) == 0x1000000)
			ticketflags[7] = true;
        if ((flags & 0x800000) == 0x800000)
			ticketflags[8] = true;
        if ((flags & 0x400000) == 0x400000)
			ticketflags[9] = true;
        if ((flags & 0x200000) == 0x200000)
			ticketflags[10] = true;
        if ((flags & 0x100000) == 0x100000)
			ticketflags[11] = true;
		if (Krb5Debug.on(3)) {
			Krb5Debug debug = new Krb5Debug(
					strings[22] +
					Thread.currentThread().getName() +
					strings[28]
					);
			String ret = strings[19];
			if (ticketflags[1]) {
				ret = ret + strings[25];
			}
			if (ticketflags[2]) {
				ret = ret + strings[31];
			}
			if (ticketflags[3]) {
				ret = ret + strings[27];
			}
			if (ticketflags[4]) {
				ret = ret + strings[23];
			}
			if (ticketflags[5]) {
				ret = ret + strings[26];
			}
			if (ticketflags[6]) {
				ret = ret + strings[30];
			}
			if (ticketflags[7]) {
				ret = ret + strings[21];
			}
			if (ticketflags[8]) {
				ret = ret + strings[32];
			}
			if (ticketflags[9]) {
				ret = ret + strings[24];
			}
			if (ticketflags[10]) {
				ret = ret + strings[20];
			}
			if (ticketflags[11]) {
				ret = ret + strings[29];
			}
			debug.out(3, ret);
		}
		return ticketflags;
	}

	/**
	 * Reads a <code>Credential</code> from the credentials cache.
	 * @return a <code>Credential</code>
	 * @exception  IOException I/O exception.
	 * @exception KrbApErrException
	 * @exception Asn1Exception
	 * @see Credential
	 */
	Credential readCredential()
		throws IOException, RealmException, KrbApErrException,
						Asn1Exception {
	    PrincipalName client = null;
	    try {
			client = readPrincipal();
		} catch (Exception e) {
			// just let it go, we'll respond below
		}
		if (Krb5Debug.on(3)) {
			Krb5Debug debug = new Krb5Debug(
						strings[3] +
						Thread.currentThread().getName() +
						strings[14]
						);
			debug.out(3, strings[1] + client);
		}
		PrincipalName server = null;
		try {
			server = readPrincipal();
		} catch (Exception e) {
			// just let it go, we'll respond below
		}
		if (Krb5Debug.on(3)) {
			Krb5Debug debug = new Krb5Debug(
						strings[0] +
						Thread.currentThread().getName() +
						strings[9]
						);
			debug.out(3, strings[6] + server);
		}
		EncryptionKey key = readEncryptionKey();
		if (Krb5Debug.on(3)) {
			Krb5Debug debug = new Krb5Debug(
					strings[2] +
					Thread.currentThread().getName() +
					strings[5]
					);
			debug.out(3, strings[13] + key.getEType());
		}
		long[] times = readTimes();
		KerberosTime authtime = new KerberosTime(times[0]);
		KerberosTime endtime = new KerberosTime(times[2]);
		KerberosTime renewTill = new KerberosTime(times[3]);
		KerberosTime starttime = new KerberosTime(times[1]);
		if (Krb5Debug.on(3)) {
			Krb5Debug debug = new Krb5Debug(
					strings[8] +
					Thread.currentThread().getName() +
					strings[4]
					);
			debug.out(3, strings[11] + authtime.toDate().toString());
			debug.out(3, strings[7] + endtime.toDate().toString());
			debug.out(3, strings[12] + renewTill.toDate().toString());
			debug.out(3, strings[10] + starttime.toDate().toString());
		}
		boolean is_skey = readBoolean();
		boolean[] ticketflags = readTicketFlags();
		TicketFlags flags = new TicketFlags(ticketflags);
		HostAddresses caddr = readHostAddresses();
		AuthorizationData authorizationData = readAuthorizationData();
		byte[] ticket = readData();
		byte[] second_ticket = readData();
		try {
			return client == null ||
						server == null
					? null
					: new Credential(client,
								server,
								key,
								authtime,
								endtime,
								renewTill,
								starttime,
								is_skey,
								flags,
								caddr,
								authorizationData,
								ticket != null
									? new Ticket(ticket)
									: null,
								second_ticket != null
									? new Ticket(second_ticket)
									: null
								);
		} catch (Exception e) {
			return null;
		}
	}

	private static final String[] strings;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		String[] strArray = new String[40];
		for (int strIndex = 0; strIndex < strArray.length; strIndex++) {
			strArray[strIndex] = decode(encoded[strIndex]);
		}
		strings = strArray;
	}

	private static String decode(String string) {
		char[] chs = string.toCharArray();
		int chsIndex = 0;
		// each character is masked in turn; an empty string stays empty
		while (chsIndex < chs.length) {
			int mask;
			switch (chsIndex % 5) {
			case 0:
				mask = 51;
				break;
			case 1:
				mask = 80;
				break;
			case 2:
				mask = 50;
				break;
			case 3:
				mask = 85;
				break;
			default:
				mask = 127;
				break;
			}
			chs[chsIndex] = (char) (chs[chsIndex] ^ mask);
			chsIndex++;
		}
		return new String(chs).intern();
	}
}
