package jetbrains.teamcity.coverage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.coverage.Fixtures;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

public class JavaCoverageDecoratorTest {

  @After
  public void tearDown() throws Exception {
    // JUnit runs this after each test, whether it passed or failed, so whatever the Fixtures calls
    // set up is reset before the next test.
    Fixtures.reset();
  }

  /** The suffixes that the workbench's coverage decorator gives the element. */
  private static List<String> suffixes(final IJavaElement element) {
    // Looks the decorator up by its id, so the test exercises the instance the workbench
    // registered rather than a new one.
    final ILightweightLabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager().getLightweightLabelDecorator(
      "jetbrains.teamcity.coverage.ui.decorator");
    final List<String> out = new ArrayList<String>();
    // decorate reports only through calls on the IDecoration, so this one keeps suffixes and
    // ignores prefixes, overlays, colours and fonts; an element with no coverage gives an empty
    // list.
    decorator.decorate(element, new IDecoration() {
      public void addSuffix(final String suffix) {
        out.add(suffix);
      }

      public void addPrefix(final String prefix) {
      }

      public void addOverlay(final ImageDescriptor overlay) {
      }

      public void addOverlay(final ImageDescriptor overlay, final int quadrant) {
      }

      public void setForegroundColor(final Color color) {
      }

      public void setBackgroundColor(final Color color) {
      }

      public void setFont(final Font font) {
      }

      public IDecorationContext getDecorationContext() {
        // The decorator is given no context.
        return null;
      }
    });
    return out;
  }

  @Test
  public void addsCoverageSuffixesToPackagesTypesAndUnits() throws Exception {
    final IJavaProject project = Fixtures.project();
    Fixtures.server();
    Fixtures.connect(201L);

    assertEquals(List.of(" [classes: 100%, lines: 81.82%]"), suffixes(project.findPackageFragment(project.getPath().append("src/demo"))));
    // 80% methods cannot come from Greeter's own three methods, so these figures count the nested
    // Style too: 4 of 5 methods and 9 of 11 lines (9/11 = 81.82%).
    assertEquals(List.of(" [methods: 80%, lines: 81.82%]"), suffixes(project.findType("demo.Greeter")));
    assertEquals(List.of(" [methods: 100%, lines: 100%]"), suffixes(project.findType("demo.Greeter.Style")));
    // A compilation unit shows the same figures as its top-level type.
    assertEquals(List.of(" [methods: 80%, lines: 81.82%]"), suffixes(project.findType("demo.Greeter").getCompilationUnit()));
    // the IDEA data does not cover demo.Main
    assertEquals(List.of(), suffixes(project.findType("demo.Main")));
  }

  @Test
  public void aTreeChangeTellsItsListenersThatTheDecoratorChanged() throws Exception {
    final ILightweightLabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager().getLightweightLabelDecorator(
      "jetbrains.teamcity.coverage.ui.decorator");
    final List<Object> sources = new ArrayList<Object>();
    // a listener that is not itself a label provider, unlike the workbench's
    final ILabelProviderListener listener = event -> sources.add(event.getSource());
    // Added before connecting, so the change that connecting causes is heard.
    decorator.addListener(listener);
    try {
      Fixtures.server();
      Fixtures.connect(201L);
      // The notice comes asynchronously, so the test polls until the listener has heard something.
      Fixtures.waitFor(() -> !sources.isEmpty());
      assertSame(decorator, sources.get(0));
    } finally {
      // Removed in finally, so a failed wait or assertion does not leave this listener on the
      // shared decorator for later tests.
      decorator.removeListener(listener);
    }
  }
}
