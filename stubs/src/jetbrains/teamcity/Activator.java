// Stand-in for the core plug-in's activator (bundle jetbrains.teamcity): it holds the IDE's view of
// the build server (TeamCitySnapshot4Eclipse), the notification dispatcher and the team provider.
package jetbrains.teamcity;

import jetbrains.teamcity.core.TeamCityIDE;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.vcs.TCProvider;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {
  public static final String PLUGIN_ID = "jetbrains.teamcity"; //$NON-NLS-1$

  private static Activator ourPlugin;

  private final TeamCitySnapshot4Eclipse mySnapshot = new TeamCitySnapshot4Eclipse();
  private final TeamCityIDE myIDE = new TeamCityIDE(mySnapshot);
  private final NotificationDispatcher myDispatcher = new NotificationDispatcher(myIDE, mySnapshot);
  private final TCProvider myProvider = new TCProvider();

  @Override
  public void start(final BundleContext context) throws Exception {
    super.start(context);
    ourPlugin = this;
    myDispatcher.schedule();
  }

  @Override
  public void stop(final BundleContext context) throws Exception {
    myDispatcher.cancel();
    ourPlugin = null;
    super.stop(context);
  }

  public static Activator getDefault() {
    return ourPlugin;
  }

  public TeamCityIDE getIDE() {
    return myIDE;
  }

  public TeamCitySnapshot4Eclipse getSnapshot() {
    return mySnapshot;
  }

  public NotificationDispatcher getNotificationDispatcher() {
    return myDispatcher;
  }

  public TCProvider getProvider() {
    return myProvider;
  }
}
