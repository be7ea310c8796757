/*
 * Serializable holder for coverage UI options: two hide flags plus include and exclude pattern
 * strings. They are exposed through plain getters and setters with no validation, and the pattern
 * strings stay null until they are set.
 */
package jetbrains.teamcity.coverage.ui;

import java.io.Serializable;

public class CoverageUISettings implements Serializable {
  /**
   * A fixed id keeps stored instances readable as long as the field layout stays compatible.
   */
  private static final long serialVersionUID = 1L;
  private boolean myHideUnmatched;
  private boolean myHideAnnotation;
  private String myIncludePatterns;
  private String myExcludePatterns;

  public boolean isHideUnmatched() {
    return myHideUnmatched;
  }

  public void setHideUnmatched(final boolean hide) {
    myHideUnmatched = hide;
  }

  public boolean isHideAnnotation() {
    return myHideAnnotation;
  }

  public void setHideAnnotation(final boolean hide) {
    myHideAnnotation = hide;
  }

  public String getIncludePatterns() {
    return myIncludePatterns;
  }

  public void setIncludePatterns(final String patterns) {
    myIncludePatterns = patterns;
  }

  public String getExcludePatterns() {
    return myExcludePatterns;
  }

  public void setExcludePatterns(final String patterns) {
    myExcludePatterns = patterns;
  }
}
