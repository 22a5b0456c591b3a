/*
 * Loads a krb5.conf-style file once per process into per-section name/value maps and per-realm KDC
 * lists, and answers default-realm, address and KDC lookups from them. getInstance parses lazily
 * under the class lock and caches the result, and refresh drops the cache so the next getInstance
 * parses again. read walks the file line by line, tracking the current section, the outer brace
 * block and the brace depth. The default realm is looked up in order: resetDefaultRealm, then the
 * java.security.krb5.realm property, then default_realm under libdefaults.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration: the krb5.conf that the system property java.security.krb5.conf
 * names, and the default realm, which java.security.krb5.realm may also give.
 */
public class Config {

    /**
     * Shared cache, written only by getInstance and refresh, both of which hold the class lock.
     */
    private static Config instance;

    /** The name = value lines of each section, by section name (the first value of a name kept). */
    private final Map<String, Map<String, String>> sections = new HashMap<>();
    /** The kdc entries of each realm block of [realms]. */
    private final Map<String, List<String>> kdcs = new HashMap<>();
    /** The default realm that resetDefaultRealm set, if any. */
    private String defaultRealm;

    private Config() {
    }

    /** The configuration, read once; KrbException when the file can't be read. */
    public static synchronized Config getInstance() throws KrbException {
        if (instance == null) {
            Config config = new Config();
            // With the property unset no file is read and every lookup finds nothing, so a default
            // realm can then come only from the realm property or resetDefaultRealm.
            String path = System.getProperty("java.security.krb5.conf");
            if (path != null) {
                config.read(path);
            }
            // Assigned only after read succeeds, so a failed read leaves instance null and the
            // next call tries the file again.
            instance = config;
        }
        return instance;
    }

    /** Forgets the configuration read, so that the next getInstance reads it anew. */
    public static synchronized void refresh() {
        // Any realm set through resetDefaultRealm lives on the dropped instance and is lost as
        // well.
        instance = null;
    }

    /** Reads the "[section]" headers, "name = value" lines and "name = { ... }" blocks of the file. */
    private void read(String path) throws KrbException {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException | InvalidPathException e) {
            // A missing or unreadable file and a malformed path both become KRB_ERR_GENERIC
            // carrying the exception's text.
            throw new KrbException(Krb5.KRB_ERR_GENERIC, e.toString(), true);
        }
        // section stays null until the first header; block names the outer brace block being read;
        // depth counts braces still open.
        String section = null;
        String block = null;
        int depth = 0;
        for (String line : lines) {
            line = line.trim();
            // Only whole-line comments are skipped; a trailing "# ..." after a value stays part of
            // that value.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                // A header resets the block state, so an unclosed block does not swallow entries
                // of the next section.
                block = null;
                depth = 0;
                continue;
            }
            if (section == null) {
                // Lines before the first header are ignored.
                continue;
            }
            if (line.startsWith("}")) {
                // Clamped at zero so a stray closing brace cannot make depth negative; any text
                // after the brace on that line is ignored.
                depth = Math.max(depth - 1, 0);
                if (depth == 0) {
                    block = null;
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // Opens a block. For example, in [realms] the line "EXAMPLE = {" sets block to EXAMPLE
            // and depth to 1, the next line "kdc = host1" is added to the kdcs of EXAMPLE, and "}"
            // returns depth to 0.
            if (value.startsWith("{")) {
                value = value.substring(1).trim();
                boolean closed = value.endsWith("}");
                if (closed) {
                    value = value.substring(0, value.length() - 1).trim();
                }
                if (depth == 0) {
                    block = name;
                }
                // a block on one line, "name = { kdc = host }", keeps its one entry
                int inner = value.indexOf('=');
                // Only an outer block's inline entry is kept; a one-line block nested inside
                // another block is dropped.
                if (depth == 0 && inner >= 0) {
                    addBlockEntry(section, block, value.substring(0, inner).trim(),
                            value.substring(inner + 1).trim());
                }
                if (!closed) {
                    // A nested open raises depth past 1, and lines at depth 2 or more are ignored
                    // until their braces close.
                    depth++;
                } else if (depth == 0) {
                    block = null;
                }
            } else if (depth == 0) {
                sections.computeIfAbsent(section, s -> new HashMap<>()).putIfAbsent(name, value);
            } else if (depth == 1) {
                // Inside an outer block every entry is offered to addBlockEntry, which keeps only
                // kdc entries under [realms].
                addBlockEntry(section, block, name, value);
            }
        }
    }

    private void addBlockEntry(String section, String block, String name, String value) {
        // Each kdc line is appended, so repeated entries keep their file order and duplicates
        // stay; the realm key is the block name exactly as written.
        if (section.equals("realms") && name.equals("kdc")) {
            kdcs.computeIfAbsent(block, r -> new ArrayList<>()).add(value);
        }
    }

    /** The value of the name in the section (such as "default_realm" in "libdefaults"), or null. */
    public String getDefault(String name, String section) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(name);
    }

    /** The default realm; KrbException when none is configured. */
    public String getDefaultRealm() throws KrbException {
        // A realm set through resetDefaultRealm wins over both the property and the file.
        if (defaultRealm != null) {
            return defaultRealm;
        }
        // The property is read on every call, so changing it takes effect without refresh.
        String realm = System.getProperty("java.security.krb5.realm");
        if (realm == null) {
            realm = getDefault("default_realm", "libdefaults");
        }
        if (realm == null) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC, "no default realm configured", true);
        }
        return realm;
    }

    /** Replaces the default realm for this process. */
    public void resetDefaultRealm(String realm) throws KrbException {
        // Passing null removes the override, so the property and the file are consulted again.
        defaultRealm = realm;
    }

    /** Whether requests carry the host's addresses (the noaddresses setting, false by default). */
    public boolean useAddresses() {
        // Returns true only when noaddresses is set to false, in any letter case; a missing entry
        // or any other text gives false.
        return "false".equalsIgnoreCase(getDefault("noaddresses", "libdefaults"));
    }

    /** The kdc entries (host or host:port) of the realm in [realms], or an empty array. */
    public String[] getKdcList(String realm) {
        List<String> list = kdcs.get(realm);
        // The realm must match a block name case for case; a new array is built on each call.
        return list == null ? new String[0] : list.toArray(new String[0]);
    }
}
