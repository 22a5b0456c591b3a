/*
 * Holds the values read from a version 0x0504 header as package-private final fields, set once by
 * the constructor.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 credentials cache: what was left of its length, its last tag,
 * and the KDC time offset (seconds and microseconds) of tag 1 when present.
 */
public class ConfigHeader {

    final int remainingLength;
    final int lastTag;
    /**
     * Both offset fields are Integer so that null can mark a header without tag 1.
     */
    final Integer timeOffsetSeconds;
    final Integer timeOffsetMicroseconds;

    ConfigHeader(int remainingLength, int lastTag, Integer timeOffsetSeconds, Integer timeOffsetMicroseconds) {
        this.remainingLength = remainingLength;
        this.lastTag = lastTag;
        this.timeOffsetSeconds = timeOffsetSeconds;
        this.timeOffsetMicroseconds = timeOffsetMicroseconds;
    }
}
