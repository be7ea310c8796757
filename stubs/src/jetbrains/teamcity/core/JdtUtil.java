// Stand-in for the core plug-in's JDT utilities: qualified names as coverage data keys them
// (packages "a.b", nested types "a.b.Outer$Inner").
package jetbrains.teamcity.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

public final class JdtUtil {
  private JdtUtil() {
  }

  /** Null for elements other than packages, types and compilation units. */
  public static String getQualifiedName(final IJavaElement element) throws JavaModelException {
    switch (element.getElementType()) {
      case IJavaElement.PACKAGE_FRAGMENT:
        return element.getElementName();
      case IJavaElement.TYPE:
        return ((IType) element).getFullyQualifiedName('$');
      case IJavaElement.COMPILATION_UNIT:
        final ICompilationUnit cu = (ICompilationUnit) element;
        final IType primary = cu.findPrimaryType();
        if (primary != null) {
          return primary.getFullyQualifiedName('$');
        }
        final String pack = cu.getParent().getElementName();
        final String name = cu.getElementName().replaceFirst("\\.java$", ""); //$NON-NLS-1$ //$NON-NLS-2$
        return pack.length() == 0 ? name : pack + '.' + name;
      default:
        return null;
    }
  }

  /** Every type of the unit, nested ones included, by qualified name. */
  public static Map<String, IType> getAllTypeNames(final ICompilationUnit cu) throws JavaModelException {
    final Map<String, IType> out = new LinkedHashMap<String, IType>();
    for (final IType type : cu.getAllTypes()) {
      out.put(type.getFullyQualifiedName('$'), type);
    }
    return out;
  }
}
