// Stand-in for the build server client's collection utilities.
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionsUtil {
  private CollectionsUtil() {
  }

  public static <T, S> List<T> convertCollection(final Collection<? extends S> source, final Converter<T, S> converter) {
    final List<T> out = new ArrayList<T>(source.size());
    for (final S s : source) {
      out.add(converter.createFrom(s));
    }
    return out;
  }
}
