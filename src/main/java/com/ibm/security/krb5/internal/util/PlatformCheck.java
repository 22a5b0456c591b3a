/*
 * Answers two separate platform questions: the first from the os.name property, the second from
 * how the default charset encodes one ASCII letter.
 */
package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether the library runs on an EBCDIC platform (z/OS), where text written to
 * Kerberos files and keys needs another encoding than the platform's own.
 */
public final class PlatformCheck {

    private PlatformCheck() {
    }

    /** True on z/OS and OS/390. */
    public static boolean isEnabled() {
        // A missing os.name falls back to the empty string, so the answer is then false.
        String os = System.getProperty("os.name", "");
        return os.equalsIgnoreCase("z/OS") || os.equalsIgnoreCase("OS/390");
    }

    /** True when the platform's default charset does not write ASCII letters as ASCII. */
    public static boolean needsAlternateEncoding() {
        byte[] letter = "A".getBytes(Charset.defaultCharset());
        // A multi-byte result, or any byte other than 0x41 (ASCII 'A'), means the default charset
        // does not write letters as ASCII.
        return letter.length != 1 || letter[0] != 0x41;
    }
}
