/*
 * Declares an assembled source line's address, size, bytes, prefix length, instruction, file and
 * line number, with checks against ROM data and another line's prefix.
 */
package assembler;

import java.io.File;

public interface Z80SourceLine
{
	public abstract int       getAddress();
	public abstract int       getSize();
	public abstract int       getFirstByte();
	public abstract int       getPrefixLength();
	public abstract int       getLineNumber();
	public abstract int[]     getBytes();
	public abstract File      getFile();
	public abstract Z80Instruction getInstruction();
	public boolean startsWith(int[] dataROM, int romOff);
	public boolean matchesPrefix(Z80SourceLine that);
}
