/*
 * Adapts the Z80 disassembler to the Game Boy's LR35902 CPU. It does this by overriding the base
 * class's hooks for decoding, entry points, memory regions and per-opcode simulation.
 * analyzeInstruction handles the opcodes whose meaning differs from the Z80 and passes every other
 * opcode to the base class. writeInstruction and injectByteSymbol adjust the text the base class
 * produces. writeGBcartridgeHeader is a standalone helper that renders the 0x0104–0x014F header as
 * annotated data lines. All the hooks operate through the shared static instance that
 * createInstance installs, and disassemble decodes through it when it exists.
 */
package disassembler;

import assembler.HexStrings;
import assembler.LR35902Instruction;
import assembler.Z80Instruction;

import components.cpu.CpuInfo;
import components.cpu.LR35902Info;

import disassembler.dialects.RgbdsDialect;

import java.util.BitSet;
import java.util.List;

import system.RamRomMap;

import util.deque.IntDeque;
import util.map.HashMap;
import util.map.Map;

public class LR35902Disassembler extends Z80Disassembler {

	/**
	 * Decodes with the Z80 parser first and keeps the result only if it is already an
	 * LR35902Instruction. Any other result is discarded and the bytes are re-parsed by
	 * LR35902Instruction.parse, so callers always get the LR35902 decoding.
	 */
	protected Z80Instruction getInstruction(int[] memory, int address) {
		Z80Instruction inst = super.getInstruction(memory, address);
		if (inst instanceof LR35902Instruction) {
			return inst;
		} else {
			return LR35902Instruction.parse(memory, address);
		}
	}
	
	/**
	 * The first element must stay the largest, because getMaxEntryPoint returns ENTRY_POINTS[0]
	 * (0x100) rather than searching the array.
	 */
	private static final int[] ENTRY_POINTS = {0x100, 0x40, 0x48, 0x50, 0x58, 0x60};
	
	/**
	 * The disassembler instance is a single static shared with the other CPU variants. When it
	 * holds a different subclass, the instance is cleaned up and cleared, and the recursive call
	 * then builds a fresh LR35902Disassembler. The msx_2 flag is reset on every call, including
	 * when an existing instance is reused.
	 */
	public static Z80Disassembler createInstance() {
		msx_2 = false;
		if (instance == null) {
			return instance = new LR35902Disassembler();
		} else if (!(instance.getClass().equals(LR35902Disassembler.class))) {
			cleanUp();
			instance = null;
			return createInstance();
		}
		return instance;
	}
	
	protected CpuInfo getCpuInfo() {
		return LR35902Info.getInstance();
	}
	
	protected int[] getEntryPoints() {
		return ENTRY_POINTS;
	}
	
	protected int getMaxEntryPoint() {
		return ENTRY_POINTS[0];
	}
	
	protected boolean allowRST0H() {
		return true;
	}
	
	protected boolean allowRST38H() {
		return true;
	}
	
	/**
	 * There is no second bank here, so any base-class logic guarded by this flag is skipped.
	 */
	protected boolean hasBank2() {
		return false;
	}
	
	protected int getDefaultSlot() {
		return 1;
	}
	
	/**
	 * Work RAM and its echo run from 0xC000 to 0xFDFF, and high RAM from 0xFF80 to 0xFFFE. The
	 * range 0xFE00–0xFF7F and 0xFFFF are excluded; most of those addresses are reported by
	 * isPortAddress instead.
	 */
	protected boolean isRAMaddress(int addr) {
		if ((addr >= 0xC000 && addr < 0xFE00) || (addr >= 0xFF80 && addr < 0xFFFF)) {
			return true;
		}
		return false;
	}

	/**
	 * High RAM addresses are kept as they are. Lower RAM addresses are folded to a 13-bit offset,
	 * so 0xD123 maps to 0x1123, and the echo address 0xE123 maps to 0x0123, the same as 0xC123.
	 */
	protected int mapRAMaddress(int addr) {
		if (addr >= 0xFF80) {
			return addr;
		}
		return addr & 0x1FFF;
	}
	
	/**
	 * Nothing from 0xFE00 upward is treated as a mirror, which keeps high RAM and the I/O area out
	 * of the base class's mirroring rules.
	 */
	protected boolean isMirrorAddress(int addr) {
		if (addr >= 0xFE00) {
			return false;
		}
		return super.isMirrorAddress(addr);
	}
	
	/**
	 * ROM is the fixed range 0x0000–0x7FFF, whatever the CPU state.
	 */
	protected boolean isROMaddress(int addr, State cpuState) {
		if (addr >= 0 && addr < 0x8000) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same range as the state-based overload; the withJump flag has no effect here.
	 */
	protected boolean isROMaddress(int addr, boolean withJump) {
		if (addr >= 0 && addr < 0x8000) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * I/O registers occupy 0xFF00–0xFF7F, and 0xFFFF is also counted as a port. mapPortAddress
	 * later reduces each of them to its low byte.
	 */
	protected boolean isPortAddress(int addr) {
		if ((addr >= 0xFF00 && addr < 0xFF80) || addr == 0xFFFF) {
			return true;
		}
		return false;
	}
	
	/**
	 * Here addr is the address just past the instruction, as the addr - inst.getSize() and getPC()
	 * - inst.getSize() expressions show. The return value is the address where analysis continues.
	 * Opcodes that need no special handling fall through to the base class's Z80 simulation.
	 */
	protected int analyzeInstruction(DisassemblerState dState, Z80Instruction inst, int addr, Z80Instruction prev, State state, int SP, int[] retStack, IntDeque calls, int execQueueCheckCount) {
		// At the fixed entry points 0x0040 and 0x0100, any instruction that is not a jump, return
		// or conditional is not simulated. shouldReturn is cleared and addr comes back unchanged.
		if ((addr == 0x0040 || addr == 0x0100) && !inst.isJump() && !inst.isRet() && !inst.isConditional()) {
			shouldReturn = false;
			return addr;
		}
		int[] memory = dState.memory;
		RamRomMap ramRomMap = dState.ramRomMap;
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		int opCode = inst.getOpCode();
		switch (opCode) {
		
	        // Opcode 0xD9 is treated as a return here, so it is handled before the base class can
	        // apply its own meaning for that byte.
	        case 0xD9: // RETI
	        	shouldReturn = true;
	            return addr;
	            
	        case 0xE0: // LDH (n),A
	        	// The 8-bit operand is ORed with 0xFF00 to form the address, so operand 0x85
	        	// writes A to 0xFF85. The access is then recorded as a port or RAM use at the
	        	// instruction's own address.
	        	WRITE_BYTE(memory, ramRomMap, new Value(0xFF00 | inst.getArg(), toAddress(state.getPC() - inst.getSize(), ramRomMap, state)), regs[7].getValue(), state);
	            if (isPortAddress(0xFF00 | inst.getArg())) {
	        		markPortSeen(inst.getArg(), addr - inst.getSize());	            	
	            } else if(isRAMaddress(0xFF00 | inst.getArg())) {
	            	markRAMseen(0xFF00 | inst.getArg(), addr - inst.getSize(), 1);
	            }
	            break;
	            
	        case 0xF0: // LDH A,(n)
	            regs[7].setValue(READ_BYTE(memory, ramRomMap, new Value(0xFF00 | inst.getArg(), toAddress(state.getPC() - inst.getSize(), ramRomMap, state)), state));
	        	if (isPortAddress(0xFF00 | inst.getArg())) {
	        		markPortSeen(inst.getArg(), addr - inst.getSize());	            	
	            } else if(isRAMaddress(0xFF00 | inst.getArg())) {
	            	markRAMseen(0xFF00 | inst.getArg(), addr - inst.getSize(), 1);
	            }
	            break;
	        
	        case 0xEA: // LD (nn),A
	        	WRITE_BYTE(memory, ramRomMap, new Value(inst.getArg(), toAddress(state.getPC() - inst.getSize(), ramRomMap, state)), regs[7].getValue(), state);
	            break;
	            
	        case 0xFA: // LD A,(nn)
	            regs[7].setValue(READ_BYTE(memory, ramRomMap, new Value(inst.getArg(), toAddress(state.getPC() - inst.getSize(), ramRomMap, state)), state));
	            break;
	            
	        // The simulated stack pointer and retAddressStackPos move in opposite directions so
	        // they stay consistent. With an operand of 2, SP grows by 2 and retAddressStackPos
	        // drops by 2.
	        case 0xE8: // ADD SP,e
	            state.addToSP(inst.getArg());
	            dState.retAddressStackPos -= inst.getArg();
	            break;
	            
	        // H becomes unknown, and L holds a stack-pointer-relative value built from the operand
	        // and the current SP offset.
	        case 0xF8: // LD HL,SP+e
	        	regs[4].setValue(Value.newUnknownValue(0));
	            regs[5].setValue(Value.newStackPointerValue(inst.getArg() - state.getSpOffset()));
	            break;

	        case 0x08: // LD (nn),SP
	        	LD_nn_SP(inst, state);
	        	break;
	        	
	        // The address is the C register's value ORed with 0xFF00. A RAM use is recorded only
	        // when C's source instruction is unique, and it is attributed to that source's
	        // address.
	        case 0xE2: // LDH (C),A
	        	WRITE_BYTE(memory, ramRomMap, regs[1].getValue().or(0xFF00), regs[7].getValue(), state);
	        	if (isPortAddress(0xFF00 | regs[1].getValue().getMin())) {
	        		markPortSeen(regs[1].getValue());
	        	} else if (regs[1].getSource() != null && regs[1].getSource().isUnique() && isRAMaddress(0xFF00 | regs[1].getValue().getMin())) {
	        		markRAMseen(0xFF00 | regs[1].getValue().getMin(), regs[1].getSource().getMin(), 1);
	        	}
	        	break;
	        	
	        case 0xF2: // LDH A,(C)
	            regs[7].setValue(READ_BYTE(memory, ramRomMap, regs[1].getValue().or(0xFF00), state));
	            if (isPortAddress(0xFF00 | regs[1].getValue().getMin())) {
	        		markPortSeen(regs[1].getValue());
	        	} else if (regs[1].getSource() != null && regs[1].getSource().isUnique() && isRAMaddress(0xFF00 | regs[1].getValue().getMin())) {
	        		markRAMseen(0xFF00 | regs[1].getValue().getMin(), regs[1].getSource().getMin(), 1);
	        	}
	            break;
	        	
	        // HL is incremented after the store, matching the post-increment form. The three
	        // opcodes that follow do the same with a load, or with a decrement.
	        case 0x22: // LD (HL+),A
	            WRITE_BYTE(memory, ramRomMap, regPairs[2].getValue(), regs[7].getValue(), state);
	        	regPairs[2].inc();
	            break;
	            
	        case 0x2A: // LD A,(HL+)
	            regs[7].setValue(READ_BYTE(memory, ramRomMap, regPairs[2].getValue(), state));
	            regPairs[2].inc();
	            break;
	            
	        case 0x32: // LD (HL-),A
		        WRITE_BYTE(memory, ramRomMap, regPairs[2].getValue(), regs[7].getValue(), state);
	            regPairs[2].dec();
	            break;
	            
	        case 0x3A: // LD A,(HL-)
	            regs[7].setValue(READ_BYTE(memory, ramRomMap, regPairs[2].getValue(), state));
	            regPairs[2].dec();
	            break;
	            
	        // These opcodes are absorbed with no state change. Otherwise the base class would
	        // simulate them as the Z80 instructions that use the same bytes.
	        case 0xD3: // undefined
	        case 0xDB: // undefined
	        case 0xDD: // undefined
	        case 0xE3: // undefined
	        case 0xE4: // undefined
	        case 0xEB: // undefined
	        case 0xEC: // undefined
	        case 0xED: // undefined
	        case 0xF4: // undefined
	        case 0xFC: // undefined
	        case 0xFD: // undefined
	            break;
	            
	        // The byte at HL is read, its nibbles are swapped, and it is written back to the same
	        // address.
	        case 0xCB36: // SWAP (HL)
	            WRITE_BYTE(memory, ramRomMap, regPairs[2].getValue(), inst.getDisplacement(), READ_BYTE(memory, ramRomMap, regPairs[2].getValue(), inst.getDisplacement(), state).swap(), state);
	            break;
	            
	        case 0xCB30: // SWAP B
	        case 0xCB31: // SWAP C
	        case 0xCB32: // SWAP D
	        case 0xCB33: // SWAP E
	        case 0xCB34: // SWAP H
	        case 0xCB35: // SWAP L
	        case 0xCB37: // SWAP A
	            // The low three bits select the register: 0xCB30 gives index 0 (B) and 0xCB37
	            // gives index 7 (A). Index 6 is the (HL) case handled above.
	            regs[opCode & 0x07].swap();
	            break;

	        // Analysis resumes one byte beyond the normal next address, skipping the byte that
	        // follows STOP.
	        case 0x10: // STOP
	            return addr + 1;
	            
	        default:
	            return super.analyzeInstruction(dState, inst, addr, prev, state, SP, retStack, calls, execQueueCheckCount);
		}
		return addr;
	}
	
	/**
	 * Only for the RGBDS dialect, the output position after STOP advances one extra byte. This
	 * mirrors analyzeInstruction's handling of the byte after STOP.
	 */
	protected int writeInstruction(List<SourceLine> out, int address, RamRomMap ramRomMap, Z80Instruction inst, Map<List<Symbols.Symbol>> symbols, BitSet codeSeen, BitSet ramSeen, BitSet portSeen, Map<String> direct) {
		int nextAddr = super.writeInstruction(out, address, ramRomMap, inst, symbols, codeSeen, ramSeen, portSeen, direct);
		if (inst.getOpCode() == 0x10 && dialect instanceof RgbdsDialect) {
			nextAddr++;
		}
		return nextAddr;
	}
	
	protected String injectByteSymbol(int addr, Z80Instruction inst, String line, int arg, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbols, Map<String> direct) {
		// Masking with 0xEF clears bit 4, so this branch catches both 0xE0 and 0xF0.
		if ((inst.getOpCode() & 0xEF) == 0xE0) { // LDH (n),A or LDH A,(n)
			// Only operands 0x80–0xFD are considered, that is, addresses 0xFF80–0xFFFD.
			if (arg >= 0x80 && arg < 0xFE) {
				Symbols.Symbol sym = Symbols.findRAMSymbol(0xFF00 | arg, symbols);
				if (sym != null) {
					// The operand's hex text without its first character is replaced by the label,
					// and a trailing comment gives the full address. For operand 0x85 with a
					// symbol at 0xFF85, the comment shows that label and $FF85.
					return replace(line, HexStrings.PREFIXED_HEX_STRINGS[arg].substring(1), inst.getOpCode() == 0xEE ? dialect.getLowByte(sym.getLabel()) : sym.getLabel()) + "\t; " + sym.getLabel() + " = $FF" + HexStrings.HEX_STRINGS[arg];
				} else if (isRAMseen(mapRAMaddress(0xFF00 | arg), addr)) {
					return replace(line, HexStrings.PREFIXED_HEX_STRINGS[arg].substring(1), inst.getOpCode() == 0xEE ? dialect.getLowByte(String.format(FORMAT_RAM_LABEL, 0xFF00 | arg)) : String.format(FORMAT_RAM_LABEL, 0xFF00 | arg));
				}
			}
		} else if (inst.getOpCode() == 0x0E) { // LD C,n
			// C is treated as the low byte of an 0xFF00-based address, as LDH (C) uses it. The
			// label therefore goes through the dialect's low-byte form. If no symbol exists, a
			// generated label is used, but only when that RAM address was seen from this
			// instruction.
			Symbols.Symbol sym = Symbols.findRAMSymbol(0xFF00 | arg, symbols);
			if (sym != null) {
				return replace(line, HexStrings.PREFIXED_HEX_STRINGS[arg].substring(1), inst.getOpCode() == 0x0E ? dialect.getLowByte(sym.getLabel()) : sym.getLabel()) + "\t; " + sym.getLabel() + " = $FF" + HexStrings.HEX_STRINGS[arg];
			} else if (isRAMseen(mapRAMaddress(0xFF00 | arg), addr)) {
				return replace(line, HexStrings.PREFIXED_HEX_STRINGS[arg].substring(1), inst.getOpCode() == 0x0E ? dialect.getLowByte(String.format(FORMAT_RAM_LABEL, 0xFF00 | arg)) : String.format(FORMAT_RAM_LABEL, 0xFF00 | arg));
			}
		}
		return super.injectByteSymbol(addr, inst, line, arg, ramRomMap, symbols, direct);
	}
	
	/**
	 * writes the cartridge header area (0x0104 to 0x014f)
	 * @param out the source lines
	 * @param memory the memory map
	 */
	static void writeGBcartridgeHeader(List<SourceLine> out, int[] memory) {
		// Images shorter than 0x150 bytes cannot hold the full header, so nothing is written.
		if (memory.length < 0x150) {
			return;
		}
		String db = dialect.getDataPrefix(1);
		String dw = dialect.getDataPrefix(2);
		boolean needsCommas = dialect.requiresDataCommas();
		int[] NintendoLogo = new int[] {
			0xce, 0xed, 0x66, 0x66, 0xcc, 0x0d, 0x00, 0x0b,
			0x03, 0x73, 0x00, 0x83, 0x00, 0x0c, 0x00, 0x0d,
			0x00, 0x08, 0x11, 0x1f, 0x88, 0x89, 0x00, 0x0e,
			0xdc, 0xcc, 0x6e, 0xe6, 0xdd, 0xdd, 0xd9, 0x99,
			0xbb, 0xbb, 0x67, 0x63, 0x6e, 0x0e, 0xec, 0xcc,
			0xdd, 0xdc, 0x99, 0x9f, 0xbb, 0xb9, 0x33, 0x3e
		};
		int[] NintendoAnalogueLogoAnalog = new int[] {
			0x01, 0x10, 0xce, 0xef, 0x00, 0x00, 0x44, 0xaa,
			0x00, 0x74, 0x00, 0x18, 0x11, 0x95, 0x00, 0x34,
			0x00, 0x1a, 0x00, 0xd5, 0x00, 0x22, 0x00, 0x69,
			0x6f, 0xf6, 0xf7, 0x73, 0x09, 0x90, 0xe1, 0x10,
			0x44, 0x40, 0x9a, 0x90, 0xd5, 0xd0, 0x44, 0x30,
			0xa9, 0x21, 0x5d, 0x48, 0x22, 0xe0, 0xf8, 0x60
		};
		out.add(new SourceLine("GBcartridgeHeader:"));
		boolean nintendoLogoOK = true;
		boolean nintendoLogoHalfOK = true;
		// The loop stops at the first mismatch. The half flag is cleared only when that mismatch
		// lies in the first 24 bytes. A first mismatch at index 30 therefore gives not-OK but
		// half-OK.
		for (int i = 0; nintendoLogoOK && i < NintendoLogo.length; i++) {
			if (NintendoLogo[i] != memory[0x0104 + i]) {
				nintendoLogoOK = false;
				if (i < NintendoLogo.length / 2) {
					nintendoLogoHalfOK = false;
				}
			}
		}
		// The second logo table is tested only when the first one failed, and all 48 bytes must
		// match it.
		boolean nintendoAnalogueLogoOK = !nintendoLogoOK;
		for (int i = 0; nintendoAnalogueLogoOK && i < NintendoAnalogueLogoAnalog.length; i++) {
			if (NintendoAnalogueLogoAnalog[i] != memory[0x0104 + i]) {
				nintendoAnalogueLogoOK = false;
			}
		}
		Map<String> endOfInst = new HashMap<String>();
		if (nintendoAnalogueLogoOK) {
			out.add(new SourceLine("; Analogue Pocket Logo: OK"));
		} else {
			out.add(new SourceLine("; Nintendo Logo: " + (nintendoLogoOK ? "OK" : nintendoLogoHalfOK ? "Half-OK, Game Boy will lock up but Game Boy Color will work" : "WRONG, Game Boy will lock up")));
		}
		// The logo area 0x0104–0x0133 is emitted as three rows of 16 raw bytes.
		addLabel(0x0104);
		out.add(new SourceLine(0x0104, 0x10, getDataBlockLine(memory, null, 0x0104, 0x0114, 1, null, endOfInst)));
		out.add(new SourceLine(0x0114, 0x10, getDataBlockLine(memory, null, 0x0114, 0x0124, 1, null, endOfInst)));
		out.add(new SourceLine(0x0124, 0x10, getDataBlockLine(memory, null, 0x0124, 0x0134, 1, null, endOfInst)));
		out.add(SourceLine.EMPTY_LINE);
		StringBuilder line = new StringBuilder();
		int addr = 0x0134;
		// ROM Title
		while (addr < 0x0134 + 11 && memory[addr] != 0x00) {
			line.append((char) memory[addr++]);
		}
		String title = line.toString();
		line.setLength(0);
		if (!title.isEmpty()) {
			line.append(' ').append('"').append(title).append('"');
		}
		// The rest of the title field is written as hex bytes. The comma test uses addr > 0x0134,
		// so when the title string is empty the first hex byte gets no leading comma.
		while (addr < 0x0134 + 11) {
			if (addr > 0x0134 && needsCommas) {
				line.append(',');
			}
			line.append(HexStrings.PREFIXED_HEX_STRINGS[memory[addr++]]);
		}
		line.append(" ; Title");
		out.add(new SourceLine(0x0134, 0x0B, db + line));
		// Manufacturer Code
		line.setLength(0);
		// The manufacturer field always starts at 0x013F, because the previous loop stops exactly
		// there. It is read as characters up to a zero byte or 0x0143.
		while (addr < 0x0134 + 15 && memory[addr] != 0x00) {
			line.append((char) memory[addr++]);
		}
		String manufacturer = line.toString();
		line.setLength(0);
		if (!manufacturer.isEmpty()) {
			line.append(' ').append('"').append(manufacturer).append('"');
		}
		// Remaining manufacturer bytes are written in hex, and the first one takes a comma only if
		// a quoted string precedes it.
		while (addr < 0x0134 + 15) {
			if (addr > 0x0134 + 11 && needsCommas) {
				line.append(',');
			}
			line.append(HexStrings.PREFIXED_HEX_STRINGS[memory[addr++]]);
		}
		line.append(" ; Manufacturer Code / End of Title");
		out.add(new SourceLine(0x0134 + 11, 4, db + line));
		// CGB Flag
		out.add(new SourceLine(0x0134 + 15, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; CGB Flag: " + 
				((memory[addr] & 0x80) == 0x00 ? "Game does not support CGB functions." : 
				(memory[addr] & 0xCC) == 0x80 ? "Game supports CGB functions, but works on old gameboys also." :
				(memory[addr] & 0xCC) == 0xC0 ? "Game works on CGB only (physically the same as 80h)." :
				(memory[addr] & 0x8C) != 0x00 ? "PGB Mode" : "Unknown value")));
		addr++;
		// New Licensee Code
		if (memory[addr] == 0x00 && memory[addr + 1] == 0x00) {
			// Two zero bytes are emitted as plain data; anything else is shown as a two-character
			// quoted string.
			out.add(new SourceLine(0x0134 + 16, 2, getDataBlockLine(memory, null, 0x0134 + 16, 0x0134 + 18, 1, null, endOfInst) + " ; New Licensee Code"));
		} else {
			String licensee = Character.toString((char) memory[addr]) + (char) memory[addr + 1];
			out.add(new SourceLine(0x0134 + 16, 2, db + " \"" + licensee + "\"" + "     ; New Licensee Code"));
		}
		addr += 2;
		// SGB Flag
		out.add(new SourceLine(0x0134 + 18, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; SGB Flag: " + 
				((memory[addr] == 3) ? "Game supports SGB functions" : "No SGB functions (Normal Gameboy or CGB only game)")));
		addr++;
		// Cartridge Type
		String cartridgeType = "Unknown";
		// Codes not listed in this switch keep the label "Unknown". The ROM and RAM size switches
		// below behave the same way.
		switch (memory[addr]) {
		case 0x00:
			cartridgeType = "ROM ONLY";
			break;
		case 0x01:
			cartridgeType = "MBC1";
			break;
		case 0x02:
			cartridgeType = "MBC1+RAM";
			break;
		case 0x03:
			cartridgeType = "MBC1+RAM+BATTERY";
			break;
		case 0x05:
			cartridgeType = "MBC2";
			break;
		case 0x06:
			cartridgeType = "MBC2+BATTERY";
			break;
		case 0x08:
			cartridgeType = "ROM+RAM";
			break;
		case 0x09:
			cartridgeType = "ROM+RAM+BATTERY";
			break;
		case 0x0B:
			cartridgeType = "MMM01";
			break;
		case 0x0C:
			cartridgeType = "MMM01+RAM";
			break;
		case 0x0D:
			cartridgeType = "MMM01+RAM+BATTERY";
			break;
		case 0x0F:
			cartridgeType = "MBC3+TIMER+BATTERY";
			break;
		case 0x10:
			cartridgeType = "MBC3+TIMER+RAM+BATTERY";
			break;
		case 0x11:
			cartridgeType = "MBC3";
			break;
		case 0x12:
			cartridgeType = "MBC3+RAM";
			break;
		case 0x13:
			cartridgeType = "MBC3+RAM+BATTERY";
			break;
		case 0x19:
			cartridgeType = "MBC5";
			break;
		case 0x1A:
			cartridgeType = "MBC5+RAM";
			break;
		case 0x1B:
			cartridgeType = "MBC5+RAM+BATTERY";
			break;
		case 0x1C:
			cartridgeType = "MBC5+RUMBLE";
			break;
		case 0x1D:
			cartridgeType = "MBC5+RUMBLE+RAM";
			break;
		case 0x1E:
			cartridgeType = "MBC5+RUMBLE+RAM+BATTERY";
			break;
		case 0x20:
			cartridgeType = "MBC6";
			break;
		case 0x22:
			cartridgeType = "MBC7+SENSOR+RUMBLE+RAM+BATTERY";
			break;
		case 0xFC:
			cartridgeType = "POCKET CAMERA";
			break;
		case 0xFD:
			cartridgeType = "BANDAI TAMA5";
			break;
		case 0xFE:
			cartridgeType = "HuC3";
			break;
		case 0xFF:
			cartridgeType = "HuC1+RAM+BATTERY";
			break;
		}
		out.add(new SourceLine(0x0134 + 19, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; Cartridge Type: " + cartridgeType));
		addr++;
		// ROM Size
		String romSize = "Unknown";
		switch (memory[addr]) {
		case 0x00:
			romSize = "32 KByte \tno ROM banking";
			break;
		case 0x01:
			romSize = "64 KByte \t4 banks";
			break;
		case 0x02:
			romSize = "128 KByte \t8 banks";
			break;
		case 0x03:
			romSize = "256 KByte \t16 banks";
			break;
		case 0x04:
			romSize = "512 KByte \t32 banks";
			break;
		case 0x05:
			romSize = "1 MByte \t64 banks (only 63 banks used by MBC1)";
			break;
		case 0x06:
			romSize = "2 MByte \t128 banks (only 125 banks used by MBC1)";
			break;
		case 0x07:
			romSize = "4 MByte \t256 banks";
			break;
		case 0x08:
			romSize = "8 MByte \t512 banks";
			break;
		case 0x52:
			romSize = "1.1 MByte \t72 banks";
			break;
		case 0x53:
			romSize = "1.2 MByte \t80 banks";
			break;
		case 0x54:
			romSize = "1.5 MByte \t96 banks";
			break;
		}
		out.add(new SourceLine(0x0134 + 20, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; ROM Size: " + romSize));
		addr++;
		// RAM Size
		String ramSize = "Unknown";
		switch (memory[addr]) {
		case 0x00:
			ramSize = "None";
			break;
		case 0x01:
			ramSize = "2 KBytes";
			break;
		case 0x02:
			ramSize = "8 Kbytes";
			break;
		case 0x03:
			ramSize = "32 KBytes (4 banks of 8KBytes each)";
			break;
		case 0x04:
			ramSize = "128 KBytes (16 banks of 8KBytes each)";
			break;
		case 0x05:
			ramSize = "64 KBytes (8 banks of 8KBytes each)";
			break;
		}
		out.add(new SourceLine(0x0134 + 21, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; RAM Size: " + ramSize));
		addr++;
		// Destination Code
		out.add(new SourceLine(0x0134 + 22, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; Destination Code: " + 
				(memory[addr] == 0x00 ? "Japanese" : memory[addr] == 0x01 ? "Non-Japanese" : "Undefined")));
		addr++;
		// Old Licensee Code
		out.add(new SourceLine(0x0134 + 23, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; Old Licensee Code" + (memory[addr] == 0x33 ? " (Overriden by New Licensee Code)" : "")));
		addr++;
		// Mask ROM Version Number
		out.add(new SourceLine(0x0134 + 24, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; Mask ROM Version number"));
		addr++;
		// Header Checksum
		int checksum = 0;
		// Bytes 0x0134 through 0x014C are each subtracted along with one extra, and the low byte
		// of the total is compared with the byte at 0x014D. If all 25 bytes are zero, the total is
		// -25 and the expected byte is 0xE7.
		addr = 0x0134;
		while (addr < 0x014d) {
			checksum += -memory[addr] - 1;
			addr++;
		}
		boolean checksumOK = memory[addr] == (checksum & 0xFF);
		out.add(new SourceLine(0x014d, 1, db + HexStrings.PREFIXED_HEX_STRINGS[memory[addr]] + "      ; Header Checksum: " + 
			(checksumOK ? "OK" : "WRONG, GameBoy will crash (should be" + HexStrings.PREFIXED_HEX_STRINGS[checksum & 0xFF] + ")")));
		addr++;
		// Global Checksum
		checksum = 0;
		// Every byte of the image is summed except the two checksum bytes themselves.
		for (int a = 0; a < memory.length; a++) {
			if (a != 0x014e && a != 0x014f) {
				checksum += memory[a];
			}
		}
		// The stored value is big-endian: the byte at 0x014E is the high byte.
		checksumOK = (memory[addr] << 8 | memory[addr + 1]) == (checksum & 0xFFFF);
		// The word is written as the byte at 0x014F followed by the byte at 0x014E, so the
		// little-endian word directive reproduces the original byte order. The expected value is
		// shown in the same swapped form.
		out.add(new SourceLine(0x014e, 2, dw + HexStrings.PREFIXED_HEX_STRINGS[memory[addr + 1]] + HexStrings.HEX_STRINGS[memory[addr]] + "    ; Global Checksum: " + 
			(checksumOK ? "OK" : "WRONG, GameBoy does not care (should be" + HexStrings.PREFIXED_HEX_STRINGS[checksum & 0xFF] + HexStrings.HEX_STRINGS[(checksum >> 8) & 0xFF] + ")")));
		out.add(SourceLine.EMPTY_LINE);
	}
	
	/**
	 * Each slot is an 8 KiB window. With slot 1, address 0xA123 maps to 0x2000 | 0x0123 = 0x2123.
	 */
	protected int mapSRAMaddress(int addr, int slot) {
		return slot * 0x2000 | (addr & 0x1FFF);
	}

	protected int mapPortAddress(int addr) {
		return (addr & 0xFF);
	}
	
	/**
	 * Only 0x40 and 0x100 are required entry points; the rest are optional.
	 */
	protected boolean isEntryPointOptional(int addr) {
		return addr != 0x40 && addr != 0x100;
	}
	
	/**
	 * Addresses outside the array return null. An instruction whose operand bytes would run past
	 * the end also yields null, because the index exception is caught. The shared instance is used
	 * when it exists, so subclass decoding applies.
	 */
	public static Z80Instruction disassemble(int[] memory, int address) {
		try {
			if (address < 0 || address >= memory.length) {
				return null;
			}
			if (instance != null) {
				return instance.getInstruction(memory, address);
			} else {
				return LR35902Instruction.parse(memory, address);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return null;
	}
}
