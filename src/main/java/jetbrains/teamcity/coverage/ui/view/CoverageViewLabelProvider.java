/*
 * Supplies the text and icons for a five-column coverage table whose rows are ICoverageData
 * elements. Column 0 shows the element name with a package or class icon, and columns 1 to 4 show
 * class, method, line and block coverage. Each metric cell combines the percentage, the covered
 * count and the total through a localized pattern from Messages. A total of -1 means there is no
 * data, which gives the no-data mark and no coverage icon. The listener and disposal methods do
 * nothing, so the provider keeps no state.
 */
package jetbrains.teamcity.coverage.ui.view;

import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.ui.JavaCoverageDecorator;

import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

class CoverageViewLabelProvider implements ITableLabelProvider {
  public Image getColumnImage(Object element, int columnIndex) {
    if (element instanceof ICoverageData) {
      final ICoverageData data = (ICoverageData)element;

      if (columnIndex == 0) {
        if (data.isContainer()) {
          return JavaUI.getSharedImages().getImage(ISharedImages.IMG_OBJS_PACKAGE);
        } else {
          return JavaUI.getSharedImages().getImage(ISharedImages.IMG_OBJS_CLASS);
        }
      } else {
        // A total of -1 marks a missing metric, so such cells get no icon, and their text becomes
        // the no-data mark from format.
        if (columnIndex == 1 && data.getClassTotal() != -1) {
          return CoveragePlugin.getDefault().getCoverageImage(data.getClassPercent());
        }
        if (columnIndex == 2 && data.getMethodTotal() != -1) {
          return CoveragePlugin.getDefault().getCoverageImage(data.getMethodPercent());
        }
        if (columnIndex == 3 && data.getLineTotal() != -1) {
          return CoveragePlugin.getDefault().getCoverageImage(data.getLinePercent());
        }
        if (columnIndex == 4 && data.getBlockTotal() != -1) {
          return CoveragePlugin.getDefault().getCoverageImage(data.getBlockPercent());
        }
      }
    }
    return null;
  }

  public String getColumnText(Object element, int columnIndex) {
    if (element instanceof ICoverageData) {
      final ICoverageData data = (ICoverageData)element;
      if (columnIndex == 0) {
        final String name = data.getQualifiedName();
        if (data.isContainer()) {
          return name;
        } else {
          // Non-container elements show only the part after the last dot: for "a.b.Foo",
          // lastIndexOf returns 3 and the result is "Foo". A name with no dots gives -1 and stays
          // whole.
          return name.substring(name.lastIndexOf(".") + 1, name.length());
        }
      }
      if (columnIndex == 1) {
        return format(data.getClassPercent(), data.getClassCovered(), data.getClassTotal());
      }
      if (columnIndex == 2) {
        return format(data.getMethodPercent(), data.getMethodCovered(), data.getMethodTotal());
      }
      if (columnIndex == 3) {
        return format(data.getLinePercent(), data.getLineCovered(), data.getLineTotal());
      }
      if (columnIndex == 4) {
        return format(data.getBlockPercent(), data.getBlockCovered(), data.getBlockTotal());
      }
    }
    return "";
  }

  /**
   * The percent is formatted by JavaCoverageDecorator.format before it is put into the localized
   * pattern with covered and total.
   */
  static String format(final float percent, final int covered, final int total) {
    if (total == -1) {// no data
      return Messages.CoverageViewLabelProvider_no_data_mark;
    }
    return String.format(Messages.CoverageViewLabelProvider_data_presentation_pattern, JavaCoverageDecorator.format(percent), covered, total);
  }

  public void addListener(ILabelProviderListener listener) {
  }

  public void dispose() {
  }

  public boolean isLabelProperty(Object element, String property) {
    // Returning true tells viewers to refresh labels on any property change.
    return true;
  }

  public void removeListener(ILabelProviderListener listener) {
  }
}
