/*
 * Checks that a connected tree follows its build configurations to their newest finished build. It
 * connects to builds 101 and 201, waits until 101 has been replaced by 102, and then adds build
 * 103 to the server folder and waits until the tree and the available locations both show it.
 */
package jetbrains.teamcity.coverage.internal.job;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.Fixtures;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.model.ICoverageTree;

import org.junit.After;
import org.junit.Test;

public class UpdateCoverageDataJobTest {

  @After
  public void tearDown() throws Exception {
    Fixtures.reset();
  }

  /**
   * Compares the set of build ids of the tree's locations with the given ids, ignoring order; the
   * tree must be non-null.
   */
  private static boolean connectedTo(final Long... buildIds) {
    final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
    final HashSet<Long> ids = new HashSet<Long>();
    for (final ICoverageDataLocation location : tree.getLocations()) {
      ids.add(location.getBuildId());
    }
    return ids.equals(new HashSet<Long>(Arrays.asList(buildIds)));
  }

  @Test
  public void movesConnectedLocationsToTheNewestFinishedBuild() throws Exception {
    final File server = Fixtures.server();
    Fixtures.connect(101L, 201L);
    // The move to build 102 happens after connect returns, so the test waits for it.
    Fixtures.waitFor(() -> connectedTo(102L, 201L));
    // the figures of EMMA build 2 (4 of 4 classes) and IDEA build 7 (3 of 4), not those of build 1 too
    final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
    assertEquals(8, tree.getClassTotal());
    assertEquals(7, tree.getClassCovered());

    // a newer build of the EMMA configuration finishes
    final File build = new File(server, "emma/103");
    // Build 103 copies build 102's data, so only its properties differ.
    Fixtures.copy(new File(server, "emma/102").toPath(), build.toPath());
    // Gives the copy its own number and finish time, which marks it as a newer finished build.
    Files.write(new File(build, "build.properties").toPath(),
      "number=3\nstarted=2026-12-04T10:00:00Z\nfinished=2026-12-04T10:05:00Z\n".getBytes("UTF-8"));
    // Waits for both the tree to move to 103 and the available locations to list it.
    Fixtures.waitFor(() -> connectedTo(103L, 201L) && CoveragePlugin.getDefault().getAvailableLocations(
      CoveragePlugin.getDefault().getServerUrl()).stream().anyMatch(l -> l.getBuildId() == 103L));
  }
}
