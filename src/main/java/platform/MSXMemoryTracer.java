/*
 * Attributes data written by emulated MSX Z80 code to its origin, so each byte's source is
 * recorded as a long with the instruction's mapped PC in the high half and the source address or
 * constant code in the low half. Port writes reach outputListener, which picks the register behind
 * the last OUT and stores its origin in the table for that output source. Memory writes go through
 * traceMemory. Both ask traceReg, which first reads the regSources cache that updateTrace keeps
 * current on each instruction. On a cache miss, traceReg walks the recorded trace to find where a
 * register was loaded.
 */
package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.MSXCartridge;

import disassembler.Z80Disassembler;

import java.util.LinkedList;

import system.MSX;

public class MSXMemoryTracer extends MemoryTracer {
	
	/**
	 * Runs for every device output while listeners are enabled; any exception is printed and the
	 * trace cleared rather than passed back to the emulated device.
	 */
	private final OutputListener outputListener = new OutputListener() {
		
		@Override
		public void outputAvailable(int source, int index, int value) {
			try {
				if (!isCartridgeEnabled())
					return;
				
				// Only these five source codes are tracked, each with its own table below; other
				// outputs and writes while no cartridge is enabled are ignored.
				if (source != 0x110004 && source != 0x110002 && source != 0x220000 && 
					source != 0x110011 && source != 0x330000)
					return;
					
				// A negative opcode means no previous instruction is known, so nothing can be
				// attributed.
				final int opCode = getPrevOpcode();
				
				if (opCode < 0)
					return;
				
				// Default when the opcode is not an OUT form listed below: the writing instruction
				// itself, with a zero source.
				int[] src = new int[] { getPrevMappedPC(), 0 };
				
				switch (opCode) {
					case 0xd3: // OUT (n),A
					case 0xed79: // OUT (C),A
						src = traceReg(7);
						break;
					case 0xed41: // OUT (C),B
						src = traceReg(0);
						break;
					case 0xed49: // OUT (C),C
						src = traceReg(1);
						break;
					case 0xed51: // OUT (C),D
						src = traceReg(2);
						break;
					case 0xed59: // OUT (C),E
						src = traceReg(3);
						break;
					case 0xed61: // OUT (C),H
						src = traceReg(4);
						break;
					case 0xed69: // OUT (C),L
						src = traceReg(5);
						break;
					case 0xed71: // OUT (C),0
						src = new int[] { getPrevMappedPC(), -1 };
						break;
					case 0xeda3: // OUTI
					case 0xedab: // OUTD
					case 0xedb3: // OTIR
					case 0xedbb: // OTDR
						// Block outputs read from memory, so the source is register value 2 turned
						// into a mapped address instead of a register origin.
						src = new int[] { getPrevMappedPC(), toMappedAddress(getRegisterValue(2)) };
						break;
				}
				
				// Constant codes are stored negative (-1, -2) and flipped to 1 and 2, because
				// ORing a negative int into the long would sign-extend and wipe the PC in the high
				// half.
				if (src[1] < 0)
					src[1] = -src[1];
				
				final int pc = src[0];
				
				if (source == 0x110004) {
					// Only a changed origin fires an event, so repeated writes of the same source
					// stay quiet.
					if (vramSources[index & 0x3fff] != ((long)pc << 32 | src[1])) {
						vramSources[index & 0x3fff] = (long)pc << 32 | src[1];
						fireOutputAvailable(source, index & 0x3fff);
					}
					// VRAM origin is also tagged by address range: below 0x3800 gives 2, below
					// 0x3f00 gives 3, else 4; for example 0x3900 gives 3.
					int type;
					if ((index & 0x3fff) < 0x3800)
						type = 2;
					else if ((index & 0x3fff) < 0x3f00)
						type = 3;
					else
						type = 4;
					updateDataTypes(src, type);
				} else if (source == 0x110002) {
					if (colorSources[index & 0xf] != ((long)pc << 32 | src[1])) {
						colorSources[index & 0xf] = (long)pc << 32 | src[1];
						fireOutputAvailable(source, index & 0x1f);
					}
					updateDataTypes(src, 1);
				} else if (source == 0x220000) {
					// Maps the index to a slot of three per register: an odd index takes offset 2,
					// an even one takes 1 when bit 7 is clear and 0 when set. Register 3 with an
					// odd index uses slot 10 instead. For example 0x04 gives slot 7, 0x84 gives 6
					// and 0x05 gives 8.
					final int reg = (index & 0x007f) >> 1;
					final int indx = reg == 3 && (index & 1) != 0 ? 
							reg * 3 + 1 : reg * 3 + ((index & 1) != 0 ? 2 : (index & 0x0080) >> 7 ^ 1);
					if (psgSources[indx] != ((long)pc << 32 | src[1])) {
						psgSources[indx] = (long)pc << 32 | src[1]; 
						fireOutputAvailable(source, indx);
					}
					updateDataTypes(src, 16);
				} else if (source == 0x110011) {
					if (vdpSources[index & 0x3f] != ((long)pc << 32 | src[1])) {
						vdpSources[index & 0x3f] = (long)pc << 32 | src[1];
						fireOutputAvailable(source, index & 0x3f);
					}
				} else if (source == 0x330000) {
					if (fmSources[index & 0x3f] != ((long)pc << 32 | src[1])) {
						fmSources[index & 0x3f] = (long)pc << 32 | src[1];
						fireOutputAvailable(source, index & 0x3f);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				clearTrace();
			}
		}
	};
	
	/**
	 * Packed origins per PSG slot, VDP register and FM register, read by the static getters below.
	 */
	final long[] psgSources = new long[11];
	final long[] vdpSources = new long[64];
	final long[] fmSources = new long[64];

	protected MSXMemoryTracer(MSX msx, MSXCartridge cartridge) {
		super(msx, cartridge);
	}

	@Override
	protected int getIndexOfPC() {
		// Trace points keep the PC at element 7.
		return 7;
	}

	@Override
	protected void updateTrace(int pc, Z80Instruction instruction) {
		super.updateTrace(pc, instruction);
		
		final int opCode = instruction.getOpCode();
		
		// EX AF,AF' swaps A out, so its cached origin is dropped; EXX likewise drops every entry
		// except A.
		if (opCode == 0x08) {
			regSources[7] = null;
			return;
		}
		
		if (opCode == 0xd9) {
			for (int i = 0; i < regSources.length; i++)
				if (i != 7)
					regSources[i] = null;
			return;
		}
		
		// Without a prefix the pair field 2 means pair 2; with a prefix it comes from prefix bits,
		// and the later regPair < 3 check leaves those pairs untracked.
		final int idxReg = instruction.getPrefix() != 0 ? instruction.getPrefix() >> 5 & 5 : 2;
			
		if (opCode >> 6 == 0 && ((opCode & 0x0f) == 1 || (opCode & 0x07) == 6)) {
			if ((opCode & 0x0f) == 1) {
				int regPair = opCode >> 4;
				if (regPair < 3) {
					if (regPair == 2)
						regPair = idxReg;
					if (regPair < 3) {
						// A 16-bit immediate is little-endian, so the high register comes from
						// pc+2 and the low from pc+1; for LD BC,nn at pc 100, B gets 102 and C
						// gets 101.
						regSources[regPair << 1] = new int[] { pc, pc + 2 };
						regSources[regPair << 1 | 1] = new int[] { pc, pc + 1 };
					}
				}
			} else if ((opCode & 0x07) == 6) {
				final int reg = opCode >> 3 & 7;
				regSources[reg] = new int[] { pc, pc + 1 };
			}
		} else if (opCode >> 6 == 1) {
			final int dest = opCode >> 3 & 7;
			final int reg = opCode & 7;
			// A load from memory has no register origin, so the target is cleared; a
			// register-to-register load shares the source's entry.
			if (reg == 6) {
				if (dest != 6)
					regSources[dest] = null;
			} else {
				if (dest != 6)
					regSources[dest] = regSources[reg];
			}
		} else
			switch (opCode) {
				case 0x0a: // LD A,(BC)
				case 0x1a: // LD A,(DE)
					regSources[7] = null;
					break;
				case 0x2a: // LD IXY,(nn)
					regSources[idxReg << 1] = new int[] { pc, toMappedAddress(instruction.getArg() + 1) };
					regSources[idxReg << 1 | 1] = new int[] { pc, toMappedAddress(instruction.getArg()) };
					break;
				case 0x3a: // LD A,(nn)
					regSources[7] = new int[] { pc, toMappedAddress(instruction.getArg()) };
					break;
				case 0xaf: // XOR A
					regSources[7] = new int[] { pc, -1 }; // Value -1 in the constant section
					break;
				case 0xc1: // POP BC
					regSources[0] = null;
					regSources[1] = null;
					break;
				case 0xd1: // POP DE
					regSources[2] = null;
					regSources[3] = null;
					break;
				case 0xdb: // IN A,(nn)
					regSources[7] = new int[] { pc, -2 }; // Value -2 in the constant section
					break;
				case 0xe1: // POP IXY
					regSources[4] = null;
					regSources[5] = null;
					break;
				case 0xeb: { // EX DE,IXY
					int[] aux = regSources[2];
					regSources[2] = regSources[4];
					regSources[4] = aux;
					aux = regSources[3];
					regSources[3] = regSources[5];
					regSources[5] = aux;
					break;
				}
				case 0xf1: // POP AF
					regSources[7] = null;
					break;
				case (0xed << 8) | 0x5b: // LD DE,(nn)
					regSources[2] = new int[] { pc, toMappedAddress(instruction.getArg() + 1) };
					regSources[3] = new int[] { pc, toMappedAddress(instruction.getArg()) };
					break;
			}
	}
	
	@Override
	protected boolean shouldTrace(Z80Instruction instruction) {
		if (instruction == null)
			return false;
		if (!instruction.isValid())
			return false;
		if ((instruction.getOpCode() & 0x00cf) == 0x0009) // ADD IXY,IXY/BC/DE/SP
			return false;
		if ((instruction.getOpCode() & 0x00c7) == 0x00c6) // ALU
			return false;
		if (instruction.getOpCode() == 0x07) // RLCA
			return false;
		if ((instruction.getOpCode() & 0xff00) == 0xcb00) {
			if ((instruction.getOpCode() & 0xffc0) == 0xcb00) // rotates and shifts
				return true;
			return false;
		}
		if ((instruction.getOpCode() & 0xfff7) == 0x00f3) // DI/EI
			return false;
		if (instruction.getOpCode() == 0x00e9) // JP (IXY)
			return false;
		if (instruction.isJump() || instruction.isCall() || instruction.isRet())
			return false;
		if (instruction.getOpCode() == 0xd3 || (instruction.getOpCode() & 0xffc7) == 0xed41 || 
				(instruction.getOpCode() & 0xffe7) == 0xeda3) // OUT (n)/(C),r and block output
			return false;
		if (instruction.getOpCode() == 0x34 || instruction.getOpCode() == 0x35 || // INC/DEC (IXY+d)
				(instruction.getOpCode() & 0xffc7) == 0x0003 || (instruction.getOpCode() & 0xffc7) == 0x0004 || // INC/DEC R
				(instruction.getOpCode() & 0xffc7) == 0x0005)
			return false;
		if (instruction.getOpCode() == 0x36 || // LD (IXY+d),n
			(instruction.getOpCode() & 0xfff8) == 0x0070 || // LD (IXY+d),R
			(instruction.getOpCode() & 0xffcf) == 0x0002 || // LD (BC)/(DE),A
			(instruction.getOpCode() & 0xffe7) == 0xeda0) // LDI/LDD/LDIR/LDDR
			return false;
		if ((instruction.getOpCode() & 0xffe7) == 0x0027) // DAA/CPL
			return false;
		if ((instruction.getOpCode() & 0xfff8) == 0x00b8 || instruction.getOpCode() == 0xfe) // CP IXY/A/n
			return false;
		if (instruction.getOpCode() == 0xb7) // OR A
			return false;
		return instruction.getOpCode() > 0;
	}

	@Override
	protected void setListenersEnabled(boolean enable) {
		// The same listener instance is added and removed, so enabling twice would register it
		// twice.
		if (enable)
			((MSX)getDecoratedSystem()).addOutputListener(outputListener);
		else
			((MSX)getDecoratedSystem()).removeOutputListener(outputListener);
	}
	
	/**
	 * Finds where register reg got its value and caches the answer in regSources[reg] before
	 * returning. The trace loop treats entries as going back in time, since a POP is met before
	 * the PUSH that fed it. Each step can redirect the search to another register. When nothing
	 * matches, the fallback {prevPC, 0} is cached.
	 */
	int[] traceReg(int reg) {
		if (regSources[reg] != null)
			return regSources[reg];
		// reg changes as the search follows copies, so the original index is kept for caching the
		// result.
		final int origReg = reg;		
		// Registers whose value came from a POP wait here until the matching PUSH is reached.
		final LinkedList<Integer> stack = new LinkedList<Integer>();
		boolean exx = false;
		boolean af = false;
		int prevOpCode = -1;
		for (int[] point : trace) {
			if (point == null)
				break;
			final int pc = point[getIndexOfPC()];
			final Z80Instruction instruction = disassemble(pc);
			final int opCode = instruction.getOpCode();
			// Entries after an EX AF (or EXX) are in the other register set, so they are skipped
			// until the next swap toggles back. They are only skipped when A is the searched
			// register (any other register for EXX).
			if (opCode == 0x08)
				af = !af && reg == 7;
			else if (af)
				continue;
			else if (opCode == 0xd9)
				exx = !exx && reg >= 0 && reg != 7;
			else if (exx)
				continue;
			else {
				final int idxReg = instruction.getPrefix() != 0 ? instruction.getPrefix() >> 5 & 5 : 2;
				final int displacement = instruction.getDisplacement();
				if (opCode >> 6 == 0 && ((opCode & 0x0f) == 1 || (opCode & 0x07) == 6)) {
					if ((opCode & 0x0f) == 1) {
						int regPair = opCode >> 4;
						if (regPair < 3) {
							if (regPair == 2)
								regPair = idxReg;
							// reg >> 1 picks the pair and reg & 1 the byte; for example E (3) in
							// pair 1 reads pc+1.
							if (reg >> 1 == regPair)
								return regSources[reg] = new int[] { pc, pc + 2 - (reg & 1) };
						}
					} else if ((opCode & 0x07) == 6) {
						final int dest = opCode >> 3 & 7;
						if (dest != 6 && reg == dest)
							return regSources[reg] = new int[] { pc, pc + 1 };
					}
				} else if (opCode >> 6 == 1) {
					final int dest = opCode >> 3 & 7;
					if (reg == dest) {
						final int src = opCode & 7;
						if (src == 6) {
							if (dest != 6)
								return regSources[reg] = new int[] { pc, point[idxReg] + displacement };
						} else if (dest != 6) {
							reg = src;
							if (regSources[reg] != null)
								return regSources[origReg] = regSources[reg];
						}
					}
				} else {
					switch (opCode) {
						case 0x0a: // LD A,(BC)
							if (reg == 7)
								return regSources[reg] = new int[] { pc, point[0] };
							break;
						case 0x1a: // LD A,(DE)
							if (reg == 7)
								return regSources[reg] = new int[] { pc, point[1] };
							break;
						case 0x2a: // LD IXY,(nn)
							if (reg >> 1 == idxReg)
								return regSources[reg] = new int[] { pc, toMappedAddress(instruction.getArg() + (~reg & 1)) };
							break;
						case 0x3a: // LD A,(nn)
							if (reg == 7)
								return regSources[reg] = new int[] { pc, toMappedAddress(instruction.getArg()) };
							break;
						case 0xaf: // XOR A
							if (reg == 7)
								return regSources[reg] = new int[] { pc, -1 }; // Value -1 in the constant section
							break;
						case 0xc1: // POP BC
							if (reg >> 1 == 0) {
								stack.push(reg);
								// -1 matches no register, so later entries are ignored until the
								// matching PUSH pops the register back.
								reg = -1;
							}
							break;
						case 0xc5: // PUSH BC
							if (!stack.isEmpty() && stack.peek() >> 1 == 0) {
								reg = stack.pop();
								if (regSources[reg] != null)
									return regSources[origReg] = regSources[reg];
							}
							break;
						case 0xd1: // POP DE
							if (reg >> 1 == 1) {
								stack.push(reg);
								reg = -1;
							}
							break;
						case 0xd5: // PUSH DE
							if (!stack.isEmpty() && stack.peek() >> 1 == 1) {
								reg = stack.pop();
								if (regSources[reg] != null)
									return regSources[origReg] = regSources[reg];
							}
							break;
						case 0xdb: // IN A,(nn)
							if (reg == 7)
								return regSources[reg] = new int[] { pc, -2 }; // Value -2 in the constant section
							break;
						case 0xe1: // POP IXY
							if (reg >> 1 == idxReg) {
								stack.push(reg);
								reg = -1;
							}
							break;
						case 0xe5: // PUSH IXY
							if (!stack.isEmpty() && stack.peek() >> 1 == 2) {
								reg = stack.pop();
								if (regSources[reg] != null)
									return regSources[origReg] = regSources[reg];
							}
							break;
						case 0xeb: // EX DE,IXY
							// Swaps the searched register between D/E and H/L, so the search
							// follows the exchanged value.
							if (reg >> 1 == 1)
								reg += 2;
							else if (reg >> 1 == 2)
								reg -= 2;
							if (reg >= 0 && regSources[reg] != null)
								return regSources[origReg] = regSources[reg];
							break;
						case 0xf1: // POP AF
							if (reg >> 1 == 3) {
								stack.push(reg);
								reg = -1;
							}
							break;
						case 0xf5: // PUSH AF
							if (!stack.isEmpty() && stack.peek() >> 1 == 3) {
								reg = stack.pop();
								if (regSources[reg] != null)
									return regSources[origReg] = regSources[reg];
							}
							break;
						case (0xed << 8) | 0x5b: // LD DE,(nn)
							if (reg >> 1 == 1)
								return regSources[reg] = new int[] { pc, toMappedAddress(instruction.getArg() + (~reg & 1)) };
							break;
						case 0xcb22: // SLA D
							// A SLA D paired with a neighbouring RRA moves bits between D and A,
							// so A is followed into D; RR C with RLA does the same into C.
							if (reg == 7 && prevOpCode == 0x1f) { // RRA
								reg = 2;
								if (regSources[reg] != null)
									return regSources[origReg] = regSources[reg];
							}
							break;
						case 0xcb19: // RR C
							if (reg == 7 && prevOpCode == 0x17) { // RLA
								reg = 1;
								if (regSources[reg] != null)
									return regSources[origReg] = regSources[reg];
							}
							break;
					}
					// Only opcodes that reach this switch become prevOpCode.
					prevOpCode = opCode;
				}
			}
		}
		return regSources[origReg] = new int[] { getPrevMappedPC(), 0 };
	}

	@Override
	protected long traceMemory() {
		final int prevPC = getPrevMappedPC();
		final int prevOpCode = getPrevOpcode();
		int[] src = new int[] { prevPC, 0 };
		switch (prevOpCode) {
			case 0x02: // LD (BC),A
			case 0x12: // LD (DE),A
			case 0x32:  // LD (nn),A
				src = traceReg(7);
				break;
			case 0x22: { // LD (nn),IXY
				src = traceReg(4);
				break;
			}
			case 0x34: // INC (IXY+d)
			case 0x35: // DEC (IXY+d)
				return -1;
			case 0x36: // LD (IXY+n),n
				src = new int[] { prevPC, prevPC + 1 };
				break;
			case 0x70: // LD (IXY+d),B
			case 0x71: // LD (IXY+d),C
			case 0x72: // LD (IXY+d),D
			case 0x73: // LD (IXY+d),E
			case 0x74: // LD (IXY+d),H
			case 0x75: // LD (IXY+d),L
			case 0x77: // LD (IXY+d),A
				src = traceReg(prevOpCode & 7);
				break;
			case 0xeda0: // LDI
			case 0xeda8: // LDD
			case 0xedb0: // LDIR
			case 0xedb8: // LDDR
				src = new int[] { prevPC, toMappedAddress(getRegisterValue(2)) };
				break;
		}
		// Zero and negative constant codes become 0, 1 or 2. A source in SRAM or RAM that has its
		// own recorded origin is replaced by that origin, one level deep. Stored low halves of 0,
		// 1 or 2 are left unfollowed.
		if (src[1] <= 0)
			src[1] = -src[1];
		else if ((src[1] & SOURCE_SRAM_FLAG) != 0) {
			// SRAM indices past the table count as having no recorded origin.
			final long prevSrc = (src[1] & SOURCE_MASK) < sramSources.length ? 
					sramSources[src[1] & SOURCE_MASK] : 0;
			if ((int)prevSrc != 0 && (int)prevSrc != 1 && (int)prevSrc != 2) {
				src[0] = (int)(prevSrc >> 32);
				src[1] = (int)prevSrc;
			}
		} else if ((src[1] & SOURCE_RAM_FLAG) != 0) {
			final long prevSrc = ramSources[src[1] & SOURCE_MASK];
			if ((int)prevSrc != 0 && (int)prevSrc != 1 && (int)prevSrc != 2) {
				src[0] = (int)(prevSrc >> 32);
				src[1] = (int)prevSrc;
			}
		}
		return (long)src[0] << 32 | src[1];
	}

	@Override
	protected Z80Instruction disassemble(final int mappedAddress) {
		if ((mappedAddress & SOURCE_ROM_FLAG) != 0)
			return Z80Disassembler.disassemble(cartridge.getRom(), mappedAddress & SOURCE_MASK);
		else if ((mappedAddress & SOURCE_RAM_FLAG) != 0)
			return Z80Disassembler.disassemble(getRAM(), mappedAddress & SOURCE_MASK);
		else if ((mappedAddress & SOURCE_SRAM_FLAG) != 0)
			return Z80Disassembler.disassemble(getSRAM(), mappedAddress & SOURCE_MASK);
		return null;
	}

	@Override
	protected long[] getInstanceSpriteSources(long[] sprites) {
		return getVRAMSources(sprites);
	}
	
	public static long getPSGsource(int reg) {
		// Reads 0 when tracing is off or the active tracer is not an MSX one.
		if (instance instanceof MSXMemoryTracer && enabled)
			return ((MSXMemoryTracer)instance).psgSources[reg];
		return 0;
	}

	public static long getVDPsource(int reg) {
		if (instance instanceof MSXMemoryTracer && enabled)
			return ((MSXMemoryTracer)instance).vdpSources[reg];
		return 0;
	}
	
	public static long getFMsource(int reg) {
		if (instance instanceof MSXMemoryTracer && enabled)
			return ((MSXMemoryTracer)instance).fmSources[reg];
		return 0;
	}
}
