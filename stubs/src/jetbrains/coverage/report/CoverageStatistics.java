// Stand-in for the IDEA coverage report library: class, method, line and block (branch) figures.
package jetbrains.coverage.report;

public class CoverageStatistics {
  private final StatEntry myClassStats;
  private final StatEntry myMethodStats;
  private final StatEntry myLineStats;
  private final StatEntry myBlockStats;

  public CoverageStatistics(final StatEntry classStats, final StatEntry methodStats, final StatEntry lineStats, final StatEntry blockStats) {
    myClassStats = classStats;
    myMethodStats = methodStats;
    myLineStats = lineStats;
    myBlockStats = blockStats;
  }

  public StatEntry getClassStats() {
    return myClassStats;
  }

  public StatEntry getMethodStats() {
    return myMethodStats;
  }

  public StatEntry getLineStats() {
    return myLineStats;
  }

  public StatEntry getBlockStats() {
    return myBlockStats;
  }
}
