/*
 * Checks how KinitOptions reads plain command-line arguments: the first as the client principal,
 * the second as the target, and a third as an error.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class KinitOptionsTest {

    /** The client and the target are the plain arguments; a third one is refused. */
    @Test
    void clientAndTargetArePlainArguments() throws Exception {
        KinitOptions options = new KinitOptions(new String[] {"user@EXAMPLE.COM", "host/server@EXAMPLE.COM"});

        assertEquals("user@EXAMPLE.COM", options.getPrincipal().toString());
        assertEquals("EXAMPLE.COM", options.getPrincipal().getRealmString());
        assertEquals("host/server@EXAMPLE.COM", options.targetPrincipal);
        assertNull(options.getCredentialsCache());
        // the default cache: KRB5CCNAME's path, else a file in the home directory
        assertTrue(new File(options.cacheName).isAbsolute());
        // a realm set on the options wins over the client's
        options.setRealm("OTHER.COM");
        // The realm from setRealm is returned even though the client principal names EXAMPLE.COM.
        assertEquals("OTHER.COM", options.getRealm());

        assertThrows(IllegalArgumentException.class,
                () -> new KinitOptions(new String[] {"user@EXAMPLE.COM", "host/server@EXAMPLE.COM", "extra"}));
    }
}
