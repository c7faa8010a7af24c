/*
 * Tests Expression parsing and evaluation in two dialects: the debugger tokenizer from
 * SystemDebugger and the debug-file tokenizer from DebugFile, which also takes a default number
 * base. Every value is computed against the fixed VARS provider, so each expected number can be
 * traced through its methods. The tests cover literals, operator precedence, unary and binary
 * forms of the same symbol, variable and memory reads, variable-name collection, constant folding
 * by optimize, parse errors and ConcatenatedExpression messages.
 */
package expressions;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import melvovo.DebugFile;
import platform.debugger.SystemDebugger;

class ExpressionTest {
    
    /** the debugger dialect, the one SystemDebugger uses. */
    private static final Tokenizer DEBUGGER = SystemDebugger.getTokenizer();
    
    /** variables hl = $C000 and value = 2, memory byte at a = a & $FF, location reads give a name-dependent value. */
    private static final VariableProvider VARS = new VariableProvider() {
        // Only these three names resolve, so any other name such as bc reaches the exception on
        // the next line.
        final Map<String, Long> vars = Map.of("hl", 0xC000L, "value", 2L, "oldvalue", 1L);
        public long getValue(String name, boolean signed) throws UnknownVariableException {
            if (!vars.containsKey(name)) throw new UnknownVariableException(name);
            return vars.get(name);
        }
        public int readValue(int address, boolean signed, boolean useBank) { return address & 0xFF; }
        // The result carries the length of the location name above bit 16, so a test can tell
        // which name was parsed: word@@hl gives 4 << 16 | 0xC000.
        public int readLocation(String location, int address, boolean signed) { return location.length() << 16 | address; }
        public int getBankAt(int address) { return 7; }
        // 3:hl maps to 3 << 16 | 0xC000 = 0x3C000.
        public int mapBank(int address, int bank) { return bank << 16 | address; }
        public boolean isConstant(String name) { return false; }
        public boolean isConstantRead(int address) { return false; }
    };
    
    private static long eval(String text) throws Exception {
        return new Expression(text, DEBUGGER).getValue(VARS, null, true);
    }
    
    /**
     * The base applies only to unprefixed numbers: "12" in base 16 is 18, while "#12" stays 12 and
     * "%101" is 5 in any base.
     */
    private static long evalDebugFile(String text, int base) throws Exception {
        return new Expression(text, DebugFile.getTokenizer(), base).getValue(VARS, null, true);
    }
    
    @Test
    void literals() throws Exception {
        assertEquals(255, eval("$FF"));
        assertEquals(16, eval("0x10"));
        assertEquals(2, eval("%1_0"));
        assertEquals('A', eval("'A'"));
        assertEquals('\n', eval("'\\n'"));
        assertEquals(12, eval("12"));
        assertEquals(18, evalDebugFile("12", 16));
        assertEquals(12, evalDebugFile("#12", 16));
        assertEquals(5, evalDebugFile("%101", 10));
        // A 2 is not a digit in base 2, so parsing fails.
        assertThrows(ParseException.class, () -> evalDebugFile("12", 2));
    }
    
    @Test
    void precedenceAndAssociativity() throws Exception {
        assertEquals(14, eval("2+3*4"));
        assertEquals(20, eval("(2+3)*4"));
        // Expects 5, so << binds tighter than + here: 1 + (2 << 1).
        assertEquals(5, eval("1+2<<1"));
        assertEquals(3, eval("1|2^3&1"));
        // Left associativity gives (10 - 4) - 5 = 1, not 10 - (-1).
        assertEquals(1, eval("10-4-5"));
        assertEquals(3, eval("7%4"));
        // # is a second remainder operator, and 7 # 4 gives 3 just as 7 % 4 does.
        assertEquals(3, eval("7#4"));
        // This checks the debug-file-only operators ~ and =, which together yield 1.
        assertEquals(1, evalDebugFile("1~3=2", 10));
        assertEquals("true", new Expression("1+1==2 && 3>2", DEBUGGER).getValueString(VARS, null));
        assertEquals(0x3C000, eval("3:hl"));
    }
    
    @Test
    void unaryVersusBinary() throws Exception {
        assertEquals(-6, eval("-3*2"));
        // The second minus is unary, so this is 2 - (-3) = 5.
        assertEquals(5, eval("2--3"));
        // Unary < and > take the low and high byte of $1234.
        assertEquals(0x34, eval("<$1234"));
        assertEquals(0x12, eval(">$1234"));
        // Here > is binary and >> is a shift: 5 > ($12 >> 4) is 5 > 1, which is true, 1.
        assertEquals(1, eval("5>$12>>4"));
        assertEquals(-1, eval("~0"));
        assertEquals(1, eval("!0"));
        // Expects 3, which is $30000 shifted right by 16.
        assertEquals(3, eval("&&$30000"));
        // Unary & asks getBankAt, which the provider answers with 7 for every address.
        assertEquals(7, eval("&hl"));
        assertEquals(2, eval("2&3"));
    }
    
    @Test
    void variablesAndMemory() throws Exception {
        assertEquals(0xC001, eval("hl+1"));
        assertEquals(Set.of("hl", "value"), new Expression("hl+value*2", DEBUGGER).getVariableNames());
        assertEquals(0x34, eval("@$1234"));
        assertEquals(4 << 16 | 0xC000, eval("word@@hl"));
        // Brackets read memory in the debug-file dialect: readValue(0xC001) keeps the low byte,
        // 0x01.
        assertEquals(0x01, evalDebugFile("[hl+1]", 10));
        // The suffixes choose a location whose name has 6, 5 or 1 characters, as the high bits of
        // the results show.
        assertEquals(6 << 16 | 0xC001, evalDebugFile("[hl+1?]", 10));
        assertEquals(5 << 16 | 0xC000, evalDebugFile("[hl!!]", 10));
        assertEquals(1 << 16 | 0xC000, evalDebugFile("[hl^]", 10));
        UnknownVariableException e = assertThrows(UnknownVariableException.class, () -> eval("hl+bc"));
        assertTrue(e.getMessage().contains("bc"));
    }
    
    @Test
    void readLocationNameIsNoVariable() throws Exception {
        assertEquals(Set.of("hl"), new Expression("word@@hl==1", DEBUGGER).getVariableNames());
        // With no variables, optimize folds 2+3 into 5 but keeps the memory read, because it
        // depends on runtime memory.
        assertEquals("word@@(5)", new Expression("word@@(2+3)", DEBUGGER).optimize(VariableProvider.NO_VARIABLES, null).toString());
    }
    
    @Test
    void parseErrors() {
        for (String text: new String[] {"(1+2", "1+2)", "1 2", "1+", "\"a\""}) 
            assertThrows(ParseException.class, () -> eval(text), text);
        // The time limit makes an unclosed bracket fail the test instead of hanging it if the
        // parser loops.
        assertTimeoutPreemptively(Duration.ofSeconds(5), 
                () -> assertThrows(ParseException.class, () -> evalDebugFile("[hl+1", 10)));
        for (String text: new String[] {"1]", "1?]", "1+2]"}) 
            assertThrows(ParseException.class, () -> evalDebugFile(text, 10), text);
    }
    
    @Test
    void concatenatedMessage() throws Exception {
        // Parts are separated by commas outside quotes; strings are copied as they are and
        // expressions are evaluated.
        Expression message = new ConcatenatedExpression("\"Value changed from \",oldvalue,\" to \",value*2", DEBUGGER)
                                                                                          .optimize(VARS, null);
        // Numbers are shown in hexadecimal with a $ prefix: oldvalue gives $1, and value*2 gives
        // $4.
        assertEquals("Value changed from $1 to $4", message.getValueString(VARS, null));
        // The comma sits inside an unterminated string, which makes the input invalid.
        assertThrows(ParseException.class, () -> new ConcatenatedExpression("\"a,b", DEBUGGER));
    }
    
}
