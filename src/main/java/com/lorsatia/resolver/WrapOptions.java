package com.lorsatia.resolver;

class WrapOptions {
  private int width;
  private Character breakChar;
  private int firstIndent;
  private int hangIndent;

  public WrapOptions(int width, Character breakChar, int firstIndent,
      int hangIndent) {
    this.width = width;
    this.breakChar = breakChar;
    this.firstIndent = firstIndent;
    this.hangIndent = hangIndent;
  }

  /**
   * Returns the indent of the first line.
   */
  static int getFirstIndent(WrapOptions options) {
    return options.firstIndent;
  }

  /**
   * Returns the indent of the following lines.
   */
  static int getHangIndent(WrapOptions options) {
    return options.hangIndent;
  }

  /**
   * Returns the maximum line width.
   */
  static int getWidth(WrapOptions options) {
    return options.width;
  }

  /**
   * Returns the char marking a split word.
   */
  static Character getBreakChar(WrapOptions options) { return options.breakChar;
  }
}
