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

    private byte[] encodedBindings = null;

    private byte[] digest = null;

    HostAddress initiatorHost = null;

    HostAddress acceptorHost = null;

    byte[] applicationData = null;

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
        byte abyte0[] = channelbinding.getApplicationData();
        if(initiatorAddress != null)
            initiatorHost = new HostAddress(initiatorAddress);
        if(acceptorAddress != null)
            acceptorHost = new HostAddress(acceptorAddress);
        if(abyte0 != null) {
            applicationData = new byte[abyte0.length];
            System.arraycopy(abyte0, 0, applicationData, 0, abyte0.length);
        }
    }

    byte[] encode() {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        if(initiatorHost != null) {
            byte abyte0[] = GssToken.intToBytesOfSize(initiatorHost.addrType, 4);
            bytearrayoutputstream.write(abyte0, 0, abyte0.length);
            if(initiatorHost.address != null) {
                byte abyte1[] = GssToken.intToBytesOfSize(initiatorHost.address.length, 4);
                bytearrayoutputstream.write(abyte1, 0, abyte1.length);
                bytearrayoutputstream.write(initiatorHost.address, 0, initiatorHost.address.length);
            } else {
                bytearrayoutputstream.write(nullAddress, 0, nullAddress.length);
            }
        } else {
            bytearrayoutputstream.write(nullAddress, 0, nullAddress.length);
            bytearrayoutputstream.write(nullAddress, 0, nullAddress.length);
        }
        if(acceptorHost != null) {
            byte abyte2[] = GssToken.intToBytesOfSize(acceptorHost.addrType, 4);
            bytearrayoutputstream.write(abyte2, 0, abyte2.length);
            if(acceptorHost.address != null) {
                byte abyte3[] = GssToken.intToBytesOfSize(acceptorHost.address.length, 4);
                bytearrayoutputstream.write(abyte3, 0, abyte3.length);
                bytearrayoutputstream.write(acceptorHost.address, 0, acceptorHost.address.length);
            } else {
                bytearrayoutputstream.write(nullAddress, 0, nullAddress.length);
            }
        } else {
            bytearrayoutputstream.write(nullAddress, 0, nullAddress.length);
            bytearrayoutputstream.write(nullAddress, 0, nullAddress.length);
        }
        if(applicationData != null) {
            byte abyte4[] = GssToken.intToBytesOfSize(applicationData.length, 4);
            bytearrayoutputstream.write(abyte4, 0, abyte4.length);
            bytearrayoutputstream.write(applicationData, 0, applicationData.length);
        } else {
            bytearrayoutputstream.write(nullAddress, 0, nullAddress.length);
        }
        encodedBindings = bytearrayoutputstream.toByteArray();
        debug.out(6, messages[0]);
        debug.out(6, encodedBindings);
        return encodedBindings;
    }

    byte[] computeDigest()
    throws GSSException {
        if(encodedBindings == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[5]);
        try {
            MessageDigest messagedigest = MessageDigest.getInstance(messages[1]);
            messagedigest.update(encodedBindings);
            digest = messagedigest.digest();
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
        byte abyte0[] = new byte[16];
        for(int i = 0; i < abyte0.length; i++)
            abyte0[i] = 0;
        debug.out(6, messages[7]);
        return abyte0;
    }

    private boolean matchesDigest(byte abyte0[])
    throws GSSException {
        if(abyte0 == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6]);
        if(encodedBindings == null)
            encode();
        if(digest == null)
            computeDigest();
        return Arrays.equals(digest, abyte0);
    }

    protected static boolean matches(ChannelBindingDigest channelbindingdigest, byte abyte0[])
    throws GSSException {
        return channelbindingdigest == null || channelbindingdigest.matchesDigest(abyte0);
    }

    @Override
    public boolean equals(Object obj) {
        // any failure, such as a plain ChannelBinding failing the cast, counts as unequal
        try {
            if(obj != null && (obj instanceof ChannelBinding)) {
                ChannelBindingDigest channelbindingdigest = (ChannelBindingDigest)obj;
                if(!Arrays.equals(applicationData, channelbindingdigest.applicationData))
                    return false;
                if(initiatorHost != null || channelbindingdigest.initiatorHost != null) {
                    if(initiatorHost == null || !initiatorHost.equals(channelbindingdigest.initiatorHost))
                        return false;
                }
                if(acceptorHost != null || channelbindingdigest.acceptorHost != null) {
                    if(acceptorHost == null || !acceptorHost.equals(channelbindingdigest.acceptorHost))
                        return false;
                }
                return true;
            } else {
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
