// Stand-in for the core plug-in's informational dialog: a message with the status's text below.
package jetbrains.teamcity.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public final class InformationalDialog {
  private InformationalDialog() {
  }

  public static void openWarning(final Shell shell, final String title, final String message, final IStatus status, final String helpId) {
    final MessageDialog dialog = new MessageDialog(shell, title, null, String.format("%s\n\n%s", message, status.getMessage()), //$NON-NLS-1$
      MessageDialog.WARNING, 0, new String[] { "OK" }); //$NON-NLS-1$
    if (helpId != null) {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpId);
    }
    dialog.open();
  }
}
