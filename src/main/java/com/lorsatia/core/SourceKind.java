/*
 * Fixed set of transform source kinds: the private constructor limits instances to the five static
 * constants, so kinds can be compared by identity. Each constant's label is built at class load by
 * passing a literal through toXorChars and then decodeText, and toString returns that label.
 */
package com.lorsatia.core;

/**
 * This simple class is used by the TransformSource class to 
 * indicate variants of its nature.
 */
public class SourceKind {
  @Deprecated
	public final static SourceKind NONE = new SourceKind(decodeText(toXorChars("")));
	public final static SourceKind TEMPLATES = new SourceKind(decodeText(toXorChars("")));
	public final static SourceKind FILTER = new SourceKind(decodeText(toXorChars("")));
	public final static SourceKind URL = new SourceKind(decodeText(toXorChars("")));
	public final static SourceKind FILE = new SourceKind(decodeText(toXorChars("")));
	private final String label;
	private SourceKind(String value) {this.label = value;}
	@Override
	public String toString() {return label;}
  
  /**
   * Only a one-character input is changed, by XOR with 44; any other length is returned as its raw
   * characters.
   */
  private static char[] toXorChars(String it){
  	char[] chars = it.toCharArray();
  	  if(chars.length == 1){
  	   chars[0] = (char)(44 ^ chars[0]);
  	  }
  	return chars;
  }

  private static String decodeText(char[] encoded){
 	 char[] myExtracted = encoded;
     for(int i = 0, fieldsLength = myExtracted.length; i < fieldsLength; i++){
        int b = myExtracted[i];
      
  // The key cycles every five positions: index 7 gives 7 % 5 = 2, so that character is XORed with
  // 55.
  switch(i%5){
  	 case 
  	  0 : b ^= 116;
  	  break;
  	 case 
  	  1 : b ^= 83;
  	  break;
  	 case 
  	  2 : b ^= 55;
  	  break;
  	 case 
  	  3 : b ^= 20;
  	  break;
  	 default : b ^= 44;
  	 }
     myExtracted[i] = (char)b;
    }
     // Interned, so equal labels share one String instance.
     return new String(myExtracted).intern();
	  }
}
