package expressions;

/**
 * A leaf in the AST: a number or an identifier.
 */
public class Leaf extends ASTNode {
    
    private final Token token;
    
    
    /**
     * Creates a new leaf.
     * 
     * @param token   the number or identifier token.
     */
    public Leaf(Token token) {
        this.token = token;
        // An empty array rather than null, so code that walks the children can loop over a leaf
        // too.
        this.children = new ASTNode[0];
    }
    
    
    public Token getToken() {
        return token;
    }
    
    
    @Override
    public String toString() {
        return token.getToken();
    }
    
}
