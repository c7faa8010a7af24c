/*
 * Contract for evaluating one assertion string to true or false; may throw.
 */
package testing;

public interface AssertionChecker {
	public boolean checkAssertion(String assertion) throws Exception;
}
