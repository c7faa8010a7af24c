package replay;

public class ParseException extends Exception {
	
	/**
	 * Stack traces are not recorded, so throwing this is cheap.
	 */
	public ParseException(final String message) {
		super(message);
	}
	
	@Override
	public Throwable fillInStackTrace() {
		// No stack trace is recorded.
		return this;
	}
}
