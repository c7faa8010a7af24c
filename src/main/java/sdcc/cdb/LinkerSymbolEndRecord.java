/*
 * Parses a linker symbol-end line of the form scope$name$level$block:hexAddress into an immutable
 * record with SymbolicRecord accessors and an address. LinkerRecord.from removes the leading 'X'
 * before calling from_2. Layout and parsing match LinkerSymbolRecord exactly, so callers can tell
 * the two apart only by their class.
 */
package sdcc.cdb;

import sdcc.CDBParser;

public class LinkerSymbolEndRecord extends LinkerRecord implements SymbolicRecord {
    private final String scope;
    private final String name;
    private final String level;
    private final int block;
    private final int address;

    private LinkerSymbolEndRecord(String scope, String name, String level, int block, int address) {
        this.scope = scope;
        this.name = name;
        this.level = level;
        this.block = block;
        this.address = address;
    }

    /**
     * Example: "G$foo$1$2:FF" gives scope "G", name "foo", level "1", block 2 and address 255.
     * Each $-field is cut off with its separator, the block ends at the first colon, and the rest
     * is parsed as base 16.
     */
    public static LinkerSymbolEndRecord from_2(String input) {
        String scope, name, level, blockStr, addressStr;

        scope = CDBParser.nextToken(input, '$');
        input = input.substring(scope.length() + 1);

        name = CDBParser.nextToken(input, '$');
        input = input.substring(name.length() + 1);

        level = CDBParser.nextToken(input, '$');
        input = input.substring(level.length() + 1);

        blockStr = CDBParser.nextToken(input, ':');
        input = input.substring(blockStr.length() + 1);

        addressStr = input;

        return new LinkerSymbolEndRecord(scope, name, level, Integer.parseInt(blockStr),
                Integer.parseInt(addressStr, 16));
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

    /**
     * The address is parsed from base-16 text into an int, so values above 0x7FFFFFFF raise
     * NumberFormatException.
     */
    public int getAddress() {
        return address;
    }

    /**
     * Static method hiding LinkerRecord.from; it skips the first-letter dispatch and parses the
     * input directly as this layout.
     */
    public static LinkerRecord from(String input) {
        return from_2(input);
    }
}
