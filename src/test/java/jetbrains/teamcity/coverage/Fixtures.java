package jetbrains.teamcity.coverage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.teamcity.coverage.internal.job.LoadCoverageDataJob;
import jetbrains.teamcity.coverage.internal.job.UpdateAvailableLocationsJob;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Assert;

/**
 * The example under stubs/example as the tests use it: a copy of its server folder that the core
 * is pointed at, and its Java project in the workspace.
 */
public final class Fixtures {
  private static final File EXAMPLE = new File(System.getProperty("coverage.example"));

  private Fixtures() {
  }

  /** Points the core at a fresh copy of the example's server folder. */
  public static File server() throws IOException {
    final File dir = Files.createTempDirectory("server").toFile();
    copy(new File(EXAMPLE, "server").toPath(), dir.toPath());
    System.setProperty(TeamCitySnapshot.SERVER_DIR_PROPERTY, dir.getPath());
    return dir;
  }

  public static void copy(final Path from, final Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (final Path path : (Iterable<Path>) paths::iterator) {
        final Path target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(target);
        } else {
          Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** The example project, imported into the workspace once. */
  public static IJavaProject project() throws Exception {
    final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("coverage-example");
    if (!project.exists()) {
      final File dir = Files.createTempDirectory("project").toFile();
      copy(new File(EXAMPLE, "project").toPath(), dir.toPath());
      final IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(
        org.eclipse.core.runtime.Path.fromOSString(new File(dir, ".project").getPath()));
      project.create(description, null);
      project.open(null);
      project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }
    return JavaCore.create(project);
  }

  /** Runs the UI's event loop until the condition holds; fails after 30 s. */
  public static void waitFor(final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      Assert.assertTrue("timed out", System.currentTimeMillis() < end);
      if (!Display.getCurrent().readAndDispatch()) {
        try {
          Thread.sleep(10);
        } catch (final InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  public static void run(final Job job) {
    job.schedule();
    waitFor(() -> job.getState() == Job.NONE && job.getResult() != null);
  }

  /** The coverage locations that the server folder holds, found as the connect command finds them. */
  private static Collection<ICoverageDataLocation> locations() {
    final String server = CoveragePlugin.getDefault().getServerUrl();
    run(new UpdateAvailableLocationsJob(server, true));
    return CoveragePlugin.getDefault().getAvailableLocations(server);
  }

  /** Clears the tree and the settings, and closes the editors. */
  public static void reset() throws Exception {
    CoveragePlugin.getDefault().connect(Collections.<ICoverageDataLocation> emptyList(), new NullProgressMonitor());
    CoveragePlugin.getDefault().getUISettings().setHideUnmatched(false);
    CoveragePlugin.getDefault().getUISettings().setHideAnnotation(false);
    final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    page.closeAllEditors(false);
    if (page.findView("org.jetbrains.coverage.views.CoverageView") != null) {
      page.hideView(page.findView("org.jetbrains.coverage.views.CoverageView"));
    }
  }

  /** Loads the builds' coverage data as the connect dialog's OK does. */
  public static void connect(final Long... buildIds) {
    final List<Long> ids = Arrays.asList(buildIds);
    final List<ICoverageDataLocation> connectTo = locations().stream().filter(l -> ids.contains(l.getBuildId())).collect(Collectors.toList());
    Assert.assertEquals(ids.size(), connectTo.size());
    run(new LoadCoverageDataJob(connectTo));
  }
}
