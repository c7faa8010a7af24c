/*
 * readLines sorts sections with this before placing them, so larger floating sections claim
 * matching ROM bytes before smaller ones can take them.
 */
package disassembler;

import java.util.Comparator;

// Orders sections by descending size, then by ascending begin address.
class SectionSizeComparator implements Comparator<assembler.Section> {
	final Z80Disassembler.ParsingState parsingState;

	SectionSizeComparator(Z80Disassembler.ParsingState parsingState) {
		super();
		this.parsingState = parsingState;
	}

	@Override
	public int compare(assembler.Section o1, assembler.Section o2) {
		// Sizes 10 and 4 give 4 - 10 = -6, so the 10-byte section sorts first; equal sizes fall
		// back to getBegin, the index of the section's first source line.
		int sizeDifference = o2.getSize() - o1.getSize();
		if (sizeDifference == 0)
			return o1.getBegin() - o2.getBegin();
		else
			return sizeDifference;
	}
}
