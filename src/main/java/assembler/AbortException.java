package assembler;

/**
 * An exception that is thrown during parsing if any error is encountered and the parser doesn't know how to produce useful output.
 */
public class AbortException extends RuntimeException {
	/**
	 * Creates a new instance of {@link AbortException}.
	 */
	public AbortException() {
		super();
	}

	/**
	 * Creates a new instance of {@link AbortException}.
	 * @param msg message for the exception
	 */
	public AbortException(String msg) {
		super(msg);
	}

	/**
	 * @return this (as there is no reason to fill in the stack trace for this class)
	 */
	@Override
	public Throwable fillInStackTrace() {
		// Skipping stack capture keeps frequent aborts cheap; the exception carries only its
		// message, so traces will show no origin.
		return this;
	}
}
