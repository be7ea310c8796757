/*
 * Toggle handler for the coverage hide-annotation state; all of its behavior comes from
 * ToggleStateHandler with that id.
 */
package jetbrains.teamcity.coverage.ui.handlers;

import jetbrains.teamcity.ui.handlers.ToggleStateHandler;

public class HideAnnotationInEditorHandler extends ToggleStateHandler {

  public HideAnnotationInEditorHandler() {
    super("jetbrains.teamcity.coverage.ui.states.hideAnnotation");
  }

}
