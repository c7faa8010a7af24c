/*
 * Parses a symbol line into an immutable record of scope, name, level, block, type chain, address
 * space, on-stack flag, stack value and an optional register list. from consumes the text left to
 * right. It hands the brace-delimited type chain to TypeChainRecord.from and then cuts past the
 * first ')'. FunctionRecord extends this class through the protected constructor, reusing every
 * accessor but supplying its own parse and null registers.
 */
package sdcc.cdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdcc.CDBParser;

/**
 * A SymbolRecord identifies a very generic symbol, stored in some context. This can be used for a
 * variable, which can be global, local or static; for a function.
 *
 */
public class SymbolRecord implements SymbolicRecord {
    private final String scope;
    private final String name;
    private final String level;
    private final int block;
    private final TypeChainRecord typeRecord;
    private final char addressSpace;
    private final boolean onStack;
    private final int stack;
    /**
     * Null when the line had no register list; otherwise holds the names with empty entries
     * removed, possibly with length zero.
     */
    private final String[] registers;

    protected SymbolRecord(String scope, String name, String level, int block,
            TypeChainRecord typeRecord, char addressSpace, boolean onStack, int stack,
            String[] registers) {
        this.scope = scope;
        this.name = name;
        this.level = level;
        this.block = block;
        this.typeRecord = typeRecord;
        this.addressSpace = addressSpace;
        this.onStack = onStack;
        this.stack = stack;
        this.registers = registers;
    }

    /**
     * Example: if the text after the block reads "{1}SC:U),R,0,0,[r2,r3]", the type chain is one
     * unsigned char and the address space is 'R'. The on-stack flag is false, the stack is 0, and
     * the registers are {"r2", "r3"}. The register list is read only if the text after the stack
     * field starts with a comma.
     */
    public static SymbolRecord from(String input) {
        String scope, name, level, blockStr, stackStr, addressSpaceStr;
        boolean onStack;
        int stack;
        TypeChainRecord typeChainRecord;
        String[] registers;

        scope = CDBParser.nextToken(input, '$');
        input = input.substring(scope.length() + 1);

        name = CDBParser.nextToken(input, '$');
        input = input.substring(name.length() + 1);

        level = CDBParser.nextToken(input, '$');
        input = input.substring(level.length() + 1);

        blockStr = CDBParser.nextToken(input, '(');
        input = input.substring(blockStr.length() + 1);

        typeChainRecord = TypeChainRecord.from(input);
        input = input.substring(input.indexOf(')') + 2);

        addressSpaceStr = CDBParser.nextToken(input, ',');
        input = input.substring(2);

        onStack = Integer.parseInt(CDBParser.nextToken(input, ',')) != 0;
        input = input.substring(CDBParser.nextToken(input, ',').length() + 1);

        stackStr = CDBParser.nextToken(input, ',');
        // Only the stack digits are cut, leaving the next comma in place so the check below can
        // see whether a register list follows.
        input = input.substring(stackStr.length());

        if (!input.isEmpty() && input.charAt(0) == ',') {
            // Takes the text between the first '[' and the first ']' and splits it on commas.
            registers = input.substring(input.indexOf('[') + 1, input.indexOf(']')).split(",");
        } else {
            registers = null;
        }

        // Empty names from split are dropped, so "[]" gives an empty array rather than null, and
        // "[,r2]" gives {"r2"}.
        if (registers != null) {
            List<String> regs = new ArrayList<>();
            for (String s : registers) {
                if (!s.isEmpty()) {
                    regs.add(s);
                }
            }
            registers = regs.toArray(new String[regs.size()]);
        }

        return new SymbolRecord(scope, name, level, Integer.parseInt(blockStr), typeChainRecord,
                addressSpaceStr.charAt(0), onStack, Integer.parseInt(stackStr), registers);
    }

    /*
     * (non-Javadoc)
     * @see sdcc.cdb.SymbolicRecord#getScope()
     */
    @Override
    public String getScope() {
        return scope;
    }

    /*
     * (non-Javadoc)
     * @see sdcc.cdb.SymbolicRecord#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     * @see sdcc.cdb.SymbolicRecord#getLevel()
     */
    @Override
    public String getLevel() {
        return level;
    }

    /*
     * (non-Javadoc)
     * @see sdcc.cdb.SymbolicRecord#getBlock()
     */
    @Override
    public int getBlock() {
        return block;
    }

    public TypeChainRecord getTypeRecord() {
        return typeRecord;
    }

    public char getAddressSpace() {
        return addressSpace;
    }

    public boolean isOnStack() {
        return onStack;
    }

    public int getStack() {
        return stack;
    }

    /**
     * Returns the stored array itself, or null when no register list was present.
     */
    public String[] getRegisters() {
        return registers;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when the record has no register list.
        return "SymbolRecord [scope=" + scope + ", name=" + name + ", level=" + level + ", block="
                + block + ", typeRecord=" + typeRecord + ", addressSpace=" + addressSpace
                + ", onStack=" + onStack + ", stack=" + stack + ", registers="
                + Arrays.toString(registers) + "]";
    }
}
