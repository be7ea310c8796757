// Stand-in for the core plug-in: a listener of the notification dispatcher.
package jetbrains.teamcity.core;

import jetbrains.buildServer.TeamServerSummaryProvider;

import org.jetbrains.annotations.NotNull;

public class TeamCityIDEAdapter {

  /** While any listener is active, the dispatcher hands out summaries. */
  public boolean isActive() {
    return false;
  }

  public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
  }
}
