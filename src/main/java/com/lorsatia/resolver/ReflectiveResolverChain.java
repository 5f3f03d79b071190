package com.lorsatia.resolver;

import com.lorsatia.api.MethodNames;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>
 * A resolver chain whose extra resolver is loaded and configured through reflection,
 * so that missing classes or methods are tolerated.
 * </p>
 * 
 */
class ReflectiveResolverChain extends AbstractResolverChain {

  public ReflectiveResolverChain() {
    super();
  }

  private static final String[] strings = new String[5];
  static {
    strings[0] = decodeString(toXorChars(""));
    strings[1] = decodeString(toXorChars(""));
    strings[2] = decodeString(toXorChars(""));
    strings[3] = decodeString(toXorChars(""));
    strings[4] = decodeString(toXorChars(""));
  }
  /**
   * <p>
   * Create a new resolver from the loaded class.
   * </p>
   * 
   * @return a new resolver instance, or <code>null</code> if its class could not be loaded or instantiated.
   */
  @Override
  protected Object createExtraResolver() {
    Object resolver = null;

    try {
      final Class<?> resolverClass = ResourceUtils.loadClass(strings[3], this);
      resolver = resolverClass.newInstance();
      // Use reflection to install the URL resource handler, but don't fail if we cannot
      try {
        final Class<?> handlerType = ResourceUtils.loadClass(strings[2], this);
        Object owner;
        

        final Method ownerGetter = resolverClass.getDeclaredMethod(MethodNames.lookup(new Class<?>[]{},strings[0], resolverClass));
        
        owner = ownerGetter.invoke(resolver);

        Object target;
        {
          final Method targetGetter = owner.getClass()
              .getDeclaredMethod(MethodNames.lookup(new Class<?>[]{},strings[1], owner.getClass()));
          target = targetGetter.invoke(owner);
        }
          {
          final Method m = target.getClass().getDeclaredMethod(MethodNames.lookup(new Class<?>[]{
              handlerType},strings[4],target.getClass()), handlerType);
          Object urlResourceHandler = new ClasspathUrlHandler();
          m.invoke(target, urlResourceHandler);
        }
      } catch (final ClassNotFoundException e) {
        // keep the resolver without the resource handler
      } catch (final NoSuchMethodException e) {
      } catch (final IllegalArgumentException e) {
      } catch (final IllegalAccessException e) {
      } catch (final InvocationTargetException e) {
      }
    } catch (ClassNotFoundException e) {
      // no extra resolver available
    } catch (InstantiationException e) {
    } catch (IllegalAccessException e) {
    }
    
    return resolver;
  }
  private static char[] toXorChars(final String s) {
    final char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 118;
    }
    return cs;
  }
  private static String decodeString(final char[] xorChars) {
    for (int i = 0, n = xorChars.length; i < n; ++i) {
      final char ch = xorChars[i];
      final int xorByte;
      switch (i % 5) {
        case 0: xorByte = 34; break;
        case 1: xorByte = 52; break;
        case 2: xorByte = 97; break;
        case 3: xorByte = 63; break;
        default: xorByte = 118;
      }
      xorChars[i] = (char)(ch ^ xorByte);
    }
    return new String(xorChars).intern();
  }
}
