// Stand-in for the core plug-in's UI utilities.
package jetbrains.teamcity.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public final class UIUtil {
  private UIUtil() {
  }

  public static final class Tree {
    private Tree() {
    }

    /** Expands a collapsed selected node and collapses an expanded one. */
    public static void handleNodeDoubleClick(final TreeViewer viewer) {
      final Object node = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
      if (node != null) {
        viewer.setExpandedState(node, !viewer.getExpandedState(node));
      }
    }
  }

  /** Runs on the UI thread: at once when called there, else posted. */
  public static void execUI(final Runnable runnable) {
    execUI(runnable, true);
  }

  /** Runs on the UI thread: at once when called there, else posted (async) or waited for. */
  public static void execUI(final Runnable runnable, final boolean async) {
    final Display display = PlatformUI.getWorkbench().getDisplay();
    if (Display.getCurrent() == display) {
      runnable.run();
    } else if (async) {
      display.asyncExec(runnable);
    } else {
      display.syncExec(runnable);
    }
  }

  /** The active workbench window's shell, or the first window's; from any thread. */
  public static Shell getWorkbenchShell() {
    final Shell[] shell = new Shell[1];
    execUI(new Runnable() {
      public void run() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
          window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        }
        shell[0] = window == null ? null : window.getShell();
      }
    }, false);
    return shell[0];
  }

  public static void center(final Shell shell) {
    final Rectangle area = (shell.getParent() != null ? shell.getParent().getBounds() : shell.getDisplay().getPrimaryMonitor().getBounds());
    final Rectangle bounds = shell.getBounds();
    shell.setLocation(area.x + (area.width - bounds.width) / 2, area.y + (area.height - bounds.height) / 2);
  }

  /** Open editors, in every window, whose input is one of the files. */
  public static Collection<IEditorReference> findWorkbenchEditors(final Collection<IFile> files) {
    final List<IEditorReference> out = new ArrayList<IEditorReference>();
    for (final IEditorReference ref : getAllEditors()) {
      try {
        if (files.contains(ref.getEditorInput().getAdapter(IFile.class))) {
          out.add(ref);
        }
      } catch (final PartInitException e) {
        // an editor that cannot restore its input shows no file
      }
    }
    return out;
  }

  /** Open editors, in every window, with one of the editor ids. */
  public static Collection<IEditorReference> getWorkbenchEditors(final String[] editorIds) {
    final List<IEditorReference> out = new ArrayList<IEditorReference>();
    for (final IEditorReference ref : getAllEditors()) {
      if (Arrays.asList(editorIds).contains(ref.getId())) {
        out.add(ref);
      }
    }
    return out;
  }

  private static List<IEditorReference> getAllEditors() {
    final List<IEditorReference> out = new ArrayList<IEditorReference>();
    for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
      for (final IWorkbenchPage page : window.getPages()) {
        out.addAll(Arrays.asList(page.getEditorReferences()));
      }
    }
    return out;
  }
}
