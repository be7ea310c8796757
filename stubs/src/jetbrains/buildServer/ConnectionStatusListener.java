// Stand-in for the build server client: says how a command's errors are processed.
package jetbrains.buildServer;

public interface ConnectionStatusListener {

  enum ErrorProcessingKind {
    /** Errors are logged, nobody is told. */
    IGNORE
  }
}
