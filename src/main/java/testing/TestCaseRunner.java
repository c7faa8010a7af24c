/*
 * A test run driven once per frame by frameStarted; the getters report its name, outcome and
 * frame.
 */
package testing;

public interface TestCaseRunner {
	public boolean isRunning();
	public String getTestCaseName();
	public int getResult();
	public String getFailedAssertion();
	public Exception getException();
	public int getFrame();
	
	public void frameStarted();
}
