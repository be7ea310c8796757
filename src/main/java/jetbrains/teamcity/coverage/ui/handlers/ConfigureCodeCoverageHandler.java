/*
 * Command handler that runs a single ConnectCoverageAction, created along with the handler, each
 * time the command executes.
 */
package jetbrains.teamcity.coverage.ui.handlers;

import jetbrains.teamcity.coverage.ui.actions.ConnectCoverageAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ConfigureCodeCoverageHandler extends AbstractHandler {

  private final ConnectCoverageAction myAction;
  
  public ConfigureCodeCoverageHandler() {
    myAction = new ConnectCoverageAction();
  }
  
  public Object execute(ExecutionEvent event) throws ExecutionException {
    myAction.run();
    // The command returns no result value.
    return null;
  }

}
