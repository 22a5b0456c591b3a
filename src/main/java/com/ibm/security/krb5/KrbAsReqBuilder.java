/*
 * Builds and sends a Kerberos AS request for one client principal, proving identity with either a
 * password or a keytab, and hands back the credentials from the reply. Setters work only while the
 * builder is in INIT. action() moves it to REQ_OK, sends the request through KdcComm, retries once
 * with a pre-authentication key if the KDC reports a preauth error, then decrypts the reply and
 * merges its PA-DATA. getKeys, getCreds and getCCreds require REQ_OK, and destroy() makes every
 * later state check fail.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder {
    private KDCOptions options;

    private PrincipalName clientName, targetName;

    private KerberosTime startTime, endTime, renewTill;

    private HostAddresses addresses;

    /**
     * Set only by the password constructor; the keytab constructor leaves it null, and
     * buildRequest, getKeys, handlePaData and sendRequest test it to pick the password path or the
     * keytab path.
     */
    private final char[] password;

    private final KeyTab keyTab;

    /**
     * Starts null, is replaced by the PA-DATA of a preauth KRBError in sendRequest, and then has
     * the reply's PA-DATA appended in handlePaData; getKeys reads salts and parameters from it.
     */
    private PAData[] paData;

    int[] etypes;

    private KrbAsReq request;

    private KrbAsRep reply;

    private static Krb5Debug debug;

    /**
     * Moves from INIT (constructors) to REQ_OK (action) to DESTROYED (destroy); checkState guards
     * public calls against it.
     */
    private BuilderState state;

    /**
     * Changes the caller's principal in place by giving it the configured default realm when it
     * has none, so the request and the KDC realm lookup in sendRequest always see a realm.
     */
    private void initClient(PrincipalName clientName) throws KrbException {
        try {
            if (clientName.getRealm() == null) {
                clientName.setRealm(Config.getInstance().getDefaultRealm());
            }

            this.clientName = clientName;
            state = BuilderState.INIT;
        } catch (KrbException e) {
            throw e;
        }

    }

    public KrbAsReqBuilder(PrincipalName clientName, KeyTab keyTab)
            throws KrbException {
        initClient(clientName);
        this.keyTab = keyTab;
        this.password = null;
    }

    public KrbAsReqBuilder(PrincipalName clientName, char[] password)
            throws KrbException {
        initClient(clientName);
        // The builder keeps its own copy, so a caller clearing its array afterwards does not
        // change the key derivation.
        this.password = password.clone();
        this.keyTab = null;
    }

    /*
     * This method is called after action() has been called successfully. It
     * returns all of the permutations of keys from which one of the keys will
     * be used to successfully decrypt the response from the KDC.
     */
    public EncryptionKey[] getKeys() throws KrbException {
        // Works in two passes over the default etypes. The first derives keys only for etypes
        // whose salt appears in paData and remembers the last such salt. The second fills the rest
        // using that salt, or the principal's own salt if none was found. Example: three etypes
        // where PA-DATA salts only the second; keys[1] uses that salt, and keys[0] and keys[2]
        // reuse it with their own params.
        checkState(BuilderState.REQ_OK, strings[11]);
        EncryptionKey[] keys = null;
        String salt = null;
        try {
            if (password != null) {
                int[] ks = EType.getDefaultTypes(strings[12]);
                keys = new EncryptionKey[ks.length];
                for (int i = 0; i < ks.length; i++) {
                    PAData.SaltAndParams sp =
                        PAData.getSaltAndParams(ks[i], paData);
                    if (sp.salt != null) {
                        salt = sp.salt; // set it so we can use it below
                        keys[i] = EncryptionKey.acquireSecretKey(password,
                                sp.salt, ks[i], sp.params);
                    }
                }
                if (salt == null) {
                    salt = clientName.getSalt();
                }
                for (int i = 0; i < ks.length; i++) {
                    if (keys[i] == null) {
                        PAData.SaltAndParams sp =
                            PAData.getSaltAndParams(ks[i], paData);
                        keys[i] = EncryptionKey.acquireSecretKey(password, salt,
                                ks[i], sp.params);
                    }
                }
            } else {
                // A keytab-based builder has no password to derive keys from, so this method is
                // refused.
                throw new IllegalStateException(strings[10]);
            }
        } catch (final KrbException e) {
            throw e;
        }
        return keys;
    }

    public void setOptions(final KDCOptions options) {
        checkState(BuilderState.INIT, strings[4]);
        this.options = options;
    }

    public void setTarget(final PrincipalName targetName) {
        checkState(BuilderState.INIT, strings[1]);
        this.targetName = targetName;
    }

    public void setAddresses(final HostAddresses addresses) {
        checkState(BuilderState.INIT, strings[8]);
        this.addresses = addresses;
    }

    /*
     * This method needs to build a KrbAsReq with the proper
     * EncryptionKey.etype or PA-DATA in case an encrypted timestamp is present.
     * To accomplish this, it filters down the keys obtained in the constructor
     * to eType entries for which there are keys in the keytab file
     */
    private KrbAsReq buildRequest(final EncryptionKey preauthKey)
            throws KrbException, IOException {
        // With a password the etypes come straight from configuration; with a keytab they are cut
        // down to types the keytab actually holds keys for. A null preauthKey (first attempt)
        // builds a request without encrypted-timestamp preauth.
        EncryptionKey[] keys = null;
        int[] keyTypes = null;
        if (password != null) {
            keyTypes = EType.getDefaultTypes(strings[14]);
        } else {
            keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
            keyTypes = EType.getDefaultTypes(strings[13], keys);
            // Only the key types are needed here, so the key material loaded from the keytab is
            // destroyed straight away.
            for (EncryptionKey key : keys) {
                key.destroy();
            }
        }

        return new KrbAsReq(preauthKey, options, clientName, targetName, startTime,
                endTime, renewTill, keyTypes, addresses);
    }

    private KrbAsReqBuilder handlePaData() throws KrbException, Asn1Exception,
            IOException {
        try {
            if (keyTab != null) {
                // Decryption uses the same credential source and the exact request sent, which
                // sendRequest must already have stored.
                reply.decryptUsingKeyTab(keyTab, request, clientName);
            } else {
                reply.decryptUsingPassword(password, request, clientName);
            }
            // If the builder has no PA-DATA yet, the reply's array is taken as is; otherwise the
            // reply's entries are appended. Example: 2 own entries and 3 reply entries give a
            // 5-slot array with the reply's entries at indexes 2 to 4.
            if (reply.getPAData() != null
                    && (paData == null || paData.length == 0)) {
                paData = reply.getPAData();
            } else if (reply.getPAData() != null) {
                int ownCount = paData.length, replyCount = reply.getPAData().length;
                if (replyCount > 0) {
                    paData = Arrays.copyOf(paData, ownCount + replyCount);
                    System.arraycopy(reply.getPAData(), 0, paData, ownCount, replyCount);
                }
            }
        } catch (KrbException e) {
            throw e;
        }
        return this;
    }

    private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
        // Allows exactly one preauth retry; a second preauth error falls through to the rethrow.
        boolean preauthError = false;
        EncryptionKey preauthKey = null;
        // One KdcComm for the client's realm is reused for both the first attempt and the retry.
        KdcComm comm = new KdcComm(clientName.getRealmAsString());
        while (true) {
            try {
                request = buildRequest(preauthKey);
                // The loop ends only when a reply is received; a KDC error surfaces here as a
                // KrbException carrying the KRBError.
                reply = new KrbAsRep(comm.send(request.encodeAsReq()));
                break;
            } catch (final KrbException e) {
                try {
                    if (!preauthError && (e.returnCode() == Krb5.KDC_ERR_PREAUTH_FAILED || e.returnCode() == Krb5.KDC_ERR_PREAUTH_REQUIRED)) {
                        // Build an EncryptedData that has a
                        // proper
                        // etype when a preauth error

                        // When the exception occurs, the KrbException
                        // actually holds the KRBError object
                        debug.out(Krb5Debug.AS, strings[6]);
                        preauthError = true;
                        final KRBError krberror = e.getError();
                        EncryptionKey proper_pa = null;
                        // Keytab path: pick the key whose etype matches the one the KDC named in
                        // its error.
                        if (password == null) {
                            EncryptionKey[] keys =
                                Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
                            proper_pa =
                                EncryptionKey.findKey(krberror.getEType(), keys);
                            // The match is cloned because every loaded key is destroyed just
                            // below; if no key matches, the retry is sent with no preauth key.
                            if (proper_pa != null) {
                                proper_pa = (EncryptionKey) proper_pa.clone();
                            }
                            for (final EncryptionKey key : keys) {
                                key.destroy();
                            }
                        } else {
                            // Password path: derive the key from the salt in the error's PA-DATA,
                            // falling back to the principal's own salt.
                            final PAData.SaltAndParams sp =
                                    PAData.getSaltAndParams(krberror.getEType(),
                                            krberror.getPA());
                            /*
                             * Special processing for the null key type
                             * (etype 0).
                             */
                            if (krberror.getEType() == 0) {
                                proper_pa =
                                    EncryptionKey
                                            .acquireSecretKey(
                                                    password,
                                                    sp.salt != null ? sp.salt
                                                            : clientName.getSalt(),
                                                    EType.getDefaultTypes(strings[5])[0],
                                                    null);
                            } else {
                                proper_pa=
                                    EncryptionKey.acquireSecretKey(password,
                                        sp.salt != null ? sp.salt
                                            : clientName.getSalt(),
                                        krberror.getEType(), sp.params);
                            }
                        }
                        preauthKey = proper_pa;
                        // Keeps the error's PA-DATA so getKeys can later derive keys with the same
                        // salts.
                        paData = krberror.getPA();
                        continue;
                    }
                    // Errors that are not preauth errors, and any error after the single retry, go
                    // back to the caller.
                    throw e;
                } catch (KrbException ex) {
                    throw ex;
                }
            }
        }

        return this;
    }

    public KrbAsReqBuilder action() throws KrbException, Asn1Exception,
            IOException {
        checkState(BuilderState.INIT, strings[7]);
        // State changes before sending, so a second call to action fails the check whether or not
        // this call succeeds.
        state = BuilderState.REQ_OK;
        // Order matters: sendRequest sets request and reply, which handlePaData reads.
        return sendRequest().handlePaData();
    }

    /**
     * This method returns the Credentials which are created as a result of a
     * successful call to 'action'.
     *
     * @return Credentials The credentials object for the TGT.
     * @exception Exception
     *                This exception can occur for various reasons including an
     *                unsuccessful call to 'action'.
     */
    public Credentials getCreds() throws Exception {
        checkState(BuilderState.REQ_OK, strings[0]);
        // reply is set only once sendRequest has received a KDC answer.
        return reply.getCreds();
    }

    /**
     * This method returns the Credential that results as a result of a
     * successful call to 'action'.
     *
     * @return Credential The credentials object for the TGT.
     */
    public Credential getCCreds() {
        checkState(BuilderState.REQ_OK, strings[9]);
        return reply.getCCreds();
    }

    /**
     * Marks this builder as destroyed.
     */
    public void destroy() {
        // Every checkState call requires INIT or REQ_OK, so all setters and getters throw after
        // this.
        state = BuilderState.DESTROYED;
    }

    /**
     * The message combines the caller's text and the required state between two table entries.
     */
    private void checkState(BuilderState requiredState, String msg) {
        try {
            if (state != requiredState)
                throw new IllegalStateException(msg + strings[2]
                        + requiredState + strings[3]);
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    /**
     * Encoded string table, decoded at class initialization.
     */
    private static final String[] strings;

    static {
        // Each entry is XORed character by character with a key chosen by the position modulo 5,
        // then interned.
        String[] encoded = new String[]{
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 47;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 57;
                        break;
                    case 3:
                        key = 24;
                        break;
                    default:
                        key = 81;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        // Built after the table because it uses entries 15 and 16, wrapped around the name of the
        // thread that initializes the class.
        debug = new Krb5Debug(strings[15]
                + Thread.currentThread().getName() + strings[16]);
    }
}
