/*
 * Builds assembler source-line records from a line's text, optional file and line number, byte
 * size, optional instruction and optional byte prefix. Every public constructor funnels into the
 * private one, which passes -1 as the first argument to the superclass. The shorter forms default
 * size to 0, line number to -1 and file to null.
 */
package assembler.wladx;

import assembler.AbstractZ80SourceLine;
import assembler.Z80Instruction;

import java.io.File;

public class WLASourceLine extends AbstractZ80SourceLine {
	
	private WLASourceLine(int size, int lineNo, File file, CharSequence line, Z80Instruction instruction, int[] bytePrefix) {
		super(-1, size, lineNo, file, line, instruction, bytePrefix);
	}

	public WLASourceLine(int lineNo, File file, CharSequence line, Z80Instruction instruction) {
		// Size and byte prefix are both taken from the instruction itself, so instruction must not
		// be null here.
		this(instruction.getSize(), lineNo, file, line, instruction, getBytePrefixForInstruction(instruction));
	}
	
	public WLASourceLine(int size, int lineNo, File file, CharSequence line, int[] bytePrefix) {
		this(size, lineNo, file, line, null, bytePrefix);
	}
	
	public WLASourceLine(CharSequence line, int[] bytePrefix) {
		this(0, -1, null, line, bytePrefix);
	}
	
	public WLASourceLine(int size, int lineNo, File file, CharSequence line) {
		this(size, lineNo, file, line, null, null);
	}

	public WLASourceLine(int lineNo, File file, CharSequence line) {
		this(0, lineNo, file, line);
	}

	public WLASourceLine(CharSequence line) {
		this(0, -1, null, line);
	}
	
	/**
	 * Copies the line with its size multiplied but without the instruction; for example, a 3-byte
	 * line repeated 4 times gives a 12-byte line.
	 */
	public WLASourceLine repeatLine(int times) {
		return new WLASourceLine(getSize()*times, getLineNumber(), getFile(), getLine(), getBytePrefix());
	}

}
