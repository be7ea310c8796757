/*
 * Defines three string keys naming the none, partial and full Java coverage types, for use as
 * identifiers across the plugin.
 */
package jetbrains.teamcity.coverage;

public interface Constants {

  String JETBRAINS_TEAMCITY_COVERAGE_JAVA_NONE_TYPE = "jetbrains.teamcity.coverage.java.none.type"; //$NON-NLS-1$
  String JETBRAINS_TEAMCITY_COVERAGE_JAVA_PARTIAL_TYPE = "jetbrains.teamcity.coverage.java.partial.type"; //$NON-NLS-1$
  String JETBRAINS_TEAMCITY_COVERAGE_JAVA_FULL_TYPE = "jetbrains.teamcity.coverage.java.full.type"; //$NON-NLS-1$
}
