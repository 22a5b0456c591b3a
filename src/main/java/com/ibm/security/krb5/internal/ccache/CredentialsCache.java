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
  public int version = 1283;
  public ConfigHeader header;
  public PrincipalName primaryPrincipal;
  public Realm realm;
  public Vector credentials = new Vector();

  static CredentialsCache defaultCache = null;
  static String defaultCacheName = null;

  public static CredentialsCache forPrincipal(PrincipalName paramPrincipalName)
  {
    return FileCredentialsCache.load(paramPrincipalName, (String) null);
  }

  public static CredentialsCache forSpec(String paramString)
  {
    if ((paramString.length() < 5) || (!paramString.substring(0, 5).equalsIgnoreCase(strings[8])))
    {
      return FileCredentialsCache.load(null, paramString);
    }
    return FileCredentialsCache.load(null, paramString.substring(5));
  }

  public static CredentialsCache forPrincipalAndSpec(PrincipalName paramPrincipalName, String paramString)
  {
    if ((paramString == null) || (paramString.length() < 5) || (!paramString.regionMatches(true, 0, strings[7], 0, 5)))
    {
      return FileCredentialsCache.load(paramPrincipalName, paramString);
    }
    return FileCredentialsCache.load(paramPrincipalName, paramString.substring(5));
  }

  public static CredentialsCache getDefault2()
  {
    return FileCredentialsCache.loadDefault();
  }

  public static CredentialsCache load(PrincipalName paramPrincipalName, InputStream paramInputStream)
    throws IOException, KrbException
  {
    return new FileCredentialsCache(paramPrincipalName, paramInputStream);
  }

  public static CredentialsCache create(PrincipalName paramPrincipalName, String paramString)
  {
    if ((paramString.length() < 5) || (!paramString.regionMatches(true, 0, strings[0], 0, 5)))
    {
      return FileCredentialsCache.createAtPath(paramPrincipalName, paramString);
    }
    return FileCredentialsCache.createAtPath(paramPrincipalName, paramString.substring(5));
  }

  public static CredentialsCache createFor(PrincipalName paramPrincipalName)
  {
    return FileCredentialsCache.createAtDefaultPath(paramPrincipalName);
  }

  public abstract void addCredential(Credential paramCredential);

  public abstract void readCache()
    throws IOException, KrbException;

  public abstract Credential[] getCredentials();

  public abstract Credential getFirstCredential();

  public abstract PrincipalName getPrincipal();

  public abstract Credential lookupCredential(PrincipalName paramPrincipalName, Realm paramRealm);

  public abstract Credential lookupCredentialWithOptions(LoginOptions paramLoginOptions, PrincipalName paramPrincipalName, Realm paramRealm);

  public abstract void refresh();

  public static String getDefaultName()
  {
    return defaultCacheName;
  }

  synchronized void readFrom(CCacheInputStream in)
    throws IOException, KrbException
  {
    this.version = in.readVersion();

    if (Krb5Debug.on(3)) {
      new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[1]).out(3, new StringBuffer().append(strings[4]).append(Integer.toHexString(this.version)).toString());
    }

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

    if (this.version == 1284)
      this.header = in.readConfigHeader();
    else {
      this.header = null;
    }

    PrincipalName principal = in.readPrincipal();
    if (this.primaryPrincipal != null) {
      if (!this.primaryPrincipal.match(principal)) {
        I18NException.throwIOException(strings[3]);
      }

    }
    else
    {
      this.primaryPrincipal = principal;
    }

    this.realm = this.primaryPrincipal.getRealm();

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
