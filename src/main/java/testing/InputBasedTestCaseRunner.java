/*
 * A test case runner whose run is driven by a recorded input log.
 */
package testing;

import java.io.IOException;

import replay.InputLog;

public interface InputBasedTestCaseRunner extends TestCaseRunner {
	public InputLog getInputLog() throws IOException;
}
