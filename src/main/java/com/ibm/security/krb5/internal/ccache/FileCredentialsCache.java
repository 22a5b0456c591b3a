/*
 * Loads, creates, updates and persists a Kerberos credentials cache kept in a file, where the file
 * holds a primary principal followed by credentials. The static factories first settle the path
 * into the shared static cachePath, resolving it or falling back to a default built from
 * privileged lookups, and then either parse an existing file or write a fresh one holding only the
 * principal. Credentials are held in memory in the inherited credentials vector, where additions
 * replace older entries for the same service and lookups scan it. Later calls to readCache write
 * that vector back to cachePath, and refresh may delete the file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Vector;

public class FileCredentialsCache extends CredentialsCache implements CCacheReadable {
    private static final String[] s;

    // The string table is stored XOR-masked with a five-step key and unmasked once at class load.
    static {
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] plain = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            char[] chars = masked[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 35;
                        break;
                    case 1:
                        key = 86;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 90;
                        break;
                    default:
                        key = 55;
                        break;
                }
                // Each character's key depends only on its position modulo 5, so characters 0 and
                // 5 share a key, as do characters 1 and 6.
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // Interning means that equal table entries resolve to one shared String instance.
            plain[index] = new String(chars).intern();
        }
        s = plain;
    }

    /**
     * This path is static, so it is shared by every instance, and each load or create call
     * replaces it. readCache writes to the path that was set last, and refresh deletes that same
     * path.
     */
    static String cachePath;

    private FileCredentialsCache() {
    }

    /**
     * The principal, when given, is set before parsing so that readFrom starts with it in place;
     * the stream passed in is not closed here.
     */
    FileCredentialsCache(PrincipalName principal, InputStream in) throws IOException, KrbException {
        if (principal != null) {
            this.primaryPrincipal = principal;
            this.realm = principal.getRealm();
        }
        readFrom(new CCacheInputStream(in));
    }

    /**
     * Returns null when no path resolves, when the file does not exist, or when reading throws an
     * IOException or KrbException; in the last case the exception is printed to standard output
     * first.
     */
    public static FileCredentialsCache load(PrincipalName principal, String path) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();

            if (path == null) {
                cachePath = getDefaultCachePath();
                if (Krb5Debug.on(3)) {
                    Krb5Debug krb5debug = new Krb5Debug(s[25] + Thread.currentThread().getName() + s[26]);
                    krb5debug.out(3, s[27] + cachePath);
                }
            } else {
                cachePath = resolvePath(path);
            }

            if ((cachePath == null) || (!new File(cachePath).exists())) {
                return null;
            }

            // The principal is assigned before readFrom, the same order the stream constructor
            // uses.
            if (principal != null) {
                fcc.primaryPrincipal = principal;
                fcc.realm = principal.getRealm();
            }

            CCacheInputStream ccacheIS = new CCacheInputStream(new FileInputStream(cachePath));
            try {
                fcc.readFrom(ccacheIS);
            } finally {
                // Closing in finally releases the file handle even when parsing fails.
                ccacheIS.close();
            }
            return fcc;
        } catch (IOException ioe) {
            System.out.println(ioe);
        } catch (KrbException ke) {
            System.out.println(ke);
        }

        return null;
    }

    public static FileCredentialsCache loadDefault() {
        return load(null, (String) null);
    }

    /**
     * A path that fails to resolve, or a failure while writing or re-reading the file, yields
     * null; the exception is swallowed.
     */
    static FileCredentialsCache createAtPath(PrincipalName principal, String path) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            cachePath = resolvePath(path);
            if (cachePath == null) {
                return null;
            }

            fcc.createFile(principal, cachePath);
            return fcc;
        } catch (IOException ioe) {
        } catch (KrbException ke) {
        }
        return null;
    }

    /**
     * The default path is used here without the null check that createAtPath makes.
     */
    static FileCredentialsCache createAtDefaultPath(PrincipalName principal) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            cachePath = getDefaultCachePath();
            fcc.createFile(principal, cachePath);
            return fcc;
        } catch (IOException ioe) {
        } catch (KrbException ke) {
        }

        return null;
    }

    boolean fileExists(String ccpath) {
        if (!new File(ccpath).exists()) {
            return false;
        }
        return true;
    }

    /**
     * Writes a new file holding only the principal, then parses it back through readFrom so that
     * in-memory state matches what the file records.
     */
    synchronized void createFile(PrincipalName principal, String ccpath) throws IOException, KrbException {
        this.primaryPrincipal = principal;

        this.realm = principal.getRealm();

        // -1 marks "no usable configured version"; the config lookup, parse failures (a
        // NumberFormatException is caught below) and values outside 1..4 all lead to it.
        int fvno = -1;
        try {
            String value = Config.getInstance().getDefault(s[20], s[23]);
            if (value != null) {
                fvno = Integer.parseInt(value);

                if ((fvno < 1) || (fvno > 4)) {
                    if (Krb5Debug.on(3)) {
                        Krb5Debug krb5debug = new Krb5Debug(s[22] + Thread.currentThread().getName() + s[19]);
                        krb5debug.out(3, s[24] + fvno);
                    }
                    fvno = -1;
                }
            }
        } catch (Exception e) {
            fvno = -1;
        }

        if (fvno == -1) {
            if (Krb5Debug.on(3)) {
                Krb5Debug krb5debug = new Krb5Debug(s[14] + Thread.currentThread().getName() + s[21]);
                krb5debug.out(3, s[18]);
            }
            // With no usable setting the file format version defaults to 3.
            fvno = 3;
        } else {
            if (Krb5Debug.on(3)) {
                Krb5Debug krb5debug = new Krb5Debug(s[15] + Thread.currentThread().getName() + s[17]);
                krb5debug.out(3, s[16] + fvno);
            }
        }
        // The low byte carries the chosen number under a 0x500 prefix, so a configured value of 4
        // gives a version of 0x504.
        this.version = (0x500 | fvno);

        // FileOutputStream truncates any existing file at ccpath, so earlier contents are lost.
        CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(ccpath), this.version);

        try {
            cos.writePrincipal(this.primaryPrincipal);
        } finally {
            cos.close();
        }

        CCacheInputStream cis = new CCacheInputStream(new FileInputStream(ccpath));
        try {
            readFrom(cis);
        } finally {
            cis.close();
        }
    }

    @Override
    public void addCredential(Credential cred) {
        if (this.credentials.isEmpty()) {
            this.credentials.addElement(cred);
        } else {
            boolean matchFound = false;
            for (int i = 0; i < this.credentials.size(); i++) {
                Credential cc = (Credential) this.credentials.elementAt(i);
                if (namesEqual(cred.serverName.getNameStrings(), cc.serverName.getNameStrings())
                        && cred.serverName.getRealmString().equalsIgnoreCase(cc.serverName.getRealmString())) {
                    matchFound = true;

                    if (cred.endTime.getTime() < cc.endTime.getTime()) {
                        continue;
                    }

                    if (Krb5Debug.on(3)) {
                        Krb5Debug krb5debug = new Krb5Debug(s[4] + Thread.currentThread().getName() + s[2]);
                        krb5debug.out(3, s[3]);
                    }
                    this.credentials.removeElementAt(i);
                    this.credentials.addElement(cred);
                }
            }

            // The credential is appended only when no service matched at all.
            if (!matchFound) {
                if (Krb5Debug.on(3)) {
                    Krb5Debug krb5debug = new Krb5Debug(s[0] + Thread.currentThread().getName() + s[5]);
                    krb5debug.out(3, s[1]);
                }
                this.credentials.addElement(cred);
            }
        }
    }

    @Override
    public PrincipalName getPrincipal() {
        return this.primaryPrincipal;
    }

    @Override
    public synchronized void readCache() throws IOException, Asn1Exception {
        CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(this.cachePath), this.version);

        try {
            cos.writePrincipal(this.primaryPrincipal);
            Credential[] credList = getCredentials();
            // getCredentials returns null for an empty cache, so in that case only the principal
            // is written.
            if (credList != null) {
                for (int i = 0; i < credList.length; i++) {
                    cos.writeCredential(credList[i]);
                }
            }
        } finally {
            cos.close();
        }
    }

    /**
     * Component-wise comparison ignoring case; arrays of different lengths never match.
     */
    boolean namesEqual(String[] components, String[] otherComponents) {
        if (components.length != otherComponents.length) {
            return false;
        }

        for (int i = 0; i < components.length; i++) {
            if (!components[i].equalsIgnoreCase(otherComponents[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Credential[] getCredentials() {
        if (this.credentials.isEmpty()) {
            return null;
        }
        Credential[] credList = new Credential[this.credentials.size()];
        for (int i = 0; i < credList.length; i++) {
            credList[i] = ((Credential) this.credentials.elementAt(i));
        }
        return credList;
    }

    @Override
    public Credential lookupCredentialWithOptions(LoginOptions loginOptions, PrincipalName sname, Realm realm) {
        if (loginOptions == null) {
            return lookupCredential(sname, realm);
        }
        Credential[] credList = getCredentials();
        if (credList == null) {
            return null;
        }

        for (int i = 0; i < credList.length; i++) {
            if ((sname.match(credList[i].serverName)) && (realm.toString().equals(credList[i].serverRealm.toString()))
                    && (credList[i].flags.match(loginOptions))) {
                return credList[i];
            }

        }

        return null;
    }

    @Override
    public Credential lookupCredential(PrincipalName sname, Realm realm) {
        Credential[] credList = getCredentials();
        if (credList == null) {
            return null;
        }

        for (int i = 0; i < credList.length; i++)
            if ((sname.match(credList[i].serverName)) && (realm.toString().equals(credList[i].serverRealm.toString()))) {
                return credList[i];
            }

        return null;
    }

    @Override
    public Credential getFirstCredential() {
        Credential[] credList = getCredentials();
        if (credList == null) {
            return null;
        }

        for (int i = credList.length - 1; i >= 0; i--) {
            if ((credList[i].serverName.toString().startsWith(s[28]))
                    && (credList[i].serverName.getNameStrings()[1].equals(credList[i].serverRealm.toString()))) {
                return credList[i];
            }

        }

        return null;
    }

    @Override
    public void refresh() {
        this.credentials = new Vector();
        this.primaryPrincipal = null;
        this.realm = null;

        String refreshSetting = AccessController.doPrivileged(new RefreshSettingAction(this));

        if ((refreshSetting != null) && (refreshSetting.startsWith(s[10]))) {
            File f = new File(this.cachePath);
            if (f.exists()) {
                f.delete();
                if (Krb5Debug.on(3)) {
                    Krb5Debug krb5debug = new Krb5Debug(s[12] + Thread.currentThread().getName() + s[13]);
                    krb5debug.out(3, s[11] + this.cachePath);
                }
            }
        }
    }

    /**
     * A configured path is used when resolvePath accepts it. Otherwise the path is directory,
     * separator and file name plus an optional suffix, and the directory comes from a second
     * privileged lookup when the first returns null.
     */
    public static String getDefaultCachePath() {
        String path = null;

        String fileName = s[8];

        path = AccessController.doPrivileged(new CachePathAction());

        if (path != null) {
            path = resolvePath(path);
        }

        if (path == null)
        {
            String suffix = AccessController.doPrivileged(new CacheSuffixAction());

            String directory = AccessController.doPrivileged(new CacheDirectoryAction());

            if (directory == null) {
                directory = AccessController.doPrivileged(new FallbackDirectoryAction());
            }

            if (suffix != null)
                path = directory + File.separator + fileName + "" + suffix;
            else {
                path = directory + File.separator + fileName;
            }
        }

        if (Krb5Debug.on(3)) {
            Krb5Debug krb5debug = new Krb5Debug(s[7] + Thread.currentThread().getName() + s[9]);
            krb5debug.out(3, s[6] + path);
        }

        return path;
    }

    /**
     * Canonicalizes the path and keeps it only if the file exists or its parent is an existing
     * directory, so a new file can be created there. For example, /tmp/cc is kept when /tmp
     * exists, even if cc does not. An IOException or a null input yields null.
     */
    static String resolvePath(String path) {
        String outpath = null;
        try {
            if (path == null) {
                outpath = null;
            } else {
                outpath = new File(path).getCanonicalPath();
                if ((!new File(outpath).exists()) && (!new File(new File(outpath).getParent()).isDirectory())) {
                    outpath = null;
                }
            }
        } catch (IOException ioe) {
            outpath = null;
        }
        return outpath;
    }
}
