// Stand-in for the IDEA coverage report library's factory.
package jetbrains.coverage.report;

public final class ReportBuilderFactory {
  private ReportBuilderFactory() {
  }

  public static StatisticsCalculator createStatisticsCalculator() {
    return new StatisticsCalculator();
  }
}
