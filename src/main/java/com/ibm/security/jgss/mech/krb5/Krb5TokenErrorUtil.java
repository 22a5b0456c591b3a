/*
 * Decodes a Kerberos V5 token from a byte range. When the token's decoded state is STATE_ERROR, it
 * copies the KRBError's code, text and data into public fields, and the getters simply return
 * those fields. All the work happens in the constructor, so results can be read only after
 * construction succeeds. Any decoding failure is rethrown through I18NException using resourceKey.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {
    static final int tokenType = 2;
    private KerberosV5Token token = null;
    private KRBError krbError = null;

    /**
     * These fields stay at -1, null and null when the token is not an error token.
     */
    public int errorCode = -1;
    public String eText = null;
    public byte[] eData = null;
    private boolean errorFlag = false;

    static private final String resourceKey;

    // The string is stored XOR-encoded with a repeating five-value key
    static {
        int[] key = { 15, 100, 27, 53, 78 };
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)(chars[i] ^ key[i % 5]);
        }
        resourceKey = new String(chars).intern();
    }

    public Krb5TokenErrorUtil(byte[] token, int offset, int len)
            throws Exception {
        try {
            this.token = new KerberosV5Token(tokenType, token, offset, len);
            KerberosV5Token errInitToken = (KerberosV5Token) this.token
                    .decode();
            // state 3 marks an error token
            if (errInitToken.getState() == KerberosV5Token.STATE_ERROR) {
                krbError = errInitToken.getKrbError();
                errorFlag = true;
                errorCode = krbError.errorCode;
                eText = krbError.eText;
                eData = krbError.eData;
                return;
            }
            errorFlag = false;
        } catch (Exception e) {
            // The cause is passed on only as its toString() text, as the single message argument.
            I18NException.throwException(resourceKey, new String[] { e
                    .toString() });
        }
    }

    public final boolean isErrorToken() {
        return errorFlag;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getErrorString() {
        return eText;
    }

    /**
     * This returns the array held in the field itself, so changes the caller makes to it show in
     * later calls.
     */
    public final byte[] getEData() {
        return eData;
    }
}
