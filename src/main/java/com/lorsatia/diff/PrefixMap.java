/*
 * Maps string keys to values and hands out generated numeric strings ("0", "1", ...) when a given
 * value is blank or already taken. The first explicit mapping with a blank value sets a default
 * key that is held apart from the map. At level 2, lookups and reverse lookups treat that default
 * key as mapping to EMPTY. init seeds the constant mappings, and putMapping is synchronized while
 * the read methods are not.
 */
package com.lorsatia.diff;

import java.util.HashMap;
import java.util.Map;

public class PrefixMap extends HashMap<String, String> {

  private static final long serialVersionUID = 1L;
  
  /**
   * Counter for generated values; nextKey turns 0, 1, 2 into the strings "0", "1", "2".
   */
  private int nextId = 0;
  private static final String EMPTY = "";
  
  /**
   * Stays null until the first explicit blank mapping. After a blank key promotes it into the map,
   * it is set to EMPTY so that promotion happens only once.
   */
  private String defaultKey;
  private DiffContext config;
  
  private static final String[] encodedStrings = {
    /*   0 */ unscramble (scramble ("")),
    /*   1 */ unscramble (scramble ("")),
    /*   2 */ unscramble (scramble ("")),
    /*   3 */ unscramble (scramble ("")),
    /*   4 */ unscramble (scramble ("")),
    /*   5 */ unscramble (scramble ("")),
    /*   6 */ unscramble (scramble ("")),
    /*   7 */ unscramble (scramble ("")),
  };

  private String nextKey() {
    return EMPTY + nextId++;
  }
  
  public PrefixMap(DiffContext config) {
    this.config = config; 
  }
  
  /**
   * Seeds four constant mappings when stats are enabled and two otherwise, each through putMapping
   * with explicit set to true.
   */
  public void init() {
    putMapping(encodedStrings [4], encodedStrings [7], true);
    putMapping(encodedStrings [3], encodedStrings [6], true);
    if (config.getStats().isEnabled()) {
      putMapping(encodedStrings [2], encodedStrings [1], true);
      putMapping(encodedStrings [0], encodedStrings [5], true);
    }
  }
  
  public synchronized void putMapping(String key, String value, boolean explicit) {
    
    // Only the first explicit mapping with a null or blank value becomes the default key; later
    // ones take the else branch.
    if (explicit == true && (value == null || value.trim().equals(EMPTY)) && defaultKey == null) { 
      defaultKey = key;
    }
    else {
      // Existing keys are never overwritten, so the first mapping given for a key wins.
      if (containsKey(key) == false) {
        // A blank or already stored value is replaced by a generated one. For example, after q
        // maps to v, putMapping("r", "v", false) stores r as "0".
        if (value == null || value.trim().equals(EMPTY) || containsValue(value)) {
          // A blank key promotes a pending default key into the map with a generated value.
          if ((key == null || key.trim().equals(EMPTY)) &&
               defaultKey != null && defaultKey.equals(EMPTY) == false) {
            put (defaultKey, nextKey());
            defaultKey = EMPTY;
          }
          
          if (key != null && key.trim().equals(EMPTY) == false) {
            // Skips the default key, so it stays out of the map unless a blank key promotes it.
            if (key.equals(defaultKey) == false) {
              put (key, nextKey());
            }
          }
        }
        else {
          put(key, value);
        }
      }
    }

    return;
  }
  
  public String getDefaultKey() {
    return defaultKey;
  }
  
  /**
   * At level 2 the default key reads as EMPTY; every other case reads the map directly and returns
   * null for an absent key.
   */
  public String lookupValue(String key, int level) {   
    if (level == 2 && key.equals(defaultKey)) {
      return EMPTY;
    }
    else {
      return get(key);
    }
  }
  
  /**
   * Reverse lookup by a linear scan. putMapping keeps stored values distinct, so at most one key
   * matches when every entry came through it.
   */
  public String findKey (String value, int level) {
    // An EMPTY value resolves only to the default key, and only at level 2.
    if (value.equals(EMPTY)) {
      if (defaultKey != null && level == 2) {
        return defaultKey;
      }
      else {
        return null;
      }
    }
    for (Map.Entry<String, String> entry : entrySet()) {
      if (entry.getValue().equals(value)) {
        return entry.getKey();
      }
    }
    return null;
  }
  // Prepares a string constant for decoding; single-character strings get an extra XOR.
  private static char[] scramble(String s) { 
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
        cs[0] = (char) (cs[0]^0x7D);
    }
   return cs;
 }
  // Decodes a string constant with a repeating five-character XOR key.
  private static String unscramble(char[] cs) { int lim = cs.length; for(int i=0;i<lim;i++) { char c = cs[i]; 
   switch(i%5) { case 0: c=(char)(c^0x46); break; case 1: c=(char)(c^0x6F); break; case 2: c=(char)(c^0x6A); break; case 3: 
   c=(char)(c^0x3D); break; default: c=(char)(c^0x7D); break; } cs[i]=c; } return new String(cs).intern(); }
}
