// Stand-in for the IDEA coverage runtime: the coverage of one class, its methods and lines.
package com.intellij.rt.coverage.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClassData {
  private final String myName;
  private final Map<String, List<LineData>> myMethods = new LinkedHashMap<String, List<LineData>>();

  public ClassData(final String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public void addLine(final String method, final LineData line) {
    List<LineData> lines = myMethods.get(method);
    if (lines == null) {
      lines = new ArrayList<LineData>();
      myMethods.put(method, lines);
    }
    lines.add(line);
  }

  /** Lines of every method, by name. */
  public Map<String, List<LineData>> getMethods() {
    return myMethods;
  }

  /** Indexed by line number; lines with no code are null. */
  public Object[] getLines() {
    final Collection<LineData> lines = allLines();
    int max = 0;
    for (final LineData line : lines) {
      max = Math.max(max, line.getLineNumber());
    }
    final Object[] out = new Object[max + 1];
    for (final LineData line : lines) {
      out[line.getLineNumber()] = line;
    }
    return out;
  }

  public Collection<LineData> allLines() {
    final List<LineData> out = new ArrayList<LineData>();
    for (final List<LineData> lines : myMethods.values()) {
      out.addAll(lines);
    }
    return out;
  }
}
