// Stand-in for the core plug-in's lookups in the server snapshot.
package jetbrains.teamcity.core.util;

import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.TeamCityState;

public final class Finder {
  private Finder() {
  }

  /** Null when not logged in or when the server has no such configuration. */
  public static BuildType findBuildTypeById(final TeamCitySnapshot snapshot, final String id) {
    if (snapshot.getState() == TeamCityState.LOGGED_IN) {
      for (final BuildType buildType : snapshot.getServerFacade().getBuildTypes()) {
        if (buildType.getId().equals(id)) {
          return buildType;
        }
      }
    }
    return null;
  }
}
