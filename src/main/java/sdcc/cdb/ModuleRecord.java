/*
 * Wraps a module line's text as its filename; from stores the given string unchanged, with no
 * parsing or validation.
 */
package sdcc.cdb;

public class ModuleRecord implements Record {

    private final String filename;

    private ModuleRecord(String filename) {
        this.filename = filename;
    }

    public static ModuleRecord from(String input) {
        return new ModuleRecord(input);
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return "ModuleRecord [filename=" + filename + "]";
    }
}
