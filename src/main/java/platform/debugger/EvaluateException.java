/*
 * Unchecked wrapper for evaluation failures that skips capturing a stack trace, which makes it
 * cheap to throw.
 */
package platform.debugger;

public class EvaluateException extends RuntimeException {
    public EvaluateException(Throwable cause) {
        super(cause);
    }

    @Override
    public Throwable fillInStackTrace() {
        /* skips capturing the stack trace */
        return this;
    }
}
