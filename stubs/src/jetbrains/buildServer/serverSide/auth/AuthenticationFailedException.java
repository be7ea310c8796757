// Stand-in for the build server client: the server refused the credentials.
package jetbrains.buildServer.serverSide.auth;

public class AuthenticationFailedException extends Exception {
  private static final long serialVersionUID = 1L;

  public AuthenticationFailedException(final String message) {
    super(message);
  }
}
