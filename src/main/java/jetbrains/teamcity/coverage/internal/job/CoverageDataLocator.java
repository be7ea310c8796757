/*
 * Finds every build on the connected server that holds coverage artifacts of any supported kind
 * and asks the connector factory for a data location for each one. getCoveredBuilds merges the
 * builds found for each artifact hint into one set. getLocations then checks each build in turn,
 * adds progress and stops early on cancellation. The number of builds found is kept for callers,
 * which read it after getLocations returns.
 */
package jetbrains.teamcity.coverage.internal.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.internal.connector.CoverageConnectorFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;

class CoverageDataLocator {
  private final TeamCitySnapshot mySnapshot;
  /**
   * Stays 0 until getLocations has run over a non-empty set of builds.
   */
  private int myCheckedBuildCount;

  CoverageDataLocator(@NotNull final TeamCitySnapshot snapshot) {
    mySnapshot = snapshot;
  }

  int getCheckedBuildCount() {
    return myCheckedBuildCount;
  }

  @NotNull
  public Collection<ICoverageDataLocation> getLocations(@NotNull final IProgressMonitor progressMonitor) throws CoreException {
    final Debug.TimestampMarker locationsCollectorMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_COVERAGE, "Collecting available locations"); // NON-NLS-1
    final Collection<ICoverageDataLocation> result = new ArrayList<ICoverageDataLocation>();
    try {
      final RemoteBuildServerFacade facade = mySnapshot.getServerFacade();
      final Collection<Build> finishedBuilds = getCoveredBuilds(facade, progressMonitor);
      // When no build is found, the method returns early and the checked count keeps its previous
      // value.
      if (finishedBuilds.isEmpty()) {
        return Collections.emptyList();
      }
      // The loop's share of progress is 500 units, split by integer division. With 3 builds each
      // gets 166, for 498 in all; with more than 500 builds each tick is 0.
      final int tick = 500 / finishedBuilds.size();
      for (Build build : finishedBuilds) {
        if (progressMonitor.isCanceled()) {
          break;
        }
        final ICoverageDataLocation location =
            CoverageConnectorFactory.getInstance().getLocation(facade, build, progressMonitor);
        if (location != null) {
          result.add(location);
        }
        progressMonitor.worked(tick);
      }
      // This records the number of builds found, not the number inspected. After a cancel it still
      // equals the full set size.
      myCheckedBuildCount = finishedBuilds.size();
    } catch (Exception e) {
      throw new CoreException(Util.createStatus(e));
    }
    // The timing report runs only on success, because any exception leaves through the catch
    // above.
    locationsCollectorMarker.report(String.format("%s found", result.size())); // NON-NLS-1
    return result;
  }

  @NotNull
  private Collection<Build> getCoveredBuilds(@NotNull final RemoteBuildServerFacade facade, final IProgressMonitor progressMonitor) {
    final Set<Build> result = new HashSet<Build>();
    for (String hint : CoverageConnectorFactory.getInstance().getArtifactHints()) {
      final Collection<Build> artifactBuilds = facade.lookUpBuildsWithArtifacts(Collections.emptyList(), Collections.singletonList(hint));
      Debug.getInstance().log(Debug.DEBUG_COVERAGE, String.format("Found builds for coverage data '%s': %s", hint, artifactBuilds)); // NON-NLS-1
      result.addAll(artifactBuilds);
    }
    Debug.getInstance().log(Debug.DEBUG_COVERAGE, String.format("All builds which contains supported coverage data: %s", result)); // NON-NLS-1
    return result;
  }
}
