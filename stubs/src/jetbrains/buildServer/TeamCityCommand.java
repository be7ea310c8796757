// Stand-in for the build server client: a unit of work run against the server by the core's
// process manager.
package jetbrains.buildServer;

import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.xmlrpc.RemoteCallException;

public abstract class TeamCityCommand {
  private final TeamCitySnapshot mySnapshot;

  public TeamCityCommand(final TeamCitySnapshot snapshot) {
    mySnapshot = snapshot;
  }

  public TeamCitySnapshot getSnapshot() {
    return mySnapshot;
  }

  public abstract void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException;
}
