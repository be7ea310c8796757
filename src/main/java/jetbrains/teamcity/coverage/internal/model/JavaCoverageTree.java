/*
 * Holds coverage results as a tree of package and class nodes keyed by dotted qualified name,
 * together with summary class, method, line and block counts. Each tree starts with one primary
 * location; createPackage and createClass file nodes under it and link each name as a root or
 * under its parent name. merge folds another tree's locations, figures, nodes, roots and child
 * lists into this one and adds its figures to the summary, while discard takes locations back out
 * and restores names that other locations still hold. children and roots read the tree by
 * resolving names through the node map. clone copies the top-level maps and the counters.
 */
package jetbrains.teamcity.coverage.internal.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.model.ICoverageTree;

import org.eclipse.core.runtime.PlatformObject;
import org.jetbrains.annotations.NotNull;

public class JavaCoverageTree implements ICoverageTree {
    private static final long serialVersionUID = -6432105524842650986L;

    /**
     * For each location, in the order merged, the nodes it contributed by name. discard relies on
     * this to drop a location's nodes and to bring back those of the locations that stay.
     */
    private HashMap<ICoverageDataLocation, Map<String, ICoverageData>> myLocationsCache = new LinkedHashMap<ICoverageDataLocation, Map<String, ICoverageData>>();
    /**
     * For each location, the class, method, line and block totals and covered counts it added to
     * the summary counters. discard takes them off again.
     */
    private HashMap<ICoverageDataLocation, int[]> myLocationFigures = new HashMap<ICoverageDataLocation, int[]>();
    // path -> node
    private HashMap<String, ICoverageData> myNodeCache = new HashMap<String, ICoverageData>();
    /**
     * Parent name to the names of its children. A name with $ has the part before its last $ as
     * parent; any other dotted name has the part before its last dot.
     */
    private HashMap<String, Collection<String>> myHierarchyCache = new HashMap<String, Collection<String>>();
    // paths of top-level nodes
    private HashSet<String> myRootsCache = new HashSet<String>();

    /**
     * Summary counters. Totals and covered counts are the constructor's figures plus or minus
     * those merged or discarded; the percents come from the constructor until addFigures works
     * them out again.
     */
    private int myClassTotal;
    private int myClassCovered;
    private float myClassPercent;

    private int myMethodTotal;
    private int myMethodCovered;
    private float myMethodPercent;

    private int myLineTotal;
    private int myLineCovered;
    private float myLinePercent;

    private int myBlockTotal;
    private int myBlockCovered;
    private float myBlockPercent;

    /**
     * Location that cache files new nodes under. It is set by the public constructor and copied by
     * clone.
     */
    private ICoverageDataLocation myPrimaryLocation;

    /**
     * Used only by clone, which assigns every field.
     */
    private JavaCoverageTree() {
    }

    /**
     * Starts with a single location that has an empty node map. Its figures are stored as class,
     * method, line and block, each as total then covered, which is the order addFigures reads. The
     * percents are stored as given, not computed.
     */
    public JavaCoverageTree(final ICoverageDataLocation location,
                            final int classTotal, final int classCovered, final float classPercent,
                            final int methodTotal, final int methodCovered, final float methodPercent,
                            final int lineTotal, final int lineCovered, final float linePercent,
                            final int totalBlockCount, final int coveredBlockCount, final float coveredBlockPercent) {

        myPrimaryLocation = location;

        myLocationsCache.put(myPrimaryLocation, new HashMap<String, ICoverageData>());
        myLocationFigures.put(myPrimaryLocation, new int[] {classTotal, classCovered, methodTotal, methodCovered, lineTotal, lineCovered, totalBlockCount, coveredBlockCount});

        myClassTotal = classTotal;
        myClassCovered = classCovered;
        myClassPercent = classPercent;
        myMethodTotal = methodTotal;
        myMethodCovered = methodCovered;
        myMethodPercent = methodPercent;
        myLineTotal = lineTotal;
        myLineCovered = lineCovered;
        myLinePercent = linePercent;
        myBlockTotal = totalBlockCount;
        myBlockCovered = coveredBlockCount;
        myBlockPercent = coveredBlockPercent;
    }

    /**
     * True when the node map holds this exact name, from this tree or a merged one.
     */
    public boolean hasName(final String pack) {
        return myNodeCache.containsKey(pack);
    }

    /**
     * For a.b.c, this first makes sure a and a.b exist, as placeholder packages whose counts and
     * percents are all -1 and which have no line statuses, and then caches a.b.c with the given
     * figures. An existing ancestor is left as it is, but a node already at the full name is
     * replaced.
     */
    public JavaPackageNode createPackage(final String name,
                                         final int classTotal, final int classCovered, final float classPercent,
                                         final int methodTotal, final int methodCovered, final float methodPercent,
                                         final int lineTotal, final int lineCovered, final float linePercent,
                                         final int blockTotal, final int blockCovered, final float blockPercent) {

        final String[] segments = name.split("\\.");
        final StringBuilder path = new StringBuilder();

        // The loop stops before the last segment, so only proper prefixes can become placeholders.
        // The dot is appended after the check, so each prefix is looked up without a trailing dot.
        for (int i = 0; i < segments.length - 1; i++) {
            path.append(segments[i]);

            if (!hasName(path.toString())) {
                final JavaPackageNode node = new JavaPackageNode(path.toString(), -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, Collections.<Integer, Status>emptyMap());

                cache(path.toString(), node);
            }
            path.append(".");
        }

        final JavaPackageNode node = new JavaPackageNode(name, classTotal, classCovered, classPercent, methodTotal, methodCovered, methodPercent, lineTotal, lineCovered, linePercent, blockTotal, blockCovered, blockPercent, Collections.<Integer, Status>emptyMap());

        cache(name, node);
        return node;
    }

    /**
     * No placeholder parents are made. A nested name such as a.B$C goes into the child set of a.B
     * whether or not a node a.B exists yet.
     */
    public JavaClassNode createClass(final String name,
                                     final int classTotal, final int classCovered, final float classPercent,
                                     final int methodTotal, final int methodCovered, final float methodPercent,
                                     final int lineTotal, final int lineCovered, final float linePercent,
                                     final int blockTotal, final int blockCovered, final float blockPercent, final Map<Integer, Status> lines) {

        final JavaClassNode node = new JavaClassNode(name, classTotal, classCovered, classPercent, methodTotal, methodCovered, methodPercent, lineTotal, lineCovered, linePercent, blockTotal, blockCovered, blockPercent, lines);

        cache(name, node);
        return node;
    }

    /**
     * Returns a new HashSet, so the caller may change it without touching the tree; it keeps no
     * merge order.
     */
    @NotNull
    public Collection<ICoverageDataLocation> getLocations() {
        return new HashSet<ICoverageDataLocation>(myLocationsCache.keySet());
    }

    /**
     * The cast means any ICoverageTree that is not a JavaCoverageTree fails with
     * ClassCastException. This tree is changed in place and returned. The other tree's node maps,
     * figure arrays and the child collections adopted below are shared, not copied.
     */
    @NotNull
    public ICoverageTree merge(@NotNull final ICoverageTree newTree) {
        final JavaCoverageTree otherTree = (JavaCoverageTree) newTree;

        for (Map.Entry<ICoverageDataLocation, Map<String, ICoverageData>> entry : otherTree.myLocationsCache.entrySet()) {
            final int[] figures = otherTree.myLocationFigures.get(entry.getKey());

            // For example, merging a tree whose location has 10 of 40 lines covered into one at 30
            // of 60 gives 40 of 100, and addFigures sets the line percent to 40.
            addFigures(figures, 1);
            // Locations with equal server and build type id replace the stored nodes and figures.
            // HashMap.put keeps the existing key object, so getLocations still returns the earlier
            // instance.
            myLocationFigures.put(entry.getKey(), figures);
            myLocationsCache.put(entry.getKey(), entry.getValue());
        }

        // Nodes from the other tree overwrite same-named nodes here, so a package both trees have
        // ends up with the other tree's node.
        myNodeCache.putAll(otherTree.myNodeCache);
        myRootsCache.addAll(otherTree.myRootsCache);

        // For a parent that both trees know, the child names are joined into this tree's set.
        // Other child sets are taken over as they are.
        for (Map.Entry<String, Collection<String>> otherEntry : otherTree.myHierarchyCache.entrySet()) {
            if (myHierarchyCache.containsKey(otherEntry.getKey())) {
                final Collection<String> collection = myHierarchyCache.get(otherEntry.getKey());

                collection.addAll(otherEntry.getValue());
            }
            else {
                myHierarchyCache.put(otherEntry.getKey(), otherEntry.getValue());
            }
        }

        return this;
    }

    /**
     * Removes each listed location and takes its figures off the summary counters. A name that
     * another location holds, such as a package they share, gets the node of the one merged last;
     * every other node, root and child list recorded under its names is removed. Unknown locations
     * are ignored. A removed name can remain in its parent's child set.
     */
    public void discard(@NotNull final Collection<ICoverageDataLocation> locations) {
        for (ICoverageDataLocation location : locations) {
            // The removal uses the passed location's equals and hashCode, so with
            // CoverageDataLocation keys a location for another build of the same configuration
            // matches too.
            final Map<String, ICoverageData> nodes = myLocationsCache.remove(location);

            if (null != nodes) {
                addFigures(myLocationFigures.remove(location), -1);

                for (String name : nodes.keySet()) {
                    // The location's map has already been removed, so getHeldNode sees only the
                    // locations that remain. For example, if L1 and then L2 both held package a
                    // and L2 is discarded, a gets L1's node back while classes only L2 had are
                    // removed.
                    final ICoverageData heldNode = getHeldNode(name);

                    if (heldNode != null) {
                        myNodeCache.put(name, heldNode);
                        continue;
                    }
                    // children skips names that have no node, so a name left in its parent's child
                    // set is not returned.
                    myNodeCache.remove(name);
                    myRootsCache.remove(name);
                    myHierarchyCache.remove(name);
                }
            }
        }
    }

    /**
     * Puts the node in the node map and in the primary location's map, replacing any node with
     * that name, and then links the name into the hierarchy.
     */
    private void cache(final String name, final ICoverageData node) {
        myNodeCache.put(name, node);
        myLocationsCache.get(myPrimaryLocation).put(name, node);

        // A name without a dot is a root even when it has a $, so B$C in the default package is
        // not placed under B.
        if (isRoot(name)) {
            myRootsCache.add(name);
        } else {
            final int lastDotIdx = name.lastIndexOf(".");
            final int lastDollarIdx = name.lastIndexOf("$");

            final String parent;

            // The last $ takes precedence over the last dot. So a.B$C$D has parent a.B$C, a.B$C
            // has parent a.B, and a.B has parent a.
            if (lastDollarIdx != -1) {
                parent = name.substring(0, lastDollarIdx);
            }
            else if (lastDotIdx != -1) {
                parent = name.substring(0, lastDotIdx);
            }
            else {
                Debug.getInstance().log(Debug.DEBUG_COVERAGE, String.format("Either don't know what can I process \"%s\"", name));
                return;
            }

            Collection<String> children = myHierarchyCache.get(parent);

            if (children == null) {
                children = new HashSet<String>();

                myHierarchyCache.put(parent, children);
            }

            children.add(name);
        }
    }

    /**
     * Adds sign times the figures to the summary counters and works out the percents again.
     */
    private void addFigures(final int[] figures, final int sign) {
        // After each change a percent is covered over total times 100; for example, 30 covered of
        // 120 gives 25.0. Because the division is done in float, a zero total gives NaN, or
        // infinity when covered is not zero.
        myClassTotal += sign * figures[0];
        myClassCovered += sign * figures[1];
        myClassPercent = ((float) myClassCovered / (float) myClassTotal) * 100.0f;

        myMethodTotal += sign * figures[2];
        myMethodCovered += sign * figures[3];
        myMethodPercent = ((float) myMethodCovered / (float) myMethodTotal) * 100.0f;

        myLineTotal += sign * figures[4];
        myLineCovered += sign * figures[5];
        myLinePercent = ((float) myLineCovered / (float) myLineTotal) * 100.0f;

        myBlockTotal += sign * figures[6];
        myBlockCovered += sign * figures[7];
        myBlockPercent = ((float) myBlockCovered / (float) myBlockTotal) * 100.0f;
    }

    /**
     * The node that the location merged last among those holding the name brought, or null.
     */
    private ICoverageData getHeldNode(final String name) {
        ICoverageData heldNode = null;

        // myLocationsCache is a LinkedHashMap, so this walks locations in merge order and a later
        // holder overwrites an earlier match. Merging an equal location again keeps its first
        // position.
        for (Map<String, ICoverageData> nodes : myLocationsCache.values()) {
            if (nodes.containsKey(name)) {
                heldNode = nodes.get(name);
            }
        }
        return heldNode;
    }

    private boolean isRoot(final String name) {
        return !name.contains(".");
    }

    /**
     * Abstract java coverage node
     */
    static abstract class AbstractJavaCoverageNode extends PlatformObject implements ICoverageData {
        private static final long serialVersionUID = 1L;

        private final int myClassTotal;
        private final int myClassCovered;
        private final float myClassPercent;

        private final int myMethodTotal;
        private final int myMethodCovered;
        private final float myMethodPercent;

        private final int myLineTotal;
        private final int myLineCovered;
        private final float myLinePercent;

        private final int myBlockTotal;
        private final int myBlockCovered;
        private final float myBlockPercent;

        private final String myName;

        private final HashMap<Integer, Status> myLines;

        /**
         * The line map is copied into the node's own HashMap, so later changes to the caller's map
         * don't reach the node. The name and figures are stored as given.
         */
        public AbstractJavaCoverageNode(final String name,
                                        final int classTotal, final int classCovered, final float classPercent,
                                        final int methodTotal, final int methodCovered, final float methodPercent,
                                        final int lineTotal, final int lineCovered, final float linePercent,
                                        final int blockTotal, final int blockCovered, final float blockPercent,
                                        final Map<Integer, Status> lines) {

            myName = name;

            myClassTotal = classTotal;
            myClassCovered = classCovered;
            myClassPercent = classPercent;

            myMethodTotal = methodTotal;
            myMethodCovered = methodCovered;
            myMethodPercent = methodPercent;

            myLineTotal = lineTotal;
            myLineCovered = lineCovered;
            myLinePercent = linePercent;

            myBlockTotal = blockTotal;
            myBlockCovered = blockCovered;
            myBlockPercent = blockPercent;

            myLines = new HashMap<Integer, Status>(lines);
        }

        /**
         * Any ICoverageData with the same qualified name is equal, whatever its kind or figures.
         * So a package node and a class node with one name count as equal, and the sets in
         * children and roots keep only one of them.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof ICoverageData) {
                final String qualifiedName = ((ICoverageData) obj).getQualifiedName();
                return getQualifiedName().equals(qualifiedName);
            }

            return super.equals(obj);
        }

        /**
         * Matches equals, which compares qualified names only.
         */
        @Override
        public int hashCode() {
            return getQualifiedName().hashCode();
        }

        public String getQualifiedName() {
            return myName;
        }

        /**
         * Null when the line has no entry. JavaMethodNode is always built with an empty map, so it
         * returns null for every line.
         */
        public Status getLineStatus(final int line) {
            return myLines.get(line);
        }

        public int getClassTotal() {
            return myClassTotal;
        }

        public int getClassCovered() {
            return myClassCovered;
        }

        public float getClassPercent() {
            return myClassPercent;
        }

        public int getMethodTotal() {
            return myMethodTotal;
        }

        public int getMethodCovered() {
            return myMethodCovered;
        }

        public float getMethodPercent() {
            return myMethodPercent;
        }

        public int getLineTotal() {
            return myLineTotal;
        }

        public int getLineCovered() {
            return myLineCovered;
        }

        public float getLinePercent() {
            return myLinePercent;
        }

        public int getBlockTotal() {
            return myBlockTotal;
        }

        public int getBlockCovered() {
            return myBlockCovered;
        }

        public float getBlockPercent() {
            return myBlockPercent;
        }

        public boolean isContainer() {
            return false;
        }

        @Override
        public String toString() {
            return getQualifiedName();
        }
    }

    /**
     * Package nodes report being containers; class and method nodes keep the false default.
     */
    static class JavaPackageNode extends AbstractJavaCoverageNode {
        private static final long serialVersionUID = 1L;

        public JavaPackageNode(final String name,
                               final int classTotal, final int classCovered, final float classPercent,
                               final int methodTotal, final int methodCovered, final float methodPercent,
                               final int lineTotal, final int lineCovered, final float linePercent,
                               final int blockTotal, final int blockCovered, final float blockPercent,
                               final Map<Integer, Status> lines) {
            super(name, classTotal, classCovered, classPercent, methodTotal, methodCovered, methodPercent, lineTotal, lineCovered, linePercent, blockTotal, blockCovered, blockPercent, lines);
        }

        public boolean isContainer() {
            return true;
        }
    }

    static class JavaClassNode extends AbstractJavaCoverageNode {
        private static final long serialVersionUID = 1L;

        public JavaClassNode(final String name,
                             final int classTotal, final int classCovered, final float classPercent,
                             final int methodTotal, final int methodCovered, final float methodPercent,
                             final int lineTotal, final int lineCovered, final float linePercent,
                             final int blockTotal, final int blockCovered, final float blockPercent,
                             final Map<Integer, Status> lines) {
            super(name, classTotal, classCovered, classPercent, methodTotal, methodCovered, methodPercent, lineTotal, lineCovered, linePercent, blockTotal, blockCovered, blockPercent, lines);
        }
    }

    static class JavaMethodNode extends AbstractJavaCoverageNode {
        private static final long serialVersionUID = 1L;

        public JavaMethodNode(final String name,
                              final int classTotal, final int classCovered, final float classPercent,
                              final int methodTotal, final int methodCovered, final float methodPercent,
                              final int lineTotal, final int lineCovered, final float linePercent,
                              final int blockTotal, final int blockCovered, final float blockPercent) {
            super(name, classTotal, classCovered, classPercent, methodTotal, methodCovered, methodPercent, lineTotal, lineCovered, linePercent, blockTotal, blockCovered, blockPercent, Collections.<Integer, Status>emptyMap());
        }
    }

    /**
     * Null when no node has this exact qualified name, including after discard removed it.
     */
    public ICoverageData getCoverageData(final String qualifiedName) {
        return myNodeCache.get(qualifiedName);
    }

    public int getClassTotal() {
        return myClassTotal;
    }

    public int getClassCovered() {
        return myClassCovered;
    }

    public float getClassPercent() {
        return myClassPercent;
    }

    public int getMethodTotal() {
        return myMethodTotal;
    }

    public int getMethodCovered() {
        return myMethodCovered;
    }

    public float getMethodPercent() {
        return myMethodPercent;
    }

    public int getLineTotal() {
        return myLineTotal;
    }

    public int getLineCovered() {
        return myLineCovered;
    }

    public float getLinePercent() {
        return myLinePercent;
    }

    public int getBlockTotal() {
        return myBlockTotal;
    }

    public int getBlockCovered() {
        return myBlockCovered;
    }

    public float getBlockPercent() {
        return myBlockPercent;
    }

    /**
     * The tree itself has no name and no line statuses, so both methods return null.
     */
    public String getQualifiedName() {
        return null;
    }

    public Status getLineStatus(final int line) {
        return null;
    }

    /**
     * A null parent asks for the top level and gets roots(). Otherwise the names recorded under
     * the parent's qualified name are looked up in the node map, and names with no node are
     * skipped. The array has no set order and holds one node per name.
     */
    @NotNull
    public ICoverageData[] children(final ICoverageData parent) {
        if (parent == null) {
            return roots();
        }

        final HashSet<ICoverageData> out = new HashSet<ICoverageData>();
        final Collection<String> children = myHierarchyCache.get(parent.getQualifiedName());

        if (children != null) {
            for (String child : children) {
                final ICoverageData data = myNodeCache.get(child);

                if (data != null) {
                    out.add(data);
                }
            }
        }


        return out.toArray(new ICoverageData[out.size()]);
    }

    @NotNull
    public ICoverageData[] roots() {
        // Returns the nodes for names without a dot, such as a top package a, in no set order.
        final HashSet<ICoverageData> out = new HashSet<ICoverageData>();

        for (String root : myRootsCache) {
            out.add(myNodeCache.get(root));
        }

        return out.toArray(new ICoverageData[out.size()]);
    }

    public boolean isContainer() {
        return true;
    }

    /**
     * The maps and the root set are copied. The location node maps, figures and child collections
     * inside them, and the nodes, are shared with this tree.
     */
    @Override
    public Object clone() {
        // The private constructor registers no location, so the copies assigned below are the
        // copy's whole state.
        final JavaCoverageTree wc = new JavaCoverageTree();

        // A LinkedHashMap again, so getHeldNode in the copy still sees locations in merge order.
        wc.myLocationsCache = new LinkedHashMap<ICoverageDataLocation, Map<String, ICoverageData>>(myLocationsCache);
        wc.myLocationFigures = new HashMap<ICoverageDataLocation, int[]>(myLocationFigures);
        wc.myNodeCache = new HashMap<String, ICoverageData>(myNodeCache);
        wc.myHierarchyCache = new HashMap<String, Collection<String>>(myHierarchyCache);
        wc.myRootsCache = new HashSet<String>(myRootsCache);

        wc.myClassTotal = myClassTotal;
        wc.myClassCovered = myClassCovered;
        wc.myClassPercent = myClassPercent;

        wc.myMethodTotal = myMethodTotal;
        wc.myMethodCovered = myMethodCovered;
        wc.myMethodPercent = myMethodPercent;

        wc.myLineTotal = myLineTotal;
        wc.myLineCovered = myLineCovered;
        wc.myLinePercent = myLinePercent;

        wc.myBlockTotal = myBlockTotal;
        wc.myBlockCovered = myBlockCovered;
        wc.myBlockPercent = myBlockPercent;


        // The primary location's node map is shared, so createPackage or createClass on the copy
        // also adds the name to this tree's map for that location.
        wc.myPrimaryLocation = myPrimaryLocation;

        return wc;
    }
}
