// Stand-in for the IDEA coverage report library: gives the source of a class for reports.
package jetbrains.coverage.report;

import java.io.IOException;

public interface SourceCodeProvider {
  String getSourceCode(String classFQName) throws IOException;
}
