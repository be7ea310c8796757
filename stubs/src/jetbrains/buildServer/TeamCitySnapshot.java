// Stand-in for the build server client: what the IDE knows of the server. The stand-in server is
// the folder that the system property jetbrains.teamcity.server.dir names; the IDE is logged in
// while that property is set and the folder exists.
package jetbrains.buildServer;

import java.io.File;

import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;

public class TeamCitySnapshot {
  public static final String SERVER_DIR_PROPERTY = "jetbrains.teamcity.server.dir"; //$NON-NLS-1$

  /** Null when the property is not set. */
  public File getServerDir() {
    final String dir = System.getProperty(SERVER_DIR_PROPERTY);
    return dir == null ? null : new File(dir).getAbsoluteFile();
  }

  public TeamCityState getState() {
    final File dir = getServerDir();
    return dir != null && dir.isDirectory() ? TeamCityState.LOGGED_IN : TeamCityState.LOGGED_OUT;
  }

  public RemoteBuildServerFacade getServerFacade() {
    return new RemoteBuildServerFacade(getServerDir());
  }
}
