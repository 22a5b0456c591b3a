/*
 * Checks that both debug facilities print a message only for a category or level that was switched
 * on in code. It captures standard output around each call and searches it for the message text.
 * The Krb5Debug level is cleared again afterwards.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    /**
     * System.out is restored in finally, so a throwing action can't leave output redirected for
     * later tests; the capturing stream flushes automatically.
     */
    private static String captured(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void categorySetInCodePrintsAndAnUnsetOneStaysSilent() {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_WRAP);

        assertTrue(captured(() -> debug.out(Debug.OPTS_CAT_WRAP, "wrapped")).contains("wrapped"));
        // The text of an unset category must be absent, so a matching first assertion proves that
        // the capture itself works.
        assertFalse(captured(() -> debug.out(Debug.OPTS_CAT_MIC, "checked")).contains("checked"));
    }

    @Test
    void krb5LevelSetInCodePrintsAndAnUnsetOneStaysSilent() {
        Krb5Debug debug = new Krb5Debug("test");
        debug.set(Krb5Debug.KDC);
        try {
            assertTrue(captured(() -> debug.out(Krb5Debug.KDC, "sent")).contains("sent"));
            assertFalse(captured(() -> debug.out(Krb5Debug.CCACHE, "cached")).contains("cached"));
        } finally {
            // The finally block clears the KDC level even when an assertion fails.
            debug.unset(Krb5Debug.KDC);
        }
    }
}
