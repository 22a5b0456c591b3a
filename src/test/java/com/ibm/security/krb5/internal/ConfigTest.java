/*
 * Tests how Config reads the krb5.conf named by the java.security.krb5.conf property, and how the
 * default realm is chosen among the file, the java.security.krb5.realm property and
 * resetDefaultRealm. Every load sets the property, refreshes and only then calls getInstance. The
 * AfterEach clears both properties and refreshes again, so a test never sees a file or realm left
 * by the one before.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.KrbException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    /**
     * Config is reached through getInstance, so without this refresh the last file or realm would
     * carry over into the next test.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("java.security.krb5.conf");
        System.clearProperty("java.security.krb5.realm");
        Config.refresh();
    }

    /**
     * Order matters: set the property, then refresh, then getInstance, or the Config returned may
     * still reflect an earlier file.
     */
    private static Config load(Path file) throws KrbException {
        System.setProperty("java.security.krb5.conf", file.toString());
        Config.refresh();
        return Config.getInstance();
    }

    /** Sections, comments, realm blocks with several kdc lines; the realm property beats the file. */
    @Test
    void readsKrb5Conf(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("krb5.conf");
        Files.writeString(file, String.join("\n",
                "# a comment",
                "[libdefaults]",
                "  default_realm = FILE.REALM",
                "  ; another comment",
                "  noaddresses = false",
                "[realms]",
                "  EXAMPLE.COM = {",
                "    kdc = kdc1.example.com:88",
                "    admin_server = admin.example.com",
                "    kdc = kdc2.example.com",
                "  }",
                "  OTHER.ORG = { kdc = kdc.other.org }",
                "[domain_realm]",
                "  .example.com = EXAMPLE.COM",
                ""));
        Config config = load(file);
        assertEquals("FILE.REALM", config.getDefaultRealm());
        // noaddresses = false means addresses are used, so this is true; the empty configuration
        // below gives false.
        assertTrue(config.useAddresses());
        // Both kdc lines of a realm are kept in file order, and the admin_server line between them
        // is not mixed in.
        assertArrayEquals(new String[] { "kdc1.example.com:88", "kdc2.example.com" },
                config.getKdcList("EXAMPLE.COM"));
        assertArrayEquals(new String[] { "kdc.other.org" }, config.getKdcList("OTHER.ORG"));
        // An unknown realm gives an empty array, not null.
        assertEquals(0, config.getKdcList("NONE.NET").length);
        assertEquals("EXAMPLE.COM", config.getDefault(".example.com", "domain_realm"));
        // kdc sits inside a realm block, not directly under [realms], so this lookup finds
        // nothing.
        assertNull(config.getDefault("kdc", "realms"));
        assertNull(config.getDefault("", ""));

        // The property is consulted on each call: set after loading, it still wins over
        // default_realm.
        System.setProperty("java.security.krb5.realm", "PROPERTY.REALM");
        assertEquals("PROPERTY.REALM", config.getDefaultRealm());
        // resetDefaultRealm wins even over the property set just above.
        config.resetDefaultRealm("RESET.REALM");
        assertEquals("RESET.REALM", config.getDefaultRealm());
    }

    /** No file named: an empty configuration without a default realm; a missing file: KrbException. */
    @Test
    void emptyAndMissingConfigurations(@TempDir Path dir) throws Exception {
        // Clears what ran before this test, such as other test classes, so it starts with no file
        // at all.
        clearProperties();
        Config config = Config.getInstance();
        // With neither a file nor the realm property there is no default realm, and asking for one
        // throws rather than giving null.
        assertThrows(KrbException.class, config::getDefaultRealm);
        assertFalse(config.useAddresses());
        assertEquals(0, config.getKdcList("EXAMPLE.COM").length);

        // A file that is named but absent fails the load with KrbException instead of giving an
        // empty configuration.
        assertThrows(KrbException.class, () -> load(dir.resolve("absent.conf")));
    }
}
