/*
 * Sets out what a coverage connector provides: it finds a coverage data location among a build's
 * artifacts, loads a coverage tree for a location, says whether it accepts a location, and lists
 * artifact hints. CoveragePlugin.connect gets connectors from CoverageConnectorFactory and calls
 * loadTree on them.
 */
package jetbrains.teamcity.coverage;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.serverProxy.ArtifactProvider;
import jetbrains.teamcity.coverage.model.ICoverageTree;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ICoverageDataConnector {

  @Nullable 
  ICoverageDataLocation getLocation(@NotNull final ArtifactProvider artifactProvider, @NotNull Build build, @NotNull final IProgressMonitor monitor)
      throws CoreException;

  @NotNull ICoverageTree loadTree(@NotNull final ICoverageDataLocation location, @NotNull final IProgressMonitor monitor) throws CoreException;

  boolean accept(@NotNull final ICoverageDataLocation location);
  
  @NotNull String[] getArtifactHints();
}
