package expressions;

import java.util.Collection;

/**
 * A function call in the AST: a name followed by its arguments in parentheses.
 */
public class CallNode extends ASTNode {
    
    private final ASTNode name;
    
    
    /**
     * Creates a new call whose arguments are not known yet ({@link #getChildren()} returns <code>null</code> until
     * they are set).
     * 
     * @param name   the leaf holding the name of the function.
     */
    public CallNode(ASTNode name) {
        this.name = name;
    }
    
    
    /**
     * Sets the arguments of the call.
     * 
     * @param args   the arguments in order.
     */
    public void setChildren(Collection<ASTNode> args) {
        // toArray on a zero-length array gives a new array, so later changes to args do not change
        // the children.
        this.children = args.toArray(new ASTNode[0]);
    }
    
    
    public String getName() {
        return name.toString();
    }
    
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getName()).append('(');
        // Needs setChildren first, since children stays null until then. Arguments are joined by
        // spaces, not commas, e.g. "max(a b)".
        for (int i = 0; i < children.length; i++) 
            sb.append(i > 0? " ": "").append(children[i]);
        return sb.append(')').toString();
    }
    
}
