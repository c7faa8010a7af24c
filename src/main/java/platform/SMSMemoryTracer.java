package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.SMSCartridge;

import disassembler.Z80Disassembler;

import java.util.LinkedList;

import system.MasterSystem;

public class SMSMemoryTracer extends MemoryTracer
{
	// listener to output events
	private final OutputListener outputListener = new OutputListener()
	{
		@Override
		public void outputAvailable(int port, int address, int value)
		{
			try
			{
				// check for valid case
				if (!isCartridgeEnabled())
					return;
				
				// filter to only register ports
				if (port != 0x110004 && port != 0x110002 &&
					port != 0x220000 && port != 0x110011 &&
					port != 0x330000)
					return;
				
				// get pc of previous opcode
				int prevOpcode = getPrevOpcode();
				// No preceding opcode recorded, so there is nothing to attribute the write to.
				if (prevOpcode < 0)
					return;
				// Default when the opcode is not an OUT form: the writing instruction itself with
				// unknown origin 0.
				int[] source = new int[] {getPrevMappedPC(), 0};
			
				// calculate source of data
				switch (prevOpcode)
				{
				case 0xD3:						// OUT (nn),A
				case 0xED79:					// OUT (C),A
					source = traceReg(7);
					break;
				case 0xED41:					// OUT (C),B
					source = traceReg(0);
					break;
				case 0xED49:					// OUT (C),C
					source = traceReg(1);
					break;
				case 0xED51:					// OUT (C),D
					source = traceReg(2);
					break;
				case 0xED59:					// OUT (C),E
					source = traceReg(3);
					break;
				case 0xED61:					// OUT (C),H
					source = traceReg(4);
					break;
				case 0xED69:					// OUT (C),L
					source = traceReg(5);
					break;
				case 0xED71:					// OUT (C),F
					// OUT (C),F has no traceable value; -1 is turned into marker 1 below.
					source = new int[] {getPrevMappedPC(), -1};
					break;
				case 0xEDA3:					// OUTI
				case 0xEDAB:					// OUTD
				case 0xEDB3:					// OTIR
				case 0xEDBB:					// OTDR
					// Block outputs read from memory at the address held in register pair index 2,
					// so the origin is that mapped address.
					source = new int[] {getPrevMappedPC(), toMappedAddress(getRegisterValue(2))};
					break;
				}
				// Negative origins from traceReg (-1 for a constant, -2 for port input) are stored
				// as small positive markers, so 1 and 2 never mean a real address.
				if (source[1] < 0)
					source[1] = -source[1];
				
				// get mapped pc
				int prevPC = source[0];
					
				// update trace for cram
				if (port == 0x110002)
				{
					// A source is packed as one long: mapped PC of the writing instruction in the
					// high 32 bits, data origin in the low 32; events fire only when that pair
					// changes.
					if (colorSources[address & 0x1F] != (((long)prevPC << 32) | source[1]))
					{
						colorSources[address & 0x1F] = ((long)prevPC << 32) | source[1];
						fireOutputAvailable(port, address & 0x1F);
					}
					updateDataTypes(source, 1);
				}
				
				// update trace for vram
				else if (port == 0x110004)
				{
					// set source of data
					if (vramSources[address & 0x3FFF] != (((long)prevPC << 32) | source[1]))
					{
						vramSources[address & 0x3FFF] = ((long)prevPC << 32) | source[1];
						fireOutputAvailable(port, address & 0x3FFF);
					}
					
					// find data type
					int type = 0;
					// VRAM below 0x3800 is typed 2, 0x3800 to 0x3EFF type 3, the rest type 4; the
					// address is masked to 14 bits first.
					if ((address & 0x3FFF) < 0x3800)
						type = 2;
					else if ((address & 0x3FFF) < 0x3F00)
						type = 3;
					else
						type = 4;					
					updateDataTypes(source, type);
				}
				
				// update trace for psg
				else if (port == 0x220000)
				{
					// get index for group
					int group = (address & 0x7F) >> 1;
					// Maps a PSG write to a slot three per group: low bit set selects slot 2,
					// otherwise bit 7 picks slot 0 or 1. Group 3 with low bit set uses slot 1
					// instead. Example: address 0x81 gives group 0 and index 2.
					int index = group == 3 && (address & 0x01) != 0 ? group * 3 + 1 : group * 3 + ((address & 0x01) != 0 ? 2 : 1 ^ ((address & 0x80) >> 7));
					if (psgSources[index] != (((long)prevPC << 32) | source[1]))
					{
						psgSources[index] = ((long)prevPC << 32) | source[1];
						fireOutputAvailable(port, index);
					}
					updateDataTypes(source, 16);
				}
				
				// update trace for vdp registers
				else if (port == 0x110011)
				{
					if (vdpSources[address & 0xF] != (((long)prevPC << 32) | source[1]))
					{
						vdpSources[address & 0xF] = ((long)prevPC << 32) | source[1];
						fireOutputAvailable(port, address & 0xF);
					}
				}
				
				// update trace for fm
				else if (port == 0x330000)
				{
					if (fmSources[address & 0x3F] != (((long)prevPC << 32) | source[1]))
					{
						fmSources[address & 0x3F] = ((long)prevPC << 32) | source[1];
						fireOutputAvailable(port, address & 0x3F);
					}
				}
			}
			catch (Exception e)
			{
				// print trace
				e.printStackTrace();
				
				// clear trace if necessary
				clearTrace();
			}
		}
	};
	
	// latest source for synth registers
	final long psgSources[] = new long[11];
	final long vdpSources[] = new long[11];
	final long fmSources[] = new long[64];
	
	/*--------------------------------------------------------------------------------------------*/
	/* Constructor                                                                                */
	/*--------------------------------------------------------------------------------------------*/
	/**
	 *	Constructor
	 *
	 *	@param system		SMS system
	 *	@param cartridge	SMS cartridge
	 */		
	protected SMSMemoryTracer(MasterSystem system, SMSCartridge cartridge)
	{
		super(system, cartridge);
	}
	
	/*--------------------------------------------------------------------------------------------*/
	/* Methods									                                                  */
	/*--------------------------------------------------------------------------------------------*/
	/**
	 *	Get index of program counter
	 *
	 *	@return index of program counter in trace
	 */
	@Override
	protected int getIndexOfPC()
	{
		return 7;
	}
	
	
	/**
	 * Update trace for instruction
	 * 
	 * @param pc	pc of instruction
	 * @param inst	z80 instruction
	 */
	@Override
	protected void updateTrace(int pc, Z80Instruction inst)
	{
		// update trace
		super.updateTrace(pc, inst);
		
		// get opcode
		int opCode = inst.getOpCode();
		
		// check for changes to af'
		if (opCode == 0x08)
		{
			// EX AF,AF' replaces A, so its known source is dropped.
			regSources[7] = null;
			return;
		}
		
		// check for changes to primary regs
		if (opCode == 0xD9)
		{
			// EXX swaps every pair except AF, so every source but index 7 is dropped.
			for (int r = 0; r < regSources.length; r++)
				if (r != 7)
					regSources[r] = null;
			return;
		}
		
		// get 16-bit index
		int prefix = inst.getPrefix();
		// Index of the 16-bit pair that HL-form opcodes act on: 2 with no prefix, otherwise bits
		// of the prefix picked out by mask 5.
		int baseReg = prefix != 0 ? ((prefix >> 5) & 5) : 2;
					
		// check for ld r,n
		if ((opCode >> 6) == 0 && ((opCode & 0xF) == 0x01 || (opCode & 0x07) == 0x06))
		{
			// check for 16-bit case
			if ((opCode & 0xF) == 0x01)
			{
				// check for sp
				int rp = opCode >> 4;
				// rp 3 is SP, which has no slot here.
				if (rp < 3)
				{
					// check for hl
					if (rp == 2)
						rp = baseReg;
					
					// check for hl (ix/iy)
					if (rp < 3)
					{
						// Pair index rp covers slots rp*2 (high byte, operand at pc+2) and rp*2+1
						// (low byte, operand at pc+1).
						regSources[rp << 1] = new int[] {pc, pc + 2};
						regSources[(rp << 1) | 1] = new int[] {pc, pc + 1};
					}
				}
			}
			
			// check for 8-bit case
			else if ((opCode & 0x07) == 0x06)
			{
				// set source for reg
				regSources[(opCode >> 3) & 7] = new int[] {pc, pc + 1};
			}
		}
		
		// check for ld r1,r2
		else if ((opCode >> 6) == 1)
		{
			// get regs
			int reg1 = (opCode >> 3) & 7;
			// Operand 6 means (HL); a load from memory leaves the destination unknown here and
			// traceReg resolves it later.
			int reg2 = opCode & 7;
			
			// check for read from memory
			if (reg2 == 6)
			{
				// check for write
				if (reg1 != 6)
					regSources[reg1] = null;
			}
			
			// trace registers
			else if (reg1 != 6)
				regSources[reg1] = regSources[reg2];
		}

		// check for type
		else switch (opCode)
		{
			// xor a
			case 0xAF:																			// xor a
				// XOR A always yields zero, recorded as constant origin -1.
				regSources[7] = new int[] {pc, -1};
				break;
				
			// ld a,(nn)
			case 0x3A:																			// ld a,(nn)
				regSources[7] = new int[] {pc, toMappedAddress(inst.getArg())};
				break;
				
			// in a,(n)
			case 0xDB:																			// in a,(kk)
				// IN A,(n) is recorded with origin -2, meaning the value came from a port.
				regSources[7] = new int[] {pc, -2};
				break;
			
			// ld a,(rp)
			case 0x0A:																			// ld a,(bc)
			case 0x1A:																			// ld a,(de)
				regSources[7] = null;
				break;
				
			// ld rp,(nn)
			case 0x2A:																			// ld hl,(nn)
			{
				// Word loads store the low byte at nn and the high byte at nn+1.
				int address = toMappedAddress(inst.getArg() + 1);
				regSources[(baseReg << 1) | 1] = new int[] {pc, toMappedAddress(inst.getArg())};
				regSources[baseReg << 1] = new int[] {pc, address};
			}
			break;
			case 0xED5B:																		// ld de,(nn)
				regSources[2] = new int[] {pc, toMappedAddress(inst.getArg() + 1)};
				regSources[3] = new int[] {pc, toMappedAddress(inst.getArg())};
				break;
				
			// pop rp
			case 0xC1:																			// pop bc
				regSources[0] = regSources[1] = null;
				break;
			case 0xD1:																			// pop de
				regSources[2] = regSources[3] = null;
				break;
			case 0xE1:																			// pop hl
				regSources[4] = regSources[5] = null;
				break;
			case 0xF1:																			// pop af
				regSources[7] = null;
				break;
			
			// reg exchanges												
			case 0xEB:																			// ex de,hl
			{
				int temp[] = regSources[2];
				regSources[2] = regSources[4];
				regSources[4] = temp;
				temp = regSources[3];
				regSources[3] = regSources[5];
				regSources[5] = temp;
			}
			break;
		}
	}
	
	
	/**
	 * Check instruction is should be traced
	 * 
	 * @param inst	instruction
	 * @return		true if should be traced
	 */
	@Override
	protected boolean shouldTrace(Z80Instruction inst)
	{
		// check for valid instruction
		if (inst == null)
			return false;
		// Only valid, decoded instructions are traced; the checks below exclude opcodes that do
		// not define a register source handled by updateTrace.
		if (!inst.isValid())
			return false;
		
		// check for add hl,rp
		if ((inst.getOpCode() & 0xCF) == 0x09)
			return false;
		
		// check for arithmetic with immediate
		if ((inst.getOpCode() & 0xC7) == 0xC6)
			return false;
		
		// check for rlca
		if (inst.getOpCode() == 0x07)
			return false;
		
		// check for cb-prefixed ops
		if ((inst.getOpCode() & 0xFF00) == 0xCB00)
			if ((inst.getOpCode() & 0xFFC0) == 0xCB00)
				return true;
			else
				return false;
		
		// check for di/ei
		if ((inst.getOpCode() & 0xFFF7) == 0xF3)
			return false;
		
		// check for jp (hl/ix/iy)
		if (inst.getOpCode() == 0xE9)
			return false;
		
		// check for jump/call/ret
		if (inst.isJump() || inst.isCall() || inst.isRet())
			return false;
		
		// check for out
		if (inst.getOpCode() == 0xD3 || (inst.getOpCode() & 0xFFC7) == 0xED41 ||
			(inst.getOpCode() & 0xFFE7) == 0xEDA3)
			return false;
		
		// check for inc/dec
		if (inst.getOpCode() == 0x34 || inst.getOpCode() == 0x35 ||
			(inst.getOpCode() & 0xFFC7) == 0x03 || (inst.getOpCode() & 0xFFC7) == 0x04 ||
			(inst.getOpCode() & 0xFFC7) == 0x05)
			return false;
		
		// check for memory writes
		if (inst.getOpCode() == 0x36 || (inst.getOpCode() & 0xFFF8) == 0x70)
			return false;
		// LD (rp),A stores and the ED A0 block moves are memory writes and are excluded.
		if ((inst.getOpCode() & 0xFFCF) == 0x02 || (inst.getOpCode() & 0xFFE7) == 0xEDA0)
			return false;
		
		// check for daa/cpl/scf/ccf
		if ((inst.getOpCode() & 0xFFE7) == 0x27)
			return false;
		
		// check for cp (xx)
		if ((inst.getOpCode() & 0xFFF8) == 0xB8 || inst.getOpCode() == 0xFE)
			return false;
		
		// check for or a
		if (inst.getOpCode() == 0xB7)
			return false;
		
		// check for non-zero opcode
		if (inst.getOpCode() > 0)
			return true;
		return false;
	}
	
	
	/**
	 * Set enable for listeners
	 * 
	 * @param enable	true to enable listeners
	 */
	@Override
	protected void setListenersEnabled(boolean enable)
	{
		// check for enable
		if (enable)
			((MasterSystem)getDecoratedSystem()).addOutputListener(outputListener);
		else
			((MasterSystem)getDecoratedSystem()).removeOutputListener(outputListener);
	}
	
	
	/**
	 * Trace register
	 * 
	 * @param reg	index of register
	 * @return		source of register
	 */
	int[] traceReg(int reg)
	{
		// check for known
		if (regSources[reg] != null)
			return regSources[reg];
		
		// trace register
		int origReg = reg;
		// Flags counting an odd number of EX AF,AF' or EXX while the traced register belongs to
		// the swapped set; while set, lines are skipped because they touch the shadow copy.
		int exx = 0, afSwapped = 0;
		LinkedList<Integer> stack = new LinkedList<Integer>();
		int lastOpcode = -1;
		// Walks the recorded trace, stopping at the first null line; the first line that produces
		// a source wins and is cached in regSources.
		for (int[] line : trace)
		{
			// check for end of trace
			if (line == null)
				break;
			int instPC = line[getIndexOfPC()];
			
			// get instruction
			Z80Instruction inst = disassemble(instPC);
			
			// get opcode
			int opCode = inst.getOpCode();
			
			// check for change to af'
			if (opCode == 0x08)
			{
				if (afSwapped == 0 && reg == 7)
					afSwapped = 1;
				else
					afSwapped = 0;
				continue;
			}
			if (afSwapped != 0)
				continue;
			
			// check for changes to primary regs
			if (opCode == 0xD9)
			{
				if (exx == 0 && reg >= 0 && reg != 7)
					exx = 1; 
				else
					exx = 0;
				continue;
			}
			if (exx != 0)
				continue;						
			
			// get 16-bit index
			int prefix = inst.getPrefix();
			// Same pair selection as in updateTrace.
			int baseReg = prefix != 0 ? ((prefix >> 5) & 5) : 2;
			
			// get displacement
			int displacement = inst.getDisplacement();
			
			// check for ld r,n
			if ((opCode >> 6) == 0 && ((opCode & 0xF) == 0x01 || (opCode & 0x07) == 0x06))
			{
				// check for 16-bit case
				if ((opCode & 0xF) == 0x01)
				{
					// check for sp
					int rp = opCode >> 4;
					if (rp < 3)
					{
						// check for hl
						if (rp == 2)
							rp = baseReg;
						
						// check for reg
						if ((reg >> 1) == rp)
							return regSources[reg] = new int[] {instPC, instPC + 2 - (reg & 1)};
					}
				}
				
				// check for 8-bit case
				else if ((opCode & 0x07) == 0x06)
				{
					// get reg
					int destReg = (opCode >> 3) & 7;
					if (destReg == 6)
						continue;
					
					// check for reg
					if (reg == destReg)
						return regSources[reg] = new int[] {instPC, instPC + 1};
				}
				
				// continue
				continue;
			}
			
			// check for ld r1,r2
			if ((opCode >> 6) == 1)
			{
				// get regs
				int destReg = (opCode >> 3) & 7;

				// check for destination reg
				if (reg == destReg)
				{
					// get source reg
					int srcReg = opCode & 7;
					
					// check for read from memory
					if (srcReg == 6)
					{
						// check for write
						if (destReg != 6)
							return regSources[reg] = new int[] {instPC, line[baseReg] + displacement};
					}
					
					// chain source
					else if (destReg != 6)
					{
						// chain reg
						reg = srcReg;
						// Following a register-to-register load: continue the search with the
						// source register, returning early if its source is already known.
						if (regSources[reg] != null)
							return regSources[origReg] = regSources[reg];
					}
				}
				
				// continue
				continue;
			}			

			// check for type
			switch (opCode)
			{
			// ld a,(rp)
			case 0x0A:																			// ld a,(bc)
				// Origin comes from the recorded value at trace index 0 for BC and index 1 for DE.
				if (reg == 7)
					return regSources[reg] = new int[] {instPC, line[0]};
				break;
			case 0x1A:																			// ld a,(de)
				if (reg == 7)
					return regSources[reg] = new int[] {instPC, line[1]};
				break;
				
			// ld hl,(nn)
			case 0x2A:																			// ld hl,(nn)
				if ((reg >> 1) == baseReg)
					return regSources[reg] = new int[] {instPC, toMappedAddress(inst.getArg() + (~reg & 1))};
				break;
			
			// ld a,(nn)
			case 0x3A:																			// ld a,(nn)
				if (reg == 7)
					return regSources[reg] = new int[] {instPC, toMappedAddress(inst.getArg())};
				break;
			
			// xor a
			case 0xAF:																			// xor a
				if (reg == 7)
					return regSources[reg] = new int[] {instPC, -1};
				break;
			
			// pop/push bc
			case 0xC1:																			// pop bc
				if ((reg >> 1) == 0)
				{
					// A POP of the traced pair is remembered on a stack and tracing is paused (reg
					// -1) until the matching PUSH restores it.
					stack.push(reg);
					reg = -1;
				}
				break;
			case 0xC5:																			// push bc
				if (!stack.isEmpty() && (stack.peek() >> 1) == 0)
				{
					reg = stack.pop();
					if (regSources[reg] != null)
						return regSources[origReg] = regSources[reg];
				}
				break;
			
			// pop/push de
			case 0xD1:																			// pop de
				if ((reg >> 1) == 1)
				{
					stack.push(reg);
					reg = -1;
				}
				break;
			case 0xD5:																			// push de
				if (!stack.isEmpty() && (stack.peek() >> 1) == 1)
				{
					reg = stack.pop();
					if (regSources[reg] != null)
						return regSources[origReg] = regSources[reg];
				}
				break;
			
			// in a,(n)
			case 0xDB:																			// in a,(kk)
				if (reg == 7)
					return regSources[reg] = new int[] {instPC, -2};
				break;
			
			// pop/push hl
			case 0xE1:																			// pop hl/ix/iy
				if ((reg >> 1) == baseReg)
				{
					stack.push(reg);
					reg = -1;
				}
				break;
			case 0xE5:																			// push hl
				if (!stack.isEmpty() && (stack.peek() >> 1) == 2)
				{
					reg = stack.pop();
					if (regSources[reg] != null)
						return regSources[origReg] = regSources[reg];
				}
				break;
				
			// reg exchanges												
			case 0xEB:																			// ex de,hl
			{
				// check for reg
				if ((reg >> 1) == 1)
					reg += 2;
				// Pairs DE and HL are exchanged, so a DE register becomes its HL counterpart and
				// the reverse; only one of the two tests applies.
				else if ((reg >> 1) == 2)
					reg -= 2;
				// reg may be -1 while waiting for a PUSH.
				if (reg >= 0 && regSources[reg] != null)
					return regSources[origReg] = regSources[reg];
			}
			break;
			
			// pop/push af
			case 0xF1:																			// pop af
				if ((reg >> 1) == 3)
				{
					stack.push(reg);
					reg = -1;
				}
				break;
			case 0xF5:																			// push af
				if (!stack.isEmpty() && (stack.peek() >> 1) == 3)
				{
					reg = stack.pop();
					if (regSources[reg] != null)
						return regSources[origReg] = regSources[reg];
				}
				break;
			
			// chain shift sequence into a
			case 0xCB19:																		// rr c
			case 0xCB22:																		// sla d
				// RLA followed by RR C, or RRA followed by SLA D, is treated as moving A from C or
				// D respectively; lastOpcode holds the preceding traced instruction.
				if (reg == 7 && ((opCode == 0xCB19 && lastOpcode == 0x17) || (opCode == 0xCB22 && lastOpcode == 0x1F)))
				{
					reg = (opCode == 0xCB19) ? 1 : 2;
					if (regSources[reg] != null)
						return regSources[origReg] = regSources[reg];
				}
				break;
			
			// ld de,(nn)
			case 0xED5B:																		// ld de,(nn)
				if ((reg >> 1) == 1)
					return regSources[reg] = new int[] {instPC, toMappedAddress(inst.getArg() + (~reg & 1))};
				break;
			}
			lastOpcode = opCode;
		}
		
		// return unknown
		return (regSources[origReg] = new int[] {getPrevMappedPC(), 0});
	}

	
	/**
	 * Trace memory source
	 * 
	 * @return	value of memory trace
	 */
	@Override
	protected long traceMemory()
	{
		// get opcode details
		int prevMappedPC = getPrevMappedPC();
		int prevOpcode = getPrevOpcode();
		
		// calculate source of data
		int[] source = new int[] {prevMappedPC, 0};
		switch (prevOpcode)
		{
		// ld (nn),a
		// ld (bc),a
		// ld (de),a
		case 0x32:
		case 0x02:
		case 0x12:
			source = traceReg(7);
			break;
		
		// ld (nn),hl
		case 0x22:
			source = traceReg(4);
			break;
		
		// inc (hl)
		// dec (hl)
		case 0x34:
		case 0x35:
			// Read-modify-write of (HL) has no single source; -1 is returned as the packed value.
			return -1;
		
		// ld (hl),nn
		case 0x36:
			// The immediate operand follows the opcode byte.
			source = new int[] {prevMappedPC, prevMappedPC + 1};
			break;
		
		// ld (hl),reg
		case 0x70:
		case 0x71:
		case 0x72:
		case 0x73:
		case 0x74:
		case 0x75:
		case 0x77:
			source = traceReg(prevOpcode & 7);
			break;
			
		// ldi/ldd/ldir/lddr
		case 0xEDA0:
		case 0xEDA8:
		case 0xEDB0:
		case 0xEDB8:
			source = new int[] {prevMappedPC, toMappedAddress(getRegisterValue(2))}; 
			break;
		}
		
		// check for register
		if (source[1] <= 0)
			source[1] = -source[1];
		else if ((source[1] & SOURCE_SRAM_FLAG) != 0)
		{
			long output = ((source[1] & SOURCE_MASK) < sramSources.length) ? sramSources[source[1] & SOURCE_MASK] : 0;
			// Stored values 0, 1 and 2 are markers with no writer, so the immediate source is
			// kept; otherwise the earlier source is followed one step.
			if ((int)output != 0 && (int)output != 1 && (int)output != 2)
			{
				source[0] = (int)(output >> 32);
				source[1] = (int)output;
			}
		}
		else if ((source[1] & SOURCE_RAM_FLAG) != 0)
		{
			long output = ramSources[source[1] & SOURCE_MASK];
			if ((int)output != 0 && (int)output != 1 && (int)output != 2)
			{
				source[0] = (int)(output >> 32);
				source[1] = (int)output;
			}
		}
		return ((long)source[0] << 32) | source[1];
	}
	
	
	/**
	 *	Disassemble instruction from mapped pc
	 *	
	 *	@param mappedPC		mapped program counter
	 *	@return				instruction
	 */
	@Override
	protected Z80Instruction disassemble(int mappedPC)
	{
		// check for cart
		if ((mappedPC & SOURCE_ROM_FLAG) != 0)
			return Z80Disassembler.disassemble(cartridge.getRom(), mappedPC & SOURCE_MASK);
		
		// check for ram
		if ((mappedPC & SOURCE_RAM_FLAG) != 0)
			return Z80Disassembler.disassemble(getRAM(), mappedPC & SOURCE_MASK);
		
		// check for sram
		if ((mappedPC & SOURCE_SRAM_FLAG) != 0)
			return Z80Disassembler.disassemble(getSRAM(), mappedPC & SOURCE_MASK);
		
		// return null
		return null;
	}
	
	
	/**
	 *	Get sources of sprite data from VRAM
	 *	
	 *	@param reserved		array passed on to VRAM sources
	 *	@return 			sprite sources array
	 */
	@Override
	protected long[] getInstanceSpriteSources(long[] reserved)
	{
		return getVRAMSources(reserved);
	}
	
	
	/**
	 * Get source for PSG
	 * 
	 * @param index		index of PSG command
	 * @return			source for PSG index
	 */
	static public long getPSGsource(int index)
	{
		// Returns 0 when tracing is off or the active tracer is for another system.
		if (instance instanceof SMSMemoryTracer && enabled)
			return ((SMSMemoryTracer)instance).psgSources[index];
		return 0;
	}
	
	
	/**
	 * Get source for VDP
	 * 
	 * @param index		index of VDP reg
	 * @return			source for VDP index
	 */
	static public long getVDPsource(int index)
	{
		if (instance instanceof SMSMemoryTracer && enabled)
			return ((SMSMemoryTracer)instance).vdpSources[index];
		return 0;
	}

	
	/**
	 * Get source for FM
	 * 
	 * @param index		index of FM command
	 * @return			source for FM index
	 */
	static public long getFMsource(int index)
	{
		if (instance instanceof SMSMemoryTracer && enabled)
			return ((SMSMemoryTracer)instance).fmSources[index];
		return 0;
	}
}
