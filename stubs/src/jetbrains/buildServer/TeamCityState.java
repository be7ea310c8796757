// Stand-in for the build server client: the connection state of the IDE.
package jetbrains.buildServer;

public enum TeamCityState {
  LOGGED_IN, LOGGED_OUT
}
