// Stand-in for the IDEA coverage runtime: the status of a line.
package com.intellij.rt.coverage.data;

public interface LineCoverage {
  int NONE = 0;
  int PARTIAL = 1;
  int FULL = 2;
}
