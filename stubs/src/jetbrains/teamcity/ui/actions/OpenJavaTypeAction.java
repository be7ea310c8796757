// Stand-in for the core plug-in: opens a type, found by its qualified name in the workspace's
// Java projects, in the Java editor.
package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.Activator;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.Action;

public class OpenJavaTypeAction extends Action {
  private final String myQualifiedName;
  private final boolean myActivate;

  public OpenJavaTypeAction(final String qualifiedName, final boolean activate) {
    myQualifiedName = qualifiedName;
    myActivate = activate;
  }

  @Override
  public void run() {
    try {
      for (final IJavaProject project : JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects()) {
        final IType type = project.findType(myQualifiedName.replace('$', '.'));
        if (type != null) {
          JavaUI.openInEditor(type, myActivate, true);
          return;
        }
      }
    } catch (final Exception e) {
      Activator.getDefault().getLog().error(e.getMessage(), e);
    }
  }
}
