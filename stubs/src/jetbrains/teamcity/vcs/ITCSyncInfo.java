// Stand-in for the core plug-in: sync state that knows the date of the local revision.
package jetbrains.teamcity.vcs;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ITCSyncInfo {
  Date getRevisionDate(IProgressMonitor monitor);
}
