// Stand-in for the build server client: turns a Source into a Target.
package jetbrains.buildServer.util;

public interface Converter<Target, Source> {
  Target createFrom(Source source);
}
