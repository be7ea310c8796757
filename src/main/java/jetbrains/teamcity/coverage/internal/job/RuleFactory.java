/*
 * Provides the scheduling rule shared by the coverage update jobs.
 */
package jetbrains.teamcity.coverage.internal.job;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class RuleFactory {
  /**
   * The rule contains and conflicts only with itself, so jobs holding it run one after another.
   */
  public static final ISchedulingRule COVERAGE_DATA_UPDATE = new ISchedulingRule() {
    public boolean contains(ISchedulingRule rule) {
      if (rule == COVERAGE_DATA_UPDATE) return true;
      return false;
    }

    public boolean isConflicting(ISchedulingRule rule) {
      if (rule == COVERAGE_DATA_UPDATE) return true;
      return false;
    }
  };
}
