// Stand-in for the core plug-in's shared images: images under this bundle's icons/ folder.
package jetbrains.teamcity;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public final class SharedImages {
  private SharedImages() {
  }

  public static ImageDescriptor getImageDescriptorByPath(final String path) {
    return AbstractUIPlugin.imageDescriptorFromPlugin(Activator.PLUGIN_ID, path);
  }
}
