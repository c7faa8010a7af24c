package expressions;

/**
 * A binary operator with its two operands in the AST.
 */
public class BinaryOperatorNode extends ASTNode {
    
    private final BinaryOperator operator;
    
    
    /**
     * Creates a new binary operator node.
     * 
     * @param  operator   the operator text, for example <code>"+"</code>.
     * @param  left       the first operand.
     * @param  right      the second operand.
     * @throws IllegalArgumentException when the text is no binary operator.
     */
    public BinaryOperatorNode(String operator, ASTNode left, ASTNode right) {
        BinaryOperator op = null;
        // There is no break, so if two operators shared a text, the later-declared one would win.
        for (BinaryOperator o: BinaryOperator.values())
            if (o.toString().equals(operator)) op = o;
        // A null text also matches nothing and ends up here.
        if (op == null) throw new IllegalArgumentException("Unknown binary operator: "+operator);
        this.operator = op;
        // The left operand is always child 0 and the right one child 1.
        this.children = new ASTNode[] {left, right};
    }
    
    
    public BinaryOperator getOperator() {
        return operator;
    }
    
    
    @Override
    public String toString() {
        // The location of a read is a name, which must stay directly in front of the operator.
        if (operator == BinaryOperator.READ_LOCATION) return children[0]+"@@("+children[1]+")";
        // Full parentheses make the grouping explicit without relying on precedence.
        return "("+children[0]+" "+operator+" "+children[1]+")";
    }
    
}
