/*
 * Runs as a background Eclipse job that connects the coverage plugin to a given set of data
 * locations. The connect call runs through the snapshot's process manager as a TeamCity command,
 * and only while the snapshot is logged in. A CoreException from connect is carried out of the
 * command and returned as the job status; in every other case the job ends with OK.
 */
package jetbrains.teamcity.coverage.internal.job;

import java.util.Collection;

import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.TeamCityCommand;
import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.xmlrpc.RemoteCallException;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.ICoverageDataLocation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class LoadCoverageDataJob extends Job {
  private final Collection<ICoverageDataLocation> myLocations;

  public LoadCoverageDataJob(Collection<ICoverageDataLocation> locations) {
    super(Messages.LoadCoverageDataJob_name);
    myLocations = locations;
  }

  @Override
  protected IStatus run(final IProgressMonitor monitor) {
    // A one-element array lets the anonymous command pass its CoreException back out, since
    // captured locals must be effectively final.
    final CoreException[] errors = new CoreException[1];
    try {
      final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
      // When not logged in, nothing is loaded and the job still returns OK.
      if (TeamCityState.LOGGED_IN == snapshot.getState()) {
        snapshot.getProcessManager().performAction(new TeamCityCommand(snapshot) {
          public void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException {
            try {
              CoveragePlugin.getDefault().connect(myLocations, monitor);
            } catch (CoreException e) {
              errors[0] = e;
            }
          }
        }, getName(), ConnectionStatusListener.ErrorProcessingKind.IGNORE);
      }
      if (errors[0] != null) {
        return errors[0].getStatus();
      }
    } finally {
      monitor.done();
    }
    return Status.OK_STATUS;
  }
}
