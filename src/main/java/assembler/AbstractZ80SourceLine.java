package assembler;

import java.io.File;

/**
 * Partial implementation of {@link Z80SourceLine}.
 */
public abstract class AbstractZ80SourceLine implements Z80SourceLine {
	/** address */
	private final int address;
	private final int size, lineNumber;
	private final File file;
	private final String line;
	private final Z80Instruction instruction;
	/**
	 * prefix of the source signature for the line, or an empty array if no prefix bytes exist
	 */
	private final int[] bytePrefix;
	/**
	 * Constructor.
	 * 
	 * @param address address offset <tt>&gt;= 0</tt> if this line describes a data block
	 * @param size size of this line, must not be negative if <tt>address &gt;= 0</tt>
	 * @param lineNumber line number, for debugging purposes
	 * @param file the source file of this line
	 * @param line the source (transformed source, without line number)
	 * @param instruction the instruction that is stored here (at this memory offset) or null
	 * @param bytePrefix byte prefix or null if there is none
	 */
	protected AbstractZ80SourceLine(int address, int size, int lineNumber, File file, CharSequence line, Z80Instruction instruction,
			int[] bytePrefix) {
		// A negative address marks a line with no data block, so its size is not checked.
		if (address >= 0 && size < 0)
		{
			throw new IllegalArgumentException("size must be positive but was "+size+" for line "+line);
		}
		this.address = address;
		this.size = size;
		this.lineNumber = lineNumber;
		this.file = file;
		this.line = line.toString();
		this.instruction = instruction;
		// Null is replaced by a shared empty array so later code never needs a null check on the
		// prefix.
		this.bytePrefix = (bytePrefix == null ? NO_BYTE_PREFIX : bytePrefix);
	}

	/** returns the byte prefix (prefix and opcode bytes) for the specified instruction */
	protected static int[] getBytePrefixForInstruction(Z80Instruction instruction) {
		if (instruction.getPrefix() > 0)
		{
			// A nonzero prefix byte comes first, then the opcode as a single byte.
			return new int[] {instruction.getPrefix(), instruction.getOpCode()};
		}
		else if (instruction.getOpCode() >= 256)
		{
			// Two-byte opcodes are split high byte first, e.g. 0xED44 gives {0xED, 0x44}.
			return new int[] {instruction.getOpCode() >> 8, instruction.getOpCode() & 0xFF};
		}
		else
		{
			return new int[] {instruction.getOpCode()};
		}
	}

	/** returns the source of this line */
	protected String getLine() {
		return line;
	}

	/** Returns the byte prefix for this line. For data lines and undefined instructions this is the complete line signature. */
	protected int[] getBytePrefix() {
		return bytePrefix;
	}

	/** empty array (immutable) */
	private static final int[] NO_BYTE_PREFIX = new int[0];

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#getAddress()
	 */
	@Override
	public int getAddress() {
		return address;
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#getSize()
	 */
	@Override
	public int getSize() {
		return size;
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#getLineNumber()
	 */
	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#getFile()
	 */
	@Override
	public File getFile() {
		return file;
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#getInstruction()
	 */
	@Override
	public Z80Instruction getInstruction() {
		return instruction;
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#getFirstByte()
	 */
	@Override
	public int getFirstByte() {
		// An empty prefix yields -1, which no real byte value can be.
		if (bytePrefix.length <= 0)
		{
			return -1;
		}
		else
		{
			return bytePrefix[0];
		}
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#getPrefixLength()
	 */
	@Override
	public int getPrefixLength() {
		return bytePrefix.length;
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#getBytes()
	 */
	@Override
	public int[] getBytes() {
		if (instruction != null)
		{
			// The array length comes from the instruction, so prefix, opcode and argument bytes
			// must add up to getSize().
			int bytes[] = new int[instruction.getSize()];
			int ndx = 0;
			int prefix = instruction.getPrefix();
			if (prefix > 0)
			{
				bytes[ndx++] = prefix;
			}
			int opCode = instruction.getOpCode();
			if (opCode >= 256)
			{
				bytes[ndx++] = opCode >> 8;
				opCode &= 255;
			}
			bytes[ndx++] = opCode;
			if (instruction.hasArg())
			{
				int arg = instruction.getArg();
				// Arguments are written little-endian, e.g. 0x1234 with size 2 gives 0x34 then
				// 0x12.
				for (int i = instruction.getArgSize(); --i >= 0;)
				{
					bytes[ndx++] = arg & 255;
					arg >>= 8;
				}
			}
			return bytes;
		}
		else
		{
			return bytePrefix;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#startsWith(int[], int)
	 */
	@Override
	public boolean startsWith(int[] block, int offset) {
		// The whole line size must fit inside the block, even when only the prefix is compared.
		if (offset < 0 || offset + getSize() > block.length)
		{
			// not even possible
			return false;
		}
		// A single non-negative prefix byte on a data line means a fill: every byte of the line
		// must equal it.
		if (instruction != null || !(bytePrefix.length == 1 && bytePrefix[0] >= 0))
		{
			// instruction, or full match
			for (int i = 0; i < bytePrefix.length; i++)
			{
				// Negative prefix entries are wildcards and match any byte.
				if (bytePrefix[i] >= 0 && block[offset + i] != bytePrefix[i])
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			// fill match
			for (int i = 0; i < getSize(); i++)
			{
				if (block[offset + i] != bytePrefix[0])
				{
					return false;
				}
			}
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see assembler.Z80SourceLine#matchesPrefix(assembler.Z80SourceLine)
	 */
	@Override
	public boolean matchesPrefix(Z80SourceLine other) {
		if (!(other instanceof AbstractZ80SourceLine))
		{
			// Other implementations decide the match themselves, so the comparison runs from their
			// side.
			return other.matchesPrefix(this);
		}
		AbstractZ80SourceLine otherAbstractLine = (AbstractZ80SourceLine) other;
		int commonLength = Math.min(bytePrefix.length, otherAbstractLine.bytePrefix.length);
		for (int i = 0; i < commonLength; i++)
		{
			if (bytePrefix[i] != otherAbstractLine.bytePrefix[i])
			{
				return false;
			}
		}
		// Lines sharing no prefix bytes, including any line with an empty prefix, never match.
		return commonLength != 0;
	}

	/** returns the source of this line */
	@Override
	public String toString() {
		return line;
	}

}
