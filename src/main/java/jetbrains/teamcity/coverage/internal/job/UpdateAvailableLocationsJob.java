/*
 * Refreshes the coverage data locations for one server as an Eclipse job. The job holds the shared
 * coverage-update rule, so updates never overlap. While logged in, it runs a CoverageDataLocator
 * inside a TeamCity command, passes the locations it finds to the plugin and keeps the locator's
 * count of checked builds. A monitor given to the constructor replaces the one the job framework
 * passes in. Errors are logged only, and the job always returns OK.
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
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.ICoverageDataLocation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UpdateAvailableLocationsJob extends Job {

  private final String myServer;
  private int myCheckedBuildCount;
  private IProgressMonitor myProgressMonitor;

  @Override
  public boolean belongsTo(Object o) {
    if (o == UpdateAvailableLocationsJob.class) {
      return true;
    }

    return false;
  }

  public UpdateAvailableLocationsJob(String server, boolean hide, IProgressMonitor progressMonitor) {
    this(server, hide);
    myProgressMonitor = progressMonitor;
  }

  /**
   * When hide is true, the job is marked as a system job.
   */
  public UpdateAvailableLocationsJob(String server, boolean hide) {
    super(Messages.UpdateAvailableLocationsJob_name);
    myServer = server;
    setSystem(hide);
    setRule(RuleFactory.COVERAGE_DATA_UPDATE);
  }

  public String getServer() {
    return myServer;
  }

  /**
   * Meaningful only after run has finished; it stays 0 if the user was not logged in or the
   * locator failed.
   */
  public int getCheckedBuildCount() {
    return myCheckedBuildCount;
  }
  
  @Override
  protected IStatus run(final IProgressMonitor monitor) {
    if (myProgressMonitor == null) {
      myProgressMonitor = monitor;
    }

    // The task is sized at 1000 units, and CoverageDataLocator uses up to 500 of them.
    myProgressMonitor.beginTask(String.format(Messages.UpdateAvailableLocationsJob_task_name, myServer), 1000);
    final CoreException[] errors = new CoreException[1];
    try {
      final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
      if (TeamCityState.LOGGED_IN == snapshot.getState()) {
        snapshot.getProcessManager().performAction(new TeamCityCommand(snapshot) {
          public void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException {
            try {
              final CoverageDataLocator locator = new CoverageDataLocator(snapshot);
              final Collection<ICoverageDataLocation> locations = locator.getLocations(myProgressMonitor);
              // The plugin gets the result even when it is empty, so that server's earlier
              // locations are replaced.
              CoveragePlugin.getDefault().setAvailableLocations(myServer, locations);
              myCheckedBuildCount = locator.getCheckedBuildCount();
            } catch (CoreException e) {
              errors[0] = e;
            }
          }
        }, getName(), ConnectionStatusListener.ErrorProcessingKind.IGNORE);
      }
      if (errors[0] != null) {
        // Failures are only written to the debug log; the OK status below hides them from the job
        // framework.
        Debug.getInstance().log(Debug.DEBUG_COVERAGE, errors[0]);
      }
    } finally {
      myProgressMonitor.done();
    }
    return Status.OK_STATUS;
  }
}
