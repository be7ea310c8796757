/*
 * Coverage data that is also a tree. It looks up nodes by qualified name and lists roots and
 * children for navigation. It also tracks the data locations it was built from; merge combines it
 * with another tree and discard removes locations.
 */
package jetbrains.teamcity.coverage.model;

import java.util.Collection;

import jetbrains.teamcity.coverage.ICoverageDataLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ICoverageTree extends ICoverageData, Cloneable {
  @Nullable
  ICoverageData getCoverageData(@Nullable String qualifiedName);

  @NotNull
  Collection<ICoverageDataLocation> getLocations();

  @NotNull
  ICoverageTree merge(@NotNull ICoverageTree tree);

  void discard(@NotNull Collection<ICoverageDataLocation> locations);

  @NotNull
  ICoverageData[] roots();

  @NotNull
  ICoverageData[] children(@Nullable ICoverageData parent);

  Object clone();
}
