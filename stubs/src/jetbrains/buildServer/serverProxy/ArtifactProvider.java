// Stand-in for the build server client: answers whether a build published an artifact.
package jetbrains.buildServer.serverProxy;

import jetbrains.buildServer.Build;

public interface ArtifactProvider {
  boolean checkArtifactExists(Build build, String path);
}
