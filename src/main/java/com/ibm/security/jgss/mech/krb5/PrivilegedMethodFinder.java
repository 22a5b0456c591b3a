/*
 * Looks up, on a given class, a public no-argument method whose name is fixed when this class
 * loads. As a PrivilegedExceptionAction it can be run through AccessController.doPrivileged, which
 * wraps the NoSuchMethodException from run() in a PrivilegedActionException.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class PrivilegedMethodFinder implements PrivilegedExceptionAction {

    /**
     * Class searched by run(); it is set once in the constructor.
     */
    final Class targetClass;

    private static final String methodName;

    static {
        // the method name is stored XOR-obfuscated with a five-character key
        char ac[] = "".toCharArray();
        // Characters are keyed by position modulo 5, so position 6 uses 6 % 5 = 1 and key 83.
        int i = 0;
        while (i < ac.length) {
            int key;
            switch(i % 5)
            {
            case 0: // '\0'
                key = 34;
                break;

            case 1: // '\001'
                key = 83;
                break;

            case 2: // '\002'
                key = 94;
                break;

            case 3: // '\003'
                key = 40;
                break;

            default:
                key = 92;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
            i++;
        }
        methodName = (new String(ac)).intern();
    }

    PrivilegedMethodFinder(Class class1) {
        targetClass = class1;
    }

    @Override
    public Object run()
    throws NoSuchMethodException {
        // getMethod also finds public methods inherited from superclasses and interfaces, and the
        // empty Class array restricts the match to methods taking no arguments.
        return targetClass.getMethod(methodName, new Class[0]);
    }
}
