/*
 * Holds a string preference in a field and looks up a no-argument getter and a one-argument setter
 * on the comparator class by reflection. Both method names pass through MethodNames.mangle before
 * the lookup. The lookups run inside the superclass constructor, before the default value is
 * assigned. A failed lookup is rethrown as an Error that names the requested method.
 */
package com.lorsatia.binding.property;

import com.lorsatia.api.MethodNames;
import com.lorsatia.prefs.PreferenceNode;

import java.lang.reflect.Method;

/**
 * Wrapper for a string driven user preference.
 * <p>
 * This holds the value and looks up the appropriate property accessors.
 */
public class StringBinding extends PropertyBinding<String> {

  private String value;
  
  /**
   * Create a new string property binding.
   */
  public StringBinding(Class<?> comparatorClass, 
                         PreferenceNode owner, 
                         String title,
                         String sanitizedName, 
                         String getterName,
                         String setterName,
                         String defaultValue) {
    super(comparatorClass, owner, title, sanitizedName, String.class, getterName, setterName);
    
    // This is assigned after the superclass constructor has already looked up both accessors.
    this.value = defaultValue;
  }
  
  @Override
  public String getValue () {
    return (value);
  }

  /**
   * No check is made, so null is stored as given and getValue returns it unchanged.
   */
  public void setValue (String value) {
    this.value = value;
  }

  @Override
  protected Method createGetter(Class<?> comparatorClass, String getterName) {
    Method method = null;
    try {
      Class<?>[] getterArgs = {  };
      String mangledName = MethodNames.mangle(getterArgs, getterName, comparatorClass);
      method = comparatorClass.getMethod(mangledName, getterArgs);
    } catch (Exception exceptionTrace) {
      throw new Error(errorPrefix + getterName, exceptionTrace);
    }
    return method;
  }
  
  @Override
  protected Method createSetter(Class<?> comparatorClass, String setterName, Class<String> valueType)  {
    Method method = null;
    try {
      // The constructor always passes String.class here, so the setter must declare exactly one
      // String parameter to be found.
      Class<?>[] setterArgs = {  valueType  };
      String propSetterNamesig = MethodNames.mangle(setterArgs, setterName, comparatorClass);
      method = comparatorClass.getMethod(propSetterNamesig, setterArgs);
    } catch (Exception exceptionTrace) {
      throw new Error(errorPrefix + setterName, exceptionTrace);
    }
    return method;
  }
  
  private static char[] toKeyChars(String arg){
    char[] chars = arg.toCharArray();
    if(chars.length == 1){ chars[0]^=125; }
    return chars;
  }
  
  private static String xorDecode(char[] cs) {
    int end = cs.length;
    int i = 0;
    loop: while(true){
      if(i >= end){ break; }
      int c = cs[i];
      // Each character is XORed with one of five keys selected by its index modulo five, and the
      // result is interned.
      cs[i] = (char)( c ^ (i % 5 == 0 ? 68 : (i % 5 == 1 ? 67 : (i % 5 == 2 ? 13 : (i % 5 == 3 ? 66 : 125)))));
      i++;
    }
    
    return new String(cs).intern();
  }
  
  /**
   * This is computed once, when the class loads, and put before the method name in lookup errors.
   */
  private static final String errorPrefix = xorDecode(toKeyChars(""));

}
