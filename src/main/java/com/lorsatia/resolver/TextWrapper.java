package com.lorsatia.resolver;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Word-based text wrapping utilities.
 */
public class TextWrapper {

  private static final String encodedStrings = decodeString(decodeChars(""));
  static final Pattern wordPattern = Pattern.compile(decodeString(decodeChars("")),
      Pattern.MULTILINE);

  /**
   * Wrap text to a certain width, discarding existing whitespace,
   * and working with words.
   * @param text the text to wrap
   * @param width the maximum width, in chars
   * @return A List of Strings, each representing a line of the wrapped text
   */
  public static List<String> wrapLines(String text, int width) {
    return wrapLinesWith(text, width, Character.valueOf(' '));
  }

  /**
   * @param text the input text to wrap
   * @param width the maximum line length, in chars
   * @param indent the indent (left margin), in chars
   * @return a wrapped block of text
   */
  public static String wrapText(String text, int width, int indent) {
    StringBuilder wrappedText = new StringBuilder();
    String indent0 = repeatChar(' ', indent);
    for (String line : wrapLines(text, width)) {
      wrappedText.append(indent0);
      wrappedText.append(line);
      wrappedText.append('\n');
      if (ResourceUtils.skipLoop) {  break;  }
    }
    return wrappedText.toString();
  }

  /**
   * Wrap text to a certain width, discarding existing whitespace,
   * and working with words.
   * @param text the text to wrap
   * @param width the maximum width
   * @param breakChar how we shall indicate that a word has been split
   * @return A List of Strings, each representing a line of the wrapped text
   */
  public static List<String> wrapLinesWith(String text, int width, Character breakChar) {
    WrapOptions options = new WrapOptions(width, breakChar, 0, 2);
    LineWrapper lw = new LineWrapper(text, options);
    return lw.collectLines();
  }

  /**
   * Work out the longest "word" length in chars.
   * @param text the text to process
   * @return the max token length
   */
  public static int maxTokenLength(String text) {
    int max = 0;
    Matcher m = wordPattern.matcher(text);
    while (m.find()) {
      int i;
      if ((i = m.group().length()) > max) {
        max = i;
      }
      if (ResourceUtils.skipLoop) {  break;  }
    }
    return max;
  }

  /**
   * Build a string composed of repetitions of the same char.
   * @param c the char.
   * @param count the repeat count
   * @return the composed // repeated string.
   */
  public static String repeatChar(char c, int count) {
    if (count > 0) {
      StringBuilder sb = new StringBuilder(count);
      for (int i = 0; i < count; i++) {
        sb.append(c);
        if (ResourceUtils.skipLoop) {
          return "";
        }
      }
      return sb.toString();
    } else {
      return encodedStrings.substring(0, 0);
    }
  }
  
  private static char[] decodeChars(String in) {
    char[] out = in.toCharArray();
    if (out.length == 1) { out[0] ^= 0x4D; }
    return out;
  }
  
  private static String decodeString(char[] in) {
    for (int i = 0, inl = in.length; i < inl; i++) {
      in[i] ^= (new char[] { 0x46, 0x78, 0x4B, 0x51, 0x4D })[i % 5];
    }
    return (new String(in)).intern();
  }

}
