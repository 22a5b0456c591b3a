/*
 * Maps each named Kerberos error code to the text key used to look up its message, through a map
 * filled once in the static initializer and read by getErrorMessageKey. The int constants are the
 * codes as they appear in KRB-ERROR messages and in KrbException. Codes with no constant, such as
 * 30, 43 and 53 through 59, have no map entry; a lookup for them, for a negative code or for
 * anything above 76 yields null.
 */
package com.ibm.security.krb5.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The Kerberos V5 error codes of RFC 4120 section 7.5.9, and the keys of their messages in
 * the exception bundle.
 */
public final class Krb5 {
    /**
     * Codes 0 through 29 use the KDC_ERR_ prefix; 0 is the no-error value and is mapped like the
     * rest, so its key is never null.
     */
    public static final int KDC_ERR_NONE = 0;
    public static final int KDC_ERR_NAME_EXP = 1;
    public static final int KDC_ERR_SERVICE_EXP = 2;
    public static final int KDC_ERR_BAD_PVNO = 3;
    public static final int KDC_ERR_C_OLD_MAST_KVNO = 4;
    public static final int KDC_ERR_S_OLD_MAST_KVNO = 5;
    public static final int KDC_ERR_C_PRINCIPAL_UNKNOWN = 6;
    public static final int KDC_ERR_S_PRINCIPAL_UNKNOWN = 7;
    public static final int KDC_ERR_PRINCIPAL_NOT_UNIQUE = 8;
    public static final int KDC_ERR_NULL_KEY = 9;
    public static final int KDC_ERR_CANNOT_POSTDATE = 10;
    public static final int KDC_ERR_NEVER_VALID = 11;
    public static final int KDC_ERR_POLICY = 12;
    public static final int KDC_ERR_BADOPTION = 13;
    public static final int KDC_ERR_ETYPE_NOSUPP = 14;
    public static final int KDC_ERR_SUMTYPE_NOSUPP = 15;
    public static final int KDC_ERR_PADATA_TYPE_NOSUPP = 16;
    public static final int KDC_ERR_TRTYPE_NOSUPP = 17;
    public static final int KDC_ERR_CLIENT_REVOKED = 18;
    public static final int KDC_ERR_SERVICE_REVOKED = 19;
    public static final int KDC_ERR_TGT_REVOKED = 20;
    public static final int KDC_ERR_CLIENT_NOTYET = 21;
    public static final int KDC_ERR_SERVICE_NOTYET = 22;
    public static final int KDC_ERR_KEY_EXPIRED = 23;
    public static final int KDC_ERR_PREAUTH_FAILED = 24;
    public static final int KDC_ERR_PREAUTH_REQUIRED = 25;
    public static final int KDC_ERR_SERVER_NOMATCH = 26;
    public static final int KDC_ERR_MUST_USE_USER2USER = 27;
    public static final int KDC_ERR_PATH_NOT_ACCEPTED = 28;
    public static final int KDC_ERR_SVC_UNAVAILABLE = 29;
    /**
     * The KRB_AP_ERR_ range starts at 31 and skips 43; each value must equal the integer that
     * KRBError parses into errorCode for comparisons against these constants to hold.
     */
    public static final int KRB_AP_ERR_BAD_INTEGRITY = 31;
    public static final int KRB_AP_ERR_TKT_EXPIRED = 32;
    public static final int KRB_AP_ERR_TKT_NYV = 33;
    public static final int KRB_AP_ERR_REPEAT = 34;
    public static final int KRB_AP_ERR_NOT_US = 35;
    public static final int KRB_AP_ERR_BADMATCH = 36;
    public static final int KRB_AP_ERR_SKEW = 37;
    public static final int KRB_AP_ERR_BADADDR = 38;
    public static final int KRB_AP_ERR_BADVERSION = 39;
    public static final int KRB_AP_ERR_MSG_TYPE = 40;
    public static final int KRB_AP_ERR_MODIFIED = 41;
    public static final int KRB_AP_ERR_BADORDER = 42;
    public static final int KRB_AP_ERR_BADKEYVER = 44;
    public static final int KRB_AP_ERR_NOKEY = 45;
    public static final int KRB_AP_ERR_MUT_FAIL = 46;
    public static final int KRB_AP_ERR_BADDIRECTION = 47;
    public static final int KRB_AP_ERR_METHOD = 48;
    public static final int KRB_AP_ERR_BADSEQ = 49;
    public static final int KRB_AP_ERR_INAPP_CKSUM = 50;
    /**
     * This name lacks the ERR part that its neighbours have; its map key copies that spelling, so
     * the bundle entry must use it too.
     */
    public static final int KRB_AP_PATH_NOT_ACCEPTED = 51;
    public static final int KRB_ERR_RESPONSE_TOO_BIG = 52;
    /**
     * Config raises this code both for a configuration file it cannot read and for a missing
     * default realm.
     */
    public static final int KRB_ERR_GENERIC = 60;
    public static final int KRB_ERR_FIELD_TOOLONG = 61;
    /**
     * Codes 62 through 64 are spelled KDC_ERROR_ rather than KDC_ERR_, and their keys follow the
     * same spelling.
     */
    public static final int KDC_ERROR_CLIENT_NOT_TRUSTED = 62;
    public static final int KDC_ERROR_KDC_NOT_TRUSTED = 63;
    public static final int KDC_ERROR_INVALID_SIG = 64;
    public static final int KDC_ERR_KEY_TOO_WEAK = 65;
    public static final int KDC_ERR_CERTIFICATE_MISMATCH = 66;
    /**
     * 67 and 69 sit among the KDC codes but carry the KRB_AP_ERR_ prefix; only the numeric value
     * decides the lookup, not the prefix.
     */
    public static final int KRB_AP_ERR_NO_TGT = 67;
    public static final int KDC_ERR_WRONG_REALM = 68;
    public static final int KRB_AP_ERR_USER_TO_USER_REQUIRED = 69;
    public static final int KDC_ERR_CANT_VERIFY_CERTIFICATE = 70;
    public static final int KDC_ERR_INVALID_CERTIFICATE = 71;
    public static final int KDC_ERR_REVOKED_CERTIFICATE = 72;
    public static final int KDC_ERR_REVOCATION_STATUS_UNKNOWN = 73;
    public static final int KDC_ERR_REVOCATION_STATUS_UNAVAILABLE = 74;
    public static final int KDC_ERR_CLIENT_NAME_MISMATCH = 75;
    /**
     * 76 is the highest code named here, so any larger code has no key.
     */
    public static final int KDC_ERR_KDC_NAME_MISMATCH = 76;

    /**
     * Filled only in the static initializer and never handed out, so after class initialization it
     * is only read. A new code gets a key only by adding a put below as well as a constant.
     */
    private static final Map<Integer, String> ERROR_KEYS = new HashMap<>();

    static {
        // Each key is the exact name of its constant, so a rename must change both, and the
        // message bundle must hold an entry under the same string.
        ERROR_KEYS.put(KDC_ERR_NONE, "KDC_ERR_NONE");
        ERROR_KEYS.put(KDC_ERR_NAME_EXP, "KDC_ERR_NAME_EXP");
        ERROR_KEYS.put(KDC_ERR_SERVICE_EXP, "KDC_ERR_SERVICE_EXP");
        ERROR_KEYS.put(KDC_ERR_BAD_PVNO, "KDC_ERR_BAD_PVNO");
        ERROR_KEYS.put(KDC_ERR_C_OLD_MAST_KVNO, "KDC_ERR_C_OLD_MAST_KVNO");
        ERROR_KEYS.put(KDC_ERR_S_OLD_MAST_KVNO, "KDC_ERR_S_OLD_MAST_KVNO");
        ERROR_KEYS.put(KDC_ERR_C_PRINCIPAL_UNKNOWN, "KDC_ERR_C_PRINCIPAL_UNKNOWN");
        ERROR_KEYS.put(KDC_ERR_S_PRINCIPAL_UNKNOWN, "KDC_ERR_S_PRINCIPAL_UNKNOWN");
        ERROR_KEYS.put(KDC_ERR_PRINCIPAL_NOT_UNIQUE, "KDC_ERR_PRINCIPAL_NOT_UNIQUE");
        ERROR_KEYS.put(KDC_ERR_NULL_KEY, "KDC_ERR_NULL_KEY");
        ERROR_KEYS.put(KDC_ERR_CANNOT_POSTDATE, "KDC_ERR_CANNOT_POSTDATE");
        ERROR_KEYS.put(KDC_ERR_NEVER_VALID, "KDC_ERR_NEVER_VALID");
        ERROR_KEYS.put(KDC_ERR_POLICY, "KDC_ERR_POLICY");
        ERROR_KEYS.put(KDC_ERR_BADOPTION, "KDC_ERR_BADOPTION");
        ERROR_KEYS.put(KDC_ERR_ETYPE_NOSUPP, "KDC_ERR_ETYPE_NOSUPP");
        ERROR_KEYS.put(KDC_ERR_SUMTYPE_NOSUPP, "KDC_ERR_SUMTYPE_NOSUPP");
        ERROR_KEYS.put(KDC_ERR_PADATA_TYPE_NOSUPP, "KDC_ERR_PADATA_TYPE_NOSUPP");
        ERROR_KEYS.put(KDC_ERR_TRTYPE_NOSUPP, "KDC_ERR_TRTYPE_NOSUPP");
        ERROR_KEYS.put(KDC_ERR_CLIENT_REVOKED, "KDC_ERR_CLIENT_REVOKED");
        ERROR_KEYS.put(KDC_ERR_SERVICE_REVOKED, "KDC_ERR_SERVICE_REVOKED");
        ERROR_KEYS.put(KDC_ERR_TGT_REVOKED, "KDC_ERR_TGT_REVOKED");
        ERROR_KEYS.put(KDC_ERR_CLIENT_NOTYET, "KDC_ERR_CLIENT_NOTYET");
        ERROR_KEYS.put(KDC_ERR_SERVICE_NOTYET, "KDC_ERR_SERVICE_NOTYET");
        ERROR_KEYS.put(KDC_ERR_KEY_EXPIRED, "KDC_ERR_KEY_EXPIRED");
        ERROR_KEYS.put(KDC_ERR_PREAUTH_FAILED, "KDC_ERR_PREAUTH_FAILED");
        ERROR_KEYS.put(KDC_ERR_PREAUTH_REQUIRED, "KDC_ERR_PREAUTH_REQUIRED");
        ERROR_KEYS.put(KDC_ERR_SERVER_NOMATCH, "KDC_ERR_SERVER_NOMATCH");
        ERROR_KEYS.put(KDC_ERR_MUST_USE_USER2USER, "KDC_ERR_MUST_USE_USER2USER");
        ERROR_KEYS.put(KDC_ERR_PATH_NOT_ACCEPTED, "KDC_ERR_PATH_NOT_ACCEPTED");
        ERROR_KEYS.put(KDC_ERR_SVC_UNAVAILABLE, "KDC_ERR_SVC_UNAVAILABLE");
        ERROR_KEYS.put(KRB_AP_ERR_BAD_INTEGRITY, "KRB_AP_ERR_BAD_INTEGRITY");
        ERROR_KEYS.put(KRB_AP_ERR_TKT_EXPIRED, "KRB_AP_ERR_TKT_EXPIRED");
        ERROR_KEYS.put(KRB_AP_ERR_TKT_NYV, "KRB_AP_ERR_TKT_NYV");
        ERROR_KEYS.put(KRB_AP_ERR_REPEAT, "KRB_AP_ERR_REPEAT");
        ERROR_KEYS.put(KRB_AP_ERR_NOT_US, "KRB_AP_ERR_NOT_US");
        ERROR_KEYS.put(KRB_AP_ERR_BADMATCH, "KRB_AP_ERR_BADMATCH");
        ERROR_KEYS.put(KRB_AP_ERR_SKEW, "KRB_AP_ERR_SKEW");
        ERROR_KEYS.put(KRB_AP_ERR_BADADDR, "KRB_AP_ERR_BADADDR");
        ERROR_KEYS.put(KRB_AP_ERR_BADVERSION, "KRB_AP_ERR_BADVERSION");
        ERROR_KEYS.put(KRB_AP_ERR_MSG_TYPE, "KRB_AP_ERR_MSG_TYPE");
        ERROR_KEYS.put(KRB_AP_ERR_MODIFIED, "KRB_AP_ERR_MODIFIED");
        ERROR_KEYS.put(KRB_AP_ERR_BADORDER, "KRB_AP_ERR_BADORDER");
        ERROR_KEYS.put(KRB_AP_ERR_BADKEYVER, "KRB_AP_ERR_BADKEYVER");
        ERROR_KEYS.put(KRB_AP_ERR_NOKEY, "KRB_AP_ERR_NOKEY");
        ERROR_KEYS.put(KRB_AP_ERR_MUT_FAIL, "KRB_AP_ERR_MUT_FAIL");
        ERROR_KEYS.put(KRB_AP_ERR_BADDIRECTION, "KRB_AP_ERR_BADDIRECTION");
        ERROR_KEYS.put(KRB_AP_ERR_METHOD, "KRB_AP_ERR_METHOD");
        ERROR_KEYS.put(KRB_AP_ERR_BADSEQ, "KRB_AP_ERR_BADSEQ");
        ERROR_KEYS.put(KRB_AP_ERR_INAPP_CKSUM, "KRB_AP_ERR_INAPP_CKSUM");
        ERROR_KEYS.put(KRB_AP_PATH_NOT_ACCEPTED, "KRB_AP_PATH_NOT_ACCEPTED");
        ERROR_KEYS.put(KRB_ERR_RESPONSE_TOO_BIG, "KRB_ERR_RESPONSE_TOO_BIG");
        ERROR_KEYS.put(KRB_ERR_GENERIC, "KRB_ERR_GENERIC");
        ERROR_KEYS.put(KRB_ERR_FIELD_TOOLONG, "KRB_ERR_FIELD_TOOLONG");
        ERROR_KEYS.put(KDC_ERROR_CLIENT_NOT_TRUSTED, "KDC_ERROR_CLIENT_NOT_TRUSTED");
        ERROR_KEYS.put(KDC_ERROR_KDC_NOT_TRUSTED, "KDC_ERROR_KDC_NOT_TRUSTED");
        ERROR_KEYS.put(KDC_ERROR_INVALID_SIG, "KDC_ERROR_INVALID_SIG");
        ERROR_KEYS.put(KDC_ERR_KEY_TOO_WEAK, "KDC_ERR_KEY_TOO_WEAK");
        ERROR_KEYS.put(KDC_ERR_CERTIFICATE_MISMATCH, "KDC_ERR_CERTIFICATE_MISMATCH");
        ERROR_KEYS.put(KRB_AP_ERR_NO_TGT, "KRB_AP_ERR_NO_TGT");
        ERROR_KEYS.put(KDC_ERR_WRONG_REALM, "KDC_ERR_WRONG_REALM");
        ERROR_KEYS.put(KRB_AP_ERR_USER_TO_USER_REQUIRED, "KRB_AP_ERR_USER_TO_USER_REQUIRED");
        ERROR_KEYS.put(KDC_ERR_CANT_VERIFY_CERTIFICATE, "KDC_ERR_CANT_VERIFY_CERTIFICATE");
        ERROR_KEYS.put(KDC_ERR_INVALID_CERTIFICATE, "KDC_ERR_INVALID_CERTIFICATE");
        ERROR_KEYS.put(KDC_ERR_REVOKED_CERTIFICATE, "KDC_ERR_REVOKED_CERTIFICATE");
        ERROR_KEYS.put(KDC_ERR_REVOCATION_STATUS_UNKNOWN, "KDC_ERR_REVOCATION_STATUS_UNKNOWN");
        ERROR_KEYS.put(KDC_ERR_REVOCATION_STATUS_UNAVAILABLE, "KDC_ERR_REVOCATION_STATUS_UNAVAILABLE");
        ERROR_KEYS.put(KDC_ERR_CLIENT_NAME_MISMATCH, "KDC_ERR_CLIENT_NAME_MISMATCH");
        ERROR_KEYS.put(KDC_ERR_KDC_NAME_MISMATCH, "KDC_ERR_KDC_NAME_MISMATCH");
    }

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private Krb5() {
    }

    /** The bundle key of the code's message, or null for a code RFC 4120 does not name. */
    public static String getErrorMessageKey(int code) {
        // The int is autoboxed for the map lookup, so any int is accepted and an unmapped code
        // gives null rather than an exception.
        return ERROR_KEYS.get(code);
    }
}
