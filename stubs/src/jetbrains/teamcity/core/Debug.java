// Stand-in for the core plug-in's debug log. Throwables go to the core's log as errors; other
// messages only while the core plug-in is debugging (-debug with jetbrains.teamcity/debug=true).
package jetbrains.teamcity.core;

import jetbrains.teamcity.Activator;

import org.eclipse.core.runtime.IStatus;

public final class Debug {
  public static final String DEBUG_PLATFORM = "platform"; //$NON-NLS-1$
  public static final String DEBUG_COVERAGE = "coverage"; //$NON-NLS-1$
  public static final String PERFORMANCE_COVERAGE = "performance.coverage"; //$NON-NLS-1$

  private static final Debug ourInstance = new Debug();

  public class TimestampMarker {
    private final String myKey;
    private final String myName;
    private final long myStart = System.currentTimeMillis();

    TimestampMarker(final String key, final String name) {
      myKey = key;
      myName = name;
    }

    public void report(final String result) {
      log(myKey, String.format("%s: %s in %d ms", myName, result, System.currentTimeMillis() - myStart)); //$NON-NLS-1$
    }
  }

  public static Debug getInstance() {
    return ourInstance;
  }

  public TimestampMarker createMarker(final String key, final String name) {
    return new TimestampMarker(key, name);
  }

  public void log(final String key, final Object message) {
    final Activator activator = Activator.getDefault();
    if (activator == null) {
      return;
    }
    if (message instanceof Throwable) {
      activator.getLog().log(Util.createStatus((Throwable) message));
    } else if (activator.isDebugging()) {
      activator.getLog().log(Util.createStatus(IStatus.INFO, String.format("[%s] %s", key, message))); //$NON-NLS-1$
    }
  }
}
