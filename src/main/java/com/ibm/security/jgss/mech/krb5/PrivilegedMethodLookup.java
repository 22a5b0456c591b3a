/*
 * Finds, on a given class, a public method with no parameters whose name is built once in the
 * static block. Being a PrivilegedExceptionAction, it can be handed to
 * AccessController.doPrivileged, which wraps a NoSuchMethodException thrown by run() in a
 * PrivilegedActionException.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class PrivilegedMethodLookup implements PrivilegedExceptionAction {

    /**
     * Class that run() searches; fixed by the constructor.
     */
    final Class targetClass;

    private static final String methodName;

    static {
        // the method name is stored XOR-obfuscated with a five-character key
        char ac[] = "".toCharArray();
        // Characters are keyed by position modulo 5, so position 8 uses 8 % 5 = 3 and key 39.
        int i = 0;
        while (i < ac.length) {
            int key;
            switch(i % 5)
            {
            case 0: // '\0'
                key = 114;
                break;

            case 1: // '\001'
                key = 39;
                break;

            case 2: // '\002'
                key = 54;
                break;

            case 3: // '\003'
                key = 39;
                break;

            default:
                key = 76;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
            i++;
        }
        methodName = (new String(ac)).intern();
    }

    PrivilegedMethodLookup(Class class1) {
        targetClass = class1;
    }

    @Override
    public Object run()
    throws NoSuchMethodException {
        // getMethod searches public methods, including inherited ones, and the empty Class array
        // limits the match to methods without parameters.
        return targetClass.getMethod(methodName, new Class[0]);
    }
}
