/*
 * Looks up Kerberos realms through the shared Config instance. mapHostToRealm tries the full host
 * name and then each dot-separated suffix, and returns the first configured match.
 * getDefaultRealmString tries a privileged DefaultRealmAction first and falls back to a Config
 * lookup. Both methods take their lookup keys from decodedStrings, which the static initializer
 * fills once at class load. Both return null when Config.getInstance fails or nothing matches.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.security.AccessController;

public class Krb5RealmUtil {
    static private final String[] decodedStrings;

    // Strings are stored XOR-encoded with a repeating five-value key
    static {
        int[] key = { 97, 103, 93, 61, 72 };
        String[] encoded = { "", "", "", "", "" };
        String[] strings = new String[5];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char)(chars[j] ^ key[j % 5]);
            }
            strings[i] = new String(chars).intern();
        }
        decodedStrings = strings;
    }

    public static String mapHostToRealm(String host) {
        String realm = null;
        try {
            Config config = Config.getInstance();

            // Check for the given host name
            if ((realm = config.getDefault(host, decodedStrings[3])) != null) return realm;

            // Check for the domain name
            for (int i = 1; i < host.length(); i++) {
                // Each interior dot yields two lookups, the suffix with its leading dot and then
                // without it. For example, "a.b.c" tries ".b.c", "b.c", ".c" and then "c". A dot
                // at index 0 or at the last position is skipped.
                if ((host.charAt(i) == '.') && (i != (host.length() - 1))) {
                    String domainName = host.substring(i);
                    if ((realm = config.getDefault(domainName, decodedStrings[2])) != null) return realm;

                    domainName = host.substring(i + 1);
                    if ((realm = config.getDefault(domainName, decodedStrings[4])) != null) return realm;
                }
            }
        } catch (KrbException ke) {
            // ignore configuration errors
        }

        // This line is reached only when no lookup matched or Config threw, so realm is null here.
        return realm;
    }

    public static String getDefaultRealmString() {
        String dftRealm = null;
        Config cfg = null;
        try {
            cfg = Config.getInstance();
        } catch (KrbException e) {
            return null;
        }

        // Try the privileged lookup first; if it yields nothing, fall back
        // to the Kerberos configuration.
        dftRealm = AccessController.doPrivileged(new DefaultRealmAction());
        if (dftRealm == null)
            dftRealm = cfg.getDefault(decodedStrings[0], decodedStrings[1]);

        return dftRealm;
    }
}
