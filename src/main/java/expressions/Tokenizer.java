package expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the text of an expression into tokens. The kinds of tokens are given as regular expressions, so that
 * each dialect of the expression language has its own tokenizer.
 */
public class Tokenizer {
    
    /** the order in which the kinds of tokens are tried where an operand is expected, and after an operand. */
    private static final int[] BEFORE_OPERAND = {Token.NUMBER, Token.IDENTIFIER, Token.OPERATOR, Token.BRACKET},
                               AFTER_OPERAND  = {Token.OPERATOR, Token.BRACKET, Token.NUMBER, Token.IDENTIFIER};
    
    /** the patterns by token type. */
    private final Pattern[] patterns;
    
    
    /**
     * Creates a new tokenizer.
     * 
     * @param numberRegex       the numbers: <code>$</code> or <code>0x</code> hexadecimal, <code>%</code> binary
     *                          (<code>_</code> separates digits), <code>#</code> decimal, <code>'c'</code> characters,
     *                          and digits in the base passed to {@link #tokenize(CharSequence, int)}.
     * @param operatorRegex     the operators.
     * @param identifierRegex   the identifiers.
     * @param bracketRegex      the brackets.
     */
    public Tokenizer(String numberRegex, String operatorRegex, String identifierRegex, String bracketRegex) {
        // Indexed by the token type codes, so each pattern sits at its type's code.
        patterns = new Pattern[4];
        patterns[Token.NUMBER] = Pattern.compile(numberRegex);
        patterns[Token.OPERATOR] = Pattern.compile(operatorRegex);
        patterns[Token.IDENTIFIER] = Pattern.compile(identifierRegex);
        patterns[Token.BRACKET] = Pattern.compile(bracketRegex);
    }
    
    
    /**
     * Splits a text into tokens. White space separates tokens. Where an operand is expected, the longest match is
     * taken, so that <code>%10</code> is a number and <code>:label</code> an identifier; after an operand, an operator
     * is taken first, so that <code>a%10</code> is a modulus.
     * 
     * @param  text    the text of the expression.
     * @param  base    the base of numbers without prefix.
     * @return the tokens.
     * @throws ParseException when the text holds a character that starts no token, or an invalid number.
     */
    public Token[] tokenize(CharSequence text, int base) throws ParseException {
        List<Token> tokens = new ArrayList<>();
        // One matcher per pattern, reused at each position by resetting its region.
        Matcher[] matchers = new Matcher[patterns.length];
        for (int i = 0; i < patterns.length; i++) matchers[i] = patterns[i].matcher(text);
        
        boolean afterOperand = false;
        int pos = 0;
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) {
                pos++;
                continue;
            }
            
            // End starts at pos, so a zero-length match never counts as a token.
            int type = -1, end = pos;
            for (int t: afterOperand? AFTER_OPERAND: BEFORE_OPERAND) {
                Matcher m = matchers[t].region(pos, text.length());
                // Only a strictly longer match replaces the current one, so on equal length the
                // type listed earlier wins.
                if (m.lookingAt() && m.end() > end) {
                    type = t;
                    end = m.end();
                    // After an operand the first match wins, not the longest: in "a%10" the "%"
                    // operator is taken, not the number "%10".
                    if (afterOperand) break;
                }
            }
            // The position in the message is 1-based.
            if (type < 0) 
                throw new ParseException("Unexpected character '"+text.charAt(pos)+"' at position "+(pos + 1)+".");
            
            String s = text.subSequence(pos, end).toString();
            tokens.add(new Token(type, s, type == Token.NUMBER? parseNumber(s, base): 0));
            // After ")" or "]" an operand has ended. After "(", "[" or an operator, an operand is
            // expected.
            afterOperand = type == Token.NUMBER || type == Token.IDENTIFIER || ")".equals(s) || "]".equals(s);
            pos = end;
        }
        return tokens.toArray(new Token[0]);
    }
    
    
    /**
     * Reads the value of a number token.
     * 
     * @param  s      the text of the token.
     * @param  base   the base of numbers without prefix.
     * @return the value.
     * @throws ParseException when the number is invalid.
     */
    private static long parseNumber(String s, int base) throws ParseException {
        try {
            // "$1F" and "0x1F" both give 31.
            if (s.startsWith("$")) return Long.parseLong(s.substring(1), 16);
            if (s.startsWith("0x") || s.startsWith("0X")) return Long.parseLong(s.substring(2), 16);
            // Underscores are dropped first: "%1010_0101" gives 165.
            if (s.startsWith("%")) return Long.parseLong(s.substring(1).replace("_", ""), 2);
            // A "#" number is always decimal, whatever the base: "#10" gives 10.
            if (s.startsWith("#")) return Long.parseLong(s.substring(1));
            if (s.startsWith("'")) {
                // a character, possibly escaped with a backslash:
                if (s.charAt(1) != '\\') return s.charAt(1);
                switch (s.charAt(2)) {
                    case 'n': return '\n';
                    case 'r': return '\r';
                    case 't': return '\t';
                    case '0': return 0;
                    // Any other escaped character stands for itself, e.g. '\\' gives the
                    // backslash.
                    default:  return s.charAt(2);
                }
            }
            // Unprefixed digits use the given base: with base 16, "FF" gives 255.
            return Long.parseLong(s, base);
        } catch (NumberFormatException e) {
            // Also reached for digits not valid in the base and for values beyond the range of
            // long.
            throw new ParseException("Invalid number: "+s);
        }
    }
    
}
