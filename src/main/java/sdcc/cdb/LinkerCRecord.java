/*
 * Holds a linker line that ties a C source line to an end address, parsed from text shaped as
 * filename$line$level$block:hexAddress. LinkerRecord.from strips the first two characters before
 * calling from_2, and instances are immutable once built.
 */
package sdcc.cdb;

import sdcc.CDBParser;

public class LinkerCRecord extends LinkerRecord {
    private final String filename;
    private final int lineNumber;
    private final String level;
    private final int block;
    private final int endAddress;

    private LinkerCRecord(String filename, int lineNumber, String level, int block, int endAddress) {
        this.filename = filename;
        this.lineNumber = lineNumber;
        this.level = level;
        this.block = block;
        this.endAddress = endAddress;
    }

    /**
     * Example: "foo.c$12$0$3:1A3" gives filename "foo.c", lineNumber 12, level "0", block 3 and
     * endAddress 0x1A3, which is 419. Everything after the colon is read as base 16, and
     * non-numeric fields raise NumberFormatException.
     */
    public static LinkerCRecord from_2(String input) {
        String filename, level, blockStr, endAddressStr;
        int lineNumber;

        filename = CDBParser.nextToken(input, '$');
        input = input.substring(filename.length() + 1);

        // The token is read once to parse it and again to measure the text to skip.
        lineNumber = Integer.parseInt(CDBParser.nextToken(input, '$'));
        input = input.substring(
                CDBParser.nextToken(input, '$').length() + 1);

        level = CDBParser.nextToken(input, '$');
        input = input.substring(level.length() + 1);

        blockStr = CDBParser.nextToken(input, ':');
        input = input.substring(blockStr.length() + 1);

        endAddressStr = input;

        return new LinkerCRecord(filename, lineNumber, level, Integer.parseInt(blockStr),
                Integer.parseInt(endAddressStr, 16));
    }

    public String getFilename() {
        return filename;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getLevel() {
        return level;
    }

    public int getBlock() {
        return block;
    }

    public int getEndAddress() {
        return endAddress;
    }

    @Override
    public String toString() {
        // Prints the address as lowercase hex without a prefix, matching its base-16 parse.
        return "LinkerCRecord [filename=" + filename + ", lineNumber=" + lineNumber + ", level="
                + level + ", block=" + block + ", endAddress=" + Integer.toHexString(endAddress) + "]";
    }

    public static LinkerRecord from(String input) {
        return from_2(input);
    }
}
