/*
 * Abstract credentials cache whose static factories hand every load or create to
 * FileCredentialsCache. Before that, they cut a five-character prefix off the cache name when it
 * matches a stored string, ignoring case. Subclasses share the version, optional config header,
 * primary principal, realm and credential vector. readFrom fills this state from a
 * CCacheInputStream in a fixed order: version, header, principal, then credentials until the
 * stream is empty.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class CredentialsCache
{
  /**
   * Holds 1283 until readFrom replaces it with the version read from the stream.
   */
  public int version = 1283;
  public ConfigHeader header;
  public PrincipalName primaryPrincipal;
  public Realm realm;
  /**
   * Filled by readFrom in stream order; credentials the stream returns as null are not added.
   */
  public Vector credentials = new Vector();

  static CredentialsCache defaultCache = null;
  static String defaultCacheName = null;

  public static CredentialsCache forPrincipal(PrincipalName principal)
  {
    return FileCredentialsCache.load(principal, (String) null);
  }

  public static CredentialsCache forSpec(String cacheName)
  {
    // Names shorter than five characters are passed on whole; otherwise the first five characters
    // decide whether they are dropped, so a ten-character name with a matching prefix reaches load
    // as its last five characters.
    if ((cacheName.length() < 5) || (!cacheName.substring(0, 5).equalsIgnoreCase(strings[8])))
    {
      return FileCredentialsCache.load(null, cacheName);
    }
    return FileCredentialsCache.load(null, cacheName.substring(5));
  }

  public static CredentialsCache forPrincipalAndSpec(PrincipalName principal, String cacheName)
  {
    // A null name is accepted here and passed to load unchanged.
    if ((cacheName == null) || (cacheName.length() < 5) || (!cacheName.regionMatches(true, 0, strings[7], 0, 5)))
    {
      return FileCredentialsCache.load(principal, cacheName);
    }
    return FileCredentialsCache.load(principal, cacheName.substring(5));
  }

  public static CredentialsCache getDefault2()
  {
    return FileCredentialsCache.loadDefault();
  }

  public static CredentialsCache load(PrincipalName principal, InputStream in)
    throws IOException, KrbException
  {
    return new FileCredentialsCache(principal, in);
  }

  public static CredentialsCache create(PrincipalName principal, String cacheName)
  {
    if ((cacheName.length() < 5) || (!cacheName.regionMatches(true, 0, strings[0], 0, 5)))
    {
      return FileCredentialsCache.createAtPath(principal, cacheName);
    }
    return FileCredentialsCache.createAtPath(principal, cacheName.substring(5));
  }

  public static CredentialsCache createFor(PrincipalName principal)
  {
    return FileCredentialsCache.createAtDefaultPath(principal);
  }

  public abstract void addCredential(Credential credential);

  public abstract void readCache()
    throws IOException, KrbException;

  public abstract Credential[] getCredentials();

  public abstract Credential getFirstCredential();

  public abstract PrincipalName getPrincipal();

  public abstract Credential lookupCredential(PrincipalName sname, Realm realm);

  public abstract Credential lookupCredentialWithOptions(LoginOptions loginOptions, PrincipalName sname, Realm realm);

  public abstract void refresh();

  public static String getDefaultName()
  {
    return defaultCacheName;
  }

  synchronized void readFrom(CCacheInputStream in)
    throws IOException, KrbException
  {
    // The version is read first because it decides whether a config header follows.
    this.version = in.readVersion();

    if (Krb5Debug.on(3)) {
      new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[1]).out(3, new StringBuffer().append(strings[4]).append(Integer.toHexString(this.version)).toString());
    }

    // Only 1281 through 1284 are accepted; any other value goes to I18NException.throwIOException
    // with the version in hex, so 1284 would show as 504.
    switch (this.version)
    {
    case 1283:
      break;
    case 1281:
    case 1282:
      break;
    case 1284:
      break;
    default:
      I18NException.throwIOException(strings[5], new String[] { new StringBuffer().append(strings[6]).append(Integer.toHexString(this.version)).toString() });
    }

    // Only version 1284 carries a config header; for the other versions header is reset to null.
    if (this.version == 1284)
      this.header = in.readConfigHeader();
    else {
      this.header = null;
    }

    PrincipalName principal = in.readPrincipal();
    // When a primary principal is already set, the stored principal must match it; otherwise the
    // stored one becomes the primary principal.
    if (this.primaryPrincipal != null) {
      if (!this.primaryPrincipal.match(principal)) {
        I18NException.throwIOException(strings[3]);
      }

    }
    else
    {
      this.primaryPrincipal = principal;
    }

    // The realm is taken from the primary principal, after the match check.
    this.realm = this.primaryPrincipal.getRealm();

    // Keeps reading credentials while available() reports bytes left.
    while (in.available() > 0)
    {
      Credential credential = in.readCredential();
      if (credential != null)
        this.credentials.addElement(credential);
    }
  }

  private static final String[] strings;

  // Strings are stored masked and unmasked once at class load
  static {
    // Each entry is unmasked one character at a time and interned into strings at the same index.
    String[] arrayOfString = { "", "", "", "", "", "", "", "", "" };
    strings = new String[9];
    for (int i = 0; i < arrayOfString.length; i++)
    {
      char[] arrayOfChar = arrayOfString[i].toCharArray();
      for (int j = 0; j < arrayOfChar.length; j++) {
        unmask(arrayOfChar, j);
      }
      strings[i] = new String(arrayOfChar).intern();
    }
    defaultCache = null;
  }

  /**
   * XORs one character with a key chosen by its position modulo 5, so position 7 uses 63; applying
   * it twice gives back the original character.
   */
  private static void unmask(char[] paramArrayOfChar, int paramInt)
  {
    int j;
    switch (paramInt % 5) {
    case 0:
      j = 125;
      break;
    case 1:
      j = 15;
      break;
    case 2:
      j = 63;
      break;
    case 3:
      j = 100;
      break;
    default:
      j = 76;
    }

    paramArrayOfChar[paramInt] = ((char)(paramArrayOfChar[paramInt] ^ j));
  }
}
