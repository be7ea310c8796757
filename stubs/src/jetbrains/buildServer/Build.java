// Stand-in for the build server client: one build. In the stand-in server folder a build is a
// sub-folder of its configuration's folder, named by the build id (unique on the server); its
// build.properties gives "number", "started" and, once finished, "finished" (ISO-8601 instants
// such as 2026-12-01T10:00:00Z). Every other file under the build's folder is an artifact, at its
// path relative to that folder.
package jetbrains.buildServer;

import java.io.File;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;

public class Build {
  private final BuildType myBuildType;
  private final File myDir;
  private final Properties myProperties;

  public Build(final BuildType buildType, final File dir) {
    myBuildType = buildType;
    myDir = dir;
    myProperties = BuildType.load(new File(dir, "build.properties")); //$NON-NLS-1$
  }

  public long getBuildId() {
    return Long.parseLong(myDir.getName());
  }

  public String getBuildTypeId() {
    return myBuildType.getId();
  }

  public BuildType getBuildType() {
    return myBuildType;
  }

  public String getBuildNumber() {
    return myProperties.getProperty("number", myDir.getName()); //$NON-NLS-1$
  }

  public String getFullName() {
    return String.format("%s #%s", myBuildType.getFullName(), getBuildNumber()); //$NON-NLS-1$
  }

  public Date getStartDate() {
    return date("started"); //$NON-NLS-1$
  }

  /** Null while the build runs. */
  public Date getFinishDate() {
    return date("finished"); //$NON-NLS-1$
  }

  public boolean isFinished() {
    return getFinishDate() != null;
  }

  public File getArtifact(final String path) {
    return new File(myDir, path);
  }

  private Date date(final String key) {
    final String value = myProperties.getProperty(key);
    return value == null ? null : Date.from(Instant.parse(value.trim()));
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Build && ((Build) o).myDir.equals(myDir);
  }

  @Override
  public int hashCode() {
    return myDir.hashCode();
  }

  @Override
  public String toString() {
    return getFullName();
  }
}
