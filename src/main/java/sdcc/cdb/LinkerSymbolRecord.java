/*
 * Parses a linker symbol line of the form scope$name$level$block:hexAddress into an immutable
 * record exposing SymbolicRecord accessors plus the address. LinkerRecord.from passes the whole
 * line for 'F', 'L' and 'G' lines, so that dispatch letter stays at the start of the scope token.
 */
package sdcc.cdb;

import sdcc.CDBParser;

/**
 * A linker record deals specifically with linked binaries, such as hex and ihx files.
 *
 */
public class LinkerSymbolRecord extends LinkerRecord implements SymbolicRecord {
    private final String scope;
    private final String name;
    private final String level;
    private final int block;
    private final int address;

    private LinkerSymbolRecord(String scope, String name, String level, int block, int address) {
        this.scope = scope;
        this.name = name;
        this.level = level;
        this.block = block;
        this.address = address;
    }

    /**
     * Example: "Lmain$count$0$0:20" gives scope "Lmain", name "count", level "0", block 0 and
     * address 0x20, which is 32. A non-hex address or a non-numeric block raises
     * NumberFormatException.
     */
    public static LinkerSymbolRecord from_2(String input) {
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

        return new LinkerSymbolRecord(scope, name, level, Integer.parseInt(blockStr),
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

    public int getAddress() {
        return address;
    }

    /**
     * Static method hiding LinkerRecord.from; it parses the input as this layout without looking
     * at the first letter.
     */
    public static LinkerRecord from(String input) {
        return from_2(input);
    }
}
