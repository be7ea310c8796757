// Stand-in for the core plug-in's reflection utility: calls a method that the caller cannot
// reach otherwise, such as a protected one.
package jetbrains.teamcity.core;

import java.lang.reflect.Method;

public final class ReflectionUtil {
  private ReflectionUtil() {
  }

  /** Calls the method of that name declared by declaringClass that takes as many arguments. */
  public static <T> T invoke(final Class<?> declaringClass, final Object target, final Class<T> returnType, final String name, final Object[] args) throws Exception {
    for (final Method method : declaringClass.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        @SuppressWarnings("unchecked")
        final T result = (T) method.invoke(target, args);
        return result;
      }
    }
    throw new NoSuchMethodException(declaringClass.getName() + '.' + name);
  }
}
