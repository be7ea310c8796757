/*
 * Holds the localized strings for the coverage UI's dialog columns, decorator patterns and editor
 * hover hints. Each public static String field receives the bundle value whose key matches its
 * name.
 */
package jetbrains.teamcity.coverage.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "jetbrains.teamcity.coverage.ui.messages"; //$NON-NLS-1$

  public static String CoverageSourceDialog_build_column_name;
  public static String CoverageSourceDialog_configuration_column_name;
  public static String CoverageSourceDialog_refresh_action_name;
  public static String CoverageSourceDialog_started_column_name;

  public static String JavaCoverageDecorator_class_decoration_pattern;
  public static String JavaCoverageDecorator_package_decoration_pattern;

  public static String JavaCoverageEditorSupport_full_covered_editor_hint;
  public static String JavaCoverageEditorSupport_no_coverage_editor_hint;
  public static String JavaCoverageEditorSupport_partial_covered_editor_hint;
  
  static {
    // Runs when the class loads, so the fields are filled before any caller reads them.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages () {}
}
