package expressions;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * A mathematical/logical expression.
 */
public class Expression {
    
    
    /**
     * Mask used to read a long's low 32 bits as an unsigned value.
     */
    private static final long MAX_UINT = 0xFFFFFFFFL;
    private static final int FALSE = 0, TRUE = 1;
    
    
    /** the root node in the AST of this expression. */
    private final ASTNode root;
    
    
    
    
    /**
     * Creates a  new expression from the specified string, that uses the specified tokenizer for obtaining token from
     * that string.
     * 
     * @param  expression           the expression`s textual/string representation.
     * @param  tokenizer            the tokenizer to use.
     * @throws ParseException       when a syntax error is found in the expression.
     * @throws IllegalArgumentException when expression is either <code>null</code> or empty or tokenizer is 
     *                                 <code>null</code>.
     */
    public Expression(CharSequence expression, Tokenizer tokenizer) throws ParseException {
        this(expression, tokenizer, 10);
    }
    
    
    /**
     * Creates a  new expression from the specified string, that uses the specified tokenizer for obtaining token from
     * that string.
     * 
     * @param  expression           the expression`s textual/string representation.
     * @param  tokenizer            the tokenizer to use.
     * @param  base                 the base (radix) passed to the tokenizer.
     * @throws ParseException       when a syntax error is found in the expression.
     * @throws IllegalArgumentException when expression is either <code>null</code> or empty or tokenizer is 
     *                                 <code>null</code>.
     */
    public Expression(CharSequence expression, Tokenizer tokenizer, int base) throws ParseException {
        if (expression == null || expression.length() == 0)
            throw new IllegalArgumentException("expression must not be null or empty");
        if (tokenizer == null) throw new IllegalArgumentException("tokenizer must not be null");
        
        try {
            final Token[] tokens = tokenizer.tokenize(expression, base);
            this.root = parse(tokens);
        } catch (ParseException pe) {
            // A parse error is rethrown together with the expression text so the message shows
            // where the error came from.
            throw new ParseException(pe, expression);
        }
        
        // parse returns null when the tokens do not form exactly one expression.
        if (this.root == null)
            throw new ParseException("Syntax error in expression "+expression);
    }
    
    
    /**
     * Creates a new expression.
     * 
     * @param  root   the root node in the AST of this expression.
     */
    protected Expression(ASTNode root) {
        this.root = root;
    }
    
    
    
    
    /**
     * Wraps this expression in a memory read operation.
     * 
     * @return a new expression, of which this expression is a child.
     */
    public Expression wrapInRead() {
        // The read is one byte, addressed by the value of this expression.
        return new Expression(new UnaryOperatorNode("@", root));
    }
    
    
    
    /**
     * Combines the 2 expressions into a single expression, using the logical &amp;&amp; operator.
     * 
     * @param  expression1  the first expression; maybe <code>null</code>.
     * @param  expression2  the second expression; maybe <code>null</code>.
     * @return the combined expression, or <code>null</code>.
     */
    public static Expression andExpressions(Expression expression1, Expression expression2) {
        // Either argument may be null; the other is then returned as it is, and null is returned
        // only when both are null.
        if (expression1 == null) return expression2;
        if (expression2 == null) return expression1;
        
        return new Expression(new BinaryOperatorNode("&&", expression1.root, expression2.root));
    }

    
    
    /**
     * Parses the specified token sequence and creates an AST from it according to the expression grammar.
     * 
     * @param  tokens               the token sequence to be parsed.
     * @return the root node of the AST, or <code>null</code> when the input does not conform to the expression
     *         grammar.
     * @throws ParseException       when a syntax error is found in the expression.
     */
    private static ASTNode parse(Token[] tokens) throws ParseException {
        Deque<Boolean> parentheses = new ArrayDeque<>();
        Deque<Token> operators = new ArrayDeque<>();
        Deque<ASTNode> operands = new ArrayDeque<>();
        boolean before_operand = true, before_was_identifier = false;
        
        // transform into RPN:
        for (Token t: tokens) {
            
            // An operator that can be either unary or binary is turned into a unary token when no
            // operand came before it, as with the leading - in "-3".
            if (before_operand && isUnaryOperator(t) && isBinaryOperator(t))
                t = new UnaryOperatorToken(t);
            
            if (t.isNumber() || t.isIdentifier()) { // operand
                operands.push(createNode(t, operands));
                before_operand = false;
                
            } else if (t.isOperator()) {
                // Unary operators are pushed without popping anything, so they bind to the operand
                // that follows and are not applied to earlier operands.
                if (!before_operand || !isUnaryOperator(t))
                    if (!(t instanceof UnaryOperatorToken))
                        while (!operators.isEmpty() && operators.peek().isOperator() && 
                               (isLeftAssociative(t) && getPrecedence(t) <= 
                                                        getPrecedence(operators.peek()) ||
                                isRightAssociative(t) && getPrecedence(t) < 
                                                         getPrecedence(operators.peek())))
                            operands.push(createNode(operators.pop(), operands));
                operators.push(t);
                before_operand = true;
                
            } else if (isOpeningParenthesis(t)) {
                // check if an argument list is starting:
                if (before_was_identifier && !operands.isEmpty() && 
                    operands.peek() instanceof Leaf) {
                    // yes:
                    operands.push(new CallNode(operands.pop()));
                    parentheses.push(true);
                } else
                    parentheses.push(false);
                operators.push(t);
                before_operand = true;
                
            } else if (isClosingParenthesis(t)) {
                while (!operators.isEmpty() && !isOpeningParenthesis(operators.peek()))
                    operands.push(createNode(operators.pop(), operands));
                if (operators.isEmpty()) 
                    throw new ParseException("Mismatched parenthesis encountered.");
                operators.pop();
                // check if an argument list has just ended:
                if (parentheses.pop()) {
                    // yes:
                    Deque<ASTNode> args = new ArrayDeque<>();
                    while (!isOpenCall(operands)) args.push(operands.pop());
                    ((CallNode) operands.peek()).setChildren(args);
                }
                before_operand = false;
                
            } else if ("[".equals(t.getToken())) {
                operators.push(t);
                before_operand = true;
                
            } else if ("]".equals(t.getToken())) {
                // remember whether it is an indirect read:
                boolean indirect = false;
                // Without a pending "[" the "]" closes nothing; with one, every pop below stops at
                // it at the latest, so the operator stack is never read empty.
                if (!isMemoryAccessOpen(operators)) 
                    throw new ParseException("Mismatched memory access encountered.");
                // A caret directly before "]" marks an indirect read; it is removed before the
                // operators inside the brackets are reduced.
                if ("^".equals(operators.peek().getToken())) {
                    operators.pop();
                    indirect = true;
                }
                // remember the type/size of the read:
                StringBuilder modifiers = new StringBuilder();
                // Trailing '?' and '!' tokens set the size of the read: one such token means 2
                // bytes, two mean 4 bytes; a '!' first means big-endian and a '?' first means
                // little-endian.
                while ("?!".indexOf(operators.peek().getToken()) >= 0) 
                    modifiers.append(operators.pop().getToken());
                String type = modifiers.toString();
                if (operators.isEmpty()) 
                    throw new ParseException("Mismatched memory access encountered.");
                while (!operators.isEmpty() && !"[".equals(operators.peek().getToken()) && 
                                               !"^".equals(operators.peek().getToken()))
                    operands.push(createNode(operators.pop(), operands));
                // The reduction stops at either "[" or "^", so a caret left anywhere inside the
                // brackets except directly before "]" is reported as illegal here.
                if (!"[".equals(operators.peek().getToken()))
                    throw new ParseException("Illegal token '"+operators.peek().getToken()+
                                             "' encountered in memory access.");
                operators.pop();
                ASTNode addr = operands.pop();
                // determine size:
                int size = 1;
                boolean littlendian = false;
                if (!type.isEmpty()) {
                    // Example: "??" gives size 4 and little-endian, which selects the "bedword"
                    // read below; "!" gives size 2 and big-endian, which selects "word".
                    size = type.length() * 2;
                    littlendian = type.charAt(0) != '!';
                }
                // create AST node:
                if (size == 1)
                    if (indirect) operands.push(new BinaryOperatorNode("@@", new Leaf(new Token(2, "^")), 
                                                                             addr));
                    else operands.push(new UnaryOperatorNode("@", addr));
                else 
                    operands.push(new BinaryOperatorNode("@@", new Leaf(new Token(2, 
                        ((size==4? (littlendian? "bedword":"dword"): (littlendian? "beword":"word")))+
                        (indirect? ".^": ""))), addr));
                before_operand = false;
            }
            
            // Tracked for every token, so only an identifier directly in front of "(" starts a
            // call.
            before_was_identifier = t.isIdentifier();
        }
        // Operators still pending at the end are reduced; an opening parenthesis or bracket left
        // here was never closed.
        while (!operators.isEmpty()) {
            if (isParenthesis(operators.peek()))
                throw new ParseException("Mismatched parenthesis encountered.");
            if ("[".equals(operators.peek().getToken()))
                throw new ParseException("Mismatched memory access encountered.");
            if (operators.peek().isOperator())
                operands.push(createNode(operators.pop(), operands));
        }
        
        // for the AST to be correct, there must remain exactly 1 operand on the stack:
        if (operands.isEmpty()) return null;
        ASTNode rootnode = operands.pop();
        // More than one operand left, as for "1 2", means the tokens were not one expression, and
        // null is returned instead of an exception.
        if (!operands.isEmpty()) return null;
        
        // return root node of AST:
        return rootnode;
    }
    
    
    /**
     * Determines the names of the variables in the expression. Duplicates are removed
     * 
     * @return the names of the variables in the expression.
     */
    public Set<String> getVariableNames() {
        Set<String> vars = new HashSet<>();
        collectVariableNames(root, vars);
        return vars;
    }
    
    
    /**
     * Collects the names of all the variables in an AST to a specified collection.<br>
     * Recursive method.
     * 
     * @param  node        the top node of the sub-tree to examine.
     * @param  collection  the collection to collect the names into; may <em>not</em> be <code>null</code>.
     * @throws IllegalArgumentException when node is <code>null</code>.
     */
    private static void collectVariableNames(ASTNode node, Set<String> collection) {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        
        if (!(node instanceof Leaf)) {
            ASTNode[] children = node.getChildren();
            // The first child of a read-location node names the read type, not a variable.
            boolean readLocation = node instanceof BinaryOperatorNode &&
                    ((BinaryOperatorNode) node).getOperator() == BinaryOperator.READ_LOCATION;
            for (int i = readLocation? 1: 0; i < children.length; i++)
                collectVariableNames(children[i], collection);
            return;
        }
        
        // collect variable name to collection:
        Token token = ((Leaf) node).getToken();
        if (token.isNumber()) return;
        if ("true".equals(token.getToken()) || "false".equals(token.getToken())) return;
        
        collection.add(token.getToken());
    }
    
    
    /**
     * Returns a set of expressions that indicate all the possible locations in memory this 
     * expression could be evaluating (when relative read operations are involved).
     * 
     * @param  varProvider          a provider that supplies values for variables in the expression.
     * @return a set with the expressions of the read locations.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    public Set<Expression> getReadLocations(VariableProvider varProvider) throws UnknownVariableException {
        Set<Expression> locations = new HashSet<>();
        collectReadLocations(root, varProvider, locations);
        return locations;
    }
    
    
    /**
     * Adds all possible read locations in the specified AST to a collection.
     * 
     * @param  node                 the AST to examine.
     * @param  varProvider          any provider that is capable of returning values for local variables
     *                              (according to the currently applicable macro and scope).
     * @param  collection           the collection to add the expressions to.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    private static void collectReadLocations(ASTNode node, VariableProvider varProvider, 
                                             Set<Expression> collection) throws UnknownVariableException {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        
        if (node instanceof Leaf)
            return;
        
        if (node instanceof UnaryOperatorNode) {
            
            // Only a one-byte read adds its address sub-expression as a location; wider "@@" reads
            // are only searched for nested reads.
            if (((UnaryOperatorNode) node).getOperator() == UnaryOperator.READ_BYTE) {
                Expression location = new Expression(node.getChildren()[0]);
                collection.add(location);
            }
            for (ASTNode child: node.getChildren())
                collectReadLocations(child, varProvider, collection);
            
        } else {
            for (ASTNode child: node.getChildren())
                collectReadLocations(child, varProvider, collection);
        }
    }
    
    
    
    /**
     * Evaluates the expression and returns a hex-string representation of the result.
     * 
     * @return a text-representation of the expression`s value.
     * @see #getValue(VariableProvider, FunctionProvider)
     */
    public String getValueString(VariableProvider varProvider, FunctionProvider funcProvider) {
        try {
            int value = getValue(varProvider, funcProvider);
            // Non-boolean results are shown as hexadecimal with a "$" prefix; for example 255
            // gives "$FF".
            if (!isBoolean(funcProvider)) return String.format("$%X", value);
            return value == 0? "false": "true";
        } catch (Exception ex) {
            // Any failure during evaluation is shown as its message instead of being thrown.
            return ex.getMessage();
        }
    }
    
    
    /**
     * Evaluates the expression using signed evaluation and returns the lower 32 bits of the result.<br>
     * The full result can be obtained through {@link #getValue(VariableProvider, FunctionProvider, boolean)}.
     * 
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @return the calculated value of the expression.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    public int getValue(VariableProvider varProvider, FunctionProvider funcProvider) throws UnknownVariableException {
        // Narrowing to int keeps the low 32 bits of the signed 64-bit result.
        return (int) getValue(varProvider, funcProvider, true);
    }
    
    
    /**
     * Evaluates the expression and returns the result, using the specified variable provider and specified signed/unsigned
     * evaluation.
     * 
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @return the calculated value of the expression.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    public long getValue(VariableProvider varProvider, FunctionProvider funcProvider, boolean signed) 
                                                                          throws UnknownVariableException {
        return getValue(root, varProvider, funcProvider, signed);
    }
    
    
    /**
     * Evaluates the expression and returns whether it is considered to be "true" (i.e., different from 0, using signed
     * evaluation).
     * 
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @return <code>true</code> when the expression`s result is non-zero.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    public boolean isTrue(VariableProvider varProvider, FunctionProvider funcProvider) 
                                                        throws UnknownVariableException {
        return isTrue(varProvider, funcProvider, true);
    }
    
    
    
    /**
     * Evaluates the expression and returns whether it is considered to be "true" (i.e., different from 0).
     * 
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @param  signed                whether to evaluate an unsigned or signed method.
     * @return <code>true</code> when the expression`s result is non-zero.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    public boolean isTrue(VariableProvider varProvider, FunctionProvider funcProvider, boolean signed) 
                                                                          throws UnknownVariableException {
        return getValue(varProvider, funcProvider, signed) != 0;
    }
    
    
    /**
     * Calculates the value of a (part of) an AST.
     * 
     * @param  node                  the AST (or sub-tree of it) to evaluate.
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @return the calculated value.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    private static long getValue(ASTNode node, VariableProvider varProvider, FunctionProvider funcProvider, 
                                                                             boolean signed) 
                                                                  throws UnknownVariableException {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        
        if (node instanceof Leaf)
            return evaluate((Leaf) node, varProvider, signed);
        
        if (node instanceof BinaryOperatorNode)
            return evaluate((BinaryOperatorNode) node, varProvider, funcProvider, signed);
        
        if (node instanceof UnaryOperatorNode)
            return evaluate((UnaryOperatorNode) node, varProvider, funcProvider, signed);
        
        if (node instanceof CallNode)
            return evaluate((CallNode) node, varProvider, funcProvider, signed);
        
        throw new IllegalArgumentException("Unknown node type");
    }
    
    
    /**
     * Evaluates a leaf node.
     * 
     * @param  node                  the leaf node, which may be a numerical value, a boolean value or a variable name.
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @param  signed                whether to evaluate an unsigned or signed method.
     * @return the value.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    private static long evaluate(Leaf node, VariableProvider varProvider, boolean signed) 
                                                         throws UnknownVariableException {
        Token t = node.getToken();
        // Leaves hold a number, the literals true or false, or a variable name; only variable
        // names reach the provider.
        if (t.isNumber()) return t.getValue();
        if ("true".equals(t.getToken())) return 1;
        if ("false".equals(t.getToken())) return 0;
        // Without a provider any variable is reported as unknown, so such an expression may hold
        // only numbers and true or false.
        if (varProvider == null) throw new UnknownVariableException(t.getToken());
        return varProvider.getValue(t.getToken(), signed);
    }
    
    
    /**
     * Evaluates an AST (or sub-tree of it) that is rooted in a binary operator node.
     * 
     * @param  node                  the tree to evaluate.
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @param  signed                whether to evaluate an unsigned or signed method.
     * @return the value.
     * @throws IllegalArgumentException when the tree contains an unknown binary operator.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    private static long evaluate(BinaryOperatorNode node, VariableProvider varProvider, FunctionProvider funcProvider,
                                                                                       boolean signed) 
                                                                            throws UnknownVariableException {
        Deque<ASTNode> todo = new ArrayDeque<>();
        // The value stack grows by 10 slots whenever it is full, so its starting size only limits
        // memory, not the depth of the tree.
        long[] stack = new long[10];
        int stack_size = 0;
        ASTNode just_done = null;
        
        todo.push(node);
        
        while (!todo.isEmpty()) {
            ASTNode curNode = todo.peek();
            if (curNode instanceof BinaryOperatorNode) {
                BinaryOperator operator = ((BinaryOperatorNode) curNode).getOperator();
                
                // A read-location node is evaluated as a whole when first visited: its left child
                // is used only by name and is not pushed as a value.
                if (operator == BinaryOperator.READ_LOCATION) {
                    // special rule: read-location must be evaluated upon visiting:
                    if (stack_size >= stack.length) stack = Arrays.copyOf(stack, stack.length + 10); 
                    stack[stack_size++] = varProvider.readLocation(
                                               curNode.getChildren()[0].toString(), 
                                               (int)
                                               getValue(curNode.getChildren()[1], varProvider, funcProvider, signed), 
                                               signed
                                          );
                    just_done = curNode;
                    todo.pop();
                    
                } else if (just_done == null && curNode instanceof BinaryOperatorNode) {
                    // visit first child:
                    todo.push(curNode.getChildren()[0]);
                   
                } else if (curNode instanceof BinaryOperatorNode && 
                           just_done == curNode.getChildren()[0]) {
                    // check short-cut rule for logical || and logical && operators:
                    if ((operator == BinaryOperator.LOGICAL_AND && stack[stack_size - 1] == FALSE) ||
                        (operator == BinaryOperator.LOGICAL_OR  && stack[stack_size - 1] != FALSE)) {
                        // no need to visit second child; short-cut:
                        todo.pop();
                        just_done = curNode;
                        // The short-cut result is normalised to 1 or 0 so that it matches what the
                        // full LOGICAL_AND or LOGICAL_OR cases would push.
                        stack[stack_size - 1] = stack[stack_size - 1] != FALSE? TRUE: FALSE;
                    } else {
                        // visit second child:
                        todo.push(curNode.getChildren()[1]);
                        just_done = null;
                    }
                    
                } else {
                    // each binary operator pops 2 arguments off the stack and pushes the result back:
                    final long b, a;
                    if (signed) {
                        // In signed mode both operands are narrowed to int and sign-extended back
                        // to long, so intermediate results that exceeded 32 bits are truncated
                        // before each operator is applied.
                        b = (int) stack[--stack_size];
                        a = (int) stack[--stack_size];
                    } else {
                        // In unsigned mode both operands are masked to their low 32 bits, so a
                        // stored -1 becomes 0xFFFFFFFF (4294967295) and compares greater than any
                        // small positive value.
                        b = stack[--stack_size] & MAX_UINT;
                        a = stack[--stack_size] & MAX_UINT;
                    }
                    long result = FALSE;
                    
                    switch (operator) {
                        
                        case PRODUCT:
                            result = a * b; break;
                        
                        case HIGH_PRODUCT:
                            // Keeps bits 32 and up of the 64-bit product; for example 0x10000 *
                            // 0x10000 = 0x100000000 gives 1.
                            result = (a * b) >>> 32; break;
                        
                        case DIVISION:
                            // Division by zero yields 0 instead of throwing, so evaluation of a
                            // whole expression never fails on a zero divisor.
                            result = b != 0 ? a / b : 0; break;
                            
                        case MODULUS1:
                        case MODULUS2:
                            // Modulus by zero yields the dividend unchanged; for example 7 % 0
                            // gives 7.
                            result = b != 0 ? a % b : a; break;
                        
                        case ADDITION:
                            result = a + b; break;
                        
                        case SUBTRACTION:
                            result = a - b; break;
                        
                        case SHIFT_LEFT:
                            // Shift counts outside 0..31 produce 0, so a left shift never wraps
                            // around the way Java's masked shift count would.
                            result = b < 0 || b >= 32 ? 0 : a << (b < 0 || b >= 32 ? 32: b); break;
                        
                        case SHIFT_RIGHT:
                            // An out-of-range right shift gives -1 for a negative signed value and
                            // 0 otherwise, the same result as shifting by 32 or more one bit at a
                            // time.
                            result = b < 0 || b >= 32 ? (signed && a < 0 ? -1 : 0) : a >> b; break;
                        
                        case LESS_THAN:
                            result = a < b ? TRUE: FALSE; break;
                        
                        case GREATER_THAN:
                            result = a > b ? TRUE: FALSE; break;
                            
                        case LESS_OR_EQUAL:
                            result = a <= b ? TRUE: FALSE; break;
                            
                        case GREATER_OR_EQUAL:
                            result = a >= b ? TRUE: FALSE; break;
                        
                        case EQUALS1:
                        case EQUALS2:
                            result = a == b ? TRUE: FALSE; break;
                            
                        case NOT_EQUALS:
                        case NOT_EQUALS2:
                            result = a != b ? TRUE: FALSE; break;
                        
                        case BINARY_AND:
                            result = a & b; break;
                        
                        case BINARY_XOR1:
                        case BINARY_XOR2:
                            result = a ^ b; break;
                        
                        case BINARY_OR:
                            result = (a | b); break;
                            
                        case LOGICAL_AND:
                            result = (a == FALSE || b == FALSE) ? FALSE: TRUE; break;
                        
                        case LOGICAL_OR:
                            result = (a == FALSE && b == FALSE) ? FALSE: TRUE; break;
                            
                        case LOGICAL_XOR:
                            result = ((a != FALSE) ^ (b != FALSE)) ? TRUE: FALSE; break;
                        
                        case MAP_BANK:
                            result = varProvider.mapBank((int) b, (int) a); break;
                            
                        default:
                            throw new IllegalArgumentException("Unknown binary operator: "+operator);
                    }
                    
                    // push result:
                    if (stack_size >= stack.length) stack = Arrays.copyOf(stack, stack.length + 10); 
                    stack[stack_size++] = result;
                    
                    // we're done with this node:
                    just_done = curNode;
                    
                    // pop from todo:
                    todo.pop();
                }
                
            } else {
                // although not a binary operator, still push its result to the stack:
                if (stack_size >= stack.length) stack = Arrays.copyOf(stack, stack.length + 10); 
                stack[stack_size++] = getValue(curNode, varProvider, funcProvider, signed);
                
                // we're done with this node:
                just_done = curNode;
                
                // pop from todo:
                todo.pop();
            }
        }
        
        // final result:
        return stack[stack_size - 1];
    }
    
    
    /**
     * Evaluates an AST (or sub-tree of it) that is rooted in a unary operator node.
     * 
     * @param  node                  the tree to evaluate.
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @param  signed                whether to evaluate an unsigned or signed method.
     * @return the value.
     * @throws IllegalArgumentException when the node holds a unary operator that cannot be evaluated.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    private static long evaluate(UnaryOperatorNode node, VariableProvider varProvider, FunctionProvider funcProvider, 
                                                                                       boolean signed) 
                                                                                    throws UnknownVariableException {
        UnaryOperator operator = node.getOperator();
        switch (operator) {
            
            case NUMBER_PREFIX:
            case PLUS:
                return getValue(node.getChildren()[0], varProvider, funcProvider, signed);
                
            case MINUS:
                return - getValue(node.getChildren()[0], varProvider, funcProvider, signed);
                
            case COMPLEMENT:
                return ~ getValue(node.getChildren()[0], varProvider, funcProvider, signed);
                
            case LOW_BYTE:
                return (getValue(node.getChildren()[0], varProvider, funcProvider, signed)     ) & 0xFFL;
            
            case HIGH_BYTE:
                // Takes bits 8 to 15; for example 0x1234 gives 0x12.
                return (getValue(node.getChildren()[0], varProvider, funcProvider, signed) >> 8) & 0xFFL;
                
            case BANK_OF:
                // Arithmetic shift: negative signed values stay negative.
                return getValue(node.getChildren()[0], varProvider, funcProvider, signed) >> 16;
                
            case BANK_AT:
                return varProvider.getBankAt((int) getValue(node.getChildren()[0], varProvider, funcProvider, signed));
                
            case READ_BYTE:
                return varProvider.readValue((int) getValue(node.getChildren()[0],
                                                            varProvider, funcProvider, signed),
                                             signed, false);
            case NOT:
                return getValue(node.getChildren()[0], varProvider, funcProvider, signed) == FALSE ? TRUE: FALSE;
            
            default:
                throw new IllegalArgumentException("Unknown unary operator: "+operator);
        }
    }
    
    
    /**
     * Evaluates an AST (or sub-tree of it) that is rooted in a call node.
     * 
     * @param  node                  the tree to evaluate.
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @param  signed                whether to evaluate an unsigned or signed method.
     * @return the value.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    private static long evaluate(CallNode node, VariableProvider varProvider, FunctionProvider funcProvider, 
                                                                              boolean signed) 
                                                                            throws UnknownVariableException {
        ASTNode[] callargs = node.getChildren();
        // Arguments are evaluated left to right and narrowed to int before the call.
        int[] args = new int[callargs.length];
        for (int i = 0; i < args.length; i++) 
            args[i] = (int) getValue(callargs[i], varProvider, funcProvider, signed);
        
        return funcProvider.call(node.getName(), args);
    }
    
    
    /**
     * Checks whether this expression appears to be boolean in nature (returns <code>true</code> or <code>false</code>).<br>
     * This method is not recursive, i.e., only examines the root node of the AST of this expression.
     * 
     * @param  provider             used to check whether a function returns a boolean-type of value. 
     * @return <code>true</code> when this expression is likely to be boolean-typed.
     */
    private boolean isBoolean(FunctionProvider provider) {
        // Only the literals true and false count as boolean leaves; a variable is treated as
        // numeric.
        if (root instanceof Leaf) {
            Token t = ((Leaf) root).getToken();
            if (!"true".equals(t.getToken()) && !"false".equals(t.getToken())) return false;
            return true;
        } 
        if (root instanceof BinaryOperatorNode)
            return ((BinaryOperatorNode) root).getOperator().isBoolean();
        if (root instanceof UnaryOperatorNode) {
            if (((UnaryOperatorNode) root).getOperator() == UnaryOperator.NOT) return true;
            return false;
        }
        if (root instanceof CallNode)
            return provider.isBoolean(((CallNode) root).getName());
        throw new IllegalArgumentException("Unknown node type");
    }
    
    
    /**
     * Returns whether this expression is constant, i.e., whether it can be evaluated without any variables at all.
     * 
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @return <code>true</code> when this expression is constant; <code>false</code> otherwise.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    public boolean isConstant(VariableProvider varProvider, FunctionProvider funcProvider) 
                                       throws UnknownVariableException {
        return isConstant(root, varProvider, funcProvider);
    }
    
    
    /**
     * Returns whether the specified AST (or sub-tree of it) is constant, i.e., whether it can be evaluated without any 
     * variables at all.
     *
     * @param  node                  the AST (or sub-tree of it) to examine.
     * @param  varProvider           a provider that supplies values for variables in the expression (may be
     *                               <code>null</code>, which means that such an expression must be purely composed of 
     *                               numerical values).
     * @return <code>true</code> when the specified AST (or sub-tree of it) represents a constant value; 
     *         <code>false</code> otherwise.
     * @throws IllegalArgumentException when node is <code>null</code>
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    private static boolean isConstant(ASTNode node, VariableProvider varProvider, FunctionProvider funcProvider) 
                                              throws UnknownVariableException {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        
        if (node instanceof Leaf) {
            Token token = ((Leaf) node).getToken();
            if (token.isNumber() || "true".equals(token.getToken()) || "false".equals(token.getToken())) return true;
            // A variable is constant only if the provider says so; a null provider is not checked
            // for here.
            return varProvider.isConstant(token.getToken());
        }
        
        if (node instanceof BinaryOperatorNode) {
            BinaryOperator operator = ((BinaryOperatorNode) node).getOperator();
            // not a constant if read location:
            if (operator == BinaryOperator.READ_LOCATION) return false;
            
            // if first child is non-constant then binary expression is non-constant as well:
            if (!isConstant(node.getChildren()[0], varProvider, funcProvider)) return false;
            
            // the following binary operations are constant regardless of the second child for certain values
            // of the first child:
            if (operator == BinaryOperator.LOGICAL_OR) {
                 // With a constant left operand that already decides the result, || and && are
                 // constant whatever the right operand is.
                 if (getValue(node.getChildren()[0], varProvider, funcProvider, true) != FALSE) return true;
            } else if (operator == BinaryOperator.LOGICAL_AND) {
                 if (getValue(node.getChildren()[0], varProvider, funcProvider, true) == FALSE) return true;
            } else if ((operator == BinaryOperator.SHIFT_LEFT || operator == BinaryOperator.SHIFT_RIGHT || 
                        "*/#%&".indexOf(operator.toString().charAt(0)) >= 0) &&
                       getValue(node.getChildren()[0], varProvider, funcProvider, true) == 0)
                 return true;
            
            // if second child is non-constant then binary expression is non-constant as well:
            return isConstant(node.getChildren()[1], varProvider, funcProvider);
        }
        
        if (node instanceof UnaryOperatorNode) {
            UnaryOperatorNode unode = (UnaryOperatorNode) node;
            // not a constant if bank-at expression:
            if (unode.getOperator() == UnaryOperator.BANK_AT) return false;
            
            // if child is non-constant then unary expression is non-constant as well:
            if (!isConstant(unode.getChildren()[0], varProvider, funcProvider)) return false;
            // not constant if read-byte expression from volatile location:
            if (unode.getOperator() == UnaryOperator.READ_BYTE) {
                // A read is constant only when its address is constant and the provider reports
                // the address as constant memory.
                int address = (int) getValue(unode.getChildren()[0], varProvider, funcProvider, true);
                if (!varProvider.isConstantRead(address)) return false;
            }
            
            return true;
        }
        
        if (node instanceof CallNode) {
            for (ASTNode child: node.getChildren())
                if (!isConstant(child, varProvider, funcProvider)) return false;
            
            // A call is constant only if all its arguments are constant and the function itself is
            // reported as constant.
            return funcProvider.isConstant(((CallNode) node).getName());
        }
        
        throw new IllegalArgumentException("Unknown node type");
    }
    
    
    /**
     * Optimizes the expression, i.e., replaces constant sub-expressions by their evaluated values, assuming signed 
     * evaluation.<br>
     * <em>Note: optimizations may cause overflow-differences in expressions that switch from unsigned to signed 
     * calculations</em> (such as from a 16-bit expression to a 32-bit expression), which must be known to the caller.
     * 
     * @param  vprovider             a provider that supplies values for variables in the expression.
     * @param  fprovider             a provider for the functions in the expression.
     * @return a simplified expression.<br>
     *         Note that the method will <em>not</em> return <code>null</code>.
     * @throws IllegalArgumentException when the node is <code>null</code>.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    public Expression optimize(VariableProvider vprovider, FunctionProvider fprovider) throws UnknownVariableException {
        return optimize(vprovider, fprovider, true);
    }
    
    
    /**
     * Optimizes the expression, i.e., replaces constant sub-expressions by their evaluated values.<br>
     * <em>Note: optimizations may cause overflow-differences in expressions that switch from unsigned to signed 
     * calculations</em> (such as from a 16-bit expression to a 32-bit expression), which must be known to the caller.
     * 
     * @param  vprovider             a provider that supplies values for variables in the expression.
     * @param  fprovider             a provider for the functions in the expression.
     * @param  signed                whether evaluations are intended to be performed in signed or unsigned mode.
     * @return a simplified expression.<br>
     *         Note that the method will <em>not</em> return <code>null</code>.
     * @throws IllegalArgumentException when the node is <code>null</code>.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    public Expression optimize(VariableProvider vprovider, FunctionProvider fprovider, boolean signed) 
                                                                        throws UnknownVariableException {
        return new Expression(optimize(root, vprovider, fprovider, signed));
    }
    
    
    /**
     * Optimizes the specified AST, i.e., replaces constant sub-trees by leaves holding their evaluated values.<br>
     * The children of non-constant nodes are replaced in place.
     * 
     * @param  root                  the node whose child(ren) to optimize.
     * @param  varProvider           a provider that supplies values for variables in the expression.
     * @param  funcProvider          a provider for the functions in the expression.
     * @param  signed                whether evaluations are performed in signed or unsigned mode.
     * @return a simplified tree.<br>
     *         Note that the method will <em>not</em> return <code>null</code>.
     * @throws IllegalArgumentException when the node is <code>null</code>.
     * @throws UnknownVariableException when a variable is used in the expression that is unknown 
     *                              to the variable provider.
     */
    private static ASTNode optimize(ASTNode root, VariableProvider varProvider, FunctionProvider funcProvider, 
                                                                                boolean signed) 
                                                                   throws UnknownVariableException {
        if (root == null) throw new IllegalArgumentException("node must not be null.");
        
        // can root be evaluated constant?
        if (isConstant(root, varProvider, funcProvider)) {
            // replace node with its evaluated value:
            long value = getValue(root, varProvider, funcProvider, signed);
            // A constant sub-tree is replaced by a number leaf holding its decimal value.
            return new Leaf(new Token(0, Long.toString(value)));
        }
        
        // non constant values can still be optimized:
        if (root instanceof Leaf) {
            // nothing can be optimized in a single leaf node:
        } else if (root instanceof BinaryOperatorNode) {
            // optimize children (the read-type name of a read-location node is kept as it is):
            if (((BinaryOperatorNode) root).getOperator() != BinaryOperator.READ_LOCATION)
                root.getChildren()[0] = optimize(root.getChildren()[0], varProvider, funcProvider, signed);
            root.getChildren()[1] = optimize(root.getChildren()[1], varProvider, funcProvider, signed);
        } else if (root instanceof UnaryOperatorNode) {
            // optimize child:
            root.getChildren()[0] = optimize(root.getChildren()[0], varProvider, funcProvider, signed);
        } else if (root instanceof CallNode) {
            for (int i = 0; i < root.getChildren().length; i++) {
                // optimize argument:
                root.getChildren()[i] = optimize(root.getChildren()[i], varProvider, funcProvider, signed);
            }
        } else 
            throw new IllegalArgumentException("Unknown node type");
        
        return root;
    }

    
    /**
     * Indicates whether the specified token represents an opening parenthesis.
     * 
     * @param  token   a token.
     * @return <code>true</code> when the token is an opening parenthesis; <code>false</code> otherwise.
     */
    private static boolean isOpeningParenthesis(Token token) {
        return "(".equals(token.getToken());
    }
    
    
    /**
     * Indicates whether the specified token represents a closing parenthesis.
     * 
     * @param  token   a token.
     * @return <code>true</code> when the token is a closing parenthesis; <code>false</code> otherwise.
     */
    private static boolean isClosingParenthesis(Token token) {
        return ")".equals(token.getToken());
    }
    
    
    /**
     * Indicates whether an open call is on the stack.
     * 
     * @param  stack   a stack.
     * @return <code>true</code> when an open call is on the stack.
     */
    private static boolean isOpenCall(Deque<ASTNode> stack) {
        // A CallNode still has null children while its argument list is open, which marks it apart
        // from finished calls on the operand stack.
        return !stack.isEmpty() && stack.peek() instanceof CallNode && 
                                         ((CallNode) stack.peek()).getChildren() == null;
    }
    
    
    /**
     * Indicates whether a memory access is open, that is, whether a "[" is among the pending operators.
     * 
     * @param  operators   the pending operators.
     * @return <code>true</code> when a "[" is pending.
     */
    private static boolean isMemoryAccessOpen(Deque<Token> operators) {
        for (Token operator: operators)
            if ("[".equals(operator.getToken())) return true;
        return false;
    }
    
    
    /**
     * Indicates whether the specified token represents a parenthesis.
     * 
     * @param  token   a token.
     * @return <code>true</code> when the token is either an opening parenthesis or a closing parenthesis; 
     *          <code>false</code> otherwise.
     */
    private static boolean isParenthesis(Token token) {
        if (isOpeningParenthesis(token) || isClosingParenthesis(token)) return true;
        return false;
    }
    
    
    /**
     * Indicates whether the specified token that represents an operator is a left-associative operator.
     * 
     * @param token   an operator token.
     * @return <code>true</code> when the token represents a left-associative operator; <code>false</code> when it 
     *         represents a right-associative operator.
     */
    private static boolean isLeftAssociative(Token token) {
        // only the read-location operator is right-associative:
        return !"@@".equals(token.getToken());
    }
    
    
    /**
     * Indicates whether the specified token that represents an operator is a right-associative operator.
     * 
     * @param token   an operator token.
     * @return <code>true</code> when the token represents a right-associative operator; <code>false</code> when it 
     *         represents a left-associative operator.
     */
    private static boolean isRightAssociative(Token token) {
        // only the read-location operator is right-associative:
        return !isLeftAssociative(token);
    }
    
    
    /**
     * Creates and returns a new node in the AST for the specified token.
     * 
     * @param token       the token to wrap in a node (or combine with other tokens - in which case operands are
     *                    popped off the supplied stack and added to the returned node).
     * @param operands    the operands to substitute for.
     * @return the AST node.
     * @throws ParseException when the token could not bet represented in the AST.
     */
    private static ASTNode createNode(Token token, Deque<ASTNode> operands) throws ParseException {
        // operand?
        if (token.isNumber() || token.isIdentifier()) 
            return new Leaf(token);
        
        // unary operator?
        if (token instanceof UnaryOperatorToken) {
            if (operands.isEmpty()) throw new ParseException("The "+token+" operator needs 1 operand.");
            return new UnaryOperatorNode(token.getToken(), operands.pop());
        }
        
        // binary operator?
        if (isBinaryOperator(token)) {
            if (operands.isEmpty()) throw new ParseException("The "+token+" operator needs 2 operands.");
            ASTNode operand2 = operands.pop(); // this is the second operand
            if (operands.isEmpty()) throw new ParseException("The "+token+" operator needs 2 operands.");
            ASTNode operand1 = operands.pop(); // this is the first operand
            return new BinaryOperatorNode(token.getToken(), operand1, operand2);
        }
        
        // unary operator?
        if (isUnaryOperator(token)) {
            if (operands.isEmpty()) throw new ParseException("The "+token+" operator needs 1 operand.");
            return new UnaryOperatorNode(token.getToken(), operands.pop());
        }
        
        // error:
        throw new ParseException("Illegal token encountered: "+token);
    }
    
    
    /**
     * Indicates whether the token represents a binary operator.
     * 
     * @param  t    an operator token.
     * @return <code>true</code> when the token represents a binary operator.
     */
    private static boolean isBinaryOperator(Token t) {
        if ("&&".equals(t.getToken())) return true;
        // Every token is taken as binary except those that can only be unary; tokens in this
        // string can be either.
        if (!"&#+-~<>".contains(t.getToken()) && isUnaryOperator(t)) return false;
        return true;
    }
    
    
    /**
     * Indicates whether the token represents a unary operator.
     * 
     * @param  t    an operator token.
     * @return <code>true</code> when the token represents a unary operator.
     */
    private static boolean isUnaryOperator(Token t) {
        // might represent a unary-operator:
        if ("&&".equals(t.getToken())) return true;
        // Uses substring matching, so multi-character tokens such as "<>" or "&#" also count as
        // possibly unary.
        return "@!?&#+-~<>".contains(t.getToken());
    }
    
    
    /**
     * Returns the precedence of the specified token. A higher value represents - interestingly - a higher precedence.
     * 
     * @param  t   the token whose precedence to determine.
     * @return an int: the higher the value, the greater the precedence of the token (hence, the less wide its reach).
     */
    private static int getPrecedence(Token t) {
        // All unary operators bind tightest, so in "-a*b" the minus applies to a alone.
        if (t instanceof UnaryOperatorToken || "@!?".contains(t.getToken()))
            return 13;
        
        if (":".equals(t.getToken()))
            return 12;
        
        if ("<<".equals(t.getToken()) || ">>".equals(t.getToken()))
            return 11;
        
        if ("*/#%".contains(t.getToken()) || "**".equals(t.getToken()))
            return 10;
        
        if ("+-".contains(t.getToken()))
            return 9;
        
        if ("&".equals(t.getToken()))
            return 8;
        
        if ("^".equals(t.getToken()) || "~".equals(t.getToken()))
            return 7;
        
        if ("|".equals(t.getToken()))
            return 6;
        
        // The read-location operator binds looser than arithmetic and bitwise operators but
        // tighter than comparisons and logic.
        if ("@@".equals(t.getToken()))
            return 5;
        
        if ("=".equals(t.getToken()) || "==".equals(t.getToken()) ||
            "!=".equals(t.getToken()) || "<>".equals(t.getToken()))
            return 4;
        
        // Checked after the equality group, so "<>" stays at precedence 4 and only "<" and ">" get
        // 3.
        if ("<>".contains(t.getToken()) || "<=".equals(t.getToken()) || ">=".equals(t.getToken()))
            return 3;
        
        if ("&&".equals(t.getToken()))
            return 2;
        
        if ("||".equals(t.getToken()) || "^^".equals(t.getToken()))
            return 1;
        
        throw new IllegalArgumentException("Unknown operator: "+t);
    }
    
    
    /**
     * Returns a string representation of this expression.
     * This representation, while still being considered valid expression syntax, will probably differ from the original 
     * expression. It may however be used to compare the results of the expression obtained by different means.
     * 
     * @return a string representing this expression.
     */
    @Override
    public String toString() {
        return root.toString();
    }
    
    
    
    /**
     * Used to differentiate unary operators from binary operators while still maintaining the original specified token.
     */
    private static class UnaryOperatorToken extends Token {
        
        /**
         * Creates a new unary operator token.
         * 
         * @param operator  the original operator.
         */
        public UnaryOperatorToken(Token operator) {
            // The type code 1 marks the token as an operator while keeping its original text.
            super(1, operator.getToken());
        }
        
    }

}
