// Stand-in for the core plug-in's snapshot of the server: adds the process manager that runs
// commands against the server, and the connection settings.
package jetbrains.teamcity.core;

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
    public String getServerUrl() {
      return Util.normalizeUrl(new TeamCityIDE(TeamCitySnapshot4Eclipse.this).getServerURL());
    }
  }

  public ProcessManager getProcessManager() {
    return new ProcessManager();
  }

  public Settings getSettings() {
    return new Settings();
  }
}
