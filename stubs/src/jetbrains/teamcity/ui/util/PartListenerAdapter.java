// Stand-in for the core plug-in: a part listener that ignores every event it does not override.
package jetbrains.teamcity.ui.util;

import org.eclipse.ui.IPartListener2;

public class PartListenerAdapter implements IPartListener2 {
}
