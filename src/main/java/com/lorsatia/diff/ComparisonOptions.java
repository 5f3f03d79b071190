/*
 * Holds the settings of one comparison as mutable fields, each read and written through a getter
 * and setter pair, with skipEmpty reachable under two names. reset restores enabled, validating,
 * the whitespace, case, comment, trim, skip and normalize flags and the output mode, but leaves
 * detectMoves, preserveOrder, strictMode, the name strings and showSummary as they are. The
 * logging flag is static, so all instances share one value. The starting rootName is built once,
 * at class load, by a private XOR routine.
 */
package com.lorsatia.diff;

/**
 * Comparison options object model.
 */
public class ComparisonOptions {
  /**
   * Public and writable directly; disable clears it and reset sets it back to true.
   */
  public boolean enabled = true;
  /**
   * The static strings field is set during class initialization, before any instance exists, so
   * reading it here despite its later declaration is well defined.
   */
  private String rootName = ComparisonOptions.strings;
  private String namespace = "";
  private String suffix = "";
  private boolean ignoreCase = false;
  private boolean detectMoves = false;
  private boolean ignoreComments = false;
  private boolean skipEmpty = false;
  private boolean strictMode = false;
  private boolean normalizeWhitespace = true;
  private boolean preserveOrder = false;
  private OutputMode outputMode = OutputMode.DEFAULT;
  /**
   * Static: setLogging on any instance changes the value every instance and isLogging see.
   */
  private static boolean logging;
  private String outputPath;
  private String baseName;
  private boolean showSummary = false;
  private boolean validating = false;
  private boolean ignoreWhitespace = false;
  private boolean trimText = false;

  private static final String strings = xorString( xorChars( "" ) );

  public void setDetectMoves( boolean detectMoves ) {
    this.detectMoves = detectMoves;
  }
  public boolean isDetectMoves(  ) {
    return detectMoves;
  }
  public void setIgnoreComments( boolean ignoreComments ) {
    this.ignoreComments = ignoreComments;
  }
  public boolean isIgnoreComments(  ) {
    return ignoreComments;
  }
  /**
   * setSkipEmpty and setSkipBlank write the same field, so the last call of either wins.
   */
  public void setSkipEmpty( boolean skipBlank ) {
    this.skipEmpty = skipBlank;
  }
  public boolean isSkipEmpty(  ) {
    return skipEmpty;
  }
  public void setSkipBlank( boolean skipBlank ) {
    this.skipEmpty = skipBlank;
  }
  public boolean isSkipBlank(  ) {
    return skipEmpty;
  }
  public void setNormalizeWhitespace( boolean normalizeWhitespace ) {
    this.normalizeWhitespace = normalizeWhitespace;
  }
  public boolean isNormalizeWhitespace(  ) {
    return normalizeWhitespace;
  }
  public void setPreserveOrder( boolean preserveOrder ) {
    this.preserveOrder = preserveOrder;
  }
  public boolean isPreserveOrder(  ) {
    return preserveOrder;
  }
  public void setLogging( boolean logbool ) {
    logging = logbool;
  }
  public static boolean isLogging(  ) {
    return logging;
  }
  public void setIgnoreCase( boolean ic ) {
    ignoreCase = ic;
  }
  public boolean isIgnoreCase(  ) {
    return ignoreCase;
  }
  public void disable(  ) {
    enabled = false;
  }
  public boolean isEnabled(  ) {
    return enabled;
  }
  /**
   * Restores the defaults of the options that a comparison sets.
   */
  public void reset(  ) {
    enabled = true;
    // reset takes its values from DefaultOptions, not from the field initializers above, so
    // editing those initializers does not change what reset restores.
    validating = DefaultOptions.VALIDATING;
    ignoreWhitespace = DefaultOptions.IGNORE_WHITESPACE;
    ignoreCase = DefaultOptions.IGNORE_CASE;
    ignoreComments = DefaultOptions.IGNORE_COMMENTS;
    trimText = DefaultOptions.TRIM_TEXT;
    skipEmpty = DefaultOptions.SKIP_EMPTY;
    normalizeWhitespace = DefaultOptions.NORMALIZE;
    outputMode = OutputMode.DEFAULT;
  }
  public void setValidating( boolean validating ) {
    this.validating = validating;
  }
  public boolean isValidating(  ) {
    return validating;
  }
  /** Whitespace inside text is not compared. */
  public void setIgnoreWhitespace( boolean ignoreWhitespace ) {
    this.ignoreWhitespace = ignoreWhitespace;
  }
  public boolean isIgnoreWhitespace(  ) {
    return ignoreWhitespace;
  }
  /** Whitespace at the ends of text is not compared. */
  public void setTrimText( boolean trimText ) {
    this.trimText = trimText;
  }
  public boolean isTrimText(  ) {
    return trimText;
  }
  public void setRootName( String name ) {
    rootName = name;
  }
  public String getRootName(  ) {
    return rootName;
  }
  public void setNamespace( String ns ) {
    namespace = ns;
  }
  public String getNamespace(  ) {
    return namespace;
  }
  public boolean hasNamespace(  ) {
    // Compares against the empty string, so a namespace set to null makes this throw
    // NullPointerException; hasSuffix behaves the same way.
    return !(namespace.equals(""));
  }
  public void setSuffix( String suffix ) {
    this.suffix = suffix;
  }
  public String getSuffix(  ) {
    return suffix;
  }
  public boolean hasSuffix(  ) {
    return !(suffix.equals(""));
  }
  public OutputMode getOutputMode(  ) {
    return outputMode;
  }
  public void setOutputMode( OutputMode mode ) {
    outputMode = mode;
  }
  public void setShowSummary( boolean summary ) {
    showSummary = summary;
  }
  public boolean isShowSummary(  ) {
    return showSummary;
  }

  /**
   * A one-character input has that character XORed with one fixed constant; inputs of any other
   * length come back as their char array unchanged.
   */
  private static char[] xorChars( String encodedString ) {
    char[] sb = encodedString.toCharArray();
    if (sb.length == 1) {
      int cc = (int)sb[0];
      char nc = (char)(cc ^ 0x2f);
      sb[0] = nc;
    }
    return sb;
  }

  private static String xorString( char[] sb ) {
    // Each char is XORed with a mask chosen by its position modulo 5, so masks repeat every five
    // chars; index 7 gives 7 % 5 = 2 and mask 105.
    for (int i=0, l=sb.length; i < l; i++) {
      int c = (int)sb[i];
      int mask = 0;
      int im = i % 5;
      if (im != 0) {
        mask = (im != 1) ? ((im != 2) ? ((im != 3) ? 47 : 12) : 105) : 101;
      }
      else {
        mask = 85;
      }
      int nc = c ^ mask;
      sb[i] = (char)nc;
    }
    return new String(sb).intern();
  }

}
