package expressions;

/**
 * The binary operators of the expression language.
 */
public enum BinaryOperator {
    
    /**
     * Declaration order matters, because isBoolean treats EQUALS1 and everything after it as
     * comparison or logical. New arithmetic operators belong before EQUALS1. Texts must differ,
     * because BinaryOperatorNode looks operators up by text.
     */
    READ_LOCATION("@@"), MAP_BANK(":"), SHIFT_LEFT("<<"), SHIFT_RIGHT(">>"), PRODUCT("*"), HIGH_PRODUCT("**"),
    DIVISION("/"), MODULUS1("%"), MODULUS2("#"), ADDITION("+"), SUBTRACTION("-"), BINARY_AND("&"), BINARY_XOR1("^"),
    BINARY_XOR2("~"), BINARY_OR("|"), EQUALS1("="), EQUALS2("=="), NOT_EQUALS("!="), NOT_EQUALS2("<>"), 
    LESS_THAN("<"), GREATER_THAN(">"), LESS_OR_EQUAL("<="), GREATER_OR_EQUAL(">="), LOGICAL_AND("&&"), 
    LOGICAL_OR("||"), LOGICAL_XOR("^^");
    
    
    /** the operator as written in expressions. */
    private final String text;
    
    
    private BinaryOperator(String text) {
        this.text = text;
    }
    
    
    /**
     * Indicates whether the operator gives a truth value (comparisons and logical operators).
     * 
     * @return <code>true</code> when the result is 1 or 0 for true or false.
     */
    public boolean isBoolean() {
        // the comparisons and logical operators are the last ones declared:
        return compareTo(EQUALS1) >= 0;
    }
    
    
    /**
     * Returns the operator as written in expressions, for example <code>"&lt;&lt;"</code>.
     * 
     * @return the operator text.
     */
    @Override
    public String toString() {
        return text;
    }
    
}
