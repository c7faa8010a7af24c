package expressions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A comma-separated list of strings in double quotes and expressions, as in 
 * <code>"Value changed from ",oldvalue," to ",value</code>. Its value string joins the strings and the value strings
 * of the expressions.
 */
public class ConcatenatedExpression extends Expression {
    
    /** the parts in order: Strings and Expressions. */
    private final Object[] parts;
    
    
    /**
     * Creates a new concatenated expression from its text.
     * 
     * @param  text                 the text of the concatenation.
     * @param  tokenizer            the tokenizer for the expressions in it.
     * @throws ParseException       when a string is not closed, a part is empty, or an expression has a syntax error.
     */
    public ConcatenatedExpression(CharSequence text, Tokenizer tokenizer) throws ParseException {
        // Has no tree of its own; every query below goes over the parts instead.
        super((ASTNode) null);
        List<Object> list = new ArrayList<>();
        int start = 0;
        boolean quoted = false;
        // Runs one step past the end, so the last part is closed as if a comma followed it.
        for (int i = 0; i <= text.length(); i++) {
            // Each quote toggles the quoted state, so commas inside a string do not split. There
            // is no escape for a quote inside a string.
            if (i < text.length() && text.charAt(i) == '"') quoted = !quoted;
            if (i < text.length() && (quoted || text.charAt(i) != ',')) continue;
            // A comma or the end reached while still quoted means the last string was never
            // closed.
            if (quoted) throw new ParseException("Unclosed string in "+text);
            
            String part = text.subSequence(start, i).toString().trim();
            // A leading, trailing or doubled comma, or an empty text, gives an empty part.
            if (part.isEmpty()) throw new ParseException("Empty part in "+text);
            // Only a part whose second quote is its last character is a string. Text such as "a"
            // "b" goes to the expression parser.
            if (part.charAt(0) == '"' && part.indexOf('"', 1) == part.length() - 1)
                list.add(part.substring(1, part.length() - 1));
            else
                list.add(new Expression(part, tokenizer));
            // Skips the comma.
            start = i + 1;
        }
        this.parts = list.toArray();
    }
    
    
    /**
     * Creates a new concatenated expression from its parts.
     * 
     * @param parts   the parts: Strings and Expressions.
     */
    private ConcatenatedExpression(Object[] parts) {
        super((ASTNode) null);
        this.parts = parts;
    }
    
    
    @Override
    public Set<String> getVariableNames() {
        // Union over all expression parts; a name used twice appears once.
        Set<String> vars = new HashSet<>();
        for (Object part: parts)
            if (part instanceof Expression) vars.addAll(((Expression) part).getVariableNames());
        return vars;
    }
    
    
    @Override
    public Set<Expression> getReadLocations(VariableProvider varProvider) throws UnknownVariableException {
        Set<Expression> locations = new HashSet<>();
        for (Object part: parts)
            if (part instanceof Expression) locations.addAll(((Expression) part).getReadLocations(varProvider));
        return locations;
    }
    
    
    /**
     * Joins the strings and the value strings of the expressions.
     * 
     * @return the text.
     */
    @Override
    public String getValueString(VariableProvider varProvider, FunctionProvider funcProvider) {
        StringBuilder sb = new StringBuilder();
        for (Object part: parts)
            sb.append(part instanceof Expression? ((Expression) part).getValueString(varProvider, funcProvider): part);
        return sb.toString();
    }
    
    
    @Override
    public Expression optimize(VariableProvider vprovider, FunctionProvider fprovider, boolean signed) 
                                                                        throws UnknownVariableException {
        // Works on a copy so that this object keeps its parts. Strings are shared as they are.
        Object[] optimized = parts.clone();
        for (int i = 0; i < optimized.length; i++)
            if (optimized[i] instanceof Expression) 
                optimized[i] = ((Expression) optimized[i]).optimize(vprovider, fprovider, signed);
        return new ConcatenatedExpression(optimized);
    }
    
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object part: parts) {
            if (sb.length() > 0) sb.append(',');
            // Strings get their quotes back, so a string without quotes in it reads back to the
            // same part.
            sb.append(part instanceof Expression? part: "\""+part+"\"");
        }
        return sb.toString();
    }
    
}
