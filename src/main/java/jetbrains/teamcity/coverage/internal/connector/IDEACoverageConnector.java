/*
 * Finds and loads IntelliJ IDEA coverage data that a TeamCity build published as an artifact, and
 * turns it into a coverage tree with package and class nodes. getLocation checks whether a build
 * has the coverage artifact and, if so, describes where to find it. loadTree downloads that
 * artifact to a temporary file and computes statistics with the report library. It then fills a
 * JavaCoverageTree: overall totals first, then the missing package nodes for each class, then the
 * class itself and its inner classes with per-line statuses. Every failure along the way reaches
 * the caller as a CoreException.
 */
package jetbrains.teamcity.coverage.internal.connector;

import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineCoverage;
import com.intellij.rt.coverage.data.LineData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.serverProxy.ArtifactProvider;
import jetbrains.coverage.report.ClassInfo;
import jetbrains.coverage.report.CoverageStatistics;
import jetbrains.coverage.report.ReportBuilderFactory;
import jetbrains.coverage.report.SourceCodeProvider;
import jetbrains.coverage.report.StatEntry;
import jetbrains.coverage.report.StatisticsCalculator;
import jetbrains.coverage.report.idea.IDEACoverageClassInfo;
import jetbrains.coverage.report.idea.IDEACoverageData;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.coverage.ICoverageDataConnector;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.internal.model.CoverageDataLocation;
import jetbrains.teamcity.coverage.internal.model.JavaCoverageTree;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.model.ICoverageTree;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IDEACoverageConnector implements ICoverageDataConnector {
  private static final String TEAMCITY_COVERAGE_IDEA_DIR = ".teamcity/coverage_idea/";
  /**
   * The first entry is the only path checked in getLocation and the path downloaded later, since
   * locations are built with this whole array as their artifact paths.
   */
  private static final String[] ARTIFACT_HINTS = {TEAMCITY_COVERAGE_IDEA_DIR + "coverage.ic"};


  /**
   * Holds the location passed to the most recent loadTree call and becomes the root of the tree
   * that call builds.
   */
  private ICoverageDataLocation myLocation;

  @NotNull
  public String[] getArtifactHints() {
    return ARTIFACT_HINTS;
  }

  /**
   * Returns null when the build has no coverage artifact, so callers can skip that build. Any
   * exception from the server check becomes a CoreException.
   */
  @Nullable
  public ICoverageDataLocation getLocation(@NotNull final ArtifactProvider artifactProvider, @NotNull final Build build,
                                           @NotNull final IProgressMonitor progressMonitor) throws CoreException {
    try {
      progressMonitor.subTask(String.format(Messages.IDEACoverageConnector_check_artifact_subtask_name, build.getFullName()));
      final boolean found = artifactProvider.checkArtifactExists(build, ARTIFACT_HINTS[0]);
      if (found) {
        // The location stores the whole hint array as its artifact paths, and
        // downloadCoverageDataFile later fetches entry 0.
        return new CoverageDataLocation(
            ICoverageDataLocation.Type.IDEA,
            Activator.getDefault().getSnapshot().getSettings().getServerUrl(),
            build.getBuildTypeId(),
            build.getBuildId(),
            build.getBuildNumber(),
            build.getStartDate().getTime(),
            ARTIFACT_HINTS);
      }
    } catch (final Exception e) {
      throw new CoreException(Util.createStatus(e));
    }
    return null;
  }

  public boolean accept(@NotNull final ICoverageDataLocation location) {
    return ICoverageDataLocation.Type.IDEA == location.getType();
  }

  /**
   * Steps run in a fixed order: download, parse, compute overall statistics, build the root, then
   * add nodes class by class. Each class's package nodes are created before the class node.
   */
  @NotNull
  public ICoverageTree loadTree(@NotNull final ICoverageDataLocation location,
                                @NotNull final IProgressMonitor progressMonitor)
      throws CoreException {
    final JavaCoverageTree tree;
    try {
      myLocation = location;
      final File coverageDataFile = downloadCoverageDataFile(location, progressMonitor);
      progressMonitor.subTask(Messages.IDEACoverageConnector_parsing_idea_raw_data_step_name);

      final StatisticsCalculator statisticsCalculator = ReportBuilderFactory.createStatisticsCalculator();
      // The source provider returns a message naming the requested class rather than reading any
      // source, so no source files are needed to compute statistics.
      final IDEACoverageData projectData = new IDEACoverageData(coverageDataFile.getAbsolutePath(), new SourceCodeProvider() {
        public String getSourceCode(@NotNull String classFQName) throws IOException {
          return String.format("Asked source code for: %s", classFQName);
        }
      });
      // compute must run before any getOverallStats, getForClass or getForNamespace call on this
      // calculator, because all of them read its results.
      statisticsCalculator.compute(projectData);

      final CoverageStatistics stats = statisticsCalculator.getOverallStats();
      final StatEntry classStats = stats.getClassStats();
      final StatEntry methodStats = stats.getMethodStats();
      final StatEntry lineStats = stats.getLineStats();
      final StatEntry blockStats = stats.getBlockStats();

      tree = new JavaCoverageTree(myLocation,
            classStats.getTotal(), classStats.getCovered(), classStats.getPercent(),
            methodStats.getTotal(), methodStats.getCovered(), methodStats.getPercent(),
            lineStats.getTotal(), lineStats.getCovered(), lineStats.getPercent(),
            blockStats.getTotal(), blockStats.getCovered(), blockStats.getPercent());

      for (final ClassInfo info : projectData.getClasses()) {
        final String pack = info.getNamespace();

        // initPackageTree also checks each parent prefix, so this outer check only skips work when
        // the full package node is already there.
        if (!tree.hasName(pack)) {
          initPackageTree(tree, pack, statisticsCalculator);
        }

        // The top-level class is passed false, so its statistics include its inner classes. Each
        // inner class then gets its own node with only its own numbers.
        initClass(tree, info, statisticsCalculator, false);
        for (ClassInfo innerInfo : info.getInnerClasses()) {
          initClass(tree, innerInfo, statisticsCalculator, true);
        }
      }

    } catch (Exception e) {
      throw new CoreException(Util.createStatus(e));
    }
    return tree;
  }

  private File downloadCoverageDataFile(ICoverageDataLocation location, IProgressMonitor progressMonitor) throws CoreException {
    progressMonitor.subTask(Messages.CoverageConnectorFactory_loading_data_step_name);

    final File tempDataFile;

    try {
      // The file is named "idea" plus the build id, with suffix "ic" as given. deleteOnExit
      // removes it only when the JVM exits, not after parsing.
      tempDataFile = File.createTempFile(String.format("idea%s", location.getBuildId()), "ic");
      tempDataFile.deleteOnExit();

      final TeamCitySnapshot snapshot = Activator.getDefault().getSnapshot();
      final Build build = snapshot.getServerFacade().findBuildInstanceById(location.getBuildId());
      if (build == null) {
        // This CoreException is thrown inside the try, so the catch below wraps it again through
        // Util.createStatus.
        throw new CoreException(Util.createStatus(IStatus.ERROR, String.format(Messages.IDEACoverageConnector_could_not_find_build_error_message, location.getBuildId(), location.getServer())));
      }
      snapshot.getServerFacade().downloadArtifact(build, location.getArtifactPaths()[0], tempDataFile);

    } catch (Exception e) {
      throw new CoreException(Util.createStatus(e));
    }

    return tempDataFile;
  }

  /**
   * When withoutInner is true, statistics cover the class alone; otherwise they also include its
   * inner classes. Line statuses are merged from every ClassData that getClassDataWithInternal
   * returns, and a later entry for the same line number replaces an earlier one. The cast assumes
   * each ClassInfo is an IDEACoverageClassInfo; otherwise a ClassCastException reaches loadTree's
   * catch.
   */
  private void initClass(JavaCoverageTree tree, ClassInfo info, StatisticsCalculator statisticsCalculator, boolean withoutInner) {
    final CoverageStatistics coverageStatistics = withoutInner ? statisticsCalculator.getForClass(info) : statisticsCalculator.getForClassWithInnerClasses(info);
    final StatEntry classStats = coverageStatistics.getClassStats();
    final StatEntry methodStats = coverageStatistics.getMethodStats();
    final StatEntry lineStats = coverageStatistics.getLineStats();
    final StatEntry blockStats = coverageStatistics.getBlockStats();

    final HashMap<Integer, ICoverageData.Status> lines = new HashMap<Integer, ICoverageData.Status>();
    for (ClassData classData : ((IDEACoverageClassInfo)info).getClassDataWithInternal()) {
      final Object[] rawLines = classData.getLines();
      if (rawLines != null) {
        for (Object line : rawLines) {
          // Line arrays can hold null or other entries, so only LineData elements are recorded.
          if (line instanceof LineData) {
            lines.put(((LineData)line).getLineNumber(), getKind(((LineData)line).getStatus()));
          }
        }
      }
    }

    
    tree.createClass(info.getFQName(),
        classStats.getTotal(), classStats.getCovered(), classStats.getPercent(),
        methodStats.getTotal(), methodStats.getCovered(), methodStats.getPercent(),
        lineStats.getTotal(), lineStats.getCovered(), lineStats.getPercent(),
        blockStats.getTotal(), blockStats.getCovered(), blockStats.getPercent(),
        lines);
  }

  /**
   * Any status other than FULL or PARTIAL, including unknown values, maps to NONE.
   */
  private ICoverageData.Status getKind(int status) {
    if (LineCoverage.FULL == status) {
      return ICoverageData.Status.FULL;
    } else if(LineCoverage.PARTIAL == status) {
      return ICoverageData.Status.PARTIAL;
    }
    return ICoverageData.Status.NONE;
  }

  /**
   * Creates a node for each missing package prefix. For "a.b.c" it checks "a", then "a.b", then
   * "a.b.c", creating each one that has statistics and is not already in the tree.
   */
  private void initPackageTree(JavaCoverageTree tree, String pack, StatisticsCalculator statisticsCalculator) {
    final String[] fragments = pack.split("\\."); //NON-NLS-1
    final StringBuilder currentPackageBuff = new StringBuilder();
    for (String fragment : fragments) {
      currentPackageBuff.append(fragment);
      final String currentPackage = currentPackageBuff.toString();
      try {
        if (tree.hasName(currentPackage)) {
          continue;
        }

        final CoverageStatistics coverageStatistics = statisticsCalculator.getForNamespace(null, currentPackage);
        final StatEntry classStats = coverageStatistics.getClassStats();
        final StatEntry methodStats = coverageStatistics.getMethodStats();
        final StatEntry lineStats = coverageStatistics.getLineStats();
        final StatEntry blockStats = coverageStatistics.getBlockStats();

        // A prefix with class, method and line totals all equal to -1 has no statistics, so it
        // gets no node. Block totals are not checked.
        if (classStats.getTotal() == -1 && methodStats.getTotal() == -1 && lineStats.getTotal() == -1) {
          // not actual package
          continue;
        }

        tree.createPackage(currentPackage,
                           classStats.getTotal(), classStats.getCovered(), classStats.getPercent(),
                           methodStats.getTotal(), methodStats.getCovered(), methodStats.getPercent(),
                           lineStats.getTotal(), lineStats.getCovered(), lineStats.getPercent(),
                           blockStats.getTotal(), blockStats.getCovered(), blockStats.getPercent());

      } finally {
        // This runs in finally so the dot is appended even after a continue; otherwise the next
        // prefix would become "ab" instead of "a.b".
        currentPackageBuff.append(".");
      }
    }
  }
}
