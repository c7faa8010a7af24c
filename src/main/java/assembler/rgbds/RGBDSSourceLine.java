package assembler.rgbds;

import assembler.AbstractZ80SourceLine;
import assembler.Z80Instruction;

import java.io.File;

/**
 * Represents a line in a RGBDS assembly language project.
 */
public class RGBDSSourceLine extends AbstractZ80SourceLine {

	private RGBDSSourceLine(final int size, final int lineNumber, final File file, final CharSequence line, final Z80Instruction instruction, final int[] bytePrefix) {
		// The first superclass argument is always -1 for RGBDS lines.
		super(-1, size, lineNumber, file, line, instruction, bytePrefix);
	}
	
	/**
	 * Create a new RGBDSSourceLine.
	 * 
	 * @param lineNumber
	 *          line number of this line
	 * @param file
	 *          file from which this line came, or null
	 * @param line
	 *          contents of the line
	 * @param instruction
	 *          instruction coded by this line
	 */
	public RGBDSSourceLine(final int lineNumber, final File file, final CharSequence line, final Z80Instruction instruction) {
		// The instruction must not be null; its size and byte prefix come from it.
		this(instruction.getSize(), lineNumber, file, line, instruction, getBytePrefixForInstruction(instruction));
	}

	/**
	 * Create a new RGBDSSourceLine.
	 * 
	 * @param size
	 *          number of bytes coded by this line, 0 if this line does not code any
	 *          data;
	 * @param lineNumber
	 *          line number of this line
	 * @param file
	 *          file from which this line came, or null
	 * @param line
	 *          contents of the line
	 * @param bytePrefix
	 *          bytes that must appear on the ROM before the ROM data coded by this
	 *          line (may be null if no bytes must precede this line)
	 */
	public RGBDSSourceLine(final int size, final int lineNumber, final File file, final CharSequence line, final int[] bytePrefix) {
		// This constructor and the ones below never set an instruction, so startsWith never uses
		// the ldh case for them.
		this(size, lineNumber, file, line, null, bytePrefix);
	}

	/**
	 * Create a new RGBDSSourceLine.
	 * 
	 * @param size
	 *          number of bytes coded by this line, 0 if this line does not code any
	 *          data;
	 * @param lineNumber
	 *          line number of this line
	 * @param file
	 *          file from which this line came, or null
	 * @param line
	 *          contents of the line
	 */
	public RGBDSSourceLine(final int size, final int lineNumber, final File file, final CharSequence line) {
		this(size, lineNumber, file, line, null, null);
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param lineNumber
	 *          line number of this line
	 * @param file
	 *          file from which this line came, or null
	 * @param line
	 *          contents of the line
	 */
	public RGBDSSourceLine(final int lineNumber, final File file, final CharSequence line) {
		// Size 0 means the line codes no ROM data.
		this(0, lineNumber, file, line);
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param line
	 *          String for source code for this line.
	 */
	public RGBDSSourceLine(final CharSequence line) {
		// A line number of -1 and a null file mark a line that has no source location.
		this(0, -1, null, line);
	}

	/**
	 * Return a new RGBDSSourceLine repeating this line a specified number of times.
	 * 
	 * @param repeats
	 *          number of times to repeat this line.
	 * @return a new SourceLine representing this line repeated the specified number
	 *         of times.
	 */
	public RGBDSSourceLine repeatLine(final int repeats) {
		// The instruction is dropped, so the repeated line no longer matches through the ldh case
		// in startsWith.
		return new RGBDSSourceLine(getSize() * repeats, getLineNumber(), getFile(), getLine(), getBytePrefix());
	}
	
	@Override
	public boolean startsWith(final int[] bytes, final int index) {
		// SPECIAL CASE - an ld a,[nn] or ld [nn],a instruction may appear on the ROM
		// as the matching ldh opcode ($f0 or $e0)
		final Z80Instruction instruction = getInstruction();
		// Only the first byte is compared; opcode 0xfa may match 0xf0 and 0xea may match 0xe0, and
		// the rest of the instruction is not checked.
		if (instruction != null && ((instruction.getOpCode() == 0xfa && (bytes[index] == 0xf0))
		    || (instruction.getOpCode() == 0xea && (bytes[index] == 0xe0)))) {
			return true;
		}
		return super.startsWith(bytes, index);
	}

}
