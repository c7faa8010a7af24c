/*
 * Signals that ExpressionEvaluator could not evaluate an expression; like ParseException, it
 * captures no stack trace.
 */
package assembler.parsers;

public class UnknownIdentifierException extends Exception {
	
	public UnknownIdentifierException( String message ) {
		super( message );
	}

	@Override
	public Throwable fillInStackTrace( ) {
		return this;
	}

}
