package com.lorsatia.binding.property;

import com.lorsatia.api.GuardState;
import com.lorsatia.prefs.PreferenceNode;

import java.lang.reflect.Method;

/**
 * Abstract base class for simple data bindings that wrap a preference node.
 * <p>
 * This deals with the logic of looking up a getter and a setter on a given class, 
 * hence the use of reflection.
 * <p>
 * Subclasses of this type will typically declare a field to hold their value and 
 * and define the "getValue" method.
 */
public abstract class PropertyBinding<T> {
  private String title;
  private String propertyName;
  private String sanitizedName;
  private PreferenceNode owner;
  private Method setterMethod;
  private Method getterMethod;
  private Class<T> valueType;
  
  /**
   * Set up the getter and setter methods of the given class for this property.
   */
  public PropertyBinding(Class<?> comparatorClass, 
      PreferenceNode owner,
      String title,
      String sanitizedName,
      Class<T> valueType,
      String getterName,
      String setterName) {
    int counter = guardCounter;
    this.owner = owner;
    this.title = title;
    this.sanitizedName = sanitize(sanitizedName);
    propertyName = sanitizedName;
    getterMethod = getterName==null ? null : createGetter(comparatorClass, getterName);
    setterMethod = setterName==null ? null : createSetter(comparatorClass, setterName, valueType); 
    this.valueType = valueType;
    if (counter != 0) {
      GuardState.flag = !GuardState.flag;
    }
  }

  public PreferenceNode getOwner() {
    return owner;
  }

  public void setOwner(PreferenceNode owner) {
    this.owner = owner;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSanitizedName() {
    return sanitizedName;
  }

  public void setSanitizedName(String propertyName) {
    sanitizedName = sanitize(propertyName);
  }

  private String sanitize(String name) {
    return name.replaceAll(stripTokens[2], "")
    		.replaceAll(stripTokens[1], "")
    		.replaceAll(stripTokens[0], "");
  }
  
  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public Method getSetterMethod() {
    return setterMethod;
  }

  public void setSetterMethod(Method setterMethod) {
    this.setterMethod = setterMethod;
  }

  public void setGetterMethod(Method getterMethod) {
    this.getterMethod = getterMethod;
  }

  public Method getGetterMethod() {
    return getterMethod;
  }

  public Class<T> getValueType(){
    return valueType;
  }

  protected abstract Method createGetter(Class<?> comparatorClass, String getterName) ;
  
  protected abstract Method createSetter(
      Class<?> comparatorClass, String setterName, Class<T> valueType) ;
  
  /**
   * Return the value held by this binding.
   * 
   * @return The value of this property.
   */
  public abstract T getValue() ;
  
  public static int guardCounter = 0;
  
  private static final String[] stripTokens = new String[] {
    xorDecode(toKeyChars("")),
    xorDecode(toKeyChars("")),
    xorDecode(toKeyChars("")),
  };

  private static char[] toKeyChars(String arg){
    char[] chars = arg.toCharArray();
    if(chars.length == 1){ chars[0]^=65; }
    return chars;
  }

  private static String xorDecode(char[] cs) {
    int end = cs.length;
    int i = 0;
    loop: while(true){
      if(i >= end){ break; }
      int c = cs[i];
      cs[i] = (char)( c ^ (i % 5 == 0 ? 47 : (i % 5 == 1 ? 94 : (i % 5 == 2 ? 97 : (i % 5 == 3 ? 2 : 65)))));
      i++;
    }

    return new String(cs).intern();
  }

}
