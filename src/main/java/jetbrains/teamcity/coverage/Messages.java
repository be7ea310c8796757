/*
 * Loads localized strings: the static initializer fills each public static String field from the
 * message bundle entry with the same name.
 */
package jetbrains.teamcity.coverage;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  private static final String BUNDLE_NAME = "jetbrains.teamcity.coverage.messages"; //$NON-NLS-1$
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
  }

  public static String CoveragePlugin_check_new_coverage_data_available_job_name;
}
