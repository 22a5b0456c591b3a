/*
 * Provides category-filtered debug output for the security code, written to standard output as
 * text lines or hex dumps. A static initializer decodes the message and category tables, then
 * reads the option text once through a privileged action into shared static state. Each instance
 * turns that text into its own BitSet of enabled categories, which the out methods check before
 * printing. After construction, set and unset can change the bits.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
  /**
   * Category constants double as BitSet indexes and as indexes into categoryNames; bit 0 is never
   * used.
   */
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

  /**
   * Twelve bits cover every category index from 0 to 11; this matches the twelve entries in
   * categoryNames.
   */
  private final int optionCount = 12;

  /**
   * A failure inside out replaces this set with an empty one, so later output from the instance
   * stops.
   */
  private BitSet options = new BitSet(optionCount);

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private static String debugOptions = null;
  private static String debugTarget = null;

  /**
   * Indexed directly by category number, so it must stay aligned with the OPTS_ constants.
   */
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
      // The option text is read once per class load and shared by all instances; loadOptions
      // parses it.
      debugOptions = AccessController.doPrivileged(new DebugOptionsAction());
    }
    catch (Exception e) {
      // Any failure leaves debugOptions null, which makes loadOptions fall back to the application
      // category.
      System.err.println(xorDecode(xorToChars("")) + e.toString());
      debugOptions = null;
    }
    debugTarget = xorDecode(xorToChars(""));
    // Only an exact, case-insensitive match of the whole option text prints the package version,
    // not a token inside a list.
    if ((debugOptions != null) && (debugOptions.equalsIgnoreCase(xorDecode(xorToChars(""))))) {
      System.out.println(xorDecode(xorToChars("")) + getPackageVersion(xorDecode(xorToChars(""))));
    }
  }

  public Debug()
  {
    try
    {
      // If parsing throws, the instance starts with no categories enabled.
      loadOptions();
    } catch (Exception e) {
      System.out.println(strings[14] + e.toString());
      this.options = new BitSet(optionCount);
    }
  }

  public Debug(BitSet options)
  {
    try
    {
      if (options != null)
        this.options = options;
      else
        loadOptions();
    }
    catch (Exception e) {
      System.out.println(strings[15] + e.toString());
      new BitSet(optionCount);
    }
  }

  public void out(int category, String message)
  {
    String threadName = Thread.currentThread().getName();

    // OPTS_ALL and OPTS_OFF are switches, not printable categories, so messages tagged with them
    // are dropped.
    if ((category == OPTS_ALL) || (category == OPTS_OFF))
      return;

    try
    {
      if (!on(category))
        return;
      // A category past the end of the name table, such as 12 with OPTS_ALL set, throws here; the
      // catch then clears every option. A null message fails at indexOf in the same way.
      String prefix = categoryNames[category] + " ";
      // The thread name is left out when the message already carries it.
      String threadPart = message.indexOf(threadName) >= 0 ? "" : threadName;

      System.out.println(prefix + threadPart + " " + message);

      System.out.flush();
    } catch (Exception e) {
      System.out.println(strings[0] + e.toString());
      this.options = new BitSet(optionCount);
    }
  }

  public void out(int category, byte[] bytes)
  {
    String threadName = Thread.currentThread().getName();

    if ((category == OPTS_ALL) || (category == OPTS_OFF))
      return;

    try
    {
      if (!on(category))
        return;
      // A null buffer prints the category name with a fixed text and no thread name.
      if (bytes == null) {
        System.out.println(categoryNames[category] + strings[2]);

        System.out.flush(); return;
      }

      String hexStr = this.hexEncoder.encodeBuffer(bytes);

      System.out.println(categoryNames[category] + " " + threadName + " " + hexStr);

      System.out.flush();
    }
    catch (Throwable t) {
      // Errors here print nothing, unlike the string overload; they only disable all output for
      // the instance.
      this.options = new BitSet(optionCount);
    }
  }

  void outBytes(int category, byte[] bytes, String label)
  {
    // The label is not passed on; the output matches a direct call to out with the same category
    // and bytes.
    out(category, bytes);
  }

  public boolean on()
  {
    // Bit 2 (OPTS_OFF) is left out, so a set holding only that bit still counts as off.
    return (this.options.get(OPTS_ALL)) || (this.options.get(OPTS_CAT_APPLICATION)) || (this.options.get(OPTS_CAT_CONTEXT)) || (this.options.get(OPTS_CAT_CREDENTIAL)) || (this.options.get(OPTS_CAT_MARSHAL)) || (this.options.get(OPTS_CAT_MIC)) || (this.options.get(OPTS_CAT_PROVIDER)) || (this.options.get(OPTS_CAT_WRAP)) || (this.options.get(OPTS_CAT_UNMARSHAL)) || (this.options.get(OPTS_CAT_QOP));
  }

  public boolean on(int category)
  {
    return (this.options.get(category)) || (this.options.get(OPTS_ALL));
  }

  public void set(int category)
  {
    if (category == OPTS_OFF) {
      // OPTS_OFF is never stored as a bit; setting it discards every enabled category.
      this.options = new BitSet(optionCount);
    } else {
      this.options.set(category);
    }
  }

  public void unset(int category)
  {
    if (category == OPTS_OFF)
    {
      // unset(OPTS_OFF) changes nothing, while unset(OPTS_ALL) clears all categories, not only bit
      // 1.
      return; } if (category == OPTS_ALL) {
      this.options = new BitSet(optionCount);
    } else {
      this.options.clear(category);
    }
  }

  @Override
  public String toString()
  {
    String className = getClass().getName();

    String description = className + "";

    // OPTS_ALL takes precedence over the per-category listing. The listing below follows a fixed
    // order whatever order the options were given in.
    if (this.options.get(OPTS_ALL))
      return description + PropertyResource.getGeneralInstance().getString(strings[13]) + "";
    if (!on()) {
      return description + PropertyResource.getGeneralInstance().getString(strings[12]) + "";
    }
    if (this.options.get(OPTS_CAT_APPLICATION)) {
      description = description + strings[11];
    }
    if (this.options.get(OPTS_CAT_CONTEXT)) {
      description = description + strings[9];
    }
    if (this.options.get(OPTS_CAT_CREDENTIAL)) {
      description = description + strings[5];
    }
    if (this.options.get(OPTS_CAT_MARSHAL)) {
      description = description + strings[8];
    }
    if (this.options.get(OPTS_CAT_MIC)) {
      description = description + strings[4];
    }
    if (this.options.get(OPTS_CAT_PROVIDER)) {
      description = description + strings[7];
    }
    if (this.options.get(OPTS_CAT_WRAP)) {
      description = description + strings[3];
    }
    if (this.options.get(OPTS_CAT_UNMARSHAL)) {
      description = description + strings[6];
    }
    if (this.options.get(OPTS_CAT_QOP)) {
      description = description + strings[10];
    }

    return description + "";
  }

  private void loadOptions()
  {
    // A missing option text enables only the application category.
    if (debugOptions == null)
    {
      this.options.set(OPTS_CAT_APPLICATION);
      return;
    }

    // Tokens are split on the delimiter characters held in strings[28], and each token is compared
    // without regard to case.
    StringTokenizer tokenizer = new StringTokenizer(debugOptions, strings[28]);

    while (tokenizer.hasMoreTokens()) {
      String option = tokenizer.nextToken();

      // This token clears everything and returns before the default below, so the result is no
      // output at all, whatever came before it.
      if (option.equalsIgnoreCase(strings[31]))
      {
        this.options = new BitSet(this.optionCount);
        return;
      }if (option.equalsIgnoreCase(strings[25])) {
        this.options.set(OPTS_ALL);

        return;
      }if ((option.equalsIgnoreCase(strings[16])) || (option.equalsIgnoreCase(strings[29])))
      {
        this.options.set(OPTS_CAT_APPLICATION);
      } else if ((option.equalsIgnoreCase(strings[20])) || (option.equalsIgnoreCase(strings[33])))
      {
        this.options.set(OPTS_CAT_CONTEXT);
      } else if (option.equalsIgnoreCase(strings[21]))
      {
        this.options.set(OPTS_CAT_WRAP);
      } else if (option.equalsIgnoreCase(strings[34]))
      {
        this.options.set(OPTS_CAT_MIC);
      } else if ((option.equalsIgnoreCase(strings[32])) || (option.equalsIgnoreCase(strings[27])))
      {
        this.options.set(OPTS_CAT_MARSHAL);
      } else if ((option.equalsIgnoreCase(strings[36])) || (option.equalsIgnoreCase(strings[17])))
      {
        this.options.set(OPTS_CAT_UNMARSHAL);
      } else if ((option.equalsIgnoreCase(strings[18])) || (option.equalsIgnoreCase(strings[24])) || (option.equalsIgnoreCase(strings[23])) || (option.equalsIgnoreCase(strings[30])))
      {
        this.options.set(OPTS_CAT_PROVIDER);
      } else if ((option.equalsIgnoreCase(strings[37])) || (option.equalsIgnoreCase(strings[35])) || (option.equalsIgnoreCase(strings[38])) || (option.equalsIgnoreCase(strings[22])))
      {
        this.options.set(OPTS_CAT_CREDENTIAL);
      } else if (option.equalsIgnoreCase(strings[26]))
      {
        this.options.set(OPTS_CAT_QOP);
      } else if (option.equalsIgnoreCase(strings[19]))
      {
        // Prints the stored target text and terminates the whole JVM with status 1 during
        // construction.
        System.out.println(debugTarget);
        System.out.flush();
        System.exit(1);
      }
    }

    // Tokens that match nothing are ignored; if none matched, the application category is enabled.
    if (this.options.isEmpty())
      this.options.set(OPTS_CAT_APPLICATION);
  }

  private static String getPackageVersion(String className)
  {
    // Any exception, including a null implementation version or an unknown class, leaves this
    // default in place.
    String version = strings[1];

    try {
      String implementationVersion = Class.forName(className).getPackage().getImplementationVersion();
      version = implementationVersion.substring(implementationVersion.indexOf("") + 1);
    }
    catch (Exception e) {
    }
    return version;
  }

  // Single-character input gets its first character masked; an empty input stays empty.
  private static char[] xorToChars(String paramString) {
    // toCharArray gives a fresh array, so the masking below never touches the caller's string.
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
      // The key slot is picked by i % 5; for example, index 7 gives 7 % 5 = 2 and is masked with
      // 52. The array is changed in place.
      paramArrayOfChar[i] = ((char)(
        paramArrayOfChar[i] ^ ((char)(i % 5 == 0 ? 77 : i % 5 == 1 ? 44 : i % 5 == 2 ? 52 : i % 5 == 3 ? 4 : 88))));
      i++;
    }
    // Interning lets equal decoded texts share one String instance.
    return new String(paramArrayOfChar).intern();
  }
}
