/*
 * Turns command-line arguments into the options for a ticket request: three-state forwardable,
 * proxiable and renewable flags, a credentials cache path, an address switch, a client principal
 * and an optional target principal. Each constructor fills cacheName with the default cache path
 * when none was given, and raises a runtime error if that is missing too. When no client principal
 * is named, resolvePrincipal looks first in an existing credentials cache file and then at a user
 * name fetched through a privileged action, adding the configured default realm. Option words and
 * messages come from the strings table, which is built once when the class loads.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

class KinitOptions {
    public KerberosTime startTime;
    public KerberosTime endTime;
    public String serverName;
    public String keyTab;
    public String cacheName;
    public String realm;
    public boolean verbose;
    private PrincipalName principal;
    String targetPrincipal;
    public boolean traceEnabled = false;
    /**
     * Each of these three flags has three states: 0 means the option never appeared, and the
     * argument constructor sets 1 or -1 for an option or its negating counterpart; if both appear,
     * the later one wins.
     */
    public short forwardableFlag = 0;
    public short renewableFlag = 0;
    public short proxiableFlag = 0;
    public boolean unusedFlag = false;
    /**
     * Stays true unless its option appears in the argument list.
     */
    private boolean addresses = true;
    private boolean skipDefault = false;
    /**
     * Holds the value that follows its option; that option also sets skipDefault.
     */
    private String credentialsCache;
    /**
     * Holds 54 entries read by fixed index everywhere below, so adding or reordering entries
     * shifts every lookup.
     */
    private static final String[] strings;

    static {
        // Strings are stored XOR-encoded and decoded once at class load
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // The decoded copy is filled completely before it is assigned, so the final field is set
        // exactly once.
        String[] strArr = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strArr[i] = decode(encoded[i]);
        }
        strings = strArr;
    }

    /**
     * XORs each character with one of five keys chosen by position modulo 5; for example, index 7
     * gives 7 % 5 = 2 and uses key 48. XOR undoes itself, so the same routine also encodes.
     * Interning lets equal decoded strings share one instance.
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Builds options from the defaults alone: the cache path must resolve, and the principal may
     * still come back null from resolvePrincipal.
     */
    public KinitOptions() throws RuntimeException, RealmException {
        this.cacheName = FileCredentialsCache.getDefaultCachePath();
        if (this.cacheName == null) {
            I18NException.throwRuntimeException(strings[53]);
        }
        this.principal = resolvePrincipal();
    }

    /**
     * Scans the arguments left to right. An option that takes a value consumes the next argument
     * by advancing i, and any word that matches no option fills the client slot, then the target
     * slot, and is rejected after that.
     */
    public KinitOptions(String[] args) throws KrbException, RuntimeException, IOException {
        String clientName = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(strings[23])) {
                this.forwardableFlag = 1;
            } else if (args[i].equals(strings[18])) {
                this.forwardableFlag = -1;
            } else if (args[i].equals(strings[10])) {
                this.proxiableFlag = 1;
            } else if (args[i].equals(strings[22])) {
                this.proxiableFlag = -1;
            } else if (args[i].equals(strings[12])) {
                this.renewableFlag = 1;
            } else if (args[i].equals(strings[14])) {
                this.renewableFlag = -1;
            } else if (args[i].equals(strings[16])) {
                if (i + 1 < args.length && args[i + 1].startsWith("")) {
                    I18NException.throwIllegalArgumentException(strings[13]);
                } else if (i == args.length - 1) {
                    I18NException.throwIllegalArgumentException(strings[21], new String[]{strings[17], strings[19]});
                } else {
                    // The value must be at least five characters long and begin with the
                    // five-character prefix held in the table, compared without case.
                    if (args[i + 1].length() < 5 || !args[i + 1].substring(0, 5).equalsIgnoreCase(strings[11])) {
                        I18NException.throwIllegalArgumentException(strings[15], new String[]{strings[20], strings[28]});
                    }
                    // Only the text after the prefix is kept; for a 12-character value that is its
                    // last 7 characters. The extra i++ stops the loop from reading the value as
                    // another argument.
                    this.cacheName = args[i + 1].substring(5);
                    i++;
                }
            } else if (args[i].equals(strings[8])) {
                this.addresses = false;
            } else if (args[i].equals(strings[3])) {
                this.skipDefault = true;
            } else if (args[i].equals(strings[1])) {
                // A second occurrence of this option is rejected, and a missing value after it is
                // also an error.
                if (this.credentialsCache != null) {
                    I18NException.throwIllegalArgumentException(strings[2], new String[]{strings[27]});
                    this.skipDefault = true;
                } else if (i + 1 < args.length) {
                    i++;
                    this.credentialsCache = args[i];
                    this.skipDefault = true;
                } else {
                    I18NException.throwIllegalArgumentException(strings[26], new String[]{strings[4]});
                    this.skipDefault = true;
                }
            } else if (args[i].equalsIgnoreCase(strings[5])) {
                printUsage();
                System.exit(0);
            } else if (clientName == null) {
                clientName = args[i];
                try {
                    this.principal = new PrincipalName(clientName);
                } catch (Exception unused) {
                    I18NException.throwIllegalArgumentException(strings[24], new String[]{clientName});
                }
                // A name with no realm takes the configured default, looked up with two table
                // entries as keys; if the configuration has none, the name is rejected.
                if (this.principal.getRealm() == null) {
                    String defaultRealm = Config.getInstance().getDefault(strings[0], strings[7]);
                    if (defaultRealm != null) {
                        this.principal.setRealm(defaultRealm);
                    } else {
                        I18NException.throwIllegalArgumentException(strings[6]);
                    }
                }
            } else if (this.targetPrincipal == null) {
                this.targetPrincipal = args[i];
            } else {
                I18NException.throwIllegalArgumentException(strings[25]);
            }
        }
        // skipDefault turns off the fallback lookup, so the principal may stay null.
        if (this.principal == null && !this.skipDefault) {
            this.principal = resolvePrincipal();
        }
        if (this.cacheName == null) {
            this.cacheName = FileCredentialsCache.getDefaultCachePath();
            if (this.cacheName == null) {
                I18NException.throwRuntimeException(strings[9]);
            }
        }
    }

    public void setRealm(String realm) throws RealmException {
        this.realm = realm;
    }

    /**
     * An explicitly set realm overrides the principal's realm; with neither, the result is null.
     */
    public String getRealm() {
        if (this.realm != null) {
            return this.realm;
        }
        return this.principal != null ? this.principal.getRealmString() : null;
    }

    /**
     * Returns null when no usable principal is found. Cache read failures fall through to the
     * user-name path, and realm or Kerberos errors end the whole lookup with null.
     */
    PrincipalName resolvePrincipal() {
        String defaultRealm = null;
        String cachePath = null;
        try {
            defaultRealm = Config.getInstance().getDefaultRealm();
            cachePath = (String) AccessController.doPrivileged(new PrivilegedPropertyFetch(this));
            // Strips a five-character prefix, compared without case, before canonicalising the
            // path.
            if (cachePath != null && cachePath.length() >= 5 && cachePath.substring(0, 5).equalsIgnoreCase(strings[29])) {
                cachePath = cachePath.substring(5);
            }
            String canonicalPath = canonicalizeCachePath(cachePath);
            if (canonicalPath != null) {
                // try-with-resources closes the file on every exit. An IOException or
                // RealmException while reading falls through to the user-name fallback below.
                try (CCacheInputStream cCacheInputStream = new CCacheInputStream(new FileInputStream(canonicalPath))) {
                    // 0x0504 is the cache format version that carries a header
                    if (cCacheInputStream.readVersion() == 1284) {
                        cCacheInputStream.readConfigHeader();
                    }
                    PrincipalName readPrincipal = cCacheInputStream.readPrincipal();
                    String realmString = readPrincipal.getRealmString();
                    // A cached principal without a realm gets the default realm, which may itself
                    // be null.
                    if (realmString == null) {
                        readPrincipal.setRealm(defaultRealm);
                        return readPrincipal;
                    }
                    // A cached realm that differs from the default replaces the configuration's
                    // default realm; if the reset fails, the cached principal is still returned.
                    if (!realmString.equals(defaultRealm)) {
                        try {
                            Config.getInstance().resetDefaultRealm(realmString);
                        } catch (KrbException unused) {
                        }
                    }
                    return readPrincipal;
                } catch (IOException | RealmException unused) {
                }
            }
            String userName = (String) AccessController.doPrivileged(new PrivilegedPropertyQuery(this));
            if (Krb5Debug.on(Krb5Debug.TOOL)) {
                Krb5Debug debug = new Krb5Debug(strings[31] + Thread.currentThread().getName() + strings[32]);
                debug.out(Krb5Debug.TOOL, strings[30] + userName);
            }
            // A principal is built from the user name only when a default realm exists; otherwise
            // the method returns null.
            if (defaultRealm != null) {
                PrincipalName principalName = new PrincipalName(userName);
                if (principalName.getRealm() == null) {
                    principalName.setRealm(defaultRealm);
                }
                return principalName;
            }
        } catch (RealmException unused) {
        } catch (KrbException unused) {
        }
        return null;
    }

    /**
     * Returns the canonical path when the file exists or its parent is a directory, so a cache
     * that is not yet created still counts; otherwise it returns null, as it does on null input or
     * an IOException.
     */
    String canonicalizeCachePath(String path) {
        String canonicalPath = null;
        if (path != null) {
            try {
                canonicalPath = new File(path).getCanonicalPath();
                if (!new File(canonicalPath).exists()) {
                    if (!new File(new File(canonicalPath).getParent()).isDirectory()) {
                        canonicalPath = null;
                    }
                }
            } catch (IOException unused) {
                canonicalPath = null;
            }
        }
        return canonicalPath;
    }

    void printUsage() {
        PropertyResource generalInstance = PropertyResource.getGeneralInstance();
        // Joins two formatted resource messages, each filled with nine table entries, into one
        // printed usage text.
        System.out.println(generalInstance.getFormattedString(strings[46], new String[]{strings[50], strings[36], strings[44], strings[37], strings[51], strings[47], strings[40], strings[52], strings[48]}) + generalInstance.getFormattedString(strings[41], new String[]{strings[33], strings[45], strings[43], strings[39], strings[42], strings[49], strings[38], strings[35], strings[34]}));
    }

    public boolean getAddresses() {
        return this.addresses;
    }

    /**
     * True after either of the two options that set it, or after a principal lookup was skipped.
     */
    public boolean getSkipDefault() {
        return this.skipDefault;
    }

    public String getCredentialsCache() {
        return this.credentialsCache;
    }

    public PrincipalName getPrincipal() {
        return this.principal;
    }
}
