// Stand-in for the core plug-in: runs an action when the IDE is logged in to the server, else
// says why it does not.
package jetbrains.teamcity.ui.actions;

import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.TeamCityState;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;

public class AuthorizationActionWarpper extends Action {
  private final IAction myAction;

  public AuthorizationActionWarpper(final IAction action) {
    myAction = action;
  }

  @Override
  public void run() {
    if (Activator.getDefault().getSnapshot().getState() == TeamCityState.LOGGED_IN) {
      myAction.run();
    } else {
      MessageDialog.openInformation(UIUtil.getWorkbenchShell(), "TeamCity", String.format( //$NON-NLS-1$
        "Not logged in to a server: set the system property %s to the server folder.", TeamCitySnapshot.SERVER_DIR_PROPERTY)); //$NON-NLS-1$
    }
  }
}
