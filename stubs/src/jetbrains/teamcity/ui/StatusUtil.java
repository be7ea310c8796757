// Stand-in for the core plug-in's status images: one image for every build configuration.
package jetbrains.teamcity.ui;

import jetbrains.buildServer.BuildType;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public final class StatusUtil {
  private StatusUtil() {
  }

  public static Image getImage(final BuildType buildType) {
    return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
  }
}
