/*
 * Holds the localized texts for the coverage connectors, filled from the named resource bundle
 * when the class loads.
 */
package jetbrains.teamcity.coverage.internal.connector;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  private static final String BUNDLE_NAME = "jetbrains.teamcity.coverage.internal.connector.messages";//$NON-NLS-1$

  private Messages() {}

  public static String CoverageConnectorFactory_loading_data_step_name;

  public static String EmmaCoverageConnector_could_not_find_build_error_message;

  public static String EmmaCoverageConnector_parsing_raw_data_step_name;

  public static String IDEACoverageConnector_could_not_find_build_error_message;

  public static String IDEACoverageConnector_check_artifact_subtask_name;

  public static String IDEACoverageConnector_parsing_idea_raw_data_step_name;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
}
