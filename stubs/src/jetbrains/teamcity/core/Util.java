// Stand-in for the core plug-in's utilities.
package jetbrains.teamcity.core;

import java.util.Collection;

import jetbrains.teamcity.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class Util {
  private Util() {
  }

  /** The URL without surrounding blanks and trailing slashes; null stays null. */
  public static String normalizeUrl(final String url) {
    if (url == null) {
      return null;
    }
    String out = url.trim();
    while (out.endsWith("/")) { //$NON-NLS-1$
      out = out.substring(0, out.length() - 1);
    }
    return out;
  }

  public static void cancelJobs(final Job[] jobs) {
    if (jobs != null) {
      for (final Job job : jobs) {
        job.cancel();
      }
    }
  }

  public static IStatus createStatus(final Throwable t) {
    return new Status(IStatus.ERROR, Activator.PLUGIN_ID, String.valueOf(t.getMessage()), t);
  }

  public static IStatus createStatus(final int severity, final String message) {
    return new Status(severity, Activator.PLUGIN_ID, message);
  }

  public static IStatus createStatus(final String message, final Collection<? extends Throwable> errors) {
    final MultiStatus status = new MultiStatus(Activator.PLUGIN_ID, IStatus.ERROR, message, null);
    for (final Throwable t : errors) {
      status.add(createStatus(t));
    }
    return status;
  }
}
