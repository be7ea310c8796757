/*
 * Checks the IDEA connector against the example server in the same way as the EMMA test, but with
 * the builds reversed. It covers block figures and percent, package totals that include nested
 * classes, and PARTIAL line statuses.
 */
package jetbrains.teamcity.coverage.internal.connector;

import static jetbrains.teamcity.coverage.internal.connector.EmmaCoverageConnectorTest.assertFigures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.coverage.Fixtures;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.model.ICoverageTree;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class IDEACoverageConnectorTest {

  @Test
  public void findsAndLoadsIdeaData() throws Exception {
    Fixtures.server();
    final RemoteBuildServerFacade facade = Activator.getDefault().getSnapshot().getServerFacade();
    final IDEACoverageConnector connector = new IDEACoverageConnector();
    final NullProgressMonitor monitor = new NullProgressMonitor();
    // Build 101 holds only EMMA data, so the IDEA connector finds no location there.
    assertNull(connector.getLocation(facade, facade.findBuildInstanceById(101), monitor));

    final ICoverageDataLocation location = connector.getLocation(facade, facade.findBuildInstanceById(201), monitor);
    assertEquals(ICoverageDataLocation.Type.IDEA, location.getType());
    assertEquals("idea", location.getBuildTypeId());
    final ICoverageTree tree = connector.loadTree(location, monitor);

    // The whole tree: 3 of 4 classes, 6 of 9 methods and 11 of 16 lines.
    assertFigures(tree, 4, 3, 9, 6, 16, 11);
    assertEquals(6, tree.getBlockTotal());
    assertEquals(3, tree.getBlockCovered());
    // a package counts the classes it holds itself, nested ones included
    assertFigures(tree.getCoverageData("demo"), 2, 2, 5, 4, 11, 9);
    // demo.legacy holds one class with nothing covered.
    assertFigures(tree.getCoverageData("demo.legacy"), 1, 0, 1, 0, 1, 0);

    // the outer class with its nested class, the nested class alone
    final ICoverageData greeter = tree.getCoverageData("demo.Greeter");
    // Equals the demo figures, since demo holds only Greeter and its nested Style.
    assertFigures(greeter, 2, 2, 5, 4, 11, 9);
    assertEquals(ICoverageData.Status.PARTIAL, greeter.getLineStatus(12));
    assertEquals(ICoverageData.Status.NONE, greeter.getLineStatus(13));
    assertEquals(ICoverageData.Status.FULL, greeter.getLineStatus(15));
    final ICoverageData style = tree.getCoverageData("demo.Greeter$Style");
    assertFigures(style, 1, 1, 2, 2, 4, 4);
    assertEquals(2, style.getBlockTotal());
    // Two blocks at 50% means one covered block.
    assertEquals(50f, style.getBlockPercent(), 0.01f);
    assertEquals(ICoverageData.Status.PARTIAL, style.getLineStatus(31));
  }
}
