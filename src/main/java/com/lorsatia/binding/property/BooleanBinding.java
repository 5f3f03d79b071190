/*
 * Holds a boolean preference in a field and looks up its accessor methods by reflection on the
 * comparator class. The lookups run from the superclass constructor, so they happen before this
 * class stores its default value. Any lookup failure is rethrown as an Error whose message joins a
 * fixed prefix with the requested name.
 */
package com.lorsatia.binding.property;

import com.lorsatia.api.MethodNames;
import com.lorsatia.prefs.PreferenceNode;

import java.lang.reflect.Method;

/**
 * Wrapper for a boolean driven user preference.
 * <p>
 * This holds the value and looks up the appropriate property accessors.
 */
public class BooleanBinding extends PropertyBinding<Boolean> {

  private boolean value;
  
  /**
   * Create a new boolean property binding.
   */
  public BooleanBinding(Class<?> comparatorClass, PreferenceNode owner, 
                      String title,String sanitizedName, 
                      String getterName,String setterName,
                      boolean defaultValue) {
    super(comparatorClass, owner, title, sanitizedName, Boolean.class, getterName, setterName);
    
    // This runs only after super returns, so the accessor lookups have already finished by this
    // point.
    this.value = defaultValue;
  }
  
  @Override
  public Boolean getValue () {
    return value;
  }

  /**
   * The setter takes a primitive, so null can never be stored; getValue boxes the value when it
   * returns it.
   */
  public void setValue (boolean value) {
    this.value = value;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Method createGetter(Class<?> comparatorClass, String getterName) {
    Method method = null;
    try {
      Class[] getterArgs = {};
      String mangledName = MethodNames.mangle(getterArgs,  getterName, comparatorClass);
      method = comparatorClass.getMethod(mangledName, getterArgs);
    } catch (Exception exceptionTrace) {
      throw new Error(errorPrefix + getterName, exceptionTrace);
    }
    return method;
  }
  
  @Override
  @SuppressWarnings("unchecked")
  protected Method createSetter(Class<?> comparatorClass, String setterName, Class<Boolean> valueType)  {
    Method method = null;
    try {
      // The parameter type must be boolean.class, because getMethod matches parameter types
      // exactly and would not find a setter declared with Boolean.
      Class[] setterArgs = {  boolean.class };
      String mangledName = MethodNames.mangle(setterArgs, setterName, comparatorClass);
      method = comparatorClass.getMethod(mangledName, setterArgs);
    } catch (Exception exceptionTrace) {
      throw new Error(errorPrefix + setterName, exceptionTrace);
    }
    return method;
  }
  
  private static char[] toKeyChars(String arg){
    char[] chars = arg.toCharArray();
    if(chars.length == 1){ chars[0]^=49; }
    return chars;
  }
  
  private static String xorDecode(char[] cs) {
    int end = cs.length;
    int i = 0;
    loop: while(true){
      if(i >= end){ break; }
      int c = cs[i];
      // The key is picked by the index modulo five, so the key sequence repeats every five
      // characters.
      cs[i] = (char)( c ^ (i % 5 == 0 ? 44 : (i % 5 == 1 ? 69 : (i % 5 == 2 ? 27 : (i % 5 == 3 ? 80 : 49)))));
      i++;
    }
    
    return new String(cs).intern();
  }
  
  /**
   * This is built once, when the class loads; toKeyChars changes its input only when that input is
   * exactly one character long.
   */
  private static final String errorPrefix = xorDecode(toKeyChars(""));
}
