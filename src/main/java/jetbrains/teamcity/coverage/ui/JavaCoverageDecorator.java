/*
 * Adds coverage percentages as suffixes to the labels of Java elements in Eclipse views, and asks
 * label listeners to refresh when the coverage tree changes. The constructor registers the
 * decorator with CoveragePlugin and dispose unregisters it. decorate looks up each element's
 * qualified name in the current tree. treeChanged sends a label-change event to each registered
 * listener on the UI thread, so the views call decorate again.
 */
package jetbrains.teamcity.coverage.ui;

import java.util.ArrayList;
import java.util.Collection;

import jetbrains.teamcity.core.JdtUtil;
import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.model.ICoverageTree;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaCoverageDecorator implements ILightweightLabelDecorator, CoveragePlugin.ICoverageDataListener {
  private final ArrayList<ILabelProviderListener> myListeners = new ArrayList<ILabelProviderListener>();

  public JavaCoverageDecorator() {
    CoveragePlugin.getDefault().addTreeListener(this);
  }

  public void addListener(final ILabelProviderListener listener) {
    myListeners.add(listener);
  }

  public void dispose() {
    CoveragePlugin.getDefault().removeTreeListener(this);
  }

  public boolean isLabelProperty(final Object element, final String property) {
    return false;
  }

  public void removeListener(final ILabelProviderListener listener) {
    myListeners.remove(listener);
  }

  /**
   * Packages get class and line percentages, while types and compilation units get method and line
   * percentages plus the qualified name. Other element kinds, a missing tree or a name not found
   * in the tree add no suffix.
   */
  public void decorate(final Object element, final IDecoration decoration) {
    if (element instanceof IJavaElement) {
      final IJavaElement javaElement = (IJavaElement) element;
      final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
      if (tree != null) {
        try {
          final String qualifiedName = JdtUtil.getQualifiedName(javaElement);
          final ICoverageData data = tree.getCoverageData(qualifiedName);

          if (data != null) {

            if (IJavaElement.PACKAGE_FRAGMENT == javaElement.getElementType()) {
              // A class-covered count of -1 suppresses the package suffix.
              if (data.getClassCovered() != -1) {
                decoration.addSuffix(String.format(Messages.JavaCoverageDecorator_package_decoration_pattern, format(data.getClassPercent()), format(data.getLinePercent())));
              }
            } else if (IJavaElement.TYPE == javaElement.getElementType() || IJavaElement.COMPILATION_UNIT == javaElement.getElementType()) {
              decoration.addSuffix(String.format(Messages.JavaCoverageDecorator_class_decoration_pattern, format(data.getMethodPercent()), format(data.getLinePercent()), qualifiedName));
            }
          }

        } catch (JavaModelException e) {
          // A failure to resolve the qualified name is logged, and the element is left
          // undecorated.
          CoveragePlugin.getDefault().getLog().log(e.getStatus());
        }
      }
    }
  }

  // Two decimals, with trailing zeros and a dangling decimal separator stripped
  public static String format(final float percent) {
    // For example, 12.50 becomes 12.5, 100.00 becomes 100 and 0.00 becomes 0; the separator check
    // stops stripping, so integer digits stay.
    final String strp = String.format("%.2f", percent); //$NON-NLS-1$
    int endIndex = strp.length();
    for (int i = strp.length() - 1; i > -1; i--) {
      final char symbol = strp.charAt(i);
      if (symbol == '0') {
        endIndex--;
      } else if (symbol == '.' || symbol == ',') {
        endIndex--;
        break;
      } else {
        break;
      }
    }
    return strp.substring(0, endIndex);
  }

  public void treeChanging(@Nullable final ICoverageTree tree) {

  }

  /**
   * Each listener is notified separately inside SafeRunner, so an exception in one is handled
   * there and the remaining listeners are still notified.
   */
  public void treeChanged(@Nullable final ICoverageTree tree) {

    for (final ILabelProviderListener listener : myListeners) {

      SafeRunner.run(new SafeRunnable() {
        public void run() throws Exception {
          UIUtil.execUI(new Runnable() {
            public void run() {
              listener.labelProviderChanged(new LabelProviderChangedEvent(JavaCoverageDecorator.this));
            }
          });
        }
      });
    }
  }

  public void locationChanged(@NotNull final Collection<ICoverageDataLocation> locations) {

  }
}
