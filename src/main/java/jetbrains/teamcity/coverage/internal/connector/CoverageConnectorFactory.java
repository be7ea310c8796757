/*
 * Discovers coverage connectors contributed to an Eclipse extension point and hands work to them.
 * A single lazily created instance loads the connectors once, in registry order, and keeps that
 * list for its lifetime. getLocation asks each connector in turn for a build's coverage location.
 * getConnector picks the connector that accepts a given location, and getArtifactHints merges
 * every connector's artifact paths. In both lookups the first match in list order wins, and null
 * means no connector matched.
 */
package jetbrains.teamcity.coverage.internal.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.serverProxy.ArtifactProvider;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.coverage.ICoverageDataConnector;
import jetbrains.teamcity.coverage.ICoverageDataLocation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class CoverageConnectorFactory {
  private static final String EXTENSION_ID = "jetbrains.teamcity.coverage.connector";
  private static final String EXTENSION_ATTRIBUTE_CLASS_NAME = "class";
  private static CoverageConnectorFactory ourInstance;

  /**
   * Synchronized so that concurrent first calls cannot create two instances, each of which would
   * load the extensions again.
   */
  public static synchronized CoverageConnectorFactory getInstance() {
    if (ourInstance == null) {
      ourInstance = new CoverageConnectorFactory();
    }
    return ourInstance;
  }

  private final ArrayList<ICoverageDataConnector> myConnectors = new ArrayList<ICoverageDataConnector>();

  private CoverageConnectorFactory() {
    myConnectors.addAll(loadConnectors());
  }

  /**
   * Stops at the first connector that returns a non-null location; an exception from a connector
   * propagates unwrapped, and the remaining connectors are not asked.
   */
  public ICoverageDataLocation getLocation(ArtifactProvider provider, Build build, IProgressMonitor monitor) throws CoreException {
    for (ICoverageDataConnector connector : myConnectors) {
      ICoverageDataLocation location = connector.getLocation(provider, build, monitor);
      if (location != null) return location;
    }
    return null;
  }

  /**
   * Any exception thrown while asking connectors, checked or unchecked, reaches the caller wrapped
   * in a CoreException.
   */
  public ICoverageDataConnector getConnector(ICoverageDataLocation location, IProgressMonitor pm) throws CoreException {
    try {
      for (ICoverageDataConnector connector : myConnectors) {
        if (connector.accept(location)) {
          return connector;
        }
      }
    } catch (Exception e) {
      throw new CoreException(Util.createStatus(e));
    }
    return null;
  }

  private Collection<ICoverageDataConnector> loadConnectors() {
    final ArrayList<ICoverageDataConnector> out = new ArrayList<ICoverageDataConnector>();
    final IExtensionRegistry registry = Platform.getExtensionRegistry();
    final IConfigurationElement[] extensions = registry.getConfigurationElementsFor(EXTENSION_ID);
    if (extensions == null) {
      return out;
    }
    // An element whose class fails to instantiate is logged and skipped, and an object that is not
    // a connector is dropped without a log, so one bad contribution does not stop the others from
    // loading.
    for (IConfigurationElement ext : extensions) {
      try {
        Object obj = ext.createExecutableExtension(EXTENSION_ATTRIBUTE_CLASS_NAME);
        if (obj instanceof ICoverageDataConnector) {
          Debug.getInstance().log(Debug.DEBUG_PLATFORM, String.format("EXT %s: class \"%s\" loaded", EXTENSION_ID, obj.getClass().getName()));
          out.add((ICoverageDataConnector)obj);
        }
      } catch (Throwable e) {
        Debug.getInstance().log(Debug.DEBUG_PLATFORM, String.format("Could not load Connector \"%s\"", ext.getAttribute(EXTENSION_ATTRIBUTE_CLASS_NAME)));
      }
    }
    return out;
  }

  public Set<String> getArtifactHints() {
    HashSet<String> out = new HashSet<String>();
    for (ICoverageDataConnector connector : myConnectors) {
      // The set keeps one copy of any path that several connectors share.
      out.addAll(Arrays.asList(connector.getArtifactHints()));
    }
    return out;
  }
}
