package expressions;

/**
 * Thrown when an expression uses a variable that its variable provider does not know.
 */
public class UnknownVariableException extends Exception {
    
    /**
     * Creates a new exception for the specified variable.
     * 
     * @param name   the name of the unknown variable.
     */
    public UnknownVariableException(String name) {
        // Unknown location names from readLocation are reported with the same message.
        super("Unknown variable: "+name);
    }
    
}
