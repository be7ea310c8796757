/*
 * Read-only coverage figures for one named element: whether it is a container, a none, partial or
 * full status per line, and total, covered and percent counts for classes, methods, lines and
 * blocks.
 */
package jetbrains.teamcity.coverage.model;

import java.io.Serializable;

public interface ICoverageData extends Serializable {
  boolean isContainer();

  String getQualifiedName();

  ICoverageData.Status getLineStatus(final int line);

  int getClassTotal();

  int getClassCovered();

  float getClassPercent();

  int getMethodTotal();

  int getMethodCovered();

  float getMethodPercent();

  int getLineTotal();

  int getLineCovered();

  float getLinePercent();

  int getBlockTotal();

  int getBlockCovered();

  float getBlockPercent();

  static enum Status {
    NONE, PARTIAL, FULL
  }
}
