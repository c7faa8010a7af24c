/*
 * Exception whose message states the constant value an expression always yields.
 */
package platform.debugger;

public class IsConstantException extends Exception {

  public IsConstantException(String value) {
    super("The expression always evaluates to " + value + ".");
  }
}
