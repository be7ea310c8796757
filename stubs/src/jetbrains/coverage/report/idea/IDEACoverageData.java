// Stand-in for the IDEA coverage report library: reads a coverage file (.ic). The stand-in reads a
// plain text format of its own, a statement a line:
//
//   # a comment; blank lines are skipped
//   class a.b.Outer                 a class; nested classes as a.b.Outer$Inner, their outer class
//                                   in the same file
//   method greet(Ljava/lang/String;)V   a method of the last class
//   line 12 FULL                    a line of the last method: its number and status, FULL,
//   line 13 PARTIAL 1/2             PARTIAL or NONE, and optionally its covered/total branches
package jetbrains.coverage.report.idea;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.coverage.report.ClassInfo;
import jetbrains.coverage.report.SourceCodeProvider;

import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineCoverage;
import com.intellij.rt.coverage.data.LineData;

public class IDEACoverageData {
  private final List<ClassInfo> myClasses = new ArrayList<ClassInfo>();

  /** The source code provider serves reports, which the stand-in does not make. */
  public IDEACoverageData(final String path, final SourceCodeProvider sourceCodeProvider) throws IOException {
    final Map<String, IDEACoverageClassInfo> all = new LinkedHashMap<String, IDEACoverageClassInfo>();
    ClassData current = null;
    String method = null;
    int number = 0;
    for (final String raw : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
      number++;
      final String line = raw.trim();
      if (line.length() == 0 || line.startsWith("#")) { //$NON-NLS-1$
        continue;
      }
      final String[] words = line.split("\\s+"); //$NON-NLS-1$
      if (words[0].equals("class") && words.length == 2) { //$NON-NLS-1$
        current = new ClassData(words[1]);
        method = null;
        all.put(words[1], new IDEACoverageClassInfo(current));
      } else if (words[0].equals("method") && words.length == 2 && current != null) { //$NON-NLS-1$
        method = words[1];
      } else if (words[0].equals("line") && (words.length == 3 || words.length == 4) && method != null) { //$NON-NLS-1$
        final int[] branches = words.length == 4 ? branches(words[3], number) : new int[2];
        current.addLine(method, new LineData(parse(words[1], number), status(words[2], number), branches[0], branches[1]));
      } else {
        throw new IOException(String.format("%s:%d: unexpected \"%s\"", path, number, line)); //$NON-NLS-1$
      }
    }
    for (final IDEACoverageClassInfo info : all.values()) {
      final String name = info.getFQName();
      final int dollar = name.indexOf('$');
      if (dollar < 0) {
        myClasses.add(info);
      } else if (all.containsKey(name.substring(0, dollar))) {
        all.get(name.substring(0, dollar)).addInnerClass(info);
      } else {
        throw new IOException(String.format("%s: %s has no outer class", path, name)); //$NON-NLS-1$
      }
    }
  }

  /** The top-level classes. */
  public Collection<ClassInfo> getClasses() {
    return myClasses;
  }

  private static int status(final String word, final int number) throws IOException {
    if (word.equals("FULL")) { //$NON-NLS-1$
      return LineCoverage.FULL;
    } else if (word.equals("PARTIAL")) { //$NON-NLS-1$
      return LineCoverage.PARTIAL;
    } else if (word.equals("NONE")) { //$NON-NLS-1$
      return LineCoverage.NONE;
    }
    throw new IOException(String.format("line %d: unknown status %s", number, word)); //$NON-NLS-1$
  }

  private static int[] branches(final String word, final int number) throws IOException {
    final String[] parts = word.split("/"); //$NON-NLS-1$
    if (parts.length != 2) {
      throw new IOException(String.format("line %d: branches are covered/total, not %s", number, word)); //$NON-NLS-1$
    }
    return new int[] { parse(parts[0], number), parse(parts[1], number) };
  }

  private static int parse(final String word, final int number) throws IOException {
    try {
      return Integer.parseInt(word);
    } catch (final NumberFormatException e) {
      throw new IOException(String.format("line %d: %s is no number", number, word)); //$NON-NLS-1$
    }
  }
}
