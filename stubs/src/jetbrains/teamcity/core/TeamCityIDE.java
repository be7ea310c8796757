// Stand-in for the core plug-in's IDE connection: the server's URL and the listeners of its login
// state.
package jetbrains.teamcity.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamCityState;

public class TeamCityIDE {
  private final TeamCitySnapshot4Eclipse mySnapshot;
  private final List<StateChangedListener> myListeners = new CopyOnWriteArrayList<StateChangedListener>();
  private TeamCityState myLastState;

  public TeamCityIDE(final TeamCitySnapshot4Eclipse snapshot) {
    mySnapshot = snapshot;
  }

  public String getServerURL() {
    return mySnapshot.getSettings().getServerUrl();
  }

  public void addListener(final StateChangedListener listener) {
    myListeners.add(listener);
  }

  /** Reads the state and tells the listeners when it differs from the last one read here. */
  public TeamCityState checkState() {
    final TeamCityState state = mySnapshot.getState();
    if (state != myLastState) {
      myLastState = state;
      for (final StateChangedListener listener : myListeners) {
        listener.stateChanged(new StateChangedEvent(this, state));
      }
    }
    return state;
  }
}
