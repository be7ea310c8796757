// Stand-in for the build server client: a call to the server failed.
package jetbrains.buildServer.xmlrpc;

public class RemoteCallException extends Exception {
  private static final long serialVersionUID = 1L;

  public RemoteCallException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
