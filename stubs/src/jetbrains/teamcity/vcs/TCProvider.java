// Stand-in for the core plug-in's team provider. Its subscriber covers every workspace file: a
// file is in sync, and its revision date is its local time stamp, so a file saved after a build
// started is newer than that build.
package jetbrains.teamcity.vcs;

import java.util.Date;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

public class TCProvider {

  /** There is no remote variant: a file is its own revision. */
  static final IResourceVariantComparator COMPARATOR = new IResourceVariantComparator() {
    public boolean compare(final IResource local, final IResourceVariant remote) {
      return remote == null;
    }

    public boolean compare(final IResourceVariant base, final IResourceVariant remote) {
      return base == remote;
    }

    public boolean isThreeWay() {
      return false;
    }
  };

  static class TCSyncInfo extends SyncInfo implements ITCSyncInfo {
    TCSyncInfo(final IResource local) {
      super(local, null, null, COMPARATOR);
    }

    @Override
    public int getKind() {
      return IN_SYNC;
    }

    public Date getRevisionDate(final IProgressMonitor monitor) {
      return new Date(getLocal().getLocalTimeStamp());
    }
  }

  private final Subscriber mySubscriber = new Subscriber() {
    @Override
    public String getName() {
      return "TeamCity"; //$NON-NLS-1$
    }

    @Override
    public boolean isSupervised(final IResource resource) {
      return resource.getType() == IResource.FILE;
    }

    @Override
    public IResource[] members(final IResource resource) throws TeamException {
      return new IResource[0];
    }

    @Override
    public IResource[] roots() {
      return ResourcesPlugin.getWorkspace().getRoot().getProjects();
    }

    @Override
    public SyncInfo getSyncInfo(final IResource resource) {
      return isSupervised(resource) && resource.exists() ? new TCSyncInfo(resource) : null;
    }

    /** Time stamps are read from the file system, so there is nothing to fetch. */
    @Override
    public void refresh(final IResource[] resources, final int depth, final IProgressMonitor monitor) {
    }

    @Override
    public IResourceVariantComparator getResourceComparator() {
      return COMPARATOR;
    }
  };

  public Subscriber getSubscriber() {
    return mySubscriber;
  }
}
