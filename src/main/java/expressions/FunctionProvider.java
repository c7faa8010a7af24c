package expressions;

/**
 * Supplies the functions that can be called from expressions, as in <code>name(arg1 arg2)</code>.
 */
public interface FunctionProvider {
    
    /**
     * Calls a function.
     * 
     * @param  name   the name of the function.
     * @param  args   the evaluated arguments.
     * @return the result of the call.
     */
    int call(String name, int[] args);
    
    
    /**
     * Indicates whether a function returns the same value for the same arguments, so that calls to it can be replaced
     * by their result.
     * 
     * @param  name   the name of the function.
     * @return <code>true</code> when the function is constant.
     */
    boolean isConstant(String name);
    
    
    /**
     * Indicates whether a function returns a truth value, which is then shown as <code>true</code> or
     * <code>false</code>.
     * 
     * @param  name   the name of the function.
     * @return <code>true</code> when the function is boolean.
     */
    boolean isBoolean(String name);
    
}
