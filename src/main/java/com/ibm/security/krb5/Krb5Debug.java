package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This class implements a debug output routine.
 */
public class Krb5Debug
{

  private HexDumpEncoder               hexEncoder         =
                                          new HexDumpEncoder ();

  private String                       prefix;

  private static final String[]        decodedStrings;

  static
  {
    String[] ft =
    { toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")), toInternedString (xorChars ("")),
        toInternedString (xorChars ("")) };
    decodedStrings = ft;
  }

  /**
   * Debugging flag value. The most verbose output.
   */
  public static final int              ALL                = 1;

  /**
   * Debugging flag value. No debugging output.
   */
  public static final int              OFF                = 2;

  /**
   * Debugging flag value. Display detailed debugging information about the
   * credentials cache.
   */
  public static final int              CCACHE             = 3;

  /**
   * Debugging flag value. Display debugging information about authentication.
   */
  public static final int              AS                 = 4;

  /**
   * Debugging flag value. Display debugging information about configuration
   * file processing.
   */
  public static final int              CONFIG             = 5;

  /**
   * Debugging flag value. Display detailed information about exceptions
   * encountered.
   */
  public static final int              EXCEPTION          = 6;

  /**
   * Debugging flag value. Display detailed information about cryptography
   * processing.
   */
  public static final int              CRYPTO             = 7;

  /**
   * Debugging flag value. Display detailed debugging information about the
   * keytab.
   */
  public static final int              KTAB               = 8;

  /**
   * Debugging flag value. Display debugging information about KDC
   * processing.
   */
  public static final int              KDC                = 9;

  /**
   * Debugging flag value. Display detailed information about replay caches.
   */
  public static final int              RCACHE             = 10;

  /**
   * Debugging flag value. Display detailed debugging information about
   * ticket-granting service processing.
   */
  public static final int              TGS                = 11;

  /**
   * Debugging flag value. Display debugging information about command usage.
   */
  public static final int              TOOL               = 12;

  /**
   * Debugging flag value. Display detailed information about the internal
   * workings of Java Security Kerberos.
   */
  public static final int              UTIL               = 13;

  /**
   * Debugging flag value. The highest valued flag.
   */
  public static final int              LAST               = UTIL;

  private static final int             FLAG_COUNT         =
                                          LAST + 1;

  private static BitSet                flags              =
                                          new BitSet (FLAG_COUNT);

  private static String                configValue;

  private static String                exitMessage;

  private static String                description;

  private static final String[]        levelNames         =
                                          { toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")),
                                              toInternedString (xorChars ("")) };

  static
  {
    try
    {
      exitMessage = toInternedString (xorChars (""));

      configValue = AccessController.doPrivileged (new DebugPropertyAction ());

      parseConfig ();

      updateDescription ();
    }
    catch (Exception e)
    {
      System.err.println (toInternedString (xorChars ("")) + e.toString ());

      flags.set (KDC);
      configValue = null;
    }
  }

  /**
   * Create a Krb5 debugging object without a prefix message.
   */
  public Krb5Debug ()
  {
    this (null);
  }

  /**
   * Create a Krb5 debugging object with the given prefix message.
   * 
   * @param prefix
   *          message that preceeds the debugging message.
   * @see #Krb5Debug()
   */
  public Krb5Debug (String prefix)
  {

    if (prefix != null)
    {

      this.prefix = prefix;
    }
    else
    {

      this.prefix = "";
    }
  }

  /**
   * Prints out debug messages.
   * 
   * @param debugFlag
   *          the debugging level of the message.
   * @param message
   *          the debugging information to be outputted.
   */
  public void out (int debugFlag, String message)
  {
    String thrName = Thread.currentThread ().getName ();
    try
    {

      if ((debugFlag == ALL) || (debugFlag == OFF) || !on (debugFlag))
      { 
        return;
      }

      String s = (prefix != null) ? levelNames[debugFlag] + prefix + " " +
          (prefix.indexOf (thrName) >= 0 ? "" : thrName) + " " + message :
          levelNames[debugFlag] + " " + (prefix.indexOf (thrName) >= 0 ? "" :
              thrName) + " " + message;
      System.out.println (s);
      System.out.flush ();
    }
    catch (Exception e)
    {
      System.out.println (decodedStrings[14] + e.toString ());
      flags = new BitSet (FLAG_COUNT);
      updateDescription ();
    }
  }

  /**
   * Prints out debug messages.
   * 
   * @param debugFlag
   *          the debugging level of the message.
   * @param buffer
   *          A byte array to be displayed in hex.
   */
  public void out (int debugFlag, byte[] buffer)
  {
    String thrName = Thread.currentThread ().getName ();
    try
    {

      if ((debugFlag == ALL) || (debugFlag == OFF) || !on (debugFlag))
      { 
        return;
      }

      if (buffer == null)
      {
        String s = (prefix != null) ? levelNames[debugFlag] + prefix +
            decodedStrings[36] : levelNames[debugFlag] + decodedStrings[37];

        System.out.println (s);
        System.out.flush ();
        return;
      }

      String hex = hexEncoder.encodeBuffer (buffer);
      String s =
          (prefix != null) ? levelNames[debugFlag] + prefix + " " +
              (prefix.indexOf (thrName) >= 0 ? "" : thrName) + " " + hex :
              levelNames[debugFlag] + " " +
                  (prefix.indexOf (thrName) >= 0 ? "" : thrName) + " " + hex;
      System.out.println (s);
      System.out.flush ();
    }
    catch (Throwable e)
    {
      flags = new BitSet (FLAG_COUNT);
      updateDescription ();
    }
  }

  /**
   * Prints out a byte array in hex; the extra message is not printed.
   * 
   * @param debugFlag
   *          the debugging level.
   * @param buffer
   *          a byte array to display in hex format.
   * @param extramessage
   *          unused.
   */
  void outBytes (int debugFlag, byte[] buffer, String extramessage)
  {

    out (debugFlag, buffer);
  }

  /**
   * Returns whether the any debugging level is enabled. This method is useful
   * for time-intensive debugging operations only to be performed when debugging
   * is enabled.
   */
  public static boolean on ()
  {
    return flags.get (ALL) || flags.get (KDC) || flags.get (CCACHE) ||
        flags.get (CONFIG) || flags.get (EXCEPTION) || flags.get (CRYPTO) ||
        flags.get (AS) || flags.get (TGS) || flags.get (KTAB) ||
        flags.get (RCACHE) || flags.get (UTIL) || flags.get (TOOL);
  }

  /**
   * Returns whether the specified debugging level (or ALL) is enabled. This
   * method is useful for time-intensive debugging operations only to be
   * performed when debugging is enabled.
   * 
   * @param level
   *          the debugging level to be checked for enablement.
   */
  public static boolean on (int level)
  {

    return flags.get (level) || flags.get (ALL);
  }

  /**
   * Turns on the specified debugging level.
   * 
   * @param level
   *          the debugging level to be turned on.
   */
  public synchronized void set (int level)
  {

    if (level == OFF)
    {

      flags = new BitSet (FLAG_COUNT);
    }
    else if (isValidFlag (level))
    {

      flags.set (level);
    }
  }

  /**
   * Checks to see if the int passed in is a valid flag
   * 
   * @param level
   *          level to be checked
   */
  private boolean isValidFlag (int level)
  {

    return level >= ALL && level <= LAST;
  }

  /**
   * Turns off the specified debugging level.
   * 
   * @param level
   *          the debugging level to be turned off.
   */
  public void unset (int level)
  {

    if (level == OFF)
    {
      return;
    }

    if (level == ALL)
    {

      flags = new BitSet (FLAG_COUNT);
    }
    else if (isValidFlag (level))
    {

      flags.clear (level);
    }
  }

  /**
   * Returns a String describing the Krb5Debug object.
   */
  @Override
  public String toString ()
  {

    return description;
  }

  /**
   * Rebuilds the description of the enabled debugging levels.
   */
  private static synchronized void updateDescription ()
  {
    String head = decodedStrings[1];

    if (flags.get (ALL))
    {

      description = head + decodedStrings[9];
    }
    else if (!on ())
    {

      description = head + decodedStrings[3];
    }
    else
    {

      StringBuffer sb = new StringBuffer (head);

      if (flags.get (KDC))
      {

        sb.append (decodedStrings[10]);
      }

      if (flags.get (CONFIG))
      {

        sb.append (decodedStrings[5]);
      }

      if (flags.get (EXCEPTION))
      {

        sb.append (decodedStrings[13]);
      }

      if (flags.get (CCACHE))
      {

        sb.append (decodedStrings[8]);
      }

      if (flags.get (AS))
      {

        sb.append (decodedStrings[7]);
      }

      if (flags.get (TGS))
      {

        sb.append (decodedStrings[2]);
      }

      if (flags.get (CRYPTO))
      {

        sb.append (decodedStrings[11]);
      }

      if (flags.get (KTAB))
      {

        sb.append (decodedStrings[0]);
      }

      if (flags.get (RCACHE))
      {

        sb.append (decodedStrings[4]);
      }

      if (flags.get (UTIL))
      {

        sb.append (decodedStrings[6]);
      }

      if (flags.get (TOOL))
      {

        sb.append (decodedStrings[12]);
      }

      int length = sb.length ();

      if (sb.charAt (length - 1) == ' ')
      {

        sb.setCharAt (length - 1, ']');
      }
      else
      {

        sb.append ("");
      }

      description = sb.toString ();
    }
  }

  /**
   * Prints out the string form of the exception to the standard output.
   * 
   * @param debugFlag
   *          the debugging level of the message.
   * @param exception
   *          the exception to be displayed.
   */
  public void out (int debugFlag, Exception exception)
  {

    if (exception == null)
    {
      return;
    }

    try
    {

      if (!on (debugFlag))
      {
        return;
      }

      System.out.println (exception.toString ());

      System.out.flush ();
    }
    catch (Exception e)
    {
      System.out.println (decodedStrings[38] + e.toString ());
      flags = new BitSet (FLAG_COUNT);
      updateDescription ();
    }
  }

  /**
   * Prints out the level name and prefix followed by the stack trace of the
   * exception if present
   * 
   * @param debugFlag
   *          the debugging level of the message.
   * @param exception
   *          the exception to be displayed.
   */
  public void exception (int debugFlag, Exception exception)
  {

    if (exception == null)
    {
      return;
    }

    try
    {

      if (!on (debugFlag))
      {
        return;
      }

      System.out.println (prefix != null ? levelNames[debugFlag] + prefix :
          levelNames[debugFlag]);
      exception.printStackTrace ();
      System.out.flush ();
    }
    catch (Exception e)
    {
      System.out.println (decodedStrings[15] + e.toString ());
      flags = new BitSet (FLAG_COUNT);
      updateDescription ();
    }
  }

  /**
   * Sets the debugging flags from the configured value.
   */
  private static void parseConfig ()
  {

    if (configValue == null)
    {

      flags.set (OFF);
      return;
    }

    StringTokenizer tokenizer =
        new StringTokenizer (configValue, decodedStrings[27]);

    String token = null;

    while (tokenizer.hasMoreTokens ())
    {

      token = tokenizer.nextToken ();

      if (token.equalsIgnoreCase (decodedStrings[23]))
      {

        flags = new BitSet (FLAG_COUNT);

        break;
      }

      if (token.equalsIgnoreCase (decodedStrings[21]))
      {

        flags.set (ALL);

        break;
      }

      if (token.equalsIgnoreCase (decodedStrings[20]))
      {

        flags.set (KDC);
      }
      else if (token.equalsIgnoreCase (decodedStrings[31]))
      {

        flags.set (CCACHE);
      }
      else if (token.equalsIgnoreCase (decodedStrings[26]))
      {

        flags.set (AS);
      }
      else if (token.equalsIgnoreCase (decodedStrings[29]))
      {

        flags.set (TGS);
      }
      else if (token.equalsIgnoreCase (decodedStrings[24]))
      {

        flags.set (CRYPTO);
      }
      else if (token.equalsIgnoreCase (decodedStrings[25]) ||
          token.equalsIgnoreCase (decodedStrings[33]))
      {

        flags.set (CONFIG);
      }
      else if (token.equalsIgnoreCase (decodedStrings[19]))
      {

        flags.set (KTAB);
      }
      else if (token.equalsIgnoreCase (decodedStrings[22]) ||
          token.equalsIgnoreCase (decodedStrings[17]))
      {

        flags.set (EXCEPTION);
      }
      else if (token.equalsIgnoreCase (decodedStrings[32]))
      {

        flags.set (RCACHE);
      }
      else if (token.equalsIgnoreCase (decodedStrings[34]))
      {

        flags.set (UTIL);
      }
      else if (token.equalsIgnoreCase (decodedStrings[28]) ||
          token.equalsIgnoreCase (decodedStrings[16]))
      {

        flags.set (TOOL);
      }
      else if (token.equalsIgnoreCase (decodedStrings[35]) ||
          token.equalsIgnoreCase (decodedStrings[18]) ||
          token.equalsIgnoreCase ("") ||
          token.equalsIgnoreCase (decodedStrings[30]))
      {

        System.out.println (exitMessage);
        System.out.flush ();
        System.exit (0);
      }
    }

    if (flags.isEmpty ())
    {

      flags.set (KDC);
    }
  }

  /**
   * First step of decoding an obfuscated string literal.
   */
  private static char[] xorChars (String dx)
  {
    char[] x = dx.toCharArray ();

    // single characters get an extra xor
    if (x.length == 1)
      x[0] ^= 90;

    return x;
  }

  /**
   * Second step of decoding an obfuscated string literal.
   */
  private static String toInternedString (char[] x)
  {
    for (int i = 0; i < x.length; i++)
    {
      switch (i % 5)
      {
        case 0:
          x[i] ^= 14;
          break;
        case 1:
          x[i] ^= 15;
          break;
        case 2:
          x[i] ^= 20;
          break;
        case 3:
          x[i] ^= 99;
          break;
        default:
          x[i] ^= 90;
      }
    }
    return new String (x).intern ();
  }

}
