/*
 * Subtype of LinkerRecord adding no fields, parsing or behaviour of its own.
 */
package sdcc.cdb;

public class LinkerAsmRecord extends LinkerRecord {

}
