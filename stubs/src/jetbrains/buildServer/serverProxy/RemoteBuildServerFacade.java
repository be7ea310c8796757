// Stand-in for the build server client's remote facade. It reads a folder on this machine that
// plays the server: one sub-folder per build configuration (see BuildType), in it one per build
// (see Build) holding that build's artifacts.
package jetbrains.buildServer.serverProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;

public class RemoteBuildServerFacade implements ArtifactProvider {
  private final File myRoot;

  public RemoteBuildServerFacade(final File root) {
    myRoot = root;
  }

  public List<BuildType> getBuildTypes() {
    final List<BuildType> out = new ArrayList<BuildType>();
    final File[] dirs = myRoot.listFiles();
    if (dirs != null) {
      for (final File dir : dirs) {
        if (new File(dir, "buildType.properties").isFile()) { //$NON-NLS-1$
          out.add(new BuildType(dir));
        }
      }
    }
    return out;
  }

  public List<Build> getFinishedBuilds(final BuildType buildType) {
    final List<Build> out = new ArrayList<Build>();
    final File[] dirs = buildType.getDir().listFiles();
    if (dirs != null) {
      for (final File dir : dirs) {
        if (new File(dir, "build.properties").isFile()) { //$NON-NLS-1$
          final Build build = new Build(buildType, dir);
          if (build.isFinished()) {
            out.add(build);
          }
        }
      }
    }
    return out;
  }

  /** Finished builds of the given configurations (all when none is given) with any of the paths. */
  public Collection<Build> lookUpBuildsWithArtifacts(final Collection<String> buildTypeIds, final Collection<String> paths) {
    final List<Build> out = new ArrayList<Build>();
    for (final BuildType buildType : getBuildTypes()) {
      if (buildTypeIds.isEmpty() || buildTypeIds.contains(buildType.getId())) {
        for (final Build build : getFinishedBuilds(buildType)) {
          for (final String path : paths) {
            if (checkArtifactExists(build, path)) {
              out.add(build);
              break;
            }
          }
        }
      }
    }
    return out;
  }

  public boolean checkArtifactExists(final Build build, final String path) {
    return build.getArtifact(path).isFile();
  }

  public Build findBuildInstanceById(final long buildId) {
    for (final BuildType buildType : getBuildTypes()) {
      for (final Build build : getFinishedBuilds(buildType)) {
        if (build.getBuildId() == buildId) {
          return build;
        }
      }
    }
    return null;
  }

  /** The build that finished last, or null when none has. */
  public Build getLastFinished(final BuildType buildType) {
    Build last = null;
    for (final Build build : getFinishedBuilds(buildType)) {
      if (last == null || build.getFinishDate().after(last.getFinishDate())) {
        last = build;
      }
    }
    return last;
  }

  public void downloadArtifact(final Build build, final String path, final File target) throws IOException {
    Files.copy(build.getArtifact(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
