// Stand-in for the build server client's string utilities.
package jetbrains.buildServer.util;

public final class StringUtil {
  private StringUtil() {
  }

  public static boolean isEmptyOrSpaces(final String s) {
    return s == null || s.trim().length() == 0;
  }
}
