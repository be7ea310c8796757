/*
 * Holds the localized strings of the coverage connect action. Eclipse NLS fills each public static
 * field from the same-named key in this package's messages bundle when the class loads.
 * ConnectCoverageAction_no_coverage_data_description is used as a format string that takes the
 * checked build count.
 */
package jetbrains.teamcity.coverage.ui.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "jetbrains.teamcity.coverage.ui.actions.messages"; //$NON-NLS-1$
  public static String ConnectCoverageAction_coverage_source_selection_dialog_prompt;
  public static String ConnectCoverageAction_coverage_source_selection_dialog_title;
  public static String ConnectCoverageAction_dialogs_title;
  public static String ConnectCoverageAction_no_choice;
  public static String ConnectCoverageAction_no_coverage_data_description;
  public static String ConnectCoverageAction_no_coverage_data_message;
  public static String ConnectCoverageAction_open_view_prompt;
  public static String ConnectCoverageAction_show_name;
  public static String ConnectCoverageAction_yes_choice;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Not meant to be instantiated; the fields are read statically.
   */
  private Messages() {
  }
}
