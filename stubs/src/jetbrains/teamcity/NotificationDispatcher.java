// Stand-in for the core plug-in's notification dispatcher: while the IDE is logged in and any
// listener is active, it hands every listener a server summary every few seconds. It also tells
// the IDE's state listeners when the login state changes.
package jetbrains.teamcity;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.teamcity.core.TeamCityIDE;
import jetbrains.teamcity.core.TeamCityIDEAdapter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.SafeRunnable;

public class NotificationDispatcher extends Job {
  /** Milliseconds between two summaries. */
  public static final long PERIOD = 3000;

  public enum Scope {
    ALL
  }

  private final TeamCityIDE myIDE;
  private final List<TeamCityIDEAdapter> myListeners = new ArrayList<TeamCityIDEAdapter>();

  NotificationDispatcher(final TeamCityIDE ide) {
    super("TeamCity notifications"); //$NON-NLS-1$
    myIDE = ide;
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
    if (state == TeamCityState.LOGGED_IN && isAnyActive(listeners)) {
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

  private static boolean isAnyActive(final List<TeamCityIDEAdapter> listeners) {
    for (final TeamCityIDEAdapter listener : listeners) {
      if (listener.isActive()) {
        return true;
      }
    }
    return false;
  }
}
