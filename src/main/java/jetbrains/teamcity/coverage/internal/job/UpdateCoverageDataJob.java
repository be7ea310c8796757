/*
 * Moves each coverage data location to the last finished build of its build configuration, as an
 * Eclipse background job. The job does work only when the snapshot state is LOGGED_IN, and then
 * runs a TeamCityCommand through the snapshot's process manager. A location is kept as it is when
 * its configuration can't be found, has no finished build, or already points at that build. When
 * at least one location changed, the plugin's connect gets the full set inside a safe runnable,
 * and a failure is written to the plugin log. The job reports OK status in every case.
 */
package jetbrains.teamcity.coverage.internal.job;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.TeamCityCommand;
import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.xmlrpc.RemoteCallException;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.util.Finder;
import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.internal.model.CoverageDataLocation;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.jetbrains.annotations.NotNull;

public class UpdateCoverageDataJob extends Job {
    private final Collection<ICoverageDataLocation> locations;

    /**
     * The collection is kept by reference, not copied, and is first read when the job runs. The
     * scheduling rule keeps this job from running at the same time as jobs whose rules conflict
     * with it.
     */
    public UpdateCoverageDataJob(@NotNull final String jobName, @NotNull final Collection<ICoverageDataLocation> locations) {
        super(jobName);

        this.locations = locations;

        setRule(RuleFactory.COVERAGE_DATA_UPDATE);
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();

        if (TeamCityState.LOGGED_IN == snapshot.getState()) {
            snapshot.getProcessManager().performAction(new TeamCityCommand(snapshot) {
                public void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException {
                    final HashSet<ICoverageDataLocation> updatedLocations = new HashSet<ICoverageDataLocation>();
                    final HashSet<ICoverageDataLocation> obsoleteLocations = new HashSet<ICoverageDataLocation>();

                    // Build ids are the only thing compared. For example, a location at build 100
                    // whose configuration last finished build 105 yields a copy with build id 105
                    // and that build's number and finish time in milliseconds. The copy keeps the
                    // type, server, configuration id and artifact paths.
                    for (ICoverageDataLocation location : UpdateCoverageDataJob.this.locations) {
                        final BuildType buildType = Finder.findBuildTypeById(snapshot, location.getBuildTypeId());

                        if (null != buildType) {
                            final Build lastFinished = snapshot.getServerFacade().getLastFinished(buildType);

                            if ((null != lastFinished) && (lastFinished.getBuildId() != location.getBuildId())) {
                                final CoverageDataLocation newDataLocation = new CoverageDataLocation(location.getType(), location.getServer(), location.getBuildTypeId(), lastFinished.getBuildId(), lastFinished.getBuildNumber(), lastFinished.getFinishDate().getTime(), location.getArtifactPaths());

                                // obsoleteLocations feeds only the debug message below.
                                obsoleteLocations.add(location);
                                updatedLocations.add(newDataLocation);
                            }
                        }
                    }

                    if (!updatedLocations.isEmpty()) {
                        // Disconnecting and connecting here are only log text; the change itself
                        // is the single connect call below.
                        Debug.getInstance().log(Debug.DEBUG_COVERAGE, String.format("%s: Disconnecting from %s", UpdateCoverageDataJob.class.getSimpleName(), obsoleteLocations));
                        Debug.getInstance().log(Debug.DEBUG_COVERAGE, String.format("%s: Connecting to %s", UpdateCoverageDataJob.class.getSimpleName(), updatedLocations));
                        // connect drops the locations it is not given, so the unchanged ones go
                        // along; the set keeps the updated one of each configuration.
                        updatedLocations.addAll(UpdateCoverageDataJob.this.locations);

                        // When connect throws, handleException writes a status built from that
                        // exception to the coverage plugin's log, and the job still ends with OK.
                        CoveragePlugin.getDefault().run(new ISafeRunnable() {
                            public void run() throws Exception {
                                CoveragePlugin.getDefault().connect(updatedLocations, monitor);
                            }

                            public void handleException(final Throwable exception) {
                                CoveragePlugin.getDefault().getLog().log(Util.createStatus("Could not update Coverage data.", Collections.singletonList(exception)));
                            }
                        }, monitor);
                    }
                }
            }, getName(), ConnectionStatusListener.ErrorProcessingKind.IGNORE);
        }

        return Status.OK_STATUS;
    }
}
