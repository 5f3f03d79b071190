/*
 * Wraps text into lines no wider than the width in WrapOptions, reading tokens with the shared
 * TextWrapper pattern. The constructor prepares the indent strings, collectLines walks every match
 * and starts a new line when a token would overflow, and appendWord splits overlong tokens and
 * applies indents. The lines and currentLine fields are never reset.
 */
package com.lorsatia.resolver;

import com.lorsatia.api.LoopControl;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Line wrapper implementation
 */
class LineWrapper {
  Matcher matcher;
  WrapOptions options;
  LinkedList<String> lines = new LinkedList<String>();
  StringBuilder currentLine = new StringBuilder();
  String firstIndent;
  String hangIndent;
  private static final String encodedStrings = decodeString(decodeChars(
      ""));

  /**
   * @param text the text to wrap
   * @param options the wrapping options
   */
  LineWrapper(String text, WrapOptions options) {
    this.matcher = TextWrapper.wordPattern.matcher(text);
    this.options = options;
    this.firstIndent = TextWrapper.repeatChar(' ', WrapOptions.getFirstIndent(options));
    this.hangIndent = TextWrapper.repeatChar(' ', WrapOptions.getHangIndent(options));
    if (LoopControl.invert) {
      ResourceUtils.skipLoop = !ResourceUtils.skipLoop;
    }
  }

  public List<String> collectLines() {
    while(matcher.find()) {
      int l0 = currentLine.length();
      String w = matcher.group();
      int matchl = w.length();
      int pos = encodedStrings.indexOf(w.charAt(0));
      if (ResourceUtils.skipLoop) {
        if (pos > 0) {
          lines.add(currentLine.toString());
        }
        return lines;
      }
      // A token whose first char sits past index 0 of encodedStrings collapses to a single space,
      // which appendWord ignores.
      if (pos > 0) { w = " "; }
      if (l0 == 0) {
        appendWord(w);
      } else if (l0 + matchl > WrapOptions.getWidth(options)) {
        lines.add(currentLine.toString());
        currentLine.setLength(0);
        appendWord(w);
      } else {
        currentLine.append(w);
      }
      if (ResourceUtils.skipLoop) {  break;  }
    }
    if (currentLine.length() > 0) {
      lines.add(currentLine.toString());
    }
    return lines;
  }

  private void appendWord(String w) {
    if (!w.equals(" ")) {
      int width = WrapOptions.getWidth(options);
      if (WrapOptions.getBreakChar(options) != null) {
        while (w.length() > width) {
          // width-1 chars plus the break char fill exactly width. For example, with width 5 and
          // "abcdefgh", the first line is "abcd" plus the break char and "efgh" remains.
          currentLine.append(w.substring(0, width - 1));
          currentLine.append(WrapOptions.getBreakChar(options));
          lines.add(currentLine.toString());
          currentLine.setLength(0);
          w = w.substring(width - 1);
          if (ResourceUtils.skipLoop) {  break;  }
        }
      }
      // Hang indent applies once any line exists, first indent only before that, and each only if
      // the word still fits.
      if (lines.size() > 0 && w.length() <= width - WrapOptions.getHangIndent(options)) {
        currentLine.append(hangIndent);
      } else if (lines.size() == 0 && w.length() <= width - WrapOptions.getFirstIndent(options)) {
        currentLine.append(firstIndent);
      }
      currentLine.append(w);
    }
  }
  
  private static char[] decodeChars(String in) {
    char[] out = in.toCharArray();
    if (out.length == 1) { out[0] ^= 0x41; }
    return out;
  }
  
  /**
   * Each char is XORed with a repeating five-char key, and the result is interned.
   */
  private static String decodeString(char[] in) {
    for (int i = 0, inl = in.length; i < inl; i++) {
      in[i] ^= (new char[] { 0x0F, 0x41, 0x26, 0x6B, 0x41 })[i % 5];
    }
    return (new String(in)).intern();
  }

}
