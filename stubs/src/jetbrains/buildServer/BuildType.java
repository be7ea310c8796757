// Stand-in for the build server client: a build configuration. The stand-in server is a folder
// (see TeamCitySnapshot); a configuration is a sub-folder of it, named by the configuration's id,
// whose buildType.properties gives its name ("name=...").
package jetbrains.buildServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildType {
  private final File myDir;
  private final Properties myProperties;

  public BuildType(final File dir) {
    myDir = dir;
    myProperties = load(new File(dir, "buildType.properties")); //$NON-NLS-1$
  }

  public String getId() {
    return myDir.getName();
  }

  public String getFullName() {
    return myProperties.getProperty("name", getId()); //$NON-NLS-1$
  }

  public File getDir() {
    return myDir;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BuildType && ((BuildType) o).myDir.equals(myDir);
  }

  @Override
  public int hashCode() {
    return myDir.hashCode();
  }

  static Properties load(final File file) {
    final Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    } catch (final IOException e) {
      // a missing file gives no properties
    }
    return properties;
  }
}
