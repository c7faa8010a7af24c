/*
 * Starts the test case stored in a file and returns its runner.
 */
package testing;

import java.io.File;
import java.io.IOException;

public interface TestCaseExecutor {
	public TestCaseRunner executeTestCase(File testCaseFile) throws IOException;
}
