/*
 * Shared accessors for records that carry scope, name, level and block.
 */
package sdcc.cdb;

public interface SymbolicRecord extends Record {

    public abstract String getScope();

    public abstract String getName();

    public abstract String getLevel();

    public abstract int getBlock();

}
