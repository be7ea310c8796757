// Stand-in for the IDEA coverage runtime: one line of a class, with its status and branches.
package com.intellij.rt.coverage.data;

public class LineData {
  private final int myLineNumber;
  private final int myStatus;
  private final int myCoveredBranches;
  private final int myTotalBranches;

  public LineData(final int lineNumber, final int status, final int coveredBranches, final int totalBranches) {
    myLineNumber = lineNumber;
    myStatus = status;
    myCoveredBranches = coveredBranches;
    myTotalBranches = totalBranches;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  /** One of the LineCoverage constants. */
  public int getStatus() {
    return myStatus;
  }

  public int getCoveredBranches() {
    return myCoveredBranches;
  }

  public int getTotalBranches() {
    return myTotalBranches;
  }
}
