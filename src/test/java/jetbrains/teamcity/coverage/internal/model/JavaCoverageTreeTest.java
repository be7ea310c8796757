/*
 * Unit tests of JavaCoverageTree. They build one-class trees by hand and check that merge sums
 * figures and joins nodes, that discard removes one location's nodes while keeping shared
 * packages, and that discarding the last merged tree brings back the first tree's figures and line
 * statuses.
 */
package jetbrains.teamcity.coverage.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.model.ICoverageData.Status;

import org.junit.Test;

public class JavaCoverageTreeTest {
  private static final ICoverageDataLocation A = location("a", 1);
  /**
   * Two locations with different build types and build ids.
   */
  private static final ICoverageDataLocation B = location("b", 2);

  private static ICoverageDataLocation location(final String buildTypeId, final long buildId) {
    return new CoverageDataLocation(ICoverageDataLocation.Type.IDEA, "server", buildTypeId, buildId, "1", 1, new String[0]);
  }

  /** A tree of one class, fully covered or not at all, in package p. */
  private static JavaCoverageTree tree(final ICoverageDataLocation location, final String className, final int covered) {
    // The tree, package and class all get the same values, so the tree's totals equal its single
    // class's.
    final JavaCoverageTree tree = new JavaCoverageTree(location, 1, covered, covered * 100, 1, covered, covered * 100, 10, 10 * covered,
      covered * 100, 4, 4 * covered, covered * 100);
    tree.createPackage("p", 1, covered, covered * 100, 1, covered, covered * 100, 10, 10 * covered, covered * 100, 4, 4 * covered, covered * 100);
    tree.createClass(className, 1, covered, covered * 100, 1, covered, covered * 100, 10, 10 * covered, covered * 100, 4, 4 * covered,
      covered * 100, Collections.singletonMap(3, covered == 1 ? Status.FULL : Status.NONE));
    return tree;
  }

  /**
   * A set, so the checks ignore row order.
   */
  private static HashSet<String> names(final ICoverageData[] nodes) {
    final HashSet<String> out = new HashSet<String>();
    for (final ICoverageData node : nodes) {
      out.add(node.getQualifiedName());
    }
    return out;
  }

  @Test
  public void mergeSumsFiguresAndJoinsNodes() {
    final JavaCoverageTree tree = tree(A, "p.A", 1);
    final JavaCoverageTree other = tree(B, "p.B", 0);
    other.createClass("p.B$Inner", 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, Collections.<Integer, Status> emptyMap());
    tree.merge(other);

    // Two classes with one covered give 50%.
    assertEquals(2, tree.getClassTotal());
    assertEquals(50f, tree.getClassPercent(), 0.01f);
    assertEquals(new HashSet<ICoverageDataLocation>(Arrays.asList(A, B)), tree.getLocations());
    // Both trees hold a package p, which merges into one root.
    assertEquals(new HashSet<String>(Arrays.asList("p")), names(tree.roots()));
    final ICoverageData p = tree.getCoverageData("p");
    assertEquals(new HashSet<String>(Arrays.asList("p.A", "p.B")), names(tree.children(p)));
    // The nested class is placed under its outer class p.B.
    assertEquals(new HashSet<String>(Arrays.asList("p.B$Inner")), names(tree.children(tree.getCoverageData("p.B"))));
    assertEquals(Status.FULL, tree.getCoverageData("p.A").getLineStatus(3));
  }

  @Test
  public void discardDropsALocationsNodesButKeepsThoseAnotherHolds() {
    final JavaCoverageTree tree = tree(A, "p.A", 1);
    tree.merge(tree(B, "p.B", 0));
    // location("b", 3) differs from B in build id, yet discarding it removes everything B brought.
    tree.discard(Collections.singletonList(location("b", 3)));

    assertEquals(Collections.singleton(A), tree.getLocations());
    assertNull(tree.getCoverageData("p.B"));
    // the package that both held stays, with the class that the kept location brought
    assertNotNull(tree.getCoverageData("p"));
    assertEquals(new HashSet<String>(Arrays.asList("p.A")), names(tree.children(tree.roots()[0])));
  }

  @Test
  public void discardOfTheLastMergedLocationBringsBackTheFiguresAndNodesOfTheFirst() {
    final JavaCoverageTree tree = tree(A, "p.A", 1);
    // Both trees hold class p.A, one fully covered and one not at all.
    tree.merge(tree(B, "p.A", 0));
    // while both stay, the newer tree's node wins
    assertEquals(Status.NONE, tree.getCoverageData("p.A").getLineStatus(3));
    tree.discard(Collections.singletonList(B));

    assertEquals(1, tree.getClassTotal());
    assertEquals(1, tree.getClassCovered());
    assertEquals(100f, tree.getBlockPercent(), 0.01f);
    assertEquals(Status.FULL, tree.getCoverageData("p.A").getLineStatus(3));
    assertEquals(1, tree.getCoverageData("p").getClassCovered());
  }
}
