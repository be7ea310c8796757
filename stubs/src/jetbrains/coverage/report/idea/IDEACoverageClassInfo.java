// Stand-in for the IDEA coverage report library: a class read from IDEA coverage data.
package jetbrains.coverage.report.idea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.coverage.report.ClassInfo;

import com.intellij.rt.coverage.data.ClassData;

public class IDEACoverageClassInfo implements ClassInfo {
  private final ClassData myData;
  private final List<ClassInfo> myInnerClasses = new ArrayList<ClassInfo>();

  IDEACoverageClassInfo(final ClassData data) {
    myData = data;
  }

  public String getNamespace() {
    final String name = getFQName();
    final int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(0, dot); //$NON-NLS-1$
  }

  public String getFQName() {
    return myData.getName();
  }

  public Collection<ClassInfo> getInnerClasses() {
    return myInnerClasses;
  }

  void addInnerClass(final ClassInfo info) {
    myInnerClasses.add(info);
  }

  public ClassData getClassData() {
    return myData;
  }

  /** This class's data and its nested classes'. */
  public Collection<ClassData> getClassDataWithInternal() {
    final List<ClassData> out = new ArrayList<ClassData>();
    out.add(myData);
    for (final ClassInfo inner : myInnerClasses) {
      out.add(((IDEACoverageClassInfo) inner).getClassData());
    }
    return out;
  }
}
