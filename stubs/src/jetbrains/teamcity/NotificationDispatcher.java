// Stand-in for the core plug-in's notification dispatcher: while the IDE is logged in and any
// listener is active, it looks at the server folder every few seconds and hands every listener a
// server summary when the folder changed since the last summary it handed out (a configuration or
// build added or removed, or a build.properties changed); the first summary after start counts as
// a change. It also tells the IDE's state listeners when the login state changes.
package jetbrains.teamcity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.teamcity.core.TeamCityIDE;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.SafeRunnable;

public class NotificationDispatcher extends Job {
  /** Milliseconds between two looks at the server folder. */
  public static final long PERIOD = 3000;

  public enum Scope {
    ALL
  }

  private final TeamCityIDE myIDE;
  private final TeamCitySnapshot4Eclipse mySnapshot;
  private final List<TeamCityIDEAdapter> myListeners = new ArrayList<TeamCityIDEAdapter>();
  /** The server folder's properties files and their time stamps at the last summary; null before it. */
  private Map<File, Long> myLastServerFolder;

  NotificationDispatcher(final TeamCityIDE ide, final TeamCitySnapshot4Eclipse snapshot) {
    super("TeamCity notifications"); //$NON-NLS-1$
    myIDE = ide;
    mySnapshot = snapshot;
    setSystem(true);
  }

  public synchronized void addListener(final TeamCityIDEAdapter listener, final Scope scope) {
    myListeners.add(listener);
  }

  public synchronized void removeListener(final TeamCityIDEAdapter listener) {
    myListeners.remove(listener);
  }

  @Override
  protected IStatus run(final IProgressMonitor monitor) {
    final TeamCityState state = myIDE.checkState();
    final List<TeamCityIDEAdapter> listeners;
    synchronized (this) {
      listeners = new ArrayList<TeamCityIDEAdapter>(myListeners);
    }
    if (state == TeamCityState.LOGGED_IN && isAnyActive(listeners) && hasServerFolderChanged()) {
      final TeamServerSummaryProvider summary = new TeamServerSummaryProvider() {
        public boolean isSummaryAvailable() {
          return myIDE.checkState() == TeamCityState.LOGGED_IN;
        }
      };
      for (final TeamCityIDEAdapter listener : listeners) {
        SafeRunner.run(new SafeRunnable() {
          public void run() {
            listener.updateSummary(summary);
          }
        });
      }
    }
    if (!monitor.isCanceled()) {
      schedule(PERIOD);
    }
    return Status.OK_STATUS;
  }

  /**
   * Reads each configuration's buildType.properties and each build's build.properties with its
   * time stamp, keeps them, and tells whether they differ from those kept last time.
   */
  private boolean hasServerFolderChanged() {
    final Map<File, Long> stamps = new HashMap<File, Long>();
    for (final BuildType buildType : mySnapshot.getServerFacade().getBuildTypes()) {
      stamp(stamps, new File(buildType.getDir(), "buildType.properties")); //$NON-NLS-1$
      for (final File build : listFiles(buildType.getDir())) {
        stamp(stamps, new File(build, "build.properties")); //$NON-NLS-1$
      }
    }
    final boolean changed = !stamps.equals(myLastServerFolder);
    myLastServerFolder = stamps;
    return changed;
  }

  private static void stamp(final Map<File, Long> stamps, final File file) {
    if (file.isFile()) {
      stamps.put(file, file.lastModified());
    }
  }

  private static File[] listFiles(final File dir) {
    final File[] files = dir.listFiles();
    return files == null ? new File[0] : files;
  }

  private static boolean isAnyActive(final List<TeamCityIDEAdapter> listeners) {
    for (final TeamCityIDEAdapter listener : listeners) {
      if (listener.isActive()) {
        return true;
      }
    }
    return false;
  }
}
