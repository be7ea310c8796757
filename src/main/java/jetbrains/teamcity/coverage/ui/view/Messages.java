/*
 * Holds the localized strings for the coverage view. Eclipse NLS loads them from the bundle named
 * in BUNDLE_NAME into the matching public static fields when the class initializes.
 */
package jetbrains.teamcity.coverage.ui.view;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  /**
   * NLS resolves this base name to a properties file and fills each field from the key of the same
   * name.
   */
  private static final String BUNDLE_NAME = "jetbrains.teamcity.coverage.ui.view.messages"; //$NON-NLS-1$

  public static String CoverageView_blocks_column_name;
  public static String CoverageView_classes_column_name;
  public static String CoverageView_configure_hyperlink_name;
  public static String CoverageView_element_column_name;
  public static String CoverageView_lines_column_name;
  public static String CoverageView_loading_stage_message;
  public static String CoverageView_methods_column_name;
  public static String CoverageView_no_data_hide_checked;
  public static String CoverageView_no_data_hide_unchecked;
  public static String CoverageView_no_data_no_configuration_selected_message_pattern;
  public static String CoverageView_open_class_action_name;
  public static String CoverageView_summary_pattern;
  public static String CoverageView_unmatched_pattern;
  public static String CoverageViewLabelProvider_data_presentation_pattern;
  public static String CoverageViewLabelProvider_no_data_mark;
  public static String HideUnmatchedDataAction_name;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * The private constructor keeps the class from being instantiated, so it is used only through
   * its static fields.
   */
  private Messages() {
  }
}
