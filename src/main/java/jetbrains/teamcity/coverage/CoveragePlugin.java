/*
 * Runs the coverage plugin: it keeps the current coverage tree, a per-server cache of available
 * coverage data locations and the UI settings, and tells registered listeners when the tree or the
 * locations change. start reads all three back from Java-serialized files in the plugin state
 * folder and registers two notification listeners, which schedule update jobs when a server
 * summary arrives. stop removes those listeners, cancels location jobs and writes the state back.
 * connect and disconnect change the tree by working out which locations to drop, replace or add,
 * then loading trees through connectors and merging them.
 */
package jetbrains.teamcity.coverage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.coverage.internal.connector.CoverageConnectorFactory;
import jetbrains.teamcity.coverage.internal.job.UpdateAvailableLocationsJob;
import jetbrains.teamcity.coverage.internal.job.UpdateCoverageDataJob;
import jetbrains.teamcity.coverage.model.ICoverageTree;
import jetbrains.teamcity.coverage.ui.CoverageUISettings;
import jetbrains.teamcity.coverage.ui.JavaCoverageEditorSupport;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.BundleContext;

public class CoveragePlugin extends AbstractUIPlugin {

  /**
   * These three names are the files under the state location where stop serializes the tree, the
   * per-server locations and the UI settings, and where start reads them back.
   */
  private static final String TEAMCITY_COVERAGE_DATA = "teamcity.coverage.data"; //$NON-NLS-1$
  private static final String TEAMCITY_COVERAGE_DATA_SOURCE = "teamcity.coverage.data.source"; //$NON-NLS-1$
  private  static final String TEAMCITY_COVERAGE_UI_SETTINGS = "teamcity.coverage.ui.settings"; //$NON-NLS-1$
  public static final String PLUGIN_ID = "jetbrains.teamcity.coverage"; //$NON-NLS-1$

  /**
   * Set in start and cleared in stop; getDefault returns it, so it is null before start and after
   * a completed stop.
   */
  private static CoveragePlugin plugin;

  /**
   * connect sends treeChanging before it alters the tree and treeChanged afterwards, setTree sends
   * treeChanged, and setAvailableLocations sends locationChanged.
   */
  public static interface ICoverageDataListener {

    /**
     * called with safe runnable.
     */
    void locationChanged(@NotNull Collection<ICoverageDataLocation> locations);

    /**
     * called with safe runnable.
     */
    void treeChanging(@Nullable ICoverageTree tree);

    /**
     * called with safe runnable.
     */
    void treeChanged(@Nullable ICoverageTree tree);
  }

  /**
   * Null when nothing is connected; connect and disconnect change this tree in place, while
   * setTree swaps it and announces the swap.
   */
  @Nullable
  private ICoverageTree myCoverageTree;

  private JavaCoverageEditorSupport myJavaEditorSupport;

  /**
   * Events are never sent from this list directly but from a copy made by getListeners.
   */
  private final ArrayList<ICoverageDataListener> myTreeListeners = new ArrayList<ICoverageDataListener>();
  
  private TeamCityIDEAdapter updateCoverageDataListener, cacheLocationListener;

  /**
   * Keyed by server URL; filled from disk in start, replaced one server at a time by
   * setAvailableLocations, and written back in stop.
   */
  private final HashMap<String, Collection<ICoverageDataLocation>> myAvailableLocations = new HashMap<String, Collection<ICoverageDataLocation>>();

  /**
   * Thirteen icons, indexed by getCoverageImage from a coverage percentage; a higher index is used
   * for a higher ratio.
   */
  private final String[] OBJ_COVERAGE = new String[] { "icons/full/obj16/coverage00.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage01.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage02.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage03.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage04.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage05.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage06.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage07.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage08.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage09.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage10.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage11.gif", //$NON-NLS-1$
    "icons/full/obj16/coverage12.gif" }; //$NON-NLS-1$

  private CoverageUISettings myUISettings;

  public CoveragePlugin() {
    super();
  }

  @Override
  public void start(final BundleContext context) throws Exception {
    super.start(context);
    try {
      plugin = this;
      try {
        // The stored map may hold an array or a collection of locations for each server. An entry
        // is kept only if its first location has a positive build time, so empty entries and
        // entries without a build time are dropped. Any failure is logged and start goes on with
        // whatever entries were already kept.
        final Object locations = loadObject(getStateLocation(), TEAMCITY_COVERAGE_DATA_SOURCE);
        if (locations instanceof HashMap<?, ?>) {
          for (@SuppressWarnings({ "unchecked", "rawtypes" }) 
          final Map.Entry<String, ?> entry : ((HashMap<String, ?>) locations).entrySet()) {
            final Object value = entry.getValue();
            if (value instanceof ICoverageDataLocation[]) {
              final ICoverageDataLocation[] arr = (ICoverageDataLocation[]) value;
              if (arr.length > 0 && arr[0].getBuildTime() > 0) {
                myAvailableLocations.put(entry.getKey(), Arrays.asList(arr));
              }
            } else {
              if (value instanceof Collection<?>) {
                @SuppressWarnings("unchecked")
                final Collection<ICoverageDataLocation> collection = (Collection<ICoverageDataLocation>) value;
                if (!collection.isEmpty()) {
                  final ICoverageDataLocation next = collection.iterator()
                    .next();
                  if (next.getBuildTime() > 0) {
                    myAvailableLocations.put(entry.getKey(), collection);
                  }
                }
              }
            }
          }
        }
      } catch (final Exception e) {
        Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
      }

      // loadCoverageTree also registers the data update listener, and setTree then deletes the
      // tree file. The stored tree therefore lives on disk only between a stop and the next start.
      setTree(loadCoverageTree());

      // A missing or unreadable file yields null, and loadObject deletes an unreadable one, so
      // fresh default settings are used instead.
      myUISettings = (CoverageUISettings) loadObject(getStateLocation(), TEAMCITY_COVERAGE_UI_SETTINGS);
      if (myUISettings == null) {
        myUISettings = new CoverageUISettings();
      }

      setupListeners();
    } catch (final Throwable t) {
      // Everything in start is caught and logged, so a bad state file or a failing listener setup
      // never aborts the bundle start.
      Debug.getInstance().log(Debug.DEBUG_PLATFORM, t);
    }
  }

  @Override
  public void stop(final BundleContext context) throws Exception {
    // Listeners are removed and jobs cancelled before state is written. persistObject writes
    // nothing for a null object, so with no tree connected no tree file is left on disk.
    // super.stop runs even when this block fails.
    try {
      disposeListeners();
      persistObject(getStateLocation(), myCoverageTree, TEAMCITY_COVERAGE_DATA);
      persistObject(getStateLocation(), myAvailableLocations, TEAMCITY_COVERAGE_DATA_SOURCE);
      persistObject(getStateLocation(), myUISettings, TEAMCITY_COVERAGE_UI_SETTINGS);
      plugin = null;
    } catch (final Throwable t) {
      Debug.getInstance().log(Debug.DEBUG_PLATFORM, t);
    }
    super.stop(context);
  }

  @NotNull
  public String getServerUrl() {
    final String s = Util.normalizeUrl(Activator.getDefault().getIDE().getServerURL());
    assert s != null;
    return s;
  }

  private ICoverageTree loadCoverageTree() {
    final ICoverageTree tree = (ICoverageTree) loadObject(getStateLocation(), TEAMCITY_COVERAGE_DATA);
    // When a server summary is available, this schedules a job that checks the current tree's
    // locations for newer data. It does nothing when no tree is connected.
    this.updateCoverageDataListener = new TeamCityIDEAdapter() {
      @Override
      public boolean isActive() {
        return false;
      }

      @Override
      public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
        if (summaryProvider.isSummaryAvailable()) {
          final ICoverageTree coverageTree = getTree();
          if (coverageTree != null) {
            new UpdateCoverageDataJob(Messages.CoveragePlugin_check_new_coverage_data_available_job_name, coverageTree.getLocations()).schedule();
          }
        }
      }
    };
    Activator.getDefault()
    .getNotificationDispatcher().addListener(updateCoverageDataListener, NotificationDispatcher.Scope.ALL);
    return tree;
  }

  private void setupListeners() {
    // The editor support needs the active workbench window, which only the UI thread sees; the
    // bundle may be started by a background job such as the decorator's.
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        myJavaEditorSupport = new JavaCoverageEditorSupport();
      }
    });
    // setup available locations cache
    this.cacheLocationListener = new TeamCityIDEAdapter() {
      // Reports active only while a tree is connected.
      @Override
      public boolean isActive() {
        if (getTree() != null) {
          return true;
        }
        return false;
      }

      @Override
      public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
        // Schedules a refresh of the current server's available locations unless the job manager
        // already reports a job of that family. Summaries that arrive in quick succession
        // therefore do not pile up refresh jobs.
        if (summaryProvider.isSummaryAvailable() && !hasRunningJob()) {
          final UpdateAvailableLocationsJob cachingJob = new UpdateAvailableLocationsJob(CoveragePlugin.getDefault()
            .getServerUrl(), true);
          cachingJob.schedule();
        }
      }

      private boolean hasRunningJob() {
        final Job[] scheduledJobs = Job.getJobManager().find(UpdateAvailableLocationsJob.class);
        if (scheduledJobs != null && scheduledJobs.length > 0) {
          return true;
        }
        return false;
      }
    };
    Activator.getDefault()
    .getNotificationDispatcher().addListener(cacheLocationListener, NotificationDispatcher.Scope.ALL);
  }

  private void disposeListeners() {
    Activator.getDefault()
    .getNotificationDispatcher().removeListener(updateCoverageDataListener);
    Activator.getDefault()
    .getNotificationDispatcher().removeListener(cacheLocationListener);
    if (this.myJavaEditorSupport != null) {
      this.myJavaEditorSupport.dispose();
    }
    // cancel pending location update jobs before deactivating plugin
    Util.cancelJobs(Job.getJobManager().find(UpdateAvailableLocationsJob.class));
  }

  /**
   * @return the default instance
   */
  public static CoveragePlugin getDefault() {
    return plugin;
  }

  @SuppressWarnings("null")
  @Nullable
  public static ImageDescriptor getImageDescriptor(@NotNull final String path) {
    return imageDescriptorFromPlugin(CoveragePlugin.PLUGIN_ID, path);
  }

  @SuppressWarnings("null")
  @NotNull
  public Image getImage(@NotNull final String path) {
    // loadImage registers a descriptor for the path on first use, and the registry then creates
    // and caches the image, so later calls reuse the same Image.
    final Image image = loadImage(path).get(path);
    assert image != null;
    return image;
  }

  @Nullable
  public ICoverageTree getTree() {
    return myCoverageTree;
  }
  
  /** return registered coverage data locations of the server. */
  @SuppressWarnings("null")
  @NotNull
  public Collection<ICoverageDataLocation> getAvailableLocations(@Nullable final String server) {
    // The lookup key goes through Util.normalizeUrl, while setAvailableLocations stores its key
    // unchanged. An unknown or null server yields an immutable empty list.
    final Collection<ICoverageDataLocation> collection = myAvailableLocations.get(Util.normalizeUrl(server));
    final Collection<ICoverageDataLocation> reply = (collection != null ? collection : Collections.<ICoverageDataLocation> emptyList());
    assert reply != null;
    return reply;
  }

  public void setAvailableLocations(@NotNull final String server, @NotNull final Collection<ICoverageDataLocation> locations) {
    // Replaces the server's whole collection, then passes only that server's locations to the
    // listeners.
    myAvailableLocations.put(server, locations);
    fireLocationChanged(locations);
  }

  /**
   * @param tree
   *          to set
   */
  private void setTree(@Nullable final ICoverageTree tree) {
    // clear tree storage for a clear start
    flushStorage(getStateLocation(), TEAMCITY_COVERAGE_DATA);
    // Listeners get treeChanged with the new tree, which may be null.
    myCoverageTree = tree;
    fireTreeChanged(tree, false);
  }

  private void fireLocationChanged(@NotNull final Collection<ICoverageDataLocation> locations) {
    for (final ICoverageDataListener listener : getListeners()) {
      SafeRunner.run(new SafeRunnable() {
        @Override
        public void run() throws Exception {
          listener.locationChanged(locations);
        }
      });
    }
  }

  private Collection<ICoverageDataListener> getListeners() {
    // A listener that adds or removes listeners while it is being notified changes the field, not
    // this copy, so the dispatch loop is not disturbed.
    return new ArrayList<ICoverageDataListener>(myTreeListeners);
  }

  private void fireTreeChanged(@Nullable final ICoverageTree tree, final boolean start) {
    for (final ICoverageDataListener listener : getListeners()) {
      // Each listener runs in its own SafeRunner, so one failing listener is logged and the others
      // are still notified.
      SafeRunner.run(new SafeRunnable() {
        @Override
        public void run() throws Exception {
          if (start) {
            listener.treeChanging(tree);
          } else {
            listener.treeChanged(tree);
          }
        }
      });
    }
  }

  /**
   * Runs an operation that requires a coverage tree. tree gets backed up ahead and rollback on exception
   */
  public void run(@NotNull final ISafeRunnable operation, @NotNull final IProgressMonitor monitor) {
    final ICoverageTree tree = getTree();
    // The clone is taken before the operation runs. If the operation throws, setTree installs the
    // clone and announces it, and only then is handleException called. A null tree is restored as
    // null.
    final ICoverageTree wc = (ICoverageTree) (tree != null ? tree.clone() : null);
    try {
      operation.run();
    } catch (final Throwable t) {
      Debug.getInstance().log(Debug.DEBUG_COVERAGE, t);
      setTree(wc);
      SafeRunner.run(new SafeRunnable() {
        @Override
        public void run() throws Exception {
          operation.handleException(t);
        }
      });
    }
  }

  /**
   * Example: the tree holds A with build 1 and B, and connectTo holds A with build 2 and C. A
   * matches by equals but its build id differs, so it goes to replace. B is missing from
   * connectTo, so it goes to drop. C is new, so it goes to add. B and the old A are then
   * discarded, and C and the new A are loaded and merged. An empty connectTo clears the tree.
   */
  public void connect(@NotNull final Collection<ICoverageDataLocation> connectTo, @NotNull final IProgressMonitor monitor) throws CoreException {
    fireTreeChanged(getTree(), true);
    if (!connectTo.isEmpty()) {
      final HashSet<ICoverageDataLocation> add = new HashSet<ICoverageDataLocation>();
      final HashMap<ICoverageDataLocation, ICoverageDataLocation> replace = new HashMap<ICoverageDataLocation, ICoverageDataLocation>();
      final HashSet<ICoverageDataLocation> drop = new HashSet<ICoverageDataLocation>();
      if (getTree() != null) {
        // check for links to be dropped
        outer: for (final ICoverageDataLocation existing : getTree().getLocations()) {
          for (final ICoverageDataLocation connect : connectTo) {
            if (existing.equals(connect)) {
              // same link, check for build id mismatch
              if (existing.getBuildId() != connect.getBuildId()) {
                // add link but remove old one
                replace.put(existing, connect);
              }
              continue outer;
            }
          }
          // no such link, drop existing link
          drop.add(existing);
        }
        // check for links to be added
        adding: for (final ICoverageDataLocation connect : connectTo) {
          for (final ICoverageDataLocation existing : getTree().getLocations()) {
            if (existing.equals(connect)) {
              continue adding; // nothing to do, just ignore
            }
          }
          // no such link, adding new link
          add.add(connect);
        }
      } else {
        // just add all links
        add.addAll(connectTo);
      }
      Debug.getInstance().log(TEAMCITY_COVERAGE_DATA, String.format("Add locations: %s", add)); //$NON-NLS-1$
      Debug.getInstance().log(TEAMCITY_COVERAGE_DATA, String.format("Replace locations: %s", replace)); //$NON-NLS-1$
      Debug.getInstance().log(TEAMCITY_COVERAGE_DATA, String.format("Drop locations: %s", drop)); //$NON-NLS-1$

      if (!replace.isEmpty() || !drop.isEmpty()) {
        // tree needs to be trimmed first
        if (getTree() != null) {
          // Replaced locations are discarded together with the dropped ones, and their new
          // versions join add below, so they are loaded afresh from their connectors.
          drop.addAll(replace.keySet());
          getTree().discard(drop);
        }
      }

      add.addAll(replace.values());

      // With an existing tree, each loaded tree merges into it in place. Without one, the first
      // loaded tree becomes the base and the later ones merge into it. A connector failure throws
      // CoreException out of the loop, after the discards have already been applied.
      ICoverageTree mergedTree = getTree();
      for (final ICoverageDataLocation location : add) {
        final ICoverageDataConnector connector = CoverageConnectorFactory.getInstance().getConnector(location, monitor);
        final ICoverageTree actualTree = connector.loadTree(location, monitor);
        if (mergedTree != null) {
          mergedTree.merge(actualTree);
        } else {
          mergedTree = actualTree;
        }
      }
      // If there was no tree, setTree installs and announces the merged one. Otherwise the tree
      // was changed in place and only treeChanged is fired.
      if (getTree() == null) {
        getDefault().setTree(mergedTree);
      } else {
        fireTreeChanged(getTree(), false);
      }
    } else {
      getDefault().setTree(null);
    }
  }

  public void disconnect(@NotNull final Collection<ICoverageDataLocation> locations) {
    final ICoverageTree tree = getTree();
    if (tree == null) {
      return;
    }
    // Discarding the last location drops the whole tree through setTree, which also deletes its
    // stored file.
    tree.discard(locations);
    final Collection<ICoverageDataLocation> existingLocations = tree.getLocations();
    if (existingLocations.isEmpty()) {
      getDefault().setTree(null);
    } else {
      fireTreeChanged(tree, false);
    }
  }

  public void addTreeListener(@NotNull final ICoverageDataListener listener) {
    myTreeListeners.add(listener);
  }

  public void removeTreeListener(@Nullable final ICoverageDataListener listener) {
    if (listener == null) {
      return;
    }
    myTreeListeners.remove(listener);
  }

  @NotNull
  public JavaCoverageEditorSupport getEditorSupport() {
    // The editor support is created asynchronously on the UI thread during start, so it is null
    // until that runnable has run.
    assert myJavaEditorSupport != null;
    return myJavaEditorSupport;
  }

  @NotNull
  public CoverageUISettings getUISettings() {
    assert myUISettings != null;
    return myUISettings;
  }

  private static void persistObject(final IPath storage, @Nullable final Object object, final String fileName) {
    // Serializes the object into a file named fileName in the storage folder, overwriting any
    // earlier file. A null object writes nothing, and a failure is logged by its message only.
    try {
      if (object != null) {
        final File storageLocation = storage.toFile();
        final File dataFile = new File(storageLocation, fileName);
        ObjectOutputStream serializer = new ObjectOutputStream(new FileOutputStream(dataFile));
        try {
          serializer.writeObject(object);
        } finally {
          serializer.close();
        }
      }
    } catch (final Exception e) {
      Debug.getInstance().log(Debug.DEBUG_COVERAGE, e.getMessage());
    }
  }

  private static Object loadObject(final IPath storage, final String fileName) {
    final File storageLocation = storage.toFile();
    final File dataFile = new File(storageLocation, fileName);
    // Returns the deserialized object, or null when the file is missing. A file that cannot be
    // opened or deserialized is deleted after logging, so later starts do not hit the same error.
    if (dataFile.exists()) {
      try {
        // The file stream is opened first, so it is closed even when the header cannot be read.
        final FileInputStream input = new FileInputStream(dataFile);
        try {
          ObjectInputStream serializer = new ObjectInputStream(input);
          return serializer.readObject();
        } finally {
          input.close();
        }
      } catch (final Exception e) {
        Debug.getInstance().log(Debug.DEBUG_COVERAGE, e.getMessage());
        FileUtil.delete(dataFile);
      }
    }
    return null;
  }

  private static void flushStorage(final IPath storage, final String fileName) {
    final File storageLocation = storage.toFile();
    final File dataFile = new File(storageLocation, fileName);
    if (dataFile.exists()) {
      FileUtil.delete(dataFile);
    }
  }

  @NotNull
  public Image getCoverageImage(final double ratio) {
    // The ratio is a percentage scaled onto the 13 icons. For example, 50 gives 6.5, which rounds
    // to 7, and 96 gives 12.48, which rounds to 12. 100 gives 13, which the bound check below
    // clamps to the last index, 12.
    int idx = (int) Math.round(ratio / 100.0 * OBJ_COVERAGE.length);
    // be robust against out of bound improper ratio values
    if (idx < 0) {
      idx = 0;
    }
    if (idx >= OBJ_COVERAGE.length) {
      idx = OBJ_COVERAGE.length - 1;
    }
    final Image image = getImage(OBJ_COVERAGE[idx]);
    assert image != null;
    return image;
  }
  
  @NotNull
  private ImageRegistry loadImage(final String path) {
    final ImageRegistry reg = getImageRegistry();
    // Each path is registered once; later calls find the descriptor and return the registry
    // unchanged.
    if (reg.getDescriptor(path) == null) {
      final URL url = getBundle().getEntry(path);
      reg.put(path, ImageDescriptor.createFromURL(url));
    }
    assert reg != null;
    return reg;
  }
}
