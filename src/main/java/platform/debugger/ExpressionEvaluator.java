/*
 * Contract for turning expression text into an int, with checked exceptions for syntax errors and
 * unknown variables.
 */
package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

public interface ExpressionEvaluator {
    int evaluate(CharSequence text) throws ParseException, UnknownVariableException;
}
