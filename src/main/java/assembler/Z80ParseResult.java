package assembler;

import disassembler.dialects.AssemblerDialect;

import java.util.List;

/**
 * Everything produced by parsing one source file, including errors collected instead of thrown.
 */
public interface Z80ParseResult
{
	public List<Z80SourceLine> getLines();
	public List<Section> getSections();
	public List<Exception> getExceptions();
	public ROMBankMap getROMBankMap();


	/**
	 * Returns the assembler dialect the file is written in.
	 *
	 * @return Assembler dialect of the file.
	 */
	public AssemblerDialect getDialect();
}
