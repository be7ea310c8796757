/*
 * Integration tests of CoveragePlugin against the example server folder. They check that the tree,
 * its locations and the UI settings survive a bundle restart, that connecting to two builds merges
 * them and an empty load clears the tree, and that a closed connect dialog leaves the listener
 * count unchanged.
 */
package jetbrains.teamcity.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;

import jetbrains.teamcity.coverage.model.ICoverageTree;
import jetbrains.teamcity.coverage.ui.CoverageSourceDialog;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class CoveragePluginTest {

  @After
  public void tearDown() throws Exception {
    // Each test ends with no tree and the settings off, so the next one starts from the same
    // state.
    Fixtures.reset();
  }

  @Test
  public void keepsTreeLocationsAndSettingsAcrossRestart() throws Exception {
    Fixtures.server();
    Fixtures.connect(201L);
    final CoveragePlugin plugin = CoveragePlugin.getDefault();
    plugin.getUISettings().setHideUnmatched(true);

    final Bundle bundle = plugin.getBundle();
    // A transient stop and start creates a new plugin instance, which assertNotSame confirms, so
    // the checks below see only what the restart reloaded.
    bundle.stop(Bundle.STOP_TRANSIENT);
    bundle.start(Bundle.START_TRANSIENT);

    final CoveragePlugin restarted = CoveragePlugin.getDefault();
    assertNotSame(plugin, restarted);
    final ICoverageTree tree = restarted.getTree();
    assertNotNull(tree);
    assertEquals(201L, tree.getLocations().iterator().next().getBuildId());
    assertNotNull(tree.getCoverageData("demo.Greeter"));
    assertEquals(3, restarted.getAvailableLocations(restarted.getServerUrl()).size());
    assertTrue(restarted.getUISettings().isHideUnmatched());
  }

  @Test
  public void connectLoadsOneTreeAndAnEmptySelectionClearsIt() throws Exception {
    Fixtures.server();
    Fixtures.connect(101L, 201L);
    final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
    assertEquals(2, tree.getLocations().size());
    // EMMA's build 1 covers demo.Main, the IDEA data demo.legacy.OldGreeter
    assertNotNull(tree.getCoverageData("demo.Main"));
    assertNotNull(tree.getCoverageData("demo.legacy.OldGreeter"));
    // Four classes from each build's tree, summed by the merge.
    assertEquals(4 + 4, tree.getClassTotal());

    // Loading an empty list of locations leaves no tree at all.
    Fixtures.run(new jetbrains.teamcity.coverage.internal.job.LoadCoverageDataJob(Collections.<ICoverageDataLocation> emptyList()));
    assertNull(CoveragePlugin.getDefault().getTree());
  }

  @Test
  public void aClosedConnectDialogLeavesNoTreeListenerBehind() throws Exception {
    // Reads the private listener collection by reflection to count registrations before and after.
    final Field listeners = CoveragePlugin.class.getDeclaredField("myTreeListeners");
    listeners.setAccessible(true);
    final int before = ((Collection<?>) listeners.get(CoveragePlugin.getDefault())).size();
    // Opens and closes the dialog twice, so a listener left behind each time would make the count
    // grow.
    for (int i = 0; i < 2; i++) {
      final CoverageSourceDialog dialog = new CoverageSourceDialog(UIUtil.getWorkbenchShell(), "title", "message",
        Collections.<ICoverageDataLocation> emptyList(), Collections.<ICoverageDataLocation> emptyList());
      dialog.setBlockOnOpen(false);
      dialog.open();
      // Runs queued UI events until none are left.
      while (Display.getCurrent().readAndDispatch()) {
        // lets the dialog fill its table
      }
      dialog.close();
    }
    assertEquals(before, ((Collection<?>) listeners.get(CoveragePlugin.getDefault())).size());
  }
}
