/*
 * Toggle handler for the coverage filter-by-workspace state; all of its behavior comes from
 * ToggleStateHandler with that id.
 */
package jetbrains.teamcity.coverage.ui.handlers;

import jetbrains.teamcity.ui.handlers.ToggleStateHandler;

public class FilterByWorkspaceHandler extends ToggleStateHandler {

  public FilterByWorkspaceHandler() {
    super("jetbrains.teamcity.coverage.ui.states.filterByWorkspace"); //$NON-NLS-1$
  }

}
