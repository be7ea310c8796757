// Stand-in for the IDEA coverage report library: a top-level class or one of its nested classes.
package jetbrains.coverage.report;

import java.util.Collection;

public interface ClassInfo {
  /** The package, "" for the default one. */
  String getNamespace();

  /** The qualified name; nested classes as a.b.Outer$Inner. */
  String getFQName();

  /** For a top-level class, its nested classes at any depth; none for a nested class. */
  Collection<ClassInfo> getInnerClasses();
}
