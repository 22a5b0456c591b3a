/*
 * A KDCOptions subtype with no added state or behaviour, built through KDCOptions' no-argument
 * constructor.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The ticket options a login asks for; a cached ticket serves the login when its flags carry
 * each option asked for.
 */
public class LoginOptions extends KDCOptions {

    public LoginOptions() {
    }
}
