// Stand-in for the build server client: the server summary that listeners are handed.
package jetbrains.buildServer;

public interface TeamServerSummaryProvider {
  boolean isSummaryAvailable();
}
