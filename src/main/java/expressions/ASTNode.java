package expressions;

/**
 * A node in the abstract syntax tree of an expression.
 */
public abstract class ASTNode {
    
    /** the child nodes; <code>null</code> while a call's arguments are not known yet. */
    protected ASTNode[] children;
    
    
    /**
     * Returns the children of this node. The array is the node's own, so that it can be optimized in place.
     * 
     * @return the child nodes.
     */
    public ASTNode[] getChildren() {
        // May be null, so callers must check before iterating.
        return children;
    }
    
}
