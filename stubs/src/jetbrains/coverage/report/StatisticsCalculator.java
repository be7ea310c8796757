// Stand-in for the IDEA coverage report library: sums the figures of classes. A class is covered
// when any of its lines is; a method when any of its lines is; a line when it is full or partial;
// blocks are branches.
package jetbrains.coverage.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.coverage.report.idea.IDEACoverageClassInfo;
import jetbrains.coverage.report.idea.IDEACoverageData;

import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineCoverage;
import com.intellij.rt.coverage.data.LineData;

public class StatisticsCalculator {
  private final List<IDEACoverageClassInfo> myClasses = new ArrayList<IDEACoverageClassInfo>();

  public void compute(final IDEACoverageData data) {
    myClasses.clear();
    for (final ClassInfo info : data.getClasses()) {
      myClasses.add((IDEACoverageClassInfo) info);
      for (final ClassInfo inner : info.getInnerClasses()) {
        myClasses.add((IDEACoverageClassInfo) inner);
      }
    }
  }

  public CoverageStatistics getOverallStats() {
    final List<ClassData> all = new ArrayList<ClassData>();
    for (final IDEACoverageClassInfo info : myClasses) {
      all.add(info.getClassData());
    }
    return sum(all);
  }

  /** Classes of exactly that package, nested ones included; -1 totals when it holds none. */
  public CoverageStatistics getForNamespace(final String module, final String namespace) {
    final List<ClassData> all = new ArrayList<ClassData>();
    for (final IDEACoverageClassInfo info : myClasses) {
      if (info.getNamespace().equals(namespace)) {
        all.add(info.getClassData());
      }
    }
    return sum(all);
  }

  public CoverageStatistics getForClass(final ClassInfo info) {
    final List<ClassData> own = new ArrayList<ClassData>();
    own.add(((IDEACoverageClassInfo) info).getClassData());
    return sum(own);
  }

  public CoverageStatistics getForClassWithInnerClasses(final ClassInfo info) {
    return sum(((IDEACoverageClassInfo) info).getClassDataWithInternal());
  }

  private static CoverageStatistics sum(final Collection<ClassData> classes) {
    if (classes.isEmpty()) {
      final StatEntry none = new StatEntry(-1, -1);
      return new CoverageStatistics(none, none, none, none);
    }
    int coveredClasses = 0, methods = 0, coveredMethods = 0, lines = 0, coveredLines = 0, branches = 0, coveredBranches = 0;
    for (final ClassData data : classes) {
      boolean classCovered = false;
      for (final List<LineData> method : data.getMethods().values()) {
        methods++;
        boolean methodCovered = false;
        for (final LineData line : method) {
          lines++;
          branches += line.getTotalBranches();
          coveredBranches += line.getCoveredBranches();
          if (line.getStatus() != LineCoverage.NONE) {
            coveredLines++;
            methodCovered = true;
          }
        }
        if (methodCovered) {
          coveredMethods++;
          classCovered = true;
        }
      }
      if (classCovered) {
        coveredClasses++;
      }
    }
    return new CoverageStatistics(new StatEntry(classes.size(), coveredClasses), new StatEntry(methods, coveredMethods),
      new StatEntry(lines, coveredLines), new StatEntry(branches, coveredBranches));
  }
}
