package assembler.parsers;

/**
 * Utility interface to evaluate expressions like (significant identifiers, constants).
 */
public interface ExpressionEvaluator {

	/**
	 * Attempts to evaluate a given term.
	 * @param expression the expression to evaluate.
	 * @return the value resulting from the expression.
	 * @throws UnknownIdentifierException if the evaluation of the expression failed.
	 */
	int evaluate( CharSequence expression ) throws UnknownIdentifierException;

}
