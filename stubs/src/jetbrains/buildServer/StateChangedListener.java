// Stand-in for the build server client: told when the connection state changes.
package jetbrains.buildServer;

public interface StateChangedListener {
  void stateChanged(StateChangedEvent event);
}
