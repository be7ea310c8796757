/*
 * Command handler for a coverage tree viewer. It opens the Java type of the selected leaf coverage
 * node and hands any other selection to the shared tree double-click handling. The viewer is given
 * at construction and cleared on dispose, after which execute does nothing.
 */
package jetbrains.teamcity.coverage.ui.handlers;

import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.actions.OpenJavaTypeAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class OpenClassHandler extends AbstractHandler {
  
  /**
   * Public id of the open-class command.
   */
  public static final String COMMAND_ID = "jetbrains.teamcity.coverage.commands.openClass";

  private TreeViewer myTreeViewer;

  
  public OpenClassHandler(TreeViewer viewer) {
    super();
    myTreeViewer = viewer;
  }
  
  public Object execute(ExecutionEvent event) throws ExecutionException {
    
    if (myTreeViewer != null) {

      IStructuredSelection selection = (IStructuredSelection) myTreeViewer.getSelection();
      // Only the first selected element counts; an empty selection, a container node or a
      // non-coverage element goes to the double-click handling instead.
      if (!selection.isEmpty() && selection.getFirstElement() instanceof ICoverageData
          && !((ICoverageData)selection.getFirstElement()).isContainer()) {

        ICoverageData coverageData = (ICoverageData) selection.getFirstElement(); 
        // The type is looked up by the node's qualified name.
        new OpenJavaTypeAction(coverageData.getQualifiedName(), true).run();
          
      } else {
        UIUtil.Tree.handleNodeDoubleClick(myTreeViewer);
      }
    }
    
    return null;
  
  }

  @Override
  public void dispose() {
    // Clearing the viewer makes any later execute return null without acting.
    myTreeViewer = null;
    super.dispose();
  }

}
