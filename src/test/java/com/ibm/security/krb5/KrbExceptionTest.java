/*
 * Checks that a KrbException built from a return code keeps that code, takes the text for code 25
 * as its message, and has a null message for code 999.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class KrbExceptionTest {

    @Test
    void codeCarriesTheBundlesMessage() {
        KrbException e = new KrbException(25);

        assertEquals(25, e.returnCode());
        assertEquals("Additional pre-authentication required", e.getMessage());
    }

    @Test
    void codeWithoutMessageGivesNone() {
        assertNull(new KrbException(999).getMessage());
    }
}
