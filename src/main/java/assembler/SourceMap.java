/*
 * Declares lookups between ROM addresses and source file and line positions.
 */
package assembler;

import java.io.File;

public interface SourceMap
{
	public int getLineNumberROM(int address);
	public File getFileROM(int address);
	public int getAddressROM(File file, int line);
}
