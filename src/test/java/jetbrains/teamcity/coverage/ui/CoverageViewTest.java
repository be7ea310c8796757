/*
 * UI tests that open the coverage view in the running workbench and read its widgets directly: the
 * link above the tree, the tree found by its columns, and the row texts. Commands run through the
 * view site's handler service. Rows are expanded with the open-class command, which also opens a
 * class in the editor. After each test, the tree and settings are reset and the view is hidden.
 */
package jetbrains.teamcity.coverage.ui;

import static jetbrains.teamcity.coverage.ui.JavaCoverageEditorSupportTest.coverage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.Fixtures;
import jetbrains.teamcity.coverage.ui.view.CoverageView;
import jetbrains.teamcity.coverage.ui.view.Messages;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

public class CoverageViewTest {
  private IViewPart myView;

  @After
  public void tearDown() throws Exception {
    Fixtures.reset();
  }

  private void show() throws Exception {
    // Opens the view and keeps it, so that execute can reach its site.
    myView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(CoverageView.ID);
  }

  /** The view's tree: the one whose first column is the element column. */
  private static Tree tree() {
    final Tree tree = find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
    assertTrue("no coverage tree", tree != null);
    return tree;
  }

  private static Tree find(final Control control) {
    // Identified by five columns and the element header, so any other tree in the window is passed
    // over.
    if (control instanceof Tree && ((Tree) control).getColumnCount() == 5
        && ((Tree) control).getColumn(0).getText().equals(Messages.CoverageView_element_column_name)) {
      return (Tree) control;
    }
    if (control instanceof Composite) {
      for (final Control child : ((Composite) control).getChildren()) {
        final Tree found = find(child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The line above the tree. */
  private static String message() {
    // Relies on createPartControl creating the link before the tree in the same parent.
    return ((Link) tree().getParent().getChildren()[0]).getText();
  }

  private void execute(final String command) throws Exception {
    // Runs through the view's site, so the handlers the view activated apply.
    myView.getSite().getService(IHandlerService.class).executeCommand(command, null);
  }

  /** Selects the row and runs the open class command on it, which expands a package. */
  private TreeItem open(final TreeItem[] items, final String text) throws Exception {
    for (final TreeItem item : items) {
      if (item.getText(0).equals(text)) {
        item.getParent().setSelection(item);
        execute("jetbrains.teamcity.coverage.commands.openClass");
        return item;
      }
    }
    // The failure message lists the row texts that were present.
    throw new AssertionError(text + " not among " + texts(items));
  }

  private static List<String> texts(final TreeItem[] items) {
    final List<String> out = new ArrayList<String>();
    for (final TreeItem item : items) {
      out.add(item.getText(0));
    }
    // Sorted in natural order, so the comparisons ignore row order.
    out.sort(null);
    return out;
  }

  @Test
  public void showsTheRowsAndSummaryOfTheTree() throws Exception {
    show();
    // Before any connect there is no tree, so the message holds the configure link.
    assertEquals("No coverage data. <a>Connect workspace to coverage data</a>", message());

    Fixtures.server();
    Fixtures.connect(201L);
    // Loading finishes later and the view updates on the UI thread, so the test waits for the
    // summary.
    Fixtures.waitFor(() -> message().startsWith("Classes"));
    // From build 201: 3/4 classes is 75%, 6/9 methods is 66.67%, 11/16 lines is 68.75% and 3/6
    // blocks is 50%.
    assertEquals("Classes: 75%   Methods: 66.67%   Lines: 68.75%   Blocks: 50%", message());
    final Tree tree = tree();
    assertEquals(List.of("demo"), texts(tree.getItems()));
    final TreeItem demo = open(tree.getItems(), "demo");
    // A class row shows its short name, while a sub-package row shows its full name.
    assertEquals(List.of("Greeter", "demo.legacy", "demo.util"), texts(demo.getItems()));
    final TreeItem greeter = open(demo.getItems(), "Greeter");
    // Greeter's figures include its nested Style class: 2/2, 4/5, 9/11, and 3/6 blocks.
    assertEquals(List.of("100% (2/2)", "80% (4/5)", "81.82% (9/11)", "50% (3/6)"),
      List.of(greeter.getText(1), greeter.getText(2), greeter.getText(3), greeter.getText(4)));
    // open class opened the class in the Java editor
    assertEquals("Greeter.java", PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getTitle());
  }

  @Test
  public void filterByWorkspaceHidesClassesTheWorkspaceLacks() throws Exception {
    // The example project is imported first, so every class but demo.legacy.OldGreeter is found in
    // the workspace.
    Fixtures.project();
    Fixtures.server();
    Fixtures.connect(201L);
    show();
    // The first run turns the filter on, since reset left it off; the second run turns it back
    // off.
    execute("jetbrains.teamcity.coverage.commands.filterByWorkspace");
    assertTrue(CoveragePlugin.getDefault().getUISettings().isHideUnmatched());
    assertTrue(message().endsWith("1 classes that the workspace lacks are hidden."));
    // demo.legacy holds only the class that the workspace lacks
    assertEquals(List.of("Greeter", "demo.util"), texts(open(tree().getItems(), "demo").getItems()));

    execute("jetbrains.teamcity.coverage.commands.filterByWorkspace");
    assertFalse(CoveragePlugin.getDefault().getUISettings().isHideUnmatched());
    assertEquals(List.of("Greeter", "demo.legacy", "demo.util"), texts(open(tree().getItems(), "demo").getItems()));
  }

  @Test
  public void hideAnnotationsRemovesAndRestoresTheEditorsCoverage() throws Exception {
    Fixtures.server();
    Fixtures.connect(201L);
    final ITextEditor editor = JavaCoverageEditorSupportTest.openGreeter();
    // Eleven covered lines appear in the editor once the data is shown.
    Fixtures.waitFor(() -> count(editor) == 11);
    show();

    execute("jetbrains.teamcity.coverage.commands.hideAnnotation");
    assertTrue(CoveragePlugin.getDefault().getUISettings().isHideAnnotation());
    // Hiding takes effect at once, while restoring happens later, so only the second check waits.
    assertEquals(0, count(editor));
    execute("jetbrains.teamcity.coverage.commands.hideAnnotation");
    Fixtures.waitFor(() -> count(editor) == 11);
  }

  /**
   * Wraps the checked exception so that count can be used inside waitFor's lambda.
   */
  private static int count(final ITextEditor editor) {
    try {
      return coverage(editor).size();
    } catch (final BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }
}
