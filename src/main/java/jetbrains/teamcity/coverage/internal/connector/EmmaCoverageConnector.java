/*
 * Connects builds whose artifacts contain EMMA coverage output to the coverage tree model.
 * getLocation checks that both the runtime data file and the metadata file exist for a build and
 * describes them as a location. loadTree then downloads the two files into temporary files held in
 * instance fields, loads them with the EMMA data factory, builds a report model and walks its
 * source hierarchy with a visitor. The visitor creates the tree from the root item and then adds
 * packages and classes with their counts, percentages and a per-line covered or uncovered map.
 */
package jetbrains.teamcity.coverage.internal.connector;

import com.vladium.emma.data.ClassDescriptor;
import com.vladium.emma.data.DataFactory;
import com.vladium.emma.data.ICoverageData;
import com.vladium.emma.data.IMetaData;
import com.vladium.emma.data.MethodDescriptor;
import com.vladium.emma.report.AbstractItemVisitor;
import com.vladium.emma.report.AllItem;
import com.vladium.emma.report.ClassItem;
import com.vladium.emma.report.IItem;
import com.vladium.emma.report.IReportDataModel;
import com.vladium.emma.report.IReportDataView;
import com.vladium.emma.report.PackageItem;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.serverProxy.ArtifactProvider;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.coverage.ICoverageDataConnector;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.internal.model.CoverageDataLocation;
import jetbrains.teamcity.coverage.internal.model.JavaCoverageTree;
import jetbrains.teamcity.coverage.model.ICoverageTree;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmmaCoverageConnector implements ICoverageDataConnector {
  private static final String TEAMCITY_COVERAGE_EMMA_DIR = ".teamcity/coverage_emma/";
  /**
   * Order matters: index 0 is the runtime coverage data and index 1 the metadata, and the download
   * step relies on these positions in the location's artifact paths.
   */
  private static final String[] ARTIFACT_HINTS = {TEAMCITY_COVERAGE_EMMA_DIR + "coverage.ec", TEAMCITY_COVERAGE_EMMA_DIR + "coverage.em"};
  /**
   * Set by downloadCoverageDataFile and read right after by loadTree, so the two calls must run in
   * that order on the same instance; each load replaces the files of the previous one.
   */
  private File myCoverageFile;
  private File myMetadataFile;

  @NotNull
  public String[] getArtifactHints() {
    return ARTIFACT_HINTS;
  }

  @Nullable
  public ICoverageDataLocation getLocation(@NotNull ArtifactProvider artifactProvider, @NotNull Build build, @NotNull IProgressMonitor monitor) throws CoreException {
    try {
      monitor.subTask(String.format(Messages.IDEACoverageConnector_check_artifact_subtask_name, build.getFullName()));
      // Both files are needed to build a report, so a build missing either one yields null, and
      // the factory goes on to its next connector.
      if (!artifactProvider.checkArtifactExists(build, ARTIFACT_HINTS[0]) || !artifactProvider.checkArtifactExists(build, ARTIFACT_HINTS[1])) {
        return null;
      }
      final String serverUrl = Activator.getDefault().getSnapshot().getSettings().getServerUrl();
      final String buildTypeId = build.getBuildTypeId();
      final long buildId = build.getBuildId();
      // The location carries the hint array itself as its artifact paths, which keeps the
      // data-then-metadata order.
      return new CoverageDataLocation(ICoverageDataLocation.Type.EMMA,
                                      serverUrl,
                                      buildTypeId,
                                      buildId,
                                      build.getBuildNumber(),
                                      build.getStartDate().getTime(),
                                      ARTIFACT_HINTS);
    } catch (Exception e) {
      throw new CoreException(Util.createStatus(e));
    }
  }

  public boolean accept(@NotNull ICoverageDataLocation location) {
    if (ICoverageDataLocation.Type.EMMA == location.getType()) {
      return true;
    }
    return false;
  }

  @NotNull
  public ICoverageTree loadTree(@NotNull ICoverageDataLocation location, @NotNull IProgressMonitor monitor) throws CoreException {
    try {
      downloadCoverageDataFile(location, monitor);
      monitor.subTask(Messages.EmmaCoverageConnector_parsing_raw_data_step_name);

      // The load result is read as an array: the coverage data is taken from slot 1 of the data
      // file's result and the metadata from slot 0 of the metadata file's result.
      final ICoverageData coverage = (ICoverageData)DataFactory.load(myCoverageFile)[1];
      final IMetaData meta = (IMetaData)DataFactory.load(myMetadataFile)[0];
      final IReportDataModel model = IReportDataModel.Factory.create(meta, coverage);
      final IReportDataView view = model.getView(IReportDataView.HIER_SRC_VIEW);
      final IItem root = view.getRoot();

      // The walk must start at the root so that the AllItem visit creates the tree before any
      // package or class is added to it.
      final ItemVisitor visitor = new ItemVisitor(location, meta, coverage);
      visitor.accept(root);
      return visitor.getTree();

    } catch (Exception e) {
      throw new CoreException(Util.createStatus(e));
    }
  }

  private void downloadCoverageDataFile(ICoverageDataLocation location, IProgressMonitor pm) throws CoreException {
    pm.subTask(Messages.CoverageConnectorFactory_loading_data_step_name);
    try {
      final TeamCitySnapshot currentSnapshot = Activator.getDefault().getSnapshot();
      // The build is looked up again by the id stored in the location, so a location whose build
      // no longer exists on the server fails with an error naming that id and server.
      Build build = currentSnapshot.getServerFacade().findBuildInstanceById(location.getBuildId());
      if (build == null) {
        throw new CoreException(Util.createStatus(IStatus.ERROR, String.format(Messages.EmmaCoverageConnector_could_not_find_build_error_message, location.getBuildId(),
                                                                               location.getServer())));
      }
      // Temporary files are marked for deletion when the JVM exits, not after parsing, so they
      // stay on disk while the process runs.
      File tempDataFile = File.createTempFile(String.format("emma%s", location.getBuildId()), "ec");
      tempDataFile.deleteOnExit();
      currentSnapshot.getServerFacade().downloadArtifact(build, location.getArtifactPaths()[0], tempDataFile);
      myCoverageFile = tempDataFile;

      File tempMetaDataFile = File.createTempFile(String.format("emma%s", location.getBuildId()), "em");
      tempMetaDataFile.deleteOnExit();
      currentSnapshot.getServerFacade().downloadArtifact(build, location.getArtifactPaths()[1], tempMetaDataFile);
      myMetadataFile = tempMetaDataFile;
    } catch (Exception e) {
      throw new CoreException(Util.createStatus(e));
    }
  }

  /**
   * Block coverage is all or nothing here, so only FULL or NONE is produced and never a partial
   * status.
   */
  private jetbrains.teamcity.coverage.model.ICoverageData.Status getKind(final boolean covered) {
    if (covered) {
      return jetbrains.teamcity.coverage.model.ICoverageData.Status.FULL;
    } else {
      return jetbrains.teamcity.coverage.model.ICoverageData.Status.NONE;
    }
  }

  private class ItemVisitor extends AbstractItemVisitor {
    private JavaCoverageTree myTree;
    private final ICoverageData myCoverageData;
    private final ICoverageDataLocation myLocation;

    public ItemVisitor(ICoverageDataLocation location, IMetaData meta, ICoverageData coverage) {
      myLocation = location;
      myCoverageData = coverage;
    }

    public ICoverageTree getTree() {
      return myTree;
    }

    /**
     * Walks the items depth first in pre-order, visiting an item before its children, so the root
     * creates the tree and each package is added before the classes beneath it.
     */
    public void accept(final IItem root) {
      root.accept(this, null);
      for (Iterator children = root.getChildren(); children.hasNext();) {
        final IItem child = (IItem)children.next();
        accept(child);
      }
    }

    /**
     * Replaces any tree from an earlier walk with a new one that holds the totals of the whole
     * report.
     */
    public Object visit(AllItem item, Object ctx) {
      final CoverageStatisticsHelper helper = new CoverageStatisticsHelper(item);

      myTree = new JavaCoverageTree(myLocation,
                                    helper.totalClassCount,
                                    helper.coveredClassCount,
                                    helper.coveredClassPercent,
                                    helper.totalMethodCount,
                                    helper.coveredMethodCount,
                                    helper.coveredMethodPercent,
                                    helper.totalLineCount,
                                    helper.coveredLineCount,
                                    helper.coveredLinePercent,
                                    helper.totalBlockCount,
                                    helper.coveredBlockCount,
                                    helper.coveredBlockPercent
      );
      return ctx;
    }


    public Object visit(ClassItem item, Object ctx) {
      System.err.println(item.getClassDescriptor().getStamp());
      final String className = normalize(item.getClassDescriptor().getClassVMName());
      final CoverageStatisticsHelper helper = new CoverageStatisticsHelper(item);
      // The line map is built from the raw coverage data rather than from the report item's
      // aggregates.
      final Map<Integer, jetbrains.teamcity.coverage.model.ICoverageData.Status> lineMap = createLineMap(item);
      myTree.createClass(
        className,
        helper.totalClassCount,
        helper.coveredClassCount,
        helper.coveredClassPercent,
        helper.totalMethodCount,
        helper.coveredMethodCount,
        helper.coveredMethodPercent,
        helper.totalLineCount,
        helper.coveredLineCount,
        helper.coveredLinePercent,
        helper.totalBlockCount,
        helper.coveredBlockCount,
        helper.coveredBlockPercent,
        lineMap);
      return ctx;
    }

    public Object visit(PackageItem item, Object ctx) {
      final String packageName = normalize(item.getVMName());
      final CoverageStatisticsHelper helper = new CoverageStatisticsHelper(item);
      myTree.createPackage(packageName,
                           helper.totalClassCount,
                           helper.coveredClassCount,
                           helper.coveredClassPercent,
                           helper.totalMethodCount,
                           helper.coveredMethodCount,
                           helper.coveredMethodPercent,
                           helper.totalLineCount,
                           helper.coveredLineCount,
                           helper.coveredLinePercent,
                           helper.totalBlockCount,
                           helper.coveredBlockCount,
                           helper.coveredBlockPercent
      );
      return ctx;
    }

    /**
     * Turns a VM name such as a/b/C into a.b.C; the pattern is a regex, but a slash has no special
     * meaning in it.
     */
    private String normalize(String vmName) {
      return vmName.replaceAll("/", "\\.");
    }

    private Map<Integer, jetbrains.teamcity.coverage.model.ICoverageData.Status> createLineMap(final ClassItem item) {
      final HashMap<Integer, jetbrains.teamcity.coverage.model.ICoverageData.Status> out = new HashMap<Integer, jetbrains.teamcity.coverage.model.ICoverageData.Status>();
      final ClassDescriptor classDescriptor = item.getClassDescriptor();
      final ICoverageData.DataHolder coverageData = myCoverageData.getCoverage(classDescriptor);
      final MethodDescriptor[] methods = classDescriptor.getMethods();
      for (int i = 0; i < methods.length; i++) {
        final MethodDescriptor descriptor = methods[i];
        final int[] blocksizes = descriptor.getBlockSizes();
        if (blocksizes != null) {
          final int blockcount = blocksizes.length;
          final int[][] blocklines = descriptor.getBlockMap();
          for (int j = 0; j < blockcount; j++) {
            final jetbrains.teamcity.coverage.model.ICoverageData.Status kind = getKind(coverageData != null && coverageData.m_coverage[i][j]);
            for (int lineNumber : blocklines[j]) {
              out.put(lineNumber, kind);
            }
          }
        }
      }
      return out;
    }
  }

  /**
   * Reads one report item's aggregates and derives percentages from them, so the same twelve
   * values feed the root, package and class entries alike.
   */
  private class CoverageStatisticsHelper {
    private final int totalClassCount;
    private final int totalMethodCount;
    private final int totalLineCount;
    private final int coveredClassCount;
    private final int coveredMethodCount;
    private final int coveredLineCount;
    private final float coveredClassPercent;
    private final float coveredMethodPercent;
    private final float coveredLinePercent;
    private final int totalBlockCount;
    private final int coveredBlockCount;
    private final float coveredBlockPercent;

    CoverageStatisticsHelper(IItem item) {
      totalClassCount = item.getAggregate(IItem.TOTAL_CLASS_COUNT);
      totalMethodCount = item.getAggregate(IItem.TOTAL_METHOD_COUNT);
      totalLineCount = item.getAggregate(IItem.TOTAL_LINE_COUNT);
      totalBlockCount = item.getAggregate(IItem.TOTAL_BLOCK_INSTR);

      coveredClassCount = item.getAggregate(IItem.COVERAGE_CLASS_COUNT);
      coveredMethodCount = item.getAggregate(IItem.COVERAGE_METHOD_COUNT);
      // covered line aggregate is scaled by 100
      coveredLineCount = item.getAggregate(IItem.COVERAGE_LINE_COUNT) / IItem.PRECISION;
      coveredBlockCount = item.getAggregate(IItem.COVERAGE_BLOCK_INSTR);

      coveredClassPercent = percent(totalClassCount, coveredClassCount);
      coveredMethodPercent = percent(totalMethodCount, coveredMethodCount);
      coveredLinePercent = percent(totalLineCount, coveredLineCount);
      coveredBlockPercent = percent(totalBlockCount, coveredBlockCount);
    }

    /**
     * Covered 3 of a total of 4 gives 75.0; float division does not throw on a zero total, so 0 of
     * 0 gives NaN.
     */
    private float percent(int total, int covered) {
      return ((float)covered / (float)total) * 100f;
    }
  }
}
