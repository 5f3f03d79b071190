/*
 * Carries a free-form detail text and an error code, both stored as given, on top of a message
 * shared by all instances; getDisplayDetail joins the detail with a fixed suffix.
 */
package com.lorsatia.support;

/**
 * Exception with additional details.
 */

public class DetailedException
  extends ProcessingException {

  public DetailedException(String detail, String errorCode) {
    super(defaultMessage);
    this.detail = detail;
    this.code = errorCode;
  }


  public String getDisplayDetail() {
    // String concatenation turns a null detail into the text null, so this never returns null.
    return detail + suffix;
  }


  public String getCode() {
    return code;
  }


  private static final long serialVersionUID = 1L;


  private static final String suffix = decodeString(decodeChars(""));


  private static final String defaultMessage = new StringDecoder(new long[]{}).toString();


  private String detail;


  private String code;


  private static char[] decodeChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x30;
    }

    return chars;
  }


  // xor each character with a five-character repeating key
  private static String decodeString(char[] chars) {
    for (int i = 0, charslen = chars.length; i < charslen; ++i) {
      // The key index is i mod 5, so the sixth char reuses the first key char.
      chars[i] ^= "TyKv0".charAt(i%5);
    }

    return new String(chars).intern();
  }


}
