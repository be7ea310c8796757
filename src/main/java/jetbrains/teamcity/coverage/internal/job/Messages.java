/*
 * Holds the localized texts for the coverage jobs, filled from the named resource bundle when the
 * class loads.
 */
package jetbrains.teamcity.coverage.internal.job;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  private static final String BUNDLE_NAME = "jetbrains.teamcity.coverage.internal.job.messages";//$NON-NLS-1$

  private Messages() {
  }

  public static String CoverageDataLocator_looking_for_last_build_job_name;

  public static String LoadCoverageDataJob_name;

  public static String UpdateAvailableLocationsJob_name;

  public static String UpdateAvailableLocationsJob_task_name;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
}
