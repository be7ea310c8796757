/*
 * Checks the Java editor support against the example data: an open Greeter editor gets full,
 * partial or no coverage annotations on its lines, and its content description warns once the file
 * was saved after the build started. openGreeter opens the file with an early timestamp, coverage
 * reads the annotations back by line, and description waits for the update jobs and drains the UI
 * queue before reading the text. The plugin bundle is restarted from another thread before the
 * editor opens, so the marks come from what the restarted plugin sets up.
 */
package jetbrains.teamcity.coverage.ui;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

import jetbrains.teamcity.coverage.Constants;
import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.Fixtures;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart2;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.junit.Test;

public class JavaCoverageEditorSupportTest {

  @After
  public void tearDown() throws Exception {
    // Runs after each test, passed or failed, so the fixture state does not carry over.
    Fixtures.reset();
  }

  /** Opens the example's demo/Greeter.java in the Java editor, its file last saved before the builds started. */
  public static ITextEditor openGreeter() throws Exception {
    final IFile file = (IFile) Fixtures.project().findType("demo.Greeter").getResource();
    // Only the modification time changes, not the contents, so the annotations still fit the
    // lines.
    file.setLocalTimeStamp(Instant.parse("2026-11-30T00:00:00Z").toEpochMilli());
    return (ITextEditor) JavaUI.openInEditor(JavaCore.create(file));
  }

  /** The coverage annotations of the editor, by one-based line. */
  public static TreeMap<Integer, String> coverage(final ITextEditor editor) throws BadLocationException {
    final IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
    final IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
    final TreeMap<Integer, String> out = new TreeMap<Integer, String>();
    // Only annotations whose type starts with the coverage prefix are kept; other annotations in
    // the same model are skipped.
    for (final Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
      final Annotation annotation = i.next();
      if (annotation.getType().startsWith("jetbrains.teamcity.coverage.java.")) {
        // getLineOfOffset is zero-based, hence the +1; if two coverage annotations start on one
        // line, the one seen last holds that key.
        out.put(document.getLineOfOffset(model.getPosition(annotation).getOffset()) + 1, annotation.getType());
      }
    }
    return out;
  }

  /**
   * Returns the editor's content description once no job whose name starts with "Update TeamCity
   * Coverage" is left and the UI updates it posted have run.
   */
  private static String description(final ITextEditor editor) {
    // the check runs as a job that posts its result to the UI thread
    Fixtures.waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> job.getName().startsWith("Update TeamCity Coverage")));
    // readAndDispatch returns false once the queue is empty; Display.getCurrent is null off the UI
    // thread, so this helper must run on it.
    while (Display.getCurrent().readAndDispatch()) {
      // drain the posted updates
    }
    return ((IWorkbenchPart2) editor).getContentDescription();
  }

  @Test
  public void marksLinesOfOpenEditorsAndSaysWhenTheFileIsNewer() throws Exception {
    Fixtures.server();
    Fixtures.connect(201L);
    // a restart with the saved tree, started off the UI thread as the decorator's job starts it
    final Bundle bundle = CoveragePlugin.getDefault().getBundle();
    // The transient flags change only the running state, not the bundle's persistent start
    // setting.
    bundle.stop(Bundle.STOP_TRANSIENT);
    new Thread(() -> {
      try {
        bundle.start(Bundle.START_TRANSIENT);
      } catch (final BundleException e) {
        // A Runnable cannot throw the checked BundleException, so it is wrapped.
        throw new IllegalStateException(e);
      }
    }).start();
    // The start runs on its own thread, so the test waits until the bundle is ACTIVE before it
    // opens the editor.
    Fixtures.waitFor(() -> bundle.getState() == Bundle.ACTIVE);
    final ITextEditor editor = openGreeter();
    Fixtures.waitFor(() -> {
      try {
        // Annotations arrive some time after the editor opens, so the test waits until all 11
        // coverage lines are marked.
        return coverage(editor).size() == 11;
      } catch (final BadLocationException e) {
        throw new IllegalStateException(e);
      }
    });
    final TreeMap<Integer, String> coverage = coverage(editor);
    // In Greeter the non-empty greeting's return is fully covered, the null-or-empty test is
    // partial, farewell's return has no coverage, and the ternary in Style.decorate is partial.
    assertEquals(Constants.JETBRAINS_TEAMCITY_COVERAGE_JAVA_FULL_TYPE, coverage.get(15));
    assertEquals(Constants.JETBRAINS_TEAMCITY_COVERAGE_JAVA_PARTIAL_TYPE, coverage.get(12));
    assertEquals(Constants.JETBRAINS_TEAMCITY_COVERAGE_JAVA_NONE_TYPE, coverage.get(19));
    assertEquals(Constants.JETBRAINS_TEAMCITY_COVERAGE_JAVA_PARTIAL_TYPE, coverage.get(31));
    // Empty, because openGreeter dated the file before the builds.
    assertEquals("", description(editor));

    // saved after the build started
    final IFile file = editor.getEditorInput().getAdapter(IFile.class);
    // Writing the same contents back bumps the modification time without changing any line; FORCE
    // writes even when the workspace is out of sync with the disk.
    file.setContents(file.getContents(), IResource.FORCE, null);
    // Each poll waits for the update jobs again, until the description mentions "outdated".
    Fixtures.waitFor(() -> description(editor).contains("outdated"));
  }
}
