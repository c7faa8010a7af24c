package assembler;

/**
 * Game Boy CPU variant of the Z80 instruction model: opcodes it redefines are decoded and
 * described here, everything else falls through to the Z80 superclass.
 */
public class LR35902Instruction extends Z80Instruction
{
	/**
	 * Caches shared instances: eight CB-prefixed SWAP forms indexed by the low three opcode bits,
	 * and the 256 one-byte opcodes indexed by opcode.
	 */
	private final static LR35902Instruction[] instructionsSwap = new LR35902Instruction[8], instructions = new LR35902Instruction[256];


	protected LR35902Instruction(int opCode, int arg, int length)
	{
		// Always builds an unprefixed instruction; the 0 and 0x100 passed on are superclass values
		// not set by callers.
		super(opCode, 0, 0x100, arg, length);
	}


	protected LR35902Instruction(int opCode, int prefix)
	{
		super(opCode, prefix);
	}


	public static LR35902Instruction getInstance(int opCode, int arg, int length)
	{
		return new LR35902Instruction(opCode, arg, length);
	}


	public static Z80Instruction getInstance(int opCode, int prefix)
	{
		// Matches CB 30 through CB 37, the SWAP r forms this variant defines; other prefixed
		// opcodes are left to the Z80 decoder.
		if(prefix == 0xCB && (opCode & 0xF8) == 0x30)	//SWAP n
		{
			// Built lazily and reused, so equal SWAP opcodes yield the same object.
			if(instructionsSwap[opCode & 7] == null)
				instructionsSwap[opCode & 7] = new LR35902Instruction(opCode, 0xCB);
			return instructionsSwap[opCode & 7];
		}
		else
			return Z80Instruction.getInstance(opCode, prefix);
	}


	public static LR35902Instruction getInstance(int opCode)
	{
		// Index must be 0 to 255 or the array lookup throws.
		if(instructions[opCode] == null)
			instructions[opCode] = new LR35902Instruction(opCode, ~0x3FFFFFFF, 0);
		return instructions[opCode];
	}


	/**
	 * Parses the binary encoding of an instruction beginning at the given offset in the supplied byte sequence.
	 *
	 * @param data The byte sequence to parse from.
	 * @param off The offset to the beginning of the instruction.
	 * @return Object describing the instruction.
	 */
	public static Z80Instruction parse(int[] data, int off)
	{
		int off0 = off;
		// Reads one byte past off per operand byte with no bounds check, so a truncated buffer
		// throws ArrayIndexOutOfBoundsException.
		int opCode = data[off++];
		int operand = ~0x3FFFFFFF;

		switch(opCode)
		{
			case 0x08:
				// Little-endian 16-bit operand, e.g. bytes 0x34, 0x12 give 0x1234.
				operand = data[off++] | (data[off++] << 8);
				break;

			case 0x10:	//STOP
				break;

			case 0xCB:	//Prefix
			{
				// Peeks without advancing, because the Z80 decoder reparses from off0 on
				// fall-through.
				int opCodeEx = data[off];

				//SWAP r is decoded here instead of by the Z80 decoder
				if((opCodeEx & 0xF8) == 0x30)
				{
					if(instructionsSwap[opCodeEx & 7] == null)
						instructionsSwap[opCodeEx & 7] = new LR35902Instruction(opCodeEx, 0xCB);
					return instructionsSwap[opCodeEx & 7];
				}
			}
			//$FALL-THROUGH$
			default:
				// Restarts from the first byte so the Z80 decoder sees the whole encoding.
				return Z80Instruction.parse(data, off0);

			//one-byte instructions without operand
			case 0x22:
			case 0x32:
			case 0x2A:
			case 0x3A:
			case 0xD3:
			case 0xD9:
			case 0xDB:
			case 0xDD:
			case 0xE2:
			case 0xE3:
			case 0xE4:
			case 0xE9:
			case 0xEB:
			case 0xEC:
			case 0xED:
			case 0xF2:
			case 0xF4:
			case 0xFC:
			case 0xFD:

			case 0x80:	//ADD A, n
			case 0x81:
			case 0x82:
			case 0x83:
			case 0x84:
			case 0x85:
			case 0x86:
			case 0x87:
			case 0x88:	//ADC A, n
			case 0x89:
			case 0x8A:
			case 0x8B:
			case 0x8C:
			case 0x8D:
			case 0x8E:
			case 0x8F:
				break;

			case 0xC6:
			case 0xCE:
			case 0xD6:
			case 0xDE:
				operand = data[off++];
				break;

			case 0xE8:
				// The byte cast sign-extends, so 0xFE becomes -2 for the signed displacement.
				operand = (byte) data[off++];
				break;

			case 0xF0:
				operand = data[off++];
				break;

			case 0xF8:
				operand = (byte) data[off++];
				break;

			case 0xE0:
				operand = data[off++];
				break;

			case 0xEA:
				operand = data[off++] | (data[off++] << 8);
				break;

			case 0xFA:
				operand = data[off++] | (data[off++] << 8);
				break;
		}

		//special case for one-byte instructions
		if(off-off0 == 1)
			return LR35902Instruction.getInstance(opCode);

		// Length counts operand bytes only, e.g. 0xEA with two address bytes gives 2.
		return LR35902Instruction.getInstance(opCode, operand, (off - off0) - 1);
	}


	@Override
	public boolean hasDestination()
	{
		switch(opCode)
		{
			case 0x08:
			case 0xE0:
			case 0xEA:
			case 0xF0:
			case 0xFA:
				return true;

			//instructions without destination
			case 0x10:
			case 0x22:
			case 0x32:
			case 0x2A:
			case 0x3A:
			case 0xD3:
			case 0xD9:
			case 0xDB:
			case 0xDD:
			case 0xE2:
			case 0xE3:
			case 0xE4:
			case 0xE8:
			case 0xEB:
			case 0xEC:
			case 0xED:
			case 0xF2:
			case 0xF4:
			case 0xF8:
			case 0xFC:
			case 0xFD:
				return false;

			default:
				return super.hasDestination();
		}
	}


	@Override
	public int getDestination(int address, int bankID)
	{
		switch(opCode)
		{
			case 0xF0:
			case 0xE0:
				// LDH takes a one-byte offset into the page at 0xFF00, e.g. arg 0x44 gives 0xFF44.
				return 0xFF00 + arg;

			case 0xEA:
			case 0xFA:
				return arg;

			case 0x08:
			case 0xF8:
				return arg;

			case 0x10:
			case 0x22:
			case 0x32:
			case 0x2A:
			case 0x3A:
			case 0xD3:
			case 0xD9:
			case 0xDB:
			case 0xDD:
			case 0xE2:
			case 0xE3:
			case 0xE4:
			case 0xE8:
			case 0xEB:
			case 0xEC:
			case 0xED:
			case 0xF2:
			case 0xF4:
			case 0xFC:
			case 0xFD:
				return arg;

			default:
				return super.getDestination(address, bankID);
		}
	}


	@Override
	public boolean isRet()
	{
		if( (opCode & 0xFFFF) == 0xC9 ||	//RET
			(opCode & 0xFFFF) == 0xD9 ||	//RETI
			(opCode & 0xFFE7) == 0xC0)		//RET (ccc)
			return true;
		else
			return false;
	}


	@Override
	public boolean isJump()
	{
		if((opCode & 0xFFFF) == 0xC3 ||	//JP $nn
			(opCode & 0xFFFF) == 0xE9 || //JP HL
			(opCode & 0xFFE7) == 0xC2 ||	//JP cc, $nn
			(opCode & 0xFFFF) == 0x18 ||	//JR $dd
			(opCode & 0xFFE7) == 0x20)		//JR cc, $dd
			return true;
		else
			return false;
	}


	@Override
	public boolean isConditional()
	{
		if((opCode & 0xFFE7) == 0x20 ||	//JR cc, $dd
			(opCode & 0xFFE3) == 0xC0 || //RET cc, CALL cc
			(opCode & 0xFFE7) == 0xC2)	//JP cc, $nn
		    return true;
		else
			return false;
	}


	@Override
	public boolean isMemoryRead()
	{
		if(opCode == 0xFA ||	//LD A, ($nn)
			opCode == 0xF2 || //LD A, (C)
			opCode == 0xF0 || //LDH A, ($nn)
			super.isMemoryRead())
			return true;
		else
			return false;
	}


	@Override
	public boolean isMemoryWrite()
	{
		if(opCode == 0xEA ||	//LD ($nn), A
			opCode == 0xE2 || //LD (C), A
			opCode == 0xE0 || //LDH ($nn), A
			super.isMemoryWrite())
			return true;
		else
			return false;
	}


	@Override
	public int getMemoryAccessRegister()
	{
		//LDH
		if(opCode >= 0xE0 && opCode <= 0xFF)
			return -1;
		else
			return super.getMemoryAccessRegister();
	}


	@Override
	public int getMemoryAccessSize()
	{
		// This variant accesses memory one byte at a time in every case handled here.
		return isMemoryAccess() ? 1 : 0;
	}


	@Override
	public boolean isPortRead()
	{
		// Only offsets below 128 or exactly 255 count as port reads; other high-page offsets are
		// treated as ordinary memory.
		if(((opCode & 0xFFFF) == 0xF0 && (arg < 128 || arg == 255)) ||	//LDH A, ($nn)
			(opCode & 0xFFFF) == 0xF2)	//LD A, (C)
			return true;
		else
			return false;
	}


	@Override
	public boolean isPortWrite()
	{
		if(((opCode & 0xFFFF) == 0xE0 && (arg < 128 || arg == 255)) ||	//LDH ($nn), A
			(opCode & 0xFFFF) == 0xE2)		//LD (C), A
			return true;
		else
			return false;
	}


	@Override
	public boolean isValid()
	{
		switch(opCode)
		{
			case 0xD3:
			case 0xDB:
			case 0xDD:
			case 0xE3:
			case 0xE4:
			case 0xEB:
			case 0xEC:
			case 0xED:
			case 0xF4:
			case 0xFC:
			case 0xFD:
				return false;

			default:
				return true;
		}
	}


	@Override
	protected String buildString()
	{
		//combined ops get decoded here
		if((opCode & 0xFFF8) == 0x80)
			return "add " + registerToString(opCode);
		else if((opCode & 0xFFF8) == 0x88)
			return "adc " + registerToString(opCode);
		else if((opCode & 0xFFF8) == 0x98)
			return "sbc " + registerToString(opCode);
		else if(opCode == 0xC6)
			return "add " + toHexString(arg, 1);
		else if(opCode == 0xCE)
			return "adc " + toHexString(arg, 1);
		else if(opCode == 0xDE)
			return "sbc " + toHexString(arg, 1);

		switch(opCode)
		{
			case 0x08:	//LD ($nn), SP
				return "ld (" + toHexString(arg, 2) + "), sp";
			case 0x10:	//STOP
				return "stop";
			case 0x22:	//LDI (HL), A
				return "ldi (hl), a";
			case 0x32:	//LDD (HL), A
				return "ldd (hl), a";
			case 0x2A:	//LDI A, (HL)
				return "ldi a, (hl)";
			case 0x3A:	//LDD A, (HL)
				return "ldd a, (hl)";
			case 0xD9:	//RETI
				return "reti";

			case 0xD3:
			case 0xDB:
			case 0xDD:
			case 0xE3:
			case 0xE4:
			case 0xEB:
			case 0xEC:
			case 0xED:
			case 0xF4:
			case 0xFC:
				// Prints raw hex, and the operand byte only when one was parsed.
				return String.format("%02x", opCode) + (arg > Integer.MIN_VALUE ? String.format(" %02x", arg & 0xFF) : "");

			case 0xE0:	//LDH ($nn), A
				return "ldh (" + toHexString(arg, 1) + "), a";
			case 0xE2:	//LDH (C), A
				return "ldh (c), a";
			case 0xE8:	//ADD SP, e
				return "add sp, " + arg;
			case 0xE9:	//JP HL
				return "jp hl";
			case 0xEA:	//LD ($nn), A
				return "ld (" + toHexString(arg, 2) + "), a";
			case 0xF8:	//LD HL, SP + e
				// A negative displacement prints as "sp+-2".
				return "ld hl, sp+" + arg;
			case 0xFA:	//LD A, ($nn)
				return "ld a, (" + toHexString(arg, 2) + ")";
			case 0xF0:	//LDH A, ($nn)
				return "ldh a, (" + toHexString(arg, 1) + ")";
			case 0xF2:	//LDH A, (C)
				return "ldh a, (c)";

			default:
				// Prefixed opcodes carry the CB byte in the high bits, so SWAP appears here as
				// 0xCB30 to 0xCB37.
				if((opCode & 0xFFF8) == 0xCB30)	//SWAP n
					return "swap " + registerToString(opCode & 7);
				else
					return super.buildString();
		}
	}
}
