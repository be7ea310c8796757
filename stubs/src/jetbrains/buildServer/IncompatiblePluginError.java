// Stand-in for the build server client: the server does not speak this client's protocol.
package jetbrains.buildServer;

public class IncompatiblePluginError extends Error {
  private static final long serialVersionUID = 1L;

  public IncompatiblePluginError(final String message) {
    super(message);
  }
}
