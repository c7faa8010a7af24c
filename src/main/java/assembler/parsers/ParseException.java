/*
 * Checked parse error carrying only a message; fillInStackTrace returns itself, so no stack trace
 * is captured.
 */
package assembler.parsers;

public class ParseException extends Exception {

	public ParseException( String message ) {
		super( message );
	}

	@Override
	public Throwable fillInStackTrace( ) {
		return this;
	}

}
