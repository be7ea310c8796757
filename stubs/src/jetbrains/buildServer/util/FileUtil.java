// Stand-in for the build server client's file utilities.
package jetbrains.buildServer.util;

import java.io.File;

public final class FileUtil {
  private FileUtil() {
  }

  /** Deletes a file, or a folder with all it holds; true when nothing is left. */
  public static boolean delete(final File file) {
    final File[] children = file.listFiles();
    if (children != null) {
      for (final File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }
}
