/*
 * Checks the EMMA connector against the example server: build 201 yields no EMMA location, while
 * build 101 does, with its build type and number. The loaded tree's figures, nesting and line
 * statuses are then compared with the expected values.
 */
package jetbrains.teamcity.coverage.internal.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.coverage.Fixtures;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.model.ICoverageTree;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class EmmaCoverageConnectorTest {

  /** Figures as classes, methods and lines, each total and covered. */
  static void assertFigures(final ICoverageData data, final int... figures) {
    // Compares as strings, so a failure shows all six figures side by side.
    assertEquals(Arrays.toString(figures), Arrays.toString(new int[] { data.getClassTotal(), data.getClassCovered(), data.getMethodTotal(),
      data.getMethodCovered(), data.getLineTotal(), data.getLineCovered() }));
  }

  @Test
  public void findsAndLoadsTheDataThatEmmaMade() throws Exception {
    Fixtures.server();
    final RemoteBuildServerFacade facade = Activator.getDefault().getSnapshot().getServerFacade();
    final EmmaCoverageConnector connector = new EmmaCoverageConnector();
    final NullProgressMonitor monitor = new NullProgressMonitor();
    // Build 201 has no EMMA data, so the connector finds no location.
    assertNull(connector.getLocation(facade, facade.findBuildInstanceById(201), monitor));

    final ICoverageDataLocation location = connector.getLocation(facade, facade.findBuildInstanceById(101), monitor);
    assertEquals(ICoverageDataLocation.Type.EMMA, location.getType());
    assertEquals("emma", location.getBuildTypeId());
    assertEquals("1", location.getBuildNumber());
    final ICoverageTree tree = connector.loadTree(location, monitor);

    // the figures of EMMA's own report of build 1, lines rounded down
    assertFigures(tree, 4, 4, 10, 7, 22, 15);
    // Package demo: 3 of its 4 classes, with 7 of the 10 methods and 18 of the 22 lines.
    assertFigures(tree.getCoverageData("demo"), 3, 3, 7, 5, 18, 13);
    final ICoverageData counter = tree.getCoverageData("demo.util.Counter");
    assertFigures(counter, 1, 1, 3, 2, 4, 2);
    // Blocks are checked only for order, partly but not fully covered, rather than for exact
    // values.
    assertTrue(counter.getBlockTotal() > counter.getBlockCovered() && counter.getBlockCovered() > 0);
    assertEquals(ICoverageData.Status.FULL, counter.getLineStatus(8));
    assertEquals(ICoverageData.Status.NONE, counter.getLineStatus(12));
    assertEquals(null, counter.getLineStatus(10));

    final ICoverageData greeter = tree.getCoverageData("demo.Greeter");
    // The nested class is the single child of its outer class in the tree.
    assertEquals(Arrays.asList(tree.getCoverageData("demo.Greeter$Style")), Arrays.asList(tree.children(greeter)));
    assertEquals(ICoverageData.Status.NONE, greeter.getLineStatus(13));
    assertEquals(ICoverageData.Status.FULL, greeter.getLineStatus(15));
    assertEquals(ICoverageData.Status.NONE, greeter.getLineStatus(19));
  }
}
