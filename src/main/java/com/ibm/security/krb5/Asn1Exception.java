package com.ibm.security.krb5;

public class Asn1Exception
  extends KrbException
{
  private static final long serialVersionUID = -1976048972908891791L;
  private static final String message;
  
  // Decodes the obfuscated message text with a repeating five-character XOR key
  static {
    char[] cs = "".toCharArray();
    int index = 0;
    while (index < cs.length)
    {
      cs[index] = ((char)(cs[index] ^ "u\001HIi".charAt(index % 5)));
      index++;
    }
    message = new String(cs).intern();
  }
  
  public Asn1Exception(int errorCode)
  {
    super(message, errorCode);
  }
}
