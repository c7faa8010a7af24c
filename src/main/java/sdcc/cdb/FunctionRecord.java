/*
 * Parses a function symbol line into a SymbolRecord subtype that adds interrupt data. from_2 reads
 * the same scope, name, level, block, type chain, address space, on-stack flag and stack fields
 * that SymbolRecord.from reads. After the stack field it expects three more comma-separated
 * numbers: the interrupt flag, the interrupt number and the register bank. It reads these instead
 * of a register list and passes null registers to the superclass. The parse walks the string left
 * to right, cutting off each consumed field with its separator, so the fields must appear in
 * exactly this order.
 */
package sdcc.cdb;

import sdcc.CDBParser;

public class FunctionRecord extends SymbolRecord {
    /**
     * True when the parsed interrupt field was non-zero; the number and bank below keep the parsed
     * integers as they are.
     */
    private final boolean interrupt;
    private final int interruptNum;
    private final int registerBank;

    protected FunctionRecord(String scope, String name, String level, int block, TypeChainRecord typeRecord,
            char addressSpace, boolean onStack, int stack, boolean interrupt, int interruptNum,
            int registerBank) {
        super(scope, name, level, block, typeRecord, addressSpace, onStack, stack, null);
        this.interrupt = interrupt;
        this.interruptNum = interruptNum;
        this.registerBank = registerBank;
    }

    /**
     * Example: once scope, name, level and block are consumed, "{2}SI:S),Z,0,0,1,3,1" is left. The
     * type chain takes "{2}SI:S" and the address space is 'Z'. Then onStack is false, stack is 0,
     * interrupt is true, interruptNum is 3 and registerBank is 1. Any non-numeric field raises
     * NumberFormatException.
     */
    public static FunctionRecord from_2(String facnBlockRecord) {
        String scope, name, level, blockStr, stackStr, addressSpaceStr;
        boolean onStack, interrupt;
        int stack, interruptNum, registerBank;
        TypeChainRecord typeChainRecord;
        scope = CDBParser.nextToken(facnBlockRecord, '$');
        facnBlockRecord = facnBlockRecord.substring(scope.length() + 1);

        name = CDBParser.nextToken(facnBlockRecord, '$');
        facnBlockRecord = facnBlockRecord.substring(name.length() + 1);

        level = CDBParser.nextToken(facnBlockRecord, '$');
        facnBlockRecord = facnBlockRecord.substring(level.length() + 1);

        blockStr = CDBParser.nextToken(facnBlockRecord, '(');
        facnBlockRecord = facnBlockRecord.substring(blockStr.length() + 1);

        typeChainRecord = TypeChainRecord.from(facnBlockRecord);
        // Skips past the first ')' in the remaining text and the comma that follows it.
        facnBlockRecord = facnBlockRecord.substring(facnBlockRecord.indexOf(')') + 2);

        addressSpaceStr = CDBParser.nextToken(facnBlockRecord, ',');
        // Assumes a one-character address space followed by a comma; only that first character is
        // kept.
        facnBlockRecord = facnBlockRecord.substring(2);

        onStack = Integer.parseInt(CDBParser.nextToken(facnBlockRecord, ',')) != 0;
        // The token is fetched a second time only to measure how much text to cut.
        facnBlockRecord = facnBlockRecord.substring(
                CDBParser.nextToken(facnBlockRecord, ',').length() + 1);
        stackStr = CDBParser.nextToken(facnBlockRecord, ',');
        facnBlockRecord = facnBlockRecord.substring(stackStr.length() + 1);

        interrupt = Integer.parseInt(CDBParser.nextToken(facnBlockRecord, ',')) != 0;
        facnBlockRecord = facnBlockRecord.substring(
                CDBParser.nextToken(facnBlockRecord, ',').length() + 1);

        interruptNum = Integer.parseInt(CDBParser.nextToken(facnBlockRecord, ','));
        facnBlockRecord = facnBlockRecord.substring(
                CDBParser.nextToken(facnBlockRecord, ',').length() + 1);

        // The register bank is whatever text remains, so it must be the last field with nothing
        // after it.
        registerBank = Integer.parseInt(facnBlockRecord);

        return new FunctionRecord(scope, name, level, Integer.parseInt(blockStr), typeChainRecord,
                addressSpaceStr.charAt(0), onStack, Integer.parseInt(stackStr), interrupt, interruptNum,
                registerBank);
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public int getInterruptNum() {
        return interruptNum;
    }

    public int getRegisterBank() {
        return registerBank;
    }

    /**
     * Static method hiding SymbolRecord.from, so FunctionRecord.from parses the function layout
     * while still declaring a SymbolRecord result.
     */
    public static SymbolRecord from(String input) {
        return from_2(input);
    }
}
