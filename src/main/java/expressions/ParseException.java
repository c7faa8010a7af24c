package expressions;

/**
 * Thrown when the text of an expression does not conform to the expression grammar.
 */
public class ParseException extends Exception {
    
    /**
     * Creates a new parse exception.
     * 
     * @param message   the description of the syntax error.
     */
    public ParseException(String message) {
        super(message);
    }
    
    
    /**
     * Creates a new parse exception that adds the text of the expression to the message of another one.
     * 
     * @param cause       the parse exception to extend.
     * @param expression  the text of the expression in which the error was found.
     */
    public ParseException(ParseException cause, CharSequence expression) {
        // Appends the text to the cause's message and keeps the cause, e.g. "Empty part in x
        // Expression: x".
        super(cause.getMessage()+" Expression: "+expression, cause);
    }
    
}
