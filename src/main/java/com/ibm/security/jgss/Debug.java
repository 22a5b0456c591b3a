package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
  public static final int OPTS_ALL = 1;
  public static final int OPTS_OFF = 2;
  public static final int OPTS_CAT_APPLICATION = 3;
  public static final int OPTS_CAT_CONTEXT = 4;
  public static final int OPTS_CAT_CREDENTIAL = 5;
  public static final int OPTS_CAT_MARSHAL = 6;
  public static final int OPTS_CAT_MIC = 7;
  public static final int OPTS_CAT_PROVIDER = 8;
  public static final int OPTS_CAT_WRAP = 9;
  public static final int OPTS_CAT_UNMARSHAL = 10;
  public static final int OPTS_CAT_QOP = 11;

  private final int optionCount = 12;

  private BitSet options = new BitSet(12);

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private static String debugOptions = null;
  private static String debugTarget = null;

  private static final String[] categoryNames;

  private static final String[] strings;

  static
  {
    // All message and option texts are stored encoded and decoded once here.
    strings = new String[] {
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars(""))
    };

    categoryNames = new String[] {
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars("")),
      xorDecode(xorToChars("")), xorDecode(xorToChars("")), xorDecode(xorToChars(""))
    };

    try
    {
      debugOptions = (String)AccessController.doPrivileged(new DebugOptionsAction());
    }
    catch (Exception e) {
      System.err.println(xorDecode(xorToChars("")) + e.toString());
      debugOptions = null;
    }
    debugTarget = xorDecode(xorToChars(""));
    if ((debugOptions != null) && (debugOptions.equalsIgnoreCase(xorDecode(xorToChars(""))))) {
      PrintStream stream = System.out;
      String banner = xorDecode(xorToChars("")) + getPackageVersion(xorDecode(xorToChars("")));

      stream.println(banner);
    }
  }

  public Debug()
  {
    try
    {
      loadOptions();
    } catch (Exception e) {
      System.out.println(strings[14] + e.toString());
      this.options = new BitSet(12);
    }
  }

  public Debug(BitSet paramBitSet)
  {
    try
    {
      if (paramBitSet != null)
        this.options = paramBitSet;
      else
        loadOptions();
    }
    catch (Exception e) {
      System.out.println(strings[15] + e.toString());
      new BitSet(12);
    }
  }

  public void out(int paramInt, String paramString)
  {
    String str = Thread.currentThread().getName();

    if ((paramInt == OPTS_ALL) || (paramInt == OPTS_OFF))
      return;

    try
    {
      if (!on(paramInt))
        return;
      PrintStream stream = System.out;
      String prefix = new StringBuilder().append(categoryNames[paramInt]).append(" ").toString();
      // The thread name is left out when the message already carries it.
      String threadPart = paramString.indexOf(str) >= 0 ? "" : str;

      stream.println(prefix + threadPart + " " + paramString);

      System.out.flush();
    } catch (Exception e) {
      System.out.println(strings[0] + e.toString());
      this.options = new BitSet(12);
    }
  }

  public void out(int paramInt, byte[] paramArrayOfByte)
  {
    String str = Thread.currentThread().getName();

    if ((paramInt == OPTS_ALL) || (paramInt == OPTS_OFF))
      return;

    try
    {
      if (!on(paramInt))
        return;
      if (paramArrayOfByte == null) {
        System.out.println(categoryNames[paramInt] + strings[2]);

        System.out.flush(); return;
      }

      String hexStr = this.hexEncoder.encodeBuffer(paramArrayOfByte);

      System.out.println(categoryNames[paramInt] + " " + str + " " + hexStr);

      System.out.flush();
    }
    catch (Throwable t) {
      this.options = new BitSet(12);
    }
  }

  void outBytes(int paramInt, byte[] paramArrayOfByte, String paramString)
  {
    out(paramInt, paramArrayOfByte);
  }

  public boolean on()
  {
    return (this.options.get(OPTS_ALL)) || (this.options.get(OPTS_CAT_APPLICATION)) || (this.options.get(OPTS_CAT_CONTEXT)) || (this.options.get(OPTS_CAT_CREDENTIAL)) || (this.options.get(OPTS_CAT_MARSHAL)) || (this.options.get(OPTS_CAT_MIC)) || (this.options.get(OPTS_CAT_PROVIDER)) || (this.options.get(OPTS_CAT_WRAP)) || (this.options.get(OPTS_CAT_UNMARSHAL)) || (this.options.get(OPTS_CAT_QOP));
  }

  public boolean on(int paramInt)
  {
    return (this.options.get(paramInt)) || (this.options.get(OPTS_ALL));
  }

  public void set(int paramInt)
  {
    if (paramInt == OPTS_OFF) {
      this.options = new BitSet(12);
    } else {
      this.options.set(paramInt);
    }
  }

  public void unset(int paramInt)
  {
    if (paramInt == OPTS_OFF)
    {
      return; } if (paramInt == OPTS_ALL) {
      this.options = new BitSet(12);
    } else {
      this.options.clear(paramInt);
    }
  }

  @Override
  public String toString()
  {
    String str1 = getClass().getName();

    String str2 = str1 + "";

    if (this.options.get(OPTS_ALL))
      return str2 + PropertyResource.getGeneralInstance().getString(strings[13]) + "";
    if (!on()) {
      return str2 + PropertyResource.getGeneralInstance().getString(strings[12]) + "";
    }
    if (this.options.get(OPTS_CAT_APPLICATION)) {
      str2 = str2 + strings[11];
    }
    if (this.options.get(OPTS_CAT_CONTEXT)) {
      str2 = str2 + strings[9];
    }
    if (this.options.get(OPTS_CAT_CREDENTIAL)) {
      str2 = str2 + strings[5];
    }
    if (this.options.get(OPTS_CAT_MARSHAL)) {
      str2 = str2 + strings[8];
    }
    if (this.options.get(OPTS_CAT_MIC)) {
      str2 = str2 + strings[4];
    }
    if (this.options.get(OPTS_CAT_PROVIDER)) {
      str2 = str2 + strings[7];
    }
    if (this.options.get(OPTS_CAT_WRAP)) {
      str2 = str2 + strings[3];
    }
    if (this.options.get(OPTS_CAT_UNMARSHAL)) {
      str2 = str2 + strings[6];
    }
    if (this.options.get(OPTS_CAT_QOP)) {
      str2 = str2 + strings[10];
    }

    return str2 + "";
  }

  private void loadOptions()
  {
    if (debugOptions == null)
    {
      this.options.set(OPTS_CAT_APPLICATION);
      return;
    }

    StringTokenizer localStringTokenizer = new StringTokenizer(debugOptions, strings[28]);

    while (localStringTokenizer.hasMoreTokens()) {
      String str = localStringTokenizer.nextToken();

      if (str.equalsIgnoreCase(strings[31]))
      {
        this.options = new BitSet(this.optionCount);
        return;
      }if (str.equalsIgnoreCase(strings[25])) {
        this.options.set(OPTS_ALL);

        return;
      }if ((str.equalsIgnoreCase(strings[16])) || (str.equalsIgnoreCase(strings[29])))
      {
        this.options.set(OPTS_CAT_APPLICATION);
      } else if ((str.equalsIgnoreCase(strings[20])) || (str.equalsIgnoreCase(strings[33])))
      {
        this.options.set(OPTS_CAT_CONTEXT);
      } else if (str.equalsIgnoreCase(strings[21]))
      {
        this.options.set(OPTS_CAT_WRAP);
      } else if (str.equalsIgnoreCase(strings[34]))
      {
        this.options.set(OPTS_CAT_MIC);
      } else if ((str.equalsIgnoreCase(strings[32])) || (str.equalsIgnoreCase(strings[27])))
      {
        this.options.set(OPTS_CAT_MARSHAL);
      } else if ((str.equalsIgnoreCase(strings[36])) || (str.equalsIgnoreCase(strings[17])))
      {
        this.options.set(OPTS_CAT_UNMARSHAL);
      } else if ((str.equalsIgnoreCase(strings[18])) || (str.equalsIgnoreCase(strings[24])) || (str.equalsIgnoreCase(strings[23])) || (str.equalsIgnoreCase(strings[30])))
      {
        this.options.set(OPTS_CAT_PROVIDER);
      } else if ((str.equalsIgnoreCase(strings[37])) || (str.equalsIgnoreCase(strings[35])) || (str.equalsIgnoreCase(strings[38])) || (str.equalsIgnoreCase(strings[22])))
      {
        this.options.set(OPTS_CAT_CREDENTIAL);
      } else if (str.equalsIgnoreCase(strings[26]))
      {
        this.options.set(OPTS_CAT_QOP);
      } else if (str.equalsIgnoreCase(strings[19]))
      {
        PrintStream localPrintStream = System.out;
        localPrintStream.println(debugTarget);
        System.out.flush();
        System.exit(1);
      }
    }

    if (this.options.isEmpty())
      this.options.set(OPTS_CAT_APPLICATION);
  }

  private static String getPackageVersion(String paramString)
  {
    String str1 = strings[1];

    Class cls = null;
    String str2;
    try {
      cls = Class.forName(paramString);
      str2 = cls.getPackage().getImplementationVersion();
      str1 = str2.substring(str2.indexOf("") + 1);
    }
    catch (Exception e) {
    }
    return str1;
  }

  // Single-character input gets its first character masked; an empty input stays empty.
  private static char[] xorToChars(String paramString) {
    char[] c = paramString.toCharArray();
    if (c.length != 1) {
      return c;
    }
    c[0] = ((char)(c[0] ^ 0x58));
    return c;
  }

  // Masks every character with a repeating five-value key.
  private static String xorDecode(char[] paramArrayOfChar)
  {
    int i = 0;
    while (i < paramArrayOfChar.length) {
      paramArrayOfChar[i] = ((char)(
        paramArrayOfChar[i] ^ ((char)(i % 5 == 0 ? 77 : i % 5 == 1 ? 44 : i % 5 == 2 ? 52 : i % 5 == 3 ? 4 : 88))));
      i++;
    }
    return new String(paramArrayOfChar).intern();
  }
}
