/*
 * Holds a Kerberos principal name as its components, a name type and a realm that may be null. A
 * name comes from "a/b@REALM" text, from a component array, or from a DER PrincipalName plus a
 * realm given separately, since the realm is never part of the encoding. asn1Encode likewise
 * writes only the type and the components. setRealm is the only way to change a name after
 * construction, and getSalt, match and toString all work from the same components and realm.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Kerberos principal name (RFC 4120 PrincipalName) with the realm it belongs to.
 */
public class PrincipalName {

    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    private final String[] nameStrings;
    private final int nameType;
    private Realm realm;

    /** Parses "a/b@REALM" (the realm optional) as a name of type KRB_NT_PRINCIPAL. */
    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    /** Parses "a/b@REALM" (the realm optional) as a name of the given type. */
    public PrincipalName(String name, int nameType) throws RealmException {
        int at = name.lastIndexOf('@');
        if (at >= 0) {
            realm = new Realm(name.substring(at + 1));
            name = name.substring(0, at);
        }
        // The -1 limit keeps empty components, so "a/" gives {"a", ""} and "" gives {""}.
        this.nameStrings = name.split("/", -1);
        this.nameType = nameType;
    }

    /** A name of the given components and type, without a realm. */
    public PrincipalName(String[] nameStrings, int nameType) {
        this.nameStrings = nameStrings.clone();
        this.nameType = nameType;
    }

    /** Parses PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF
     * KerberosString } and gives it the realm. */
    public PrincipalName(DerValue encoding, Realm realm) throws Asn1Exception, IOException {
        DerInputStream in = Ticket.sequence(encoding, -1);
        nameType = Ticket.field(in, 0, false).getInteger();
        // Field [1] is itself a SEQUENCE, whose members are read as GeneralStrings until it is
        // used up.
        DerInputStream members = Ticket.sequence(Ticket.field(in, 1, false), -1);
        List<String> parts = new ArrayList<>();
        while (members.available() > 0) {
            parts.add(members.getDerValue().getGeneralString());
        }
        nameStrings = parts.toArray(new String[0]);
        this.realm = realm;
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public void setRealm(String realm) throws RealmException {
        this.realm = new Realm(realm);
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public int getNameType() {
        return nameType;
    }

    /** The default salt (RFC 4120 section 4): the realm followed by the name components. */
    public String getSalt() {
        StringBuilder salt = new StringBuilder();
        // With no realm, the salt is just the components joined with no separator, so "a/b" gives
        // "ab".
        if (realm != null) {
            salt.append(realm);
        }
        for (String part : nameStrings) {
            salt.append(part);
        }
        return salt.toString();
    }

    /** True when both have the same components and realm (case-insensitively). */
    public boolean match(PrincipalName other) {
        // The name type is not compared, so two names that differ only in type still match.
        if (other.nameStrings.length != nameStrings.length) {
            return false;
        }
        for (int i = 0; i < nameStrings.length; i++) {
            if (!nameStrings[i].equalsIgnoreCase(other.nameStrings[i])) {
                return false;
            }
        }
        String mine = getRealmString();
        String theirs = other.getRealmString();
        // Two names without a realm match each other, but never match a name that has one.
        return mine == null ? theirs == null : mine.equalsIgnoreCase(theirs);
    }

    /** The name's encoding, without the realm. */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream strings = new DerOutputStream();
        for (String part : nameStrings) {
            strings.putGeneralString(part);
        }
        DerOutputStream body = new DerOutputStream();
        Ticket.putInteger(body, 0, nameType);
        // The components go under context tag [1] as a SEQUENCE of GeneralStrings, after the type
        // at [0], which is the order the parsing constructor reads them in.
        body.write(Ticket.tag(1), Ticket.sequence(strings, -1));
        return Ticket.sequence(body, -1);
    }

    /** "a/b@REALM", or "a/b" without a realm. */
    @Override
    public String toString() {
        String name = String.join("/", nameStrings);
        return realm == null ? name : name + "@" + realm;
    }
}
