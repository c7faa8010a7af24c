package expressions;

/**
 * A token of an expression: a number, an operator, an identifier or a bracket.
 */
public class Token {
    
    /**
     * These codes also index the pattern array in Tokenizer, so they must stay 0 to 3.
     */
    static final int NUMBER = 0, OPERATOR = 1, IDENTIFIER = 2, BRACKET = 3;
    
    private final int type;
    private final String token;
    private final long value;
    
    
    /**
     * Creates a new token; the value of a number token is read from its text as a decimal number.
     * 
     * @param type    0 for a number, 1 for an operator, 2 for an identifier, 3 for a bracket.
     * @param token   the text of the token.
     */
    public Token(int type, String token) {
        // Reads decimal only, so prefixed numbers such as "$FF" throw NumberFormatException here.
        // Tokenizer passes its own value instead. Other tokens get 0.
        this(type, token, type == NUMBER? Long.parseLong(token): 0);
    }
    
    
    /**
     * Creates a new token.
     * 
     * @param type    0 for a number, 1 for an operator, 2 for an identifier, 3 for a bracket.
     * @param token   the text of the token.
     * @param value   the value of a number.
     */
    Token(int type, String token, long value) {
        this.type = type;
        this.token = token;
        this.value = value;
    }
    
    
    public String getToken() {
        return token;
    }
    
    
    public boolean isNumber() {
        return type == NUMBER;
    }
    
    
    public boolean isOperator() {
        return type == OPERATOR;
    }
    
    
    public boolean isIdentifier() {
        return type == IDENTIFIER;
    }
    
    
    /**
     * Returns the value of a number token.
     * 
     * @return the value.
     */
    public long getValue() {
        // 0 for any token that is not a number.
        return value;
    }
    
    
    @Override
    public String toString() {
        return token;
    }
    
}
