package expressions;

/**
 * A unary operator with its operand in the AST.
 */
public class UnaryOperatorNode extends ASTNode {
    
    private final String text;
    private final UnaryOperator operator;
    
    
    /**
     * Creates a new unary operator node.
     * 
     * @param  operator   the operator text, for example <code>"-"</code>.
     * @param  child      the operand.
     * @throws IllegalArgumentException when the text is no unary operator.
     */
    public UnaryOperatorNode(String operator, ASTNode child) {
        // Switching on a null String throws NullPointerException.
        switch (operator) {
            case "#": this.operator = UnaryOperator.NUMBER_PREFIX; break;
            case "+": this.operator = UnaryOperator.PLUS; break;
            case "-": this.operator = UnaryOperator.MINUS; break;
            case "~": this.operator = UnaryOperator.COMPLEMENT; break;
            case "<": this.operator = UnaryOperator.LOW_BYTE; break;
            case ">": this.operator = UnaryOperator.HIGH_BYTE; break;
            // "&&" is its own operator, not two "&", so it has to arrive as one token.
            case "&&": this.operator = UnaryOperator.BANK_OF; break;
            case "&": this.operator = UnaryOperator.BANK_AT; break;
            case "@": this.operator = UnaryOperator.READ_BYTE; break;
            case "!": this.operator = UnaryOperator.NOT; break;
            default: throw new IllegalArgumentException("Unknown unary operator: "+operator);
        }
        // The text is kept for toString, so "#" and "+" print as written even though both give the
        // value itself.
        this.text = operator;
        // A unary node always has exactly one child.
        this.children = new ASTNode[] {child};
    }
    
    
    public UnaryOperator getOperator() {
        return operator;
    }
    
    
    @Override
    public String toString() {
        // Operators are kept apart from a nested operator, so that "& &x" does not become "&&x".
        if (children[0] instanceof UnaryOperatorNode) return text+"("+children[0]+")";
        // Any other operand follows the operator directly, e.g. "-5".
        return text+children[0];
    }
    
}
