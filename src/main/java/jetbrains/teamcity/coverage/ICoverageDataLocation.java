package jetbrains.teamcity.coverage;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Coverage data location identifies the coverage artifacts of a TeamCity build.
 */
public interface ICoverageDataLocation extends Serializable {
  
  /**
   * Locations are saved with Java serialization in plugin state, so changing these constants makes
   * saved locations unreadable.
   */
  public enum Type {
    IDEA, EMMA
  }

  @NotNull Type getType();

  @NotNull String getServer();
  
  @NotNull String getBuildTypeId();

  /** reply build id of artifact source. */
  long getBuildId();

  /** reply build time of artifact source. */
  long getBuildTime();
  
  /** reply build number of artifact source. */
  @NotNull String getBuildNumber();
  
  /** reply artifact  archive paths. */
  @NotNull String[] getArtifactPaths();
}
