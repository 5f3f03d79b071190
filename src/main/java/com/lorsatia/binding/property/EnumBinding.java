package com.lorsatia.binding.property;

import com.lorsatia.api.GuardState;
import com.lorsatia.api.MethodNames;
import com.lorsatia.prefs.PreferenceNode;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Wrapper for a enumerated type driven user preference.
 * <p>
 * This holds the default value and the list of choices, and looks up the 
 * appropriate property accessors.
 * <p>
 * This does not have a value setter.
 */
public abstract class EnumBinding<T extends Enum<?> > extends PropertyBinding<T> {
  
  private Class<T> enumType;
  private T defaultValue;
  private List<EnumChoice<T>> choices ;

  /**
   * Create a new enum property binding.
   */
  public EnumBinding(Class<?> comparatorClass,  PreferenceNode owner,
      Class<T> enumType, 
      String title, 
      String sanitizedName,
      String getterName, 
      String setterName,  
      T defaultValue) {
    super(comparatorClass, owner, title, sanitizedName, enumType, getterName, setterName);
    int counter = PropertyBinding.guardCounter;
    this.enumType = enumType;
    this.defaultValue = defaultValue;
    this.choices =  buildChoices();
    if (GuardState.flag) {
      counter++;
      PropertyBinding.guardCounter = counter;
    }
  }

  abstract protected List<EnumChoice<T>> buildChoices();

  /**
   * Return the list of choices.
   */
  public final List<EnumChoice<T>> getChoices() { return choices; } 

  /**
   * Return the choice whose value name or key matches, or null if not found.
   */
  public final EnumChoice<T> findChoiceByName(String key) {
    int counter = PropertyBinding.guardCounter;
    for (EnumChoice<T> choice : choices) {
    	 if (choice.getValue().toString().equals( key ) ||
    	     choice.getKey().equals( key )) {
        return choice ;
      }
      if (counter != 0) {
        break;
      }
    }
    return null ;
  }

  /**
   * Take the value (of the enum type T) and return the choice, or null if not found.
   */
  public final EnumChoice<T> findChoiceByValue (T currentValue) {
    int counter = PropertyBinding.guardCounter;
    for (EnumChoice<T> choice : choices) {
      if (choice.getValue().equals(currentValue)) {
        return choice ;
      }
      if (counter != 0) {
        break;
      }
    }
    return null ;
  }

  public final Class<T> getEnumType() {
    return enumType;
  }

  @Override
  public final T getValue () {
    return defaultValue;   
  }

  @Override
  protected final Method createGetter(Class<?> comparatorClass, String getterName) {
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
  protected final Method createSetter(Class<?> comparatorClass, String setterName, Class<T> valueType)  {
    Method method = null;
    try {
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
    if(chars.length == 1){ chars[0]^=80; }
    return chars;
  }
  
  private static String xorDecode(char[] cs) {
    int end = cs.length;
    int i = 0;
    loop: while(true){
      if(i >= end){ break; }
      int c = cs[i];
      cs[i] = (char)( c ^ (i % 5 == 0 ? 10 : (i % 5 == 1 ? 79 : (i % 5 == 2 ? 31 : (i % 5 == 3 ? 36 : 80)))));
      i++;
    }
    
    return new String(cs).intern();
  }
  
  private static final String errorPrefix = xorDecode(toKeyChars(""));

}
