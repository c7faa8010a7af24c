/*
 * Marker interface, with no members, for sections that a SectionProvider returns.
 */
package disassembler;

public interface Section {

}
