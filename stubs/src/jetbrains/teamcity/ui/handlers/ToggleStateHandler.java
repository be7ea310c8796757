// Stand-in for the core plug-in: a handler that flips the Boolean state of its command that has
// the given state id.
package jetbrains.teamcity.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;

public class ToggleStateHandler extends AbstractHandler {
  private final String myStateId;

  public ToggleStateHandler(final String stateId) {
    myStateId = stateId;
  }

  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final State state = event.getCommand().getState(myStateId);
    if (state == null) {
      throw new ExecutionException("No state " + myStateId); //$NON-NLS-1$
    }
    state.setValue(Boolean.valueOf(!Boolean.TRUE.equals(state.getValue())));
    return null;
  }
}
