package sdcc.cdb;

/**
 * A linker record deals specifically with linked binaries, such as hex and ihx files.
 *
 */
public class LinkerRecord implements Record {

    /**
     * Dispatches on the first character. F, L and G lines keep their leading character, X drops
     * one character and C drops two before parsing. 'A' lines and unknown tags return null, so
     * callers must expect null.
     */
    public static LinkerRecord from(String line) {
        switch (line.charAt(0)) {
            case 'F':
            case 'L':
            case 'G':
                return LinkerSymbolRecord.from_2(line);
            case 'A':
                return null;
            case 'X':
                return LinkerSymbolEndRecord.from_2(line.substring(1));
            case 'C':
                return LinkerCRecord.from_2(line.substring(2));
            default:
                // An unknown tag is reported and then skipped, and parsing does not stop.
                System.out.println("Unknown linker record in CDB file: " + line);
                return null;
        }
    }
}
