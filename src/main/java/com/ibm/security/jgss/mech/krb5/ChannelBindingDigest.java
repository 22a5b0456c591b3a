/*
 * Holds a GSS channel binding in a form that can be serialized and hashed for comparison. The
 * constructor turns the initiator and acceptor addresses into HostAddress values and copies the
 * application data. encode() lays these out as length-prefixed fields, computeDigest() hashes that
 * output and accepts only a 16-byte result, and matches() compares a peer's digest against it.
 * encode() must run before computeDigest(); matchesDigest() enforces that order itself and caches
 * both results in fields.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindingDigest extends ChannelBinding {

    /**
     * Output of the last encode() call; null until encode() runs, and computeDigest() refuses to
     * proceed while it is null.
     */
    private byte[] encodedBindings = null;

    /**
     * Cached hash of encodedBindings, set by computeDigest() and reused by matchesDigest() on
     * later calls.
     */
    private byte[] digest = null;

    HostAddress initiatorHost = null;

    HostAddress acceptorHost = null;

    byte[] applicationData = null;

    /**
     * Four zero bytes, written in place of any 4-byte type or length field whose value is absent.
     */
    static final byte[] nullAddress = {
        0, 0, 0, 0
    };

    private static Debug debug = new Debug();

    //I18N Support
    private static final String messages[];

    static {
        messages = initMessages();
    }

    ChannelBindingDigest(ChannelBinding channelbinding) {
        super(channelbinding.getInitiatorAddress(), channelbinding.getAcceptorAddress(), channelbinding.getApplicationData());
        InetAddress initiatorAddress = channelbinding.getInitiatorAddress();
        InetAddress acceptorAddress = channelbinding.getAcceptorAddress();
        byte[] appData = channelbinding.getApplicationData();
        if(initiatorAddress != null)
            initiatorHost = new HostAddress(initiatorAddress);
        if(acceptorAddress != null)
            acceptorHost = new HostAddress(acceptorAddress);
        // A private copy is kept so later changes to the caller's array cannot alter what encode()
        // produces.
        if(appData != null) {
            applicationData = new byte[appData.length];
            System.arraycopy(appData, 0, applicationData, 0, appData.length);
        }
    }

    byte[] encode() {
        // Each host section is a 4-byte address type, a 4-byte length and the address bytes. An
        // absent host becomes 8 zero bytes, and a host without address bytes becomes its type plus
        // 4 zero bytes. Application data follows as a 4-byte length and the bytes, or as 4 zero
        // bytes when absent. For a 4-byte initiator address, no acceptor and no data, the result
        // is 12 + 8 + 4 = 24 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if(initiatorHost != null) {
            byte[] typeBytes = GssToken.intToBytesOfSize(initiatorHost.addrType, 4);
            out.write(typeBytes, 0, typeBytes.length);
            if(initiatorHost.address != null) {
                byte[] lengthBytes = GssToken.intToBytesOfSize(initiatorHost.address.length, 4);
                out.write(lengthBytes, 0, lengthBytes.length);
                out.write(initiatorHost.address, 0, initiatorHost.address.length);
            } else {
                out.write(nullAddress, 0, nullAddress.length);
            }
        } else {
            out.write(nullAddress, 0, nullAddress.length);
            out.write(nullAddress, 0, nullAddress.length);
        }
        if(acceptorHost != null) {
            byte[] typeBytes = GssToken.intToBytesOfSize(acceptorHost.addrType, 4);
            out.write(typeBytes, 0, typeBytes.length);
            if(acceptorHost.address != null) {
                byte[] lengthBytes = GssToken.intToBytesOfSize(acceptorHost.address.length, 4);
                out.write(lengthBytes, 0, lengthBytes.length);
                out.write(acceptorHost.address, 0, acceptorHost.address.length);
            } else {
                out.write(nullAddress, 0, nullAddress.length);
            }
        } else {
            out.write(nullAddress, 0, nullAddress.length);
            out.write(nullAddress, 0, nullAddress.length);
        }
        if(applicationData != null) {
            byte[] lengthBytes = GssToken.intToBytesOfSize(applicationData.length, 4);
            out.write(lengthBytes, 0, lengthBytes.length);
            out.write(applicationData, 0, applicationData.length);
        } else {
            out.write(nullAddress, 0, nullAddress.length);
        }
        encodedBindings = out.toByteArray();
        debug.out(6, messages[0]);
        debug.out(6, encodedBindings);
        return encodedBindings;
    }

    byte[] computeDigest()
    throws GSSException {
        // Without encoded bytes there is nothing to hash, so callers must run encode() first.
        if(encodedBindings == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[5]);
        try {
            // The algorithm name comes from the message table. An exception from the lookup or
            // from hashing is reported as a FAILURE that carries that exception's text.
            MessageDigest messagedigest = MessageDigest.getInstance(messages[1]);
            messagedigest.update(encodedBindings);
            digest = messagedigest.digest();
            // Only a 16-byte result is accepted, and the cached digest is cleared before failing
            // so no wrong-sized value stays stored.
            if(digest.length != 16) {
                digest = null;
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new Integer[] {
                    new Integer(digest.length), new Integer(16)
                });
            }
            debug.out(6, messages[2]);
            debug.out(6, digest);
            return digest;
        }
        catch(GSSException gssexception) {
            // GSS errors raised inside the try are rethrown unchanged so the generic handler below
            // does not rewrap them.
            throw gssexception;
        }
        catch(Exception exception) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new String[] {
                exception.toString()
            });
            return null;
        }
    }

    static byte[] emptyDigest() {
        // Sixteen zero bytes, the same length computeDigest() requires of a real digest.
        byte[] zeros = new byte[16];
        for(int i = 0; i < zeros.length; i++)
            zeros[i] = 0;
        debug.out(6, messages[7]);
        return zeros;
    }

    private boolean matchesDigest(byte[] received)
    throws GSSException {
        // A missing received digest is treated as an error rather than as a mismatch.
        if(received == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6]);
        // Encoding and hashing are done on first use; after that, the cached fields are reused.
        if(encodedBindings == null)
            encode();
        if(digest == null)
            computeDigest();
        // Arrays.equals also returns false when the lengths differ, so a received value of the
        // wrong size simply fails to match.
        return Arrays.equals(digest, received);
    }

    protected static boolean matches(ChannelBindingDigest bindings, byte[] received)
    throws GSSException {
        // A null bindings object means no binding is checked, so any received value, even null, is
        // accepted.
        return bindings == null || bindings.matchesDigest(received);
    }

    @Override
    public boolean equals(Object obj) {
        // any failure, such as a plain ChannelBinding failing the cast, counts as unequal
        try {
            if(obj != null && (obj instanceof ChannelBinding)) {
                ChannelBindingDigest other = (ChannelBindingDigest)obj;
                // Arrays.equals treats two null arrays as equal, so two bindings without
                // application data pass this step.
                if(!Arrays.equals(applicationData, other.applicationData))
                    return false;
                // Hosts count as equal when both are null; if only one side has a host, the
                // objects differ.
                if(initiatorHost != null || other.initiatorHost != null) {
                    if(initiatorHost == null || !initiatorHost.equals(other.initiatorHost))
                        return false;
                }
                if(acceptorHost != null || other.acceptorHost != null) {
                    if(acceptorHost == null || !acceptorHost.equals(other.acceptorHost))
                        return false;
                }
                return true;
            } else {
                // Objects that are not channel bindings fall back to the superclass comparison.
                return super.equals(obj);
            }
        }
        catch(Exception exception) {
            return false;
        }
    }

    HostAddress getInitiatorHost() {
        return initiatorHost;
    }

    private static String[] initMessages() {
        String as[] = new String[8];
        as[0] = decode("");
        as[1] = decode("");
        as[2] = decode("");
        as[3] = decode("");
        as[4] = decode("");
        as[5] = decode("");
        as[6] = decode("");
        as[7] = decode("");
        return as;
    }

    // Message keys are stored XOR-obfuscated with a five-character key.
    private static String decode(String s) {
        // Each character is XORed with a key picked by its position modulo 5; position 7, for
        // example, uses 7 % 5 = 2 and so key 104. The result is interned, so equal strings share
        // one instance.
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length) {
            int key;
            switch(i % 5)
            {
            case 0: // '\0'
                key = 63;
                break;

            case 1: // '\001'
                key = 87;
                break;

            case 2: // '\002'
                key = 104;
                break;

            case 3: // '\003'
                key = 100;
                break;

            default:
                key = 108;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
            i++;
        }
        return (new String(ac)).intern();
    }

}
