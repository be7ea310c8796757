// Stand-in for the IDEA coverage report library: covered of total, -1 totals for no data.
package jetbrains.coverage.report;

public class StatEntry {
  private final int myTotal;
  private final int myCovered;

  public StatEntry(final int total, final int covered) {
    myTotal = total;
    myCovered = covered;
  }

  public int getTotal() {
    return myTotal;
  }

  public int getCovered() {
    return myCovered;
  }

  /** 0 to 100; 0 when there is nothing to cover. */
  public float getPercent() {
    return myTotal > 0 ? myCovered * 100f / myTotal : 0f;
  }
}
