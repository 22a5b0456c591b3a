/*
 * Ordinal values follow declaration order: INIT 0, REQ_OK 1, DESTROYED 2.
 */
package com.ibm.security.krb5;

/**
 * The states a KrbAsReqBuilder passes through.
 */
enum BuilderState {
    INIT, REQ_OK, DESTROYED
}
