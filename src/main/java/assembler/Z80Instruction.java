/*
 * Models one decoded Z80 instruction as an opcode (with any CB or ED prefix folded into its high
 * byte), an IX/IY prefix, an optional signed index displacement, an optional operand, and the
 * total byte length. parse walks a memory dump from a position, reading the prefix, displacement
 * and operand bytes the opcode needs. It returns either a shared instance from one of three
 * 256-entry caches, for forms without operand bytes, or a new one. The query methods classify the
 * instruction by masking the opcode, and toString renders assembler text once through buildString
 * and keeps it in a field.
 */
package assembler;

/**
 * Represents one Z80 instruction
 *
 * Instructions consist of up to four different parts:
 *
 * 1. OpCode: 0x00 - 0xff for single byte opCodes, 0xcbxx/0xedxx for CB/ED opCodes
 * 2. Prefix: 0xdd/0xfd for IX/IY instructions, 0 otherwise
 * 3. Displacement: displacement for IX/IY offset
 * 4. Arg: For opCodes that have data byte(s) attached
 */
public class Z80Instruction
{
	/**
	 * Marks an absent operand in arg; hasArg compares against it, and parse only ever stores byte
	 * or 16-bit values, which cannot equal it.
	 */
	protected static final int NO_ARG = 0xc0000000;
	/**
	 * Indexed by opcode bits 3-5 of conditional ret, jp and call; jr cc masks the index to two
	 * bits, so it only reaches the first four entries.
	 */
	private static final String CONDITIONS[] = {"nz", "z", "nc", "c", "po", "pe", "p", "m"};
	/**
	 * Indexed by opcode bits 3-5; each entry carries its own trailing text, so callers append the
	 * operand directly.
	 */
	private static final String ALU_OPERATIONS[] = {"add a, ", "adc a, ", "sub ", "sbc a, ", "and ", "xor ", "or ", "cp "};
	/**
	 * Names for the CB 0x00-0x3f rotate and shift group, indexed by bits 3-5 of the CB byte.
	 */
	private static final String BIT_OPERATIONS[] = {"rlc", "rrc", "rl", "rr", "sla", "sra", "sll", "srl"};

	protected final int opCode;
	protected final int arg;
	protected final int prefix;
	/**
	 * Signed -128..127 when an index prefix is present, otherwise 256, which hasDisplacement reads
	 * as none.
	 */
	protected final int displacement;
	/**
	 * Total byte count, including prefix, opcode bytes, displacement and operand; getArgSize and
	 * getDestination derive their results from it.
	 */
	protected final int size;


	protected Z80Instruction(int opCode, int prefix, int displacement, int arg, int extraSize)
	{
		// A CB or ED prefix becomes the opcode's high byte (0xcb with 0x07 gives 0xcb07) and
		// prefix is cleared, so afterwards prefix is only ever 0, 0xdd or 0xfd.
		if (prefix == 0xcb)
		{
			opCode |= (prefix << 8);
			prefix = 0;
		}
		else if (prefix == 0xed)
		{
			opCode |= (prefix << 8);
			prefix = 0;
		}

		// a displacement of 256 means the instruction has none
		if (prefix == 0)
		{
			// Any displacement passed for an unprefixed or CB/ED form is discarded here, so such
			// instances never report one.
			displacement = 256;
		}

		this.opCode = opCode;
		this.prefix = prefix;
		this.displacement = displacement;
		this.arg = arg;

		// Size is built up as 1, plus 1 for a two-byte opcode, plus 1 for the prefix, plus 1 for a
		// displacement, plus extraSize operand bytes; for example dd 36 05 12 gives 1+1+1+1=4.
		int bytes = 1;

		if (opCode >= 0x100)
		{
			bytes++;
		}

		if (prefix != 0)
		{
			bytes++;
		}

		if (displacement != 256)
		{
			bytes++;
		}

		size = bytes + extraSize;
	}


	protected Z80Instruction(int opCode, int prefix)
	{
		// Shorthand for a form with no displacement and no operand bytes.
		this(opCode, prefix, 256, NO_ARG, 0);
	}


	/**
	 * Returns a Z80Instruction instance
	 * <br>Result may not be new
	 *
	 * @param displacement Index register displacement for prefixed instructions
	 * @param arg          A value that the instructions works with (operand)
	 * @param opCode       OpCode of the instruction
	 * @return Z80Instruction instance
	 * @see #parse(int[], int)
	 * @see #getInstance(int, int, int)
	 * @see #getInstance(int, int)
	 * @see #getInstance(int)
	 */
	public static Z80Instruction getInstance(int opCode, int prefix, int displacement, int arg, int extraSize)
	{
		// Only forms without operand bytes that are CB, ED or unprefixed come from the caches,
		// keyed by the low opcode byte (which must be 0-255). The displacement and arg of the
		// first call are stored in the cached instance, and later calls get that same object
		// whatever values they pass.
		if (extraSize == 0)
		{
			if (prefix == 0xcb)
			{
				if (instructionsCB[opCode] == null)
				{
					instructionsCB[opCode] = new Z80Instruction(opCode, 0xcb, displacement, arg, 0);
				}
				return instructionsCB[opCode];
			}
			else if (prefix == 0xed)
			{
				if (instructionsED[opCode] == null)
				{
					instructionsED[opCode] = new Z80Instruction(opCode, 0xed, displacement, arg, 0);
				}
				return instructionsED[opCode];
			}
			else if (prefix == 0)
			{
				// Unprefixed forms go to the single-byte table, so displacement and arg are
				// ignored here.
				return getInstance(opCode);
			}
		}
		// Indexed forms, and any form with operand bytes, always get a new object.
		return new Z80Instruction(opCode, prefix, displacement, arg, extraSize);
	}
	public static Z80Instruction getInstance(int opCode, int prefix, int displacement)
	{
		return getInstance(opCode, prefix, displacement, NO_ARG, 0);
	}
	public static Z80Instruction getInstance(int opCode, int prefix)
	{
		return getInstance(opCode, prefix, 256);
	}
	public static Z80Instruction getInstance(int opCode)
	{
		// Filled lazily on first request; an opcode outside 0-255 throws
		// ArrayIndexOutOfBoundsException.
		if (instructions[opCode] == null)
		{
			// The 0 displacement is replaced with 256 by the constructor, because prefix is 0.
			instructions[opCode] = new Z80Instruction(opCode, 0, 0, NO_ARG, 0);
		}
		return instructions[opCode];
	}


	/**
	 * Parses an instruction from a byte array
	 *
	 * @param bytes     int array of dumped memory to parse instruction from
	 * @param pos       instruction byte position in the memory dump
	 * @return Z80Instruction instruction found at position in the array
	 * @see #getInstance(int, int, int)
	 */
	public static Z80Instruction parse(int[] bytes, int pos)
	{
		// Expects each element of bytes to be 0-255, and reads 16-bit operands little-endian; pos
		// advances past each byte consumed.
		int opCode;
		int prefix = 0;
		int displacement = 256;
		int arg = Z80Instruction.NO_ARG;

		opCode = bytes[pos++];

		// 0xdd and 0xfd differ only in bit 5, which the 0xdf mask clears, so this one test matches
		// both index prefixes.
		if ((opCode & 0xdf) == 0xdd)
		{
			prefix = opCode;

			opCode = bytes[pos++];

			// The top two opcode bits select the quadrant, and each quadrant has its own rule for
			// whether an index displacement follows.
			switch (opCode >> 6)
			{
			case 3:
				// For DD/FD CB the displacement comes before the final opcode byte, and the opcode
				// becomes 0xcbxx while the index prefix is kept.
				if ((opCode & 0xff) == 0xcb)
				{
					// The byte cast sign-extends, so 0xfb becomes -5.
					displacement = (byte)bytes[pos++];
					opCode = (opCode << 8) | bytes[pos++];
				}
				break;
			case 0:
				// Only 0x34, 0x35 and 0x36 (inc, dec and ld on the indexed memory operand) take a
				// displacement in quadrant 0.
				switch (opCode & 0x3f)
				{
				case 0x34:
				case 0x35:
				case 0x36:
					displacement = (byte)bytes[pos++];
					break;
				}
				break;
			case 1:
				// A destination field of 6 reads the displacement and breaks; otherwise control
				// falls into the quadrant 2 test on the source field.
				if (((opCode >> 3) & 7) == 6)
				{
					displacement = (byte)bytes[pos++];
					break;
				}
			case 2:
				// A source field of 6 means an indexed memory operand, for loads in quadrant 1 and
				// for ALU operations in quadrant 2.
				if ((opCode & 7) == 6)
				{
					displacement = (byte)bytes[pos++];
				}
				break;
			}
		}

		// Operand bytes start here, so pos-start is the operand length passed as extraSize.
		int start = pos;

		// A DD/FD CB opcode is 0xcbxx here, so opCode >> 6 exceeds 3, no case matches, and no
		// operand is read.
		switch (opCode >> 6)
		{
		case 3:
			switch (opCode & 0xf)
			{
			case 6:
			case 14:
				arg = bytes[pos++];
				break;
			case 4:
			case 12:
				// call cc,nn; for example bytes 34 12 give 0x1234.
				arg = bytes[pos++] | (bytes[pos++] << 8);
				break;
			case 2:
			case 10:
				arg = bytes[pos++] | (bytes[pos++] << 8);
				break;
			// 0xc3 takes a 16-bit address and 0xd3 a port byte; 0xe3 and 0xf3 take nothing.
			case 3:
				switch (opCode) {
				case 0xc3:
					arg = bytes[pos++] | (bytes[pos++] << 8);
					break;
				case 0xd3:
					arg = bytes[pos++];
					break;
				}
				break;
			case 11:
				switch (opCode) {
				case 0xdb:
					arg = bytes[pos++];
					break;
				case 0xcb:
				{
					// pos is not advanced, so pos-start is 0 and the cached CB instance has size
					// 2.
					opCode = bytes[pos];
					if (Z80Instruction.instructionsCB[opCode] == null)
					{
						instructionsCB[opCode] = new Z80Instruction(opCode, 0xcb, displacement, arg, pos-start);
					}
					return instructionsCB[opCode];
				}
				}
			// Arriving from group 11, 0xeb and 0xfb match nothing in this switch and read no
			// operand.
			case 13:
				switch (opCode)
				{
				case 0xcd:
					arg = bytes[pos++] | (bytes[pos++] << 8);
					break;
				case 0xed:
				{
					// The ED second byte is consumed here, which is why the extraSize values below
					// subtract 1 to count only operand bytes.
					opCode = bytes[pos++];
					if ((opCode & 0xc7) == 0x43) // ld (nn), rr and ld rr, (nn)
					{
						// Always a new instance, because the address differs per site; for example
						// ed 43 00 80 gives arg 0x8000, extraSize 3-1=2, and size 4.
						int address = (bytes[pos++] | (bytes[pos++] << 8));
						return new Z80Instruction(opCode, 0xed, displacement, address, pos-start-1);
					}
					// Other ED forms have no operand bytes, so extraSize is 0 and the result is
					// cached.
					if (Z80Instruction.instructionsED[opCode] == null)
					{
						instructionsED[opCode] = new Z80Instruction(opCode, 0xed, displacement, arg, pos-start-1);
					}
					return instructionsED[opCode];
				}
				}
				break;
			}
			break;
		case 0:
			switch (opCode & 0xf)
			{
			case 1:
				// ld rr,nn with a 16-bit immediate.
				arg = bytes[pos++] | (bytes[pos++] << 8);
				break;
			case 10:
				// 0x0a and 0x1a load through bc and de and take no bytes; 0x2a and 0x3a take a
				// 16-bit address.
				switch (opCode) {
				case 0x0a:
				case 0x1a:
					break;
				default:
					arg = bytes[pos++] | (bytes[pos++] << 8);
				}
				break;

			case 6:
			case 14:
				arg = bytes[pos++];
				break;
			case 0:
			case 8:
				// nop and ex af,af' take nothing; djnz, jr and jr cc take a signed offset, so 0xfe
				// becomes -2.
				switch (opCode) {
				case 0x00:
				case 0x08:
					break;
				default:
					arg = (byte)bytes[pos++];
					break;
				}
				break;

			case 2:
				// 0x02 and 0x12 store through bc and de; 0x22 and 0x32 take a 16-bit address.
				switch (opCode) {
				case 0x02:
				case 0x12:
					break;
				default:
					arg = bytes[pos++] | (bytes[pos++] << 8);
					break;
				}
				break;
			}
			break;
		}

		// Unprefixed instructions without operand bytes are shared from the cache; everything else
		// is built fresh.
		if (pos == start && prefix == 0)
		{
			return getInstance(opCode);
		}
		return new Z80Instruction(opCode, prefix, displacement, arg, pos-start);
	}


	/**
	 * Lazily filled caches keyed by the low opcode byte, for plain, CB and ED forms; they are
	 * shared by every caller.
	 */
	private static final Z80Instruction[] instructions = new Z80Instruction[256];
	private static final Z80Instruction[] instructionsCB = new Z80Instruction[256];
	private static final Z80Instruction[] instructionsED = new Z80Instruction[256];


	/**
	 * pair is opcode >> 3, so bits 1-2 hold the pair field: 4 is hl, ix or iy, and 6 is sp. Other
	 * values join two register names; for 0x11, 2 gives "d" and 3 gives "e", making "de".
	 */
	private final String registerPairToString(int pair)
	{
		if ((pair & 6) == 4)
		{
			if (prefix == 0xdd)
			{
				return "ix";
			}
			if (prefix == 0xfd)
			{
				return "iy";
			}
		}
		else if ((pair & 6) == 6)
		{
			return "sp";
		}
		return registerToString(pair & 0xfe) + registerToString(pair | 1);
	}


	/**
	 * reg & 7 follows the usual three-bit order b, c, d, e, h, l, memory, a.
	 */
	protected final String registerToString(int reg)
	{
		switch (reg & 7)
		{
		case 0: return "b";
		case 1: return "c";
		case 2: return "d";
		case 3: return "e";
		case 4:
		{
			// With an index prefix, h becomes ixh or iyh, except in CB forms, when the low field
			// is 6, or when a quadrant 1 load has destination 6. These are instructions that
			// already use the indexed memory operand, so 0x66 prints "h". 0x26 (ld h,n) is
			// exempted and always uses the half register.
			if (prefix > 0
				&& ((opCode >> 8) != 0xcb)
				&& ((opCode == 0x26)
					|| (((opCode & 7) != 6) && (((opCode & 192) != 64) || (((opCode >> 3) &7) != 6)))))
			{
				if (prefix == 0xdd) {
					return "ixh";
				}
				return "iyh";
			}
			return "h";
		}
		case 5:
		{
			// Same rule as for h, with 0x2e (ld l,n) as the exempted immediate load.
			if (prefix > 0
				&& ((opCode >> 8) != 0xcb)
				&& ((opCode == 0x2e)
					|| (((opCode & 7) != 6) && (((opCode & 192) != 64) || (((opCode >> 3) &7) != 6)))))
			{
				if (prefix == 0xdd) {
					return "ixl";
				}
				return "iyl";
			}
			return "l";
		}
		case 6:
		{
			if (prefix == 0xdd)
			{
				// A negative displacement carries its own minus sign, so -3 prints "(ix-3)".
				if (displacement < 0) {
					return "(ix" + displacement + ")";
				}
				return "(ix+" + displacement + ")";
			}
			if (prefix == 0xfd)
			{
				if (displacement < 0) {
					return "(iy" + displacement + ")";
				}
				return "(iy+" + displacement + ")";
			}
			return "(hl)";
		}
		case 7: return "a";
		}
		// Reached by no input, since reg & 7 covers 0-7; the switch simply has no default.
		return null;
	}


	protected static final String toHexString(int value, int size)
	{
		// For size 2, the high byte's prefixed table entry minus its first character is followed
		// by the low byte's entry; for any other size, only the low byte is printed.
		if (size == 2)
		{
			return HexStrings.PREFIXED_HEX_STRINGS[(value >> 8) & 255].substring(1) + HexStrings.HEX_STRINGS[value & 255];
		}
		else
		{
			return HexStrings.PREFIXED_HEX_STRINGS[value & 255].substring(1);
		}
	}


	private final String instructionEDToString()
	{
		// Only the byte after 0xed is decoded: 0x40-0x7f by the low three bits, 0xa0-0xbf as block
		// operations.
		int op = opCode & 0xff;

		if ((op >> 6) == 1)
		{
			switch (op & 7)
			{
			case 0:
				// 0x70 is tested first because field 6 would otherwise print "(hl)".
				if (op == 0x70)
				{
					return "in (c)";
				}
				return "in " + registerToString(op >> 3) + ", (c)";
			case 1:
				if (op == 0x71)
				{
					return "out (c), 0";
				}
				return "out (c), " + registerToString(op >> 3);
			case 2:
				// Bit 3 selects adc over sbc, and bits 4-5 select the pair: 0x4a gives "adc hl,
				// bc" and 0x6a gives "sbc hl, hl".
				return ((op & 8) != 0 ? "adc" : "sbc") + " hl, " + registerPairToString(op >> 3);
			case 3:
				if ((op & 8) != 0)
				{
					// arg holds the address parse read for these forms.
					return "ld " + registerPairToString(op >> 3) + ", (" + toHexString(arg, 2) + ")";
				}
				return "ld (" + toHexString(arg, 2) + "), " + registerPairToString(op >> 3);
			case 4:
				return "neg";
			case 5:
				// Only 0x4d is reti; every other opcode ending in 5 in this range prints retn.
				return (op == 0x4d ? "reti" : "retn");
			case 6:
				// Bits 3 and 4 are summed: 0x46 gives 0, 0x56 gives 1 and 0x5e gives 2.
				return "im " + (((op >> 3) & 1) + ((op >> 4) & 1));
			case 7:
				// 0x77 and 0x7f match no case and fall through to the hex fallback at the end.
				switch (op)
				{
				case 0x47: return "ld i, a";
				case 0x4f: return "ld r, a";
				case 0x57: return "ld a, i";
				case 0x5f: return "ld a, r";
				case 0x67: return "rrd";
				case 0x6f: return "rld";
				}
			}
		}
		else if (((op >> 5) == 5))
		{
			// Bit 3 chooses d over i and bit 4 adds the repeat r: 0xb0 is ldir and 0xa8 is ldd.
			switch (op & 0x7)
			{
				case 0:
					return "ld" + ((op & 8) != 0 ? "d" : "i") + ((op & 0x10) != 0 ? "r" : "");
				case 1:
					return "cp" + ((op & 8) != 0 ? "d" : "i") + ((op & 0x10) != 0 ? "r" : "");
				case 2:
					return "in" + ((op & 8) != 0 ? "d" : "i") + ((op & 0x10) != 0 ? "r" : "");
				case 3:
					// Repeating outputs are spelled otir and otdr rather than with an "out"
					// prefix.
					if ((op & 0x10) != 0)
					{
						return "ot" + ((op & 8) != 0 ? "d" : "i") + "r";
					}
					return "out" + ((op & 8) != 0 ? "d" : "i");
			}
		}
		// Unknown ED bytes print as hex, for example "ed77".
		return Integer.toHexString(0xed00 | op);
	}


	public boolean isCall()
	{
		// Matches call nn, call cc (0xc4 pattern) and rst (0xc7 pattern); the 0xff high-byte masks
		// exclude CB and ED opcodes.
		if (((opCode & 0xffff) == 0xcd) || ((opCode & 0xffc7) == 0xc4) || ((opCode & 0xffc7) == 0xc7))
		{
			return true;
		}
		return false;
	}


	public boolean isRet()
	{
		// Matches ret, ret cc, and ED bytes of the form 01xxx101, which covers retn and reti.
		if (((opCode & 0xffff) == 0xc9) || ((opCode & 0xffc7) == 0xc0) || ((opCode & 0xffc7) == 0xed45))
		{
			return true;
		}
		return false;
	}


	public boolean isJump()
	{
		// Matches jp nn, jp (hl), jp cc, djnz and jr (0x10/0x18), and jr cc (0x20, 0x28, 0x30,
		// 0x38).
		if (((opCode & 0xffff) == 0xc3) || ((opCode & 0xffff) == 0xe9) || ((opCode & 0xffc7) == 0xc2) || ((opCode & 0xfff7) == 0x10) || ((opCode & 0xffe7) == 0x20))
		{
			return true;
		}
		return false;
	}


	public boolean isRelative() {
		// Among jumps only djnz and the jr forms have a one-byte operand, since getArgSize comes
		// from size.
		if (isJump() && (getArgSize() == 1)) {
			return true;
		}
		return false;
	}


	public boolean isBranch()
	{
		if (isCall() || isJump())
		{
			return true;
		}
		return false;
	}


	public boolean isMemoryRead()
	{
		// Covers inc and dec (hl), ex (sp),hl, the 0x0a-0x3a loads, quadrant 1 and 2 forms whose
		// source field is memory (checked by subtracting 0x40 so both quadrants share one mask)
		// except halt, ED ld rr,(nn), and every CB operation on (hl).
		if ((opCode == 0x34) || (opCode == 0x35) || (opCode == 0xe3) || ((opCode & 0xffcf) == 0x0a) || (((opCode-0x40) & 0xff87) == 0x06 && opCode != 0x76) || ((opCode & 0xffcf) == 0xed4b) || ((opCode & 0xff07) == 0xcb06))
		{
			return true;
		}
		return false;
	}


	public boolean isMemoryWrite()
	{
		// Covers inc, dec and ld (hl),n, ex (sp),hl, the 0x02-0x32 stores, ld (hl),r except halt,
		// ED ld (nn),rr, and CB operations on (hl) other than the bit tests in 0x40-0x7f, which
		// only read.
		if ((opCode == 0x34) || (opCode == 0x35) || (opCode == 0x36) || (opCode == 0xe3) || ((opCode & 0xffcf) == 0x02) || (((opCode & 0xfff8) == 0x70) && opCode != 0x76) || ((opCode & 0xffcf) == 0xed43) || ((opCode & 0xff07) == 0xcb06 && (opCode & 0xc0) != 0x40))
		{
			return true;
		}
		return false;
	}


	public boolean isMemoryAccess()
	{
		if (isMemoryRead() || isMemoryWrite())
		{
			return true;
		}
		return false;
	}


	public int getMemoryAccessRegister()
	{
		// ex (sp) is checked before the prefix, so an indexed ex (sp) also returns 6;
		// absolute-address forms return -1; 0x02/0x0a give 0 and 0x12/0x1a give 1.
		if (opCode == 0xe3)
		{
			return 6;
		}
		else if (prefix == 0xdd)
		{
			return 4;
		}
		else if (prefix == 0xfd)
		{
			return 5;
		}
		else if (getArgSize() == 2)
		{
			return -1;
		}
		else if ((opCode & 0xffe7) == 0x02)
		{
			return opCode >> 4;
		}
		else
		{
			return 2;
		}
	}


	public int getMemoryAccessSize()
	{
		// Two bytes are accessed for 0x22/0x2a and for the ED ld (nn),rr and ld rr,(nn) family;
		// other memory accesses count as 1, and anything else as 0.
		if ((opCode & 0xfff7) == 0x22 || (opCode & 0xffc7) == 0xed43)
		{
			return 2;
		}
		else if (isMemoryAccess())
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}


	public boolean isPortRead()
	{
		// in a,(n), ED in r,(c), and the block inputs ini, ind, inir and indr.
		if (((opCode & 0xffff) == 0xdb) || ((opCode & 0xffc7) == 0xed40) || ((opCode & 0xffe7) == 0xeda2))
		{
			return true;
		}
		return false;
	}


	public boolean isPortWrite()
	{
		// out (n),a, ED out (c),r, and the block outputs outi, outd, otir and otdr.
		if (((opCode & 0xffff) == 0xd3) || ((opCode & 0xffc7) == 0xed41) || ((opCode & 0xffe7) == 0xeda3))
		{
			return true;
		}
		return false;
	}


	public boolean isPortAccess()
	{
		if (isPortRead() || isPortWrite())
		{
			return true;
		}
		return false;
	}


	public int getDestination(int address, int page)
	{
		if ((opCode & 0xffc7) == 0xc7)
		{
			// rst targets are opcode minus 0xc7, so 0xdf gives 0x18.
			return opCode - 0xc7;
		}
		else if (opCode == 0xcd || opCode == 0xc3)
		{
			return arg;
		}
		else if ((opCode & 0xffc7) == 0xc4 || (opCode & 0xffc7) == 0xc2)
		{
			return arg;
		}
		else if ((opCode & 0xffe7) == 0x20 || (opCode & 0xfff7) == 0x10)
		{
			// The relative target counts from the byte after the instruction, and page supplies
			// the 16 KB bank base. For example, jr -2 at 0x8100 on page 2 gives 0x8000+0x100+2-2 =
			// 0x8100.
			return ((page * 0x4000) + (address & 0x3fff) + size + arg) & 0xffff;
		}
		// Any other form returns the raw arg field, which holds NO_ARG when there is no operand.
		return arg;
	}


	public boolean isConditional()
	{
		// jr cc, ret cc and call cc (0xc0/0xc4 patterns), jp cc, and djnz, which is conditional on
		// its counter.
		if ((opCode & 0xffe7) == 0x20 || (opCode & 0xffc3) == 0xc0 || (opCode & 0xffc7) == 0xc2 || (opCode & 0xffff) == 0x10)
		{
			return true;
		}
		return false;
	}


	public int getCondition()
	{
		if (opCode == 0x10)
		{
			// djnz returns 8, one past the CONDITIONS table.
			return 8;
		}
		// jr cc keeps two bits, so 0x28 gives 1 ("z"); others keep three, so 0xd8 gives 3 ("c").
		int mask = (((opCode & 0xffe7) == 0x20) ? 3 : 7);
		return (opCode >> 3) & mask;
	}


	public boolean isValid()
	{
		if (prefix > 0)
		{
			// With an index prefix, the high nibble picks a test on the low bits. For example,
			// 0x40-0x5f and 0x80-0xbf accept only low fields 4-6, 0x70-0x77 reject only 0x76, and
			// the default case accepts CB forms (their opcode >> 4 is large) plus a fixed list.
			switch (opCode >> 4)
			{
			case 0:
			case 1: if ((opCode & 0xf) == 9) { return true; } else { return false; }
			case 2: if ((((opCode & 7) - 1) & 7) < 6) { return true; } else { return false; }
			case 3: if ((opCode & 0xf) == 9 || ((((opCode & 0xf) - 4) & 0xf) < 3)) { return true; } else { return false; }
			case 4:
			case 5: if ((((opCode & 7) + 1) & 7) > 4) { return true; } else { return false; }
			case 6: return true;
			case 8:
			case 9:
			case 10:
			case 11: if ((((opCode & 7) + 1) & 7) > 4) { return true; } else { return false; }
			case 7: if ((opCode & 15) < 8) { if ((((opCode & 7) + 1) & 7) <= 6) { return true; } else { return false; } }
					if ((((opCode & 7) + 1) & 7) > 4) { return true; } else { return false; }
			default: if ((opCode >> 8) == 0xcb
						|| opCode == 0xe1
						|| opCode == 0xe3
						|| opCode == 0xe5
						|| opCode == 0xe9
						|| opCode == 0xf9)
					{
						return true;
					}
					else
					{
						return false;
					}
			}
		}
		else if ((opCode>>8) != 0xed)
		{
			// Every unprefixed non-ED opcode is accepted.
			return true;
		}
		else
		{
			int edOp = opCode & 0xff;
			// ED 0x40-0x7f is accepted except column 7 outside the listed six; 0xa0-0xbf is
			// accepted for low fields 0-3.
			if (((edOp >> 6) == 1))
			{
				switch (edOp & 0x7)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					return true;
				case 7:
					switch (edOp)
					{
					case 0x47:
					case 0x4f:
					case 0x57:
					case 0x5f:
					case 0x67:
					case 0x6f:
						return true;
					}
				}
			}
			else if (((edOp >> 5) == 5))
			{
				switch (edOp & 0x7)
				{
				case 0:
				case 1:
				case 2:
				case 3:
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Returns the opCode
	 *
	 * @return 0x00 - 0xff for single byte opCodes, 0xcbxx/0xedxx for CB/ED opCodes.
	 */
	public int getOpCode() {
		return opCode;
	}


	/**
	 * Returns if the instruction has an argument
	 *
	 * @return True if the instruction has an argument
	 */
	public boolean hasArg() {
		if ((arg != Z80Instruction.NO_ARG)) {
			return true;
		}
		return false;
	}


	/**
	 * Returns if the instruction has an argument or is a call
	 *
	 * @return True if the instruction has an argument or is a call
	 */
	public boolean hasDestination() {
		if (hasArg() || isCall()) {
			return true;
		}
		return false;
	}


	/**
	 * Returns the instruction argument
	 *
	 * @return Argument of the instruction, or 0 if there is none
	 * @see #hasArg()
	 */
	public int getArg() {
		if (!hasArg()) {
			return 0;
		}
		return arg;
	}


	/**
	 * Returns the size of the instruction argument in bytes
	 *
	 * @return Argument size for instruction (0 = no args; 1 = byte; 2 = short)
	 * @see #hasArg()
	 */
	public int getArgSize() {
		if (!hasArg()) {
			return 0;
		}

		// Removes the opcode, second opcode byte, prefix and displacement from size; dd 36 05 12
		// gives 4-1-1-1 = 1.
		int argSize = getSize() - 1;

		if (getOpCode() >= 0x100)
		{
			argSize--;
		}

		if (getPrefix() != 0) {
			argSize--;
		}

		if (hasDisplacement()) {
			argSize--;
		}

		return argSize;
	}


	/**
	 * Returns the prefix byte
	 *
	 * @return IX/IY prefix 0xdd/0xfd or 0 if there is no prefix
	 */
	public int getPrefix() {
		return prefix;
	}


	/**
	 * Returns if the instruction has an IX/IY displacement
	 *
	 * @return True if the instruction has an IX/IY displacement
	 */
	public boolean hasDisplacement() {
		// Real displacements lie in -128..127, so only the 256 marker fails this test.
		if (displacement <256) {
			return true;
		}
		return false;
	}


	/**
	 * Returns the displacement value used in IX/IY index instructions
	 *
	 * @return Displacement value used in IX/IY index instructions
	 */
	public int getDisplacement() {
		if (!hasDisplacement()) {
			return 0;
		}
		return displacement;
	}


	/**
	 * Returns the size of the instruction in bytes
	 *
	 * @return Size of the instruction in bytes
	 */
	public int getSize() {
		return size;
	}


	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null)
		{
			return false;
		}
		else if (!(o instanceof Z80Instruction))
		{
			return false;
		}
		Z80Instruction instruction = (Z80Instruction)o;
		// Compares all five stored fields; the cached string is left out.
		if (this.size != instruction.size)
		{
			return false;
		}
		else if (this.arg != instruction.arg)
		{
			return false;
		}
		else if (this.displacement != instruction.displacement)
		{
			return false;
		}
		else if (this.opCode != instruction.opCode)
		{
			return false;
		}
		else if (this.prefix != instruction.prefix)
		{
			return false;
		}
		return true;
	}


	/**
	 * Text built by buildString on the first toString call.
	 */
	private String string;

	protected String buildString()
	{
		int opCode = this.opCode;

		// A two-byte opcode is reduced to its first byte (0xcb or 0xed) for dispatch, while
		// this.opCode still holds the full value.
		if ((opCode & 0xff00) != 0)
		{
			opCode >>= 8;
		}

		switch (opCode >> 6)
		{
		case 0:
			switch (opCode & 15)
			{
			case 0:
			case 8:
				switch (opCode)
				{
				case 0x00: return "nop";
				case 0x08: return "ex af, af'";
				// djnz and jr print the signed offset in decimal, not the resolved target.
				case 0x10: return "djnz " + arg;
				case 0x18: return "jr " + arg;
				default: return "jr " + CONDITIONS[(opCode>>3) & 3]  + ", " + arg;
				}
			case 1:
				return "ld " + registerPairToString(opCode >> 3) + ", " + toHexString(arg, 2);
			case 2:
				switch (opCode)
				{
				case 0x02: return "ld (bc), a";
				case 0x12: return "ld (de), a";
				case 0x22: return "ld (" + toHexString(arg, 2) + "), " + registerPairToString(4);
				case 0x32: return "ld (" + toHexString(arg, 2) + "), a";
				}
			case 3:
				if ((opCode & 15) == 3)
				{
					return "inc " + registerPairToString(opCode >> 3);
				}
			case 4:
			case 12:
				return "inc " + registerToString(opCode >> 3);
			case 5:
			case 13:
				return "dec " + registerToString(opCode >> 3);
			case 6:
			case 14:
				return "ld " + registerToString(opCode >> 3) + ", " + toHexString(arg, 1);
			case 7:
				switch (opCode)
				{
				case 0x07: return "rlca";
				case 0x17: return "rla";
				case 0x27: return "daa";
				case 0x37: return "scf";
				}
			case 9:
				// add hl, ix or iy (from the prefix) with the pair in bits 4-5.
				return "add " + registerPairToString(4) + ", " + registerPairToString(opCode >> 3);
			case 10:
				switch (opCode)
				{
				case 0x0a: return "ld a, (bc)";
				case 0x1a: return "ld a, (de)";
				case 0x2a: return "ld " + registerPairToString(4) + ", (" + toHexString(arg, 2) + ")";
				case 0x3a: return "ld a, (" + toHexString(arg, 2) + ")";
				}
			case 11:
				return "dec " + registerPairToString(opCode >> 3);
			case 15:
				switch (opCode)
				{
				case 0x0f: return "rrca";
				case 0x1f: return "rra";
				case 0x2f: return "cpl";
				case 0x3f: return "ccf";
				}
			}
			break;
		case 1:
			if (opCode == 0x76)
			{
				return "halt";
			}
			else
			{
				// Quadrant 1 is ld r,r', with the destination in bits 3-5 and the source in bits
				// 0-2.
				return "ld " + registerToString(opCode >> 3) + ", " + registerToString(opCode);
			}
		case 2:
			// Indexed sub with ixh/ixl or iyh/iyl (0x94, 0x95) inserts "a, " after "sub ".
			if (prefix > 0
				&& ((opCode & 7) == 4 || (opCode & 7) == 5)
				&& ((opCode >> 3) & 7) == 2)
			{
				return ALU_OPERATIONS[(opCode >> 3) & 7] + "a, " + registerToString(opCode);
			}
			return ALU_OPERATIONS[(opCode>>3) & 7] + registerToString(opCode);
		case 3:
			switch (opCode & 15)
			{
			case 0:
			case 8:
				return "ret " + CONDITIONS[(opCode>>3) & 7];
			case 1:
			case 5:
				if ((opCode & 0xf0) == 0xf0)
				{
					// Pair field 6 means af for push and pop, where registerPairToString would
					// give sp.
					return ((opCode & 4) != 0 ? "push " : "pop ") + "af";
				}
				else
				{
					return ((opCode & 4) != 0 ? "push " : "pop ") + registerPairToString(opCode >> 3);
				}
			case 2:
			case 10:
				return "jp " + CONDITIONS[(opCode>>3) & 7] + ", " + toHexString(arg, 2);
			case 3:
				switch (opCode)
				{
				case 0xd3: return "out (" + toHexString(arg, 1) + "), a";
				case 0xc3: return "jp " + toHexString(arg, 2);
				case 0xe3: return "ex (sp), " + registerPairToString(4);
				case 0xf3: return "di";
				}
			case 4:
			case 12:
				return "call " + CONDITIONS[(opCode>>3) & 7] + ", " + toHexString(arg, 2);
			case 6:
			case 14:
				return ALU_OPERATIONS[(opCode>>3) & 7] + toHexString(arg, 1);
			case 7:
			case 15:
				// Prints the rst target derived from the opcode in hex, for example 0xdf gives 18.
				return "rst " + toHexString(opCode-0xc7, 1);
			case 9:
				switch (opCode)
				{
					case 0xc9: return "ret";
					case 0xd9: return "exx";
					case 0xe9: return "jp (" + registerPairToString(4) + ")";
					case 0xf9: return "ld sp, " + registerPairToString(4);
				}
			case 11:
				switch (opCode)
				{
				case 0xcb:
				{
					// Uses the full opcode, since the local was shifted down to 0xcb.
					int cbOp = this.opCode & 0xff;
					if (prefix > 0)
					{
						switch (cbOp >> 6)
						{
							// Indexed CB forms always name the indexed memory operand; a low field
							// other than 6 appends a register, as in "rlc (ix+5), b".
							case 0: return BIT_OPERATIONS[(cbOp>>3) & 7] + " " + registerToString(6) + (((cbOp & 7) != 6) ? ", " + registerToString(cbOp) : "");
							case 1: return "bit " + ((cbOp>>3) & 7) + ", " + registerToString(6);
							case 2: return "res " + ((cbOp>>3) & 7) + ", " + registerToString(6) + (((cbOp & 7) != 6) ? ", " + registerToString(cbOp) : "");
							case 3: return "set " + ((cbOp>>3) & 7) + ", " + registerToString(6) + (((cbOp & 7) != 6) ? ", " + registerToString(cbOp) : "");
						}
					}
					else
					{
						switch (cbOp >> 6)
						{
							case 0: return BIT_OPERATIONS[(cbOp>>3) & 7] + " " + registerToString(cbOp);
							case 1: return "bit " + ((cbOp>>3) & 7) + ", " + registerToString(cbOp);
							case 2: return "res " + ((cbOp>>3) & 7) + ", " + registerToString(cbOp);
							case 3: return "set " + ((cbOp>>3) & 7) + ", " + registerToString(cbOp);
						}
					}
				}
				case 0xdb: return "in a, (" + toHexString(arg, 1) + ")";
				case 0xeb: return "ex de, hl";
				case 0xfb: return "ei";
				}
			case 13:
				switch (opCode)
				{
				case 0xcd: return "call " + toHexString(arg, 2);
				case 0xed: return instructionEDToString();
				}
			}
			break;
		}
		// Undecoded opcodes print as two hex digits, followed by the operand's low byte when one
		// exists.
		return String.format("%02x", opCode) + (hasArg() ? String.format(" %02x", arg & 0xff) : "");
	}


	public String toString()
	{
		// Every field buildString reads is final, so the stored text stays correct after the first
		// call.
		if (string != null)
		{
			return string;
		}
		return string = buildString();
	}

}
