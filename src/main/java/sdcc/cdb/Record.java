package sdcc.cdb;

/**
 * Base interface for all types of records in debugging information
 *
 */
public interface Record {

}
