// Stand-in for the build server client: the connection state changed to getState().
package jetbrains.buildServer;

import java.util.EventObject;

public class StateChangedEvent extends EventObject {
  private static final long serialVersionUID = 1L;
  private final TeamCityState myState;

  public StateChangedEvent(final Object source, final TeamCityState state) {
    super(source);
    myState = state;
  }

  public TeamCityState getState() {
    return myState;
  }
}
