/*
 * Builds a Kerberos AS request from a client key, KDC options, principals, times, encryption types
 * and addresses. The constructor rejects disallowed option bits, drops times whose option bits are
 * unset, adds an encrypted-timestamp pre-authentication entry when a key is given, fills in
 * defaults, and stores the resulting ASReq. encodeAsReq and getAsReq only expose that stored
 * request.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq
{
  /**
   * Set once, at the end of a constructor that completes; later failures leave no object.
   */
  private ASReq asReq;
  private static final String[] strings;
  
  // Decodes the obfuscated strings with a repeating five-value XOR key
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[12];
    for (int i = 0; i < encoded.length; i++)
    {
      char[] cs = encoded[i].toCharArray();
      int index = 0;
      while (index < cs.length)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 71; break;
        case 1: 
          key = 99; break;
        case 2: 
          key = 5; break;
        case 3: 
          key = 88; break;
        default: 
          key = 65;
        }
        cs[index] = ((char)(cs[index] ^ key));
        index++;
      }
      decoded[i] = new String(cs).intern();
    }
    strings = decoded;
  }
  
  public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName clientName, PrincipalName serverName, KerberosTime from, KerberosTime till, KerberosTime renewTill, int[] eTypes, HostAddresses addresses)
    throws KrbException, IOException
  {
    Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
    // Null options become a default KDCOptions, which then goes through the same checks.
    if (options == null) {
      options = new KDCOptions();
    }
    try
    {
      // These options are not allowed in an AS request
      if ((options.get(2)) || (options.get(4)) || (options.get(28)) || (options.get(30)) || (options.get(31)))
      {
        // One fragment is appended for each rejected bit that is set, in bit order; with bits 2
        // and 30 set, the message gets the bit-2 and bit-30 fragments.
        String message = strings[0] + (options.get(2) ? strings[1] : "") + (options.get(4) ? strings[9] : "") + (options.get(28) ? strings[8] : "") + (options.get(30) ? strings[4] : "") + (options.get(31) ? strings[6] : "");
        
        debug.out(Krb5Debug.AS, message);
        throw new KrbException(101);
      }
      // from is kept only when option bit 6 is set, and renewTill only when bit 8 is set;
      // otherwise they are nulled before the body is built.
      if ((!options.get(6)) && (from != null)) {
        from = null;
      }
      if ((!options.get(8)) && (renewTill != null)) {
        renewTill = null;
      }
      PAData[] paData = null;
      // Without a key, paData stays null and the request carries no pre-authentication data.
      if (key != null)
      {
        debug.out(Krb5Debug.AS, strings[3]);
        byte[] encodedTimestamp = new PAEncTSEnc().asn1Encode();
        
        EncryptedData encryptedData = new EncryptedData(key, encodedTimestamp, Des3EType.KD_AS_REQ_PA_ENC_TS);
        
        paData = new PAData[1];
        paData[0] = new PAData(PAData.PA_ENC_TIMESTAMP, encryptedData.asn1Encode());
      }
      // The client realm is required because it also fills the body's realm and the default server
      // name.
      if (clientName.getRealm() == null) {
        throw new RealmException(601, strings[11]);
      }
      debug.out(Krb5Debug.AS, strings[7]);
      // Local addresses are added only when the caller passed none and the configuration enables
      // addresses.
      if ((addresses == null) && (Config.getInstance().useAddresses())) {
        addresses = HostAddresses.getLocalAddresses();
      }
      if (serverName == null) {
        serverName = new PrincipalName(strings[10] + clientName.getRealmAsString(), PrincipalName.KRB_NT_SRV_INST);
      }
      if (till == null) {
        // A missing end time becomes a KerberosTime built from 0L.
        till = new KerberosTime(0L);
      }
      // Each request gets a fresh nonce from Nonce.value().
      KDCReqBody body = new KDCReqBody(options, clientName, clientName.getRealm(), serverName, from, till, renewTill, Nonce.value(), eTypes, addresses, null, null);
      
      this.asReq = new ASReq(paData, body);
    }
    catch (KrbException e)
    {
      throw e;
    }
  }
  
  byte[] encodeAsReq()
    throws IOException, Asn1Exception
  {
    return this.asReq.asn1Encode();
  }
  
  ASReq getAsReq()
  {
    return this.asReq;
  }
}
