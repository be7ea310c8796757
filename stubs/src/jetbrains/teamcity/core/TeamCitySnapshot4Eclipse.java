// Stand-in for the core plug-in's snapshot of the server: adds the process manager that runs
// commands against the server, and the connection settings.
package jetbrains.teamcity.core;

import java.io.File;

import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.TeamCityCommand;
import jetbrains.buildServer.TeamCitySnapshot;

public class TeamCitySnapshot4Eclipse extends TeamCitySnapshot {

  public class ProcessManager {
    /** Runs the command on the calling thread; its errors are logged. */
    public void performAction(final TeamCityCommand command, final String name, final ConnectionStatusListener.ErrorProcessingKind kind) {
      try {
        command.execute();
      } catch (final Exception e) {
        Debug.getInstance().log(Debug.DEBUG_PLATFORM, new Exception(name, e));
      }
    }
  }

  public class Settings {
    /** The server folder's URL, or null when no server is set. */
    public String getServerUrl() {
      final File dir = getServerDir();
      return dir == null ? null : Util.normalizeUrl(dir.toURI().toString());
    }
  }

  public ProcessManager getProcessManager() {
    return new ProcessManager();
  }

  public Settings getSettings() {
    return new Settings();
  }
}
