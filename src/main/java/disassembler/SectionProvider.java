/*
 * Finds sections by ROM or RAM address, and section bounds by name.
 */
package disassembler;

public interface SectionProvider {
	Section getRomSection(int address);

	Section getRamSection(int address);

	int getSectionAddress(String name);

	int getSectionEnd(String name);

	int getNumberOfSections();
}
