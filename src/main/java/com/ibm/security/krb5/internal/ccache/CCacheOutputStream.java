/*
 * Serializes a principal and its credentials into the credentials cache file layout, choosing
 * field layouts by the version given at construction. The constructor writes the file header at
 * once, so a caller writes the principal next and then each credential in turn. Every counted
 * field goes through writeByteArray, which writes an int length and then the bytes.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.KerberosDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache in the file format that CCacheInputStream reads (versions 0x0501
 * to 0x0504): the version, then the principal, then the credentials.
 */
public class CCacheOutputStream extends KerberosDataOutputStream {

    /** Writes the version (and, for 0x0504, an empty header) to the stream. */
    public CCacheOutputStream(OutputStream out, int version) throws IOException {
        super(out, version);
        // Written first because the layout of every later field depends on the version.
        writeShort(version);
        if (version == 0x0504) {
            // header length 0: no tags
            writeShort(0);
        }
    }

    /**
     * Writes the name type (not for 0x0501), the component count (one higher for 0x0501),
     * the realm and the components.
     */
    public void writePrincipal(PrincipalName principal) throws IOException {
        String[] components = principal.getNameStrings();
        if (version != 0x0501) {
            writeInt(principal.getNameType());
        }
        // For 0x0501 a principal with two components writes 3 here.
        writeInt(version == 0x0501 ? components.length + 1 : components.length);
        String realm = principal.getRealmString();
        // A null realm writes a zero length in its place.
        if (realm == null) {
            writeInt(0);
        } else {
            writeString(realm);
        }
        for (int i = 0; i < components.length; i++) {
            writeString(components[i]);
        }
    }

    /**
     * Writes a credential: client, server, key, times, is-skey, flags, addresses,
     * authorization data, ticket and second ticket.
     */
    public void writeCredential(Credential credential) throws IOException, Asn1Exception {
        // The order of the steps below is the file layout; reordering any of them changes the
        // format.
        writePrincipal(credential.clientName);
        writePrincipal(credential.serverName);

        EncryptionKey key = credential.key;
        writeShort(key.getKeyType());
        if (version == 0x0503) {
            // version 0x0503 repeats the type
            writeShort(key.getKeyType());
        }
        writeByteArray(key.getBytes());

        writeTime(credential.authTime);
        writeTime(credential.startTime);
        writeTime(credential.endTime);
        writeTime(credential.renewTill);

        writeByte(credential.isEncInSKey ? 1 : 0);

        int flags = 0;
        if (credential.flags != null) {
            boolean[] bits = credential.flags.toBooleanArray();
            // Flag bit i goes to int bit 31 - i, so the first flag is the high bit: forwardable
            // (bit 1) alone gives 0x40000000; a null flags object writes 0.
            for (int i = 0; i < bits.length && i < 32; i++) {
                if (bits[i]) {
                    flags |= 1 << (31 - i);
                }
            }
        }
        writeInt(flags);

        // An absent address list and an empty one both write a count of 0.
        if (credential.clientAddresses == null) {
            writeInt(0);
        } else {
            HostAddress[] addresses = credential.clientAddresses.getAddresses();
            writeInt(addresses.length);
            for (int i = 0; i < addresses.length; i++) {
                // Each address is its type as a short followed by its counted bytes; authorization
                // entries below take the same shape.
                writeShort(addresses[i].addrType);
                writeByteArray(addresses[i].address);
            }
        }

        if (credential.authorizationData == null) {
            writeInt(0);
        } else {
            AuthorizationDataEntry[] entries = credential.authorizationData.getEntries();
            writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                writeShort(entries[i].adType);
                writeByteArray(entries[i].adData);
            }
        }

        writeTicket(credential.ticket);
        writeTicket(credential.secondTicket);
    }

    /** Writes a time in seconds, 0 when absent. */
    private void writeTime(KerberosTime time) throws IOException {
        // Milliseconds become whole seconds, truncated, so 1500 ms writes 1; null writes 0, the
        // same as time zero.
        writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
    }

    /** Writes a ticket's DER encoding counted, length 0 when absent. */
    private void writeTicket(Ticket ticket) throws IOException, Asn1Exception {
        // A missing ticket is written as just a zero length.
        writeByteArray(ticket == null ? null : ticket.asn1Encode());
    }

    /** Writes a counted byte[], length 0 when null. */
    private void writeByteArray(byte[] data) throws IOException {
        // Null and empty arrays both write length 0 and no bytes, so a reader cannot tell them
        // apart.
        if (data == null) {
            writeInt(0);
            return;
        }
        writeInt(data.length);
        if (data.length > 0) {
            write(data);
        }
    }
}
