package com.lorsatia.api;

/**
 * Maps the class and method names that the library looks up by reflection to the names
 * the classes have at run time. In this build the names are kept as written.
 */
public final class MethodNames {

  private MethodNames() {
  }

  /**
   * The run-time name of a method of a factory class.
   * @param argTypes the parameter types, or null for none
   */
  public static String resolve(Class<?>[] argTypes, String name, Class<?> owner) {
    // The name is returned unchanged; argTypes and owner are never read, so null is accepted for
    // either.
    return name;
  }

  /**
   * The run-time name of a method of a resolver class.
   */
  public static String lookup(Class<?>[] argTypes, String name, Class<?> owner) {
    return name;
  }

  /**
   * The run-time name of a property accessor of a bound class.
   */
  public static String mangle(Class<?>[] argTypes, String name, Class<?> owner) {
    return name;
  }

  /**
   * The run-time name of a class.
   */
  public static String resolveClassName(String className) {
    // The class name is returned unchanged.
    return className;
  }
}
