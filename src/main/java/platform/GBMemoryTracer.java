/*
 * Records, for debug viewers, which instruction and which memory location each byte of VRAM,
 * palette, OAM and HRAM data came from, packed as a long with the instruction's mapped PC in the
 * high word and the mapped source address in the low word. The emulator drives it through two
 * paths: writes to HRAM arrive in handleWriteByte, while writes to VRAM, palette and DMA ports
 * arrive in the output listener while it is registered. Both paths call traceReg, which reads the
 * per-register cache regSources that updateTrace maintains after each traced instruction. When the
 * cache has no entry, traceReg walks the recorded trace steps instead.
 */
package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.GBCartridge;

import disassembler.LR35902Disassembler;

import java.util.Arrays;
import java.util.LinkedList;

import system.GameBoy;

/**
 * This class is responsible for tracing the memory operations for 
 * displaying/highlighing data source locations in the debug viewers.
 */
public class GBMemoryTracer extends MemoryTracer {
    
    /** Flag marking mapped addresses located in HRAM. */
    private static final int SOURCE_HRAM_FLAG = 0x10000000;
    
    /** Flag marking mapped addresses located in the I/O area. */
    private static final int SOURCE_IO_FLAG = 0x20000000;
    
    
    /**
     * An OutputListener to capture addresses where palette/tile data is being written.
     */
    private final OutputListener outputListener = new OutputListener() {
        
        // Ports outside the accepted set return at once, so only VRAM, palette and DMA writes
        // reach the tracing code below.
        @Override
        public void outputAvailable(int port, int value, int cc) {
            // Any exception in here is printed and the whole trace is cleared, so the error never
            // leaves the listener.
            try {
                // VRAM, color palette data, OAM DMA and the monochrome palette registers
                if (port != 0x110000 && port != 0x110008 &&
                        (port < 0x46 || port > 0x49)) {
                    return;
                }
                // Nothing is recorded while the cartridge is not enabled.
                if (!isCartridgeEnabled()) {
                    return;
                }
                
                // get opcode and source addressses for 1st, 2nd parameter
                int opCode = getPrevOpcode();
                // The default source is the previous instruction's mapped PC with address 0; it is
                // kept when the opcode is not one of the stores handled below.
                int[] source = new int[]{getPrevMappedPC(), 0};
                
                // A DMA write copies a whole block, so no register tracing is needed: value 0xc1
                // gives base 0xc100, and the entries cover 0xc100 to 0xc19f, one for each of the
                // 160 OAM slots.
                if (port == 0x46) {
                    // DMA sprites, all source addresses can be derived from parameter
                    int address = (value << 8);
                    for (int i = 0; i < oamSources.length; i++) {
                        source[1] = toMappedAddress(address + i);
                        oamSources[i] = (((long)source[0]) << 32) | source[1];
                        updateDataTypes(source, 4);
                    }
                    // Index -1 reports the DMA as a single change covering all OAM slots.
                    fireOutputAvailable(port, -1);
                    return;
                } else if (opCode < 0) {
                    return;
                } else {
                    // Only register-to-memory stores are traced; any other opcode keeps the
                    // default source from above.
                    switch (opCode) {
                    case 0x02: // LD (BC),A
                    case 0x12: // LD (DE),A
                    case 0x22: // LD (HL+),A
                    case 0x32: // LD (HL-),A
                    case 0x77: // LD (HL),A
                    case 0xe0: // LDH (n),A
                    case 0xe2: // LD (C),A
                    case 0xea: // LD (nn),A
                        // Each of these stores writes A, which is register index 7 in the opcode
                        // encoding.
                        source = traceReg(7);
                        break;
                        
                    case 0x70: // LD (HL),B
                    case 0x71: // LD (HL),C
                    case 0x72: // LD (HL),D
                    case 0x73: // LD (HL),E
                    case 0x74: // LD (HL),H
                    case 0x75: // LD (HL),L
                        // The low three opcode bits select the register: 0x72 gives index 2 (D).
                        source = traceReg(opCode & 0x7);
                        break;
                    }
                }
                // A low word of -1 marks a value produced by XOR A; negating it stores 1 instead.
                if (source[1] < 0) source[1] = -source[1];

                int address = source[0];
                // Each target only fires an update when the packed source differs from the one
                // already stored, so repeated identical writes stay silent.
                if (port == 0x110000) {
                    // trace source address for VRAM
                    if (vramSources[value&0x3fff] != ((((long)address) << 32) | source[1])) {
                        vramSources[value&0x3fff] = ((((long)address) << 32) | source[1]);
                        fireOutputAvailable(port, value&0x3fff);
                    }
                    // The data type depends on the offset within the 0x2000 bank: value 0x2100
                    // gives 0x0100, below 0x1800, so type 2; value 0x1900 gives type 3.
                    updateDataTypes(source, (value&0x1fff) < 0x1800 ? 2 : 3);
                } else if (port >= 0x47 && port <= 0x49) {
                    // trace 1st byte source address for palette store
                    if (colorSources[(port - 0x47)*4] != ((((long)address) << 32) | source[1])) {
                        // A palette register write fills four consecutive color slots: port 0x48
                        // gives (0x48-0x47)*4 = 4, so slots 4 to 7.
                        Arrays.fill(colorSources, (port - 0x47)*4, (port - 0x47 + 1)*4,
                                ((((long)address) << 32) | source[1]));
                        fireOutputAvailable(port, port - 0x47);
                    }
                    updateDataTypes(source, 1);
                } else if (port == 0x110008) {
                    // trace 1st byte source address for palette data auto-increment store
                    int index = value & 0x7f;
                    // Only even indexes are recorded, at index/2: index 0x0a updates slot 5, and
                    // index 0x0b is skipped.
                    if ((index & 0x1) == 0) {
                        if (colorSources[index / 2] != ((((long)address) << 32) | source[1])) {
                            colorSources[index / 2] = ((((long)address) << 32) | source[1]);
                            fireOutputAvailable(port, index / 2);
                        }
                        updateDataTypes(source, 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                clearTrace();
            }
        }
    };

    /** 
     * Keeps track of the sources for OAM data. The two words are:<br>
     * (word 0) source program counter address<br>
     * (word 1) source memory address
     */
    private final long[] oamSources = new long[160];

    /** 
     * Keeps track of the sources for HRAM data. The two words are:<br>
     * (word 0) source program counter address<br>
     * (word 1) source memory address
     */
    private final long[] hramSources = new long[127];
    
    
    /**
     * Creates a new memory tracer.
     * @param  system   the GameBoy being debugged
     * @param  cartridge  the cartridge being used
     */
    public GBMemoryTracer(GameBoy system, GBCartridge cartridge) {
        super(system, cartridge);
    }
    
    
    /**
     * Slot 5 of each trace step holds the PC; traceReg reads it through this method, while slots 0
     * to 2 hold the addresses used for (BC), (DE) and (HL) loads.
     */
    @Override
    protected int getIndexOfPC() {
        return 5;
    }
    
    
    /**
     * HRAM and I/O locations are tagged with their own high flag bits on top of mapAddress, so
     * locationToString and addressToString can tell them apart later.
     */
    @Override
    protected int toMappedAddress(int location) {
        if (GameBoy.isHRAMaddress(location))
            return (SOURCE_HRAM_FLAG | mapAddress(location));
        else if (GameBoy.isIOaddress(location))
            return (SOURCE_IO_FLAG | mapAddress(location));
        else
            return super.toMappedAddress(location);
    }
    
    
    /**
     * Keeps regSources in step with each executed load so that traceReg can usually answer from
     * the cache. Register indexes follow opcode order: B=0, C=1, D=2, E=3, H=4, L=5, (HL)=6, A=7.
     */
    @Override
    protected void updateTrace(int pc, Z80Instruction instr) {
        super.updateTrace(pc, instr);
        
        final int opCode = instr.getOpCode();
        // The opcode test selects the 0x00-0x3f block, low nibble 1 (16-bit immediate loads) or
        // low three bits 6 (8-bit immediate loads).
        if ((opCode >> 6) == 0 && ((opCode & 0xf) == 0x1 || (opCode & 0x7) == 0x6)) {
            // LD n,nn
            if ((opCode & 0xf) == 0x1) {
                // The immediate is stored low byte first, so the high register (even index) points
                // at pc+2 and the low one at pc+1: 0x21 gives pair 2, H from pc+2 and L from pc+1.
                // A pair value of 3 is not cached.
                int pair = opCode >> 4;
                if (pair < 3) {
                    regSources[pair<<1] = new int[]{pc, pc + 2};
                    regSources[(pair<<1) | 1] = new int[]{pc, pc + 1};
                }
            }
            // LD r,n
            else if ((opCode & 0x7) == 0x6) {
                // For 0x3e, (0x3e>>3)&7 = 7, so A's source becomes the immediate byte at pc+1.
                regSources[(opCode >> 3) & 0x7] = new int[]{pc, pc + 1};
            }
        } else if ((opCode >> 6) == 1) {
            // LD r,r'
            int ld = (opCode >> 3) & 0x7, r = opCode & 0x7;
            // A load from (HL) clears the entry, so traceReg later finds the memory address by
            // walking the trace.
            if (r == 0x6) {
                // A destination of 6 is a store to memory, not to a register, so the cache is left
                // as is.
                if (ld != 0x6)
                    regSources[ld] = null;
            } else {
                // The destination shares the source register's array, so both registers report the
                // same origin.
                if (ld != 0x6)
                    regSources[ld] = regSources[r];
            }
        } else {
            // Loads into A from memory through a register pair clear A's entry; loads from an
            // absolute address can be resolved now.
            switch (opCode) {
            case 0x0a: // LD A,(BC)
            case 0x1a: // LD A,(DE)
            case 0x2a: // LD A,(HL+)
            case 0x3a: // LD A,(HL-)
                regSources[7] = null;
                break;
                
            case 0xfa: // LD A,(nn)
                regSources[7] = new int[]{pc, toMappedAddress(instr.getArg())};
                break;
            case 0xf0: // LDH A,(n)
                regSources[7] = new int[]{pc, toMappedAddress(0xff00 | instr.getArg())};
                break;
                
            case 0xf1: // POP AF
                regSources[7] = null;
                break;
            case 0xc1: // POP BC
                // For a pair popped from the stack, the high register comes from SP+1 and the low
                // one from SP.
                regSources[0] = new int[]{pc, toMappedAddress(getSP() + 1)};
                regSources[1] = new int[]{pc, toMappedAddress(getSP())};
                break;
            case 0xd1: // POP DE
                regSources[2] = new int[]{pc, toMappedAddress(getSP() + 1)};
                regSources[3] = new int[]{pc, toMappedAddress(getSP())};
                break;
            case 0xe1: // POP HL
                regSources[4] = new int[]{pc, toMappedAddress(getSP() + 1)};
                regSources[5] = new int[]{pc, toMappedAddress(getSP())};
                break;
                
            // A -1 address marks A as produced by XOR A rather than loaded from memory.
            case 0xaf: // xor a, a
                regSources[7] = new int[]{pc,-1};
                break;
            }
        }
    }
    
    
    /**
     * Decides which instructions are recorded in the trace; each early return excludes one opcode
     * or a family of opcodes.
     */
    @Override
    protected boolean shouldTrace(Z80Instruction instr) {
        if (instr == null)
            return false;
        if (!instr.isValid())
            return false;
        // Masks match whole opcode families in one test, e.g. (op & 0xc7) == 0xc6 matches the
        // eight opcodes 0xc6, 0xce through 0xfe.
        if ((instr.getOpCode() & 0xcf) == 0x9)
            return false;
        if ((instr.getOpCode() & 0xc7) == 0xc6)
            return false;
        if (instr.getOpCode() == 0x07)
            return false;
        
        // CB-prefixed opcodes are settled here: only 0xcb00-0xcb3f are traced, so the checks below
        // never see a CB opcode.
        if ((instr.getOpCode() & 0xff00) == 0xcb00)
            if ((instr.getOpCode() & 0xffc0) == 0xcb00)
                return true;
            else
                return false;
        
        if ((instr.getOpCode() & 0xfff7) == 0xf3) // DI, EI
            return false;
        if (instr.getOpCode() == 0xe9) // JP (HL)
            return false;
        
        if (instr.isJump() || instr.isCall() || instr.isRet())
            return false;
        if (instr.getOpCode() == 0xd3)
            return false;
        if (instr.getOpCode() == 0x34 || instr.getOpCode() == 0x35)
            return false;
        if ((instr.getOpCode() & 0xffc7) == 0x3 || (instr.getOpCode() & 0xffc7) == 0x4 || (instr.getOpCode() & 0xffc7) == 0x5)
            return false;
        if (instr.getOpCode() == 0x36 || (instr.getOpCode() & 0xfff8) == 0x70 || (instr.getOpCode() & 0xffcf) == 0x2)
            return false;
        if ((instr.getOpCode() & 0xffe7) == 0x27)
            return false;
        if ((instr.getOpCode() & 0xfff8) == 0xb8 || instr.getOpCode() == 0xfe)
            return false;
        
        if (instr.getOpCode() == 0xb7) // or a
            return false;
        
        // Opcode 0x00 falls through to false.
        if (instr.getOpCode() > 0x0)
            return true;
        else
            return false;
    }

    
    
    /**
     * Registers the port listener on the GameBoy only while tracing is enabled.
     */
    @Override
    protected void setListenersEnabled(boolean enabled) {
        if (enabled) {
            ((GameBoy)getDecoratedSystem()).addOutputListener(outputListener);
        } else {
            ((GameBoy)getDecoratedSystem()).removeOutputListener(outputListener);
        }
    }
    
    
    /**
     * Finds and caches the origin of register r, returned as {mapped PC, mapped source address}.
     * On a cache hit it returns at once; otherwise it walks the trace and stores every result back
     * into regSources[origReg].
     */
    int[] traceReg(int r) {
        if (regSources[r] != null)
            return regSources[r];
        
        // trace register sources
        final int origReg = r;
        final LinkedList<Integer> stack = new LinkedList<>();
        int prevOpCode = -1;
        
        // Steps are visited in stored order, and the first null entry ends the search.
        for (int[] step : trace) {
            if (step == null)
                break;
            int pc = step[getIndexOfPC()];
            Z80Instruction instr = disassemble(pc);
            final int opCode = instr.getOpCode();
            
            if ((opCode >> 6) == 0 && ((opCode & 0xf) == 0x1 || (opCode & 0x7) == 0x6)) {
                // LD n,nn
                if ((opCode & 0xf) == 0x1) {
                    int pair = opCode >> 4;
                    // Same byte order as in updateTrace: r=4 (H) with 0x21 gives pc+2-0 = pc+2,
                    // and r=5 (L) gives pc+1.
                    if (pair < 3 && (r >> 1) == pair)
                        return regSources[r] = new int[]{pc, pc + 2 - (r & 1)};
                }
                // LD r,n
                else if ((opCode & 0x7) == 0x6) {
                    int ld = (opCode >> 3) & 0x7;
                    if (ld != 0x6 && r == ld)
                        return regSources[r] = new int[]{pc, pc + 1};
                }
            } else if ((opCode >> 6) == 1) {
                // LD r,r'
                int ld = (opCode >> 3) & 0x7;
                // When r is the destination of a register copy, the search switches to the source
                // register and keeps walking, unless that register is already cached.
                if (r == ld) {
                    int rr = opCode & 0x7;
                    // For a load from (HL), the source is the address recorded in slot 2 of the
                    // step.
                    if (rr == 0x6) {
                        if (ld != 0x6)
                            return regSources[r] = new int[]{pc, step[2]};
                    } else {
                        if (ld != 0x6) {
                            r = rr;
                            if (regSources[r] != null)
                                return regSources[origReg] = regSources[r];
                        }
                    }
                }
            } else {
                switch (opCode) {
                case 0x0a: // LD A,(BC)
                    if (r == 7)
                        return regSources[r] = new int[]{pc, step[0]};
                    break;
                case 0x1a: // LD A,(DE)
                    if (r == 7)
                        return regSources[r] = new int[]{pc, step[1]};
                    break;
                    
                case 0x2a: // LD A,(HL+)
                case 0x3a: // LD A,(HL-)
                    if (r == 7)
                        return regSources[r] = new int[]{pc, step[2]};
                    break;
                case 0xfa: // LD A,(nn)
                    if (r == 7)
                        return regSources[r] = new int[]{pc, toMappedAddress(instr.getArg())};
                    break;
                case 0xf0: // LDH A,(n)
                    if (r == 7)
                        return regSources[r] = new int[]{pc, toMappedAddress(0xff00 | instr.getArg())};
                    break;
                    
                case 0xaf: // XOR A
                    if (r == 7)
                        return regSources[r] = new int[]{pc,-1};
                    break;
                    
                // pop: the register was loaded from the stack, remember it until the matching push
                case 0xc1: // POP BC
                case 0xd1: // POP DE
                case 0xe1: // POP HL
                case 0xf1: // POP AF
                    // A POP of r's pair parks r on the stack and sets r to -1, so nothing matches
                    // until the PUSH of the same pair restores r. POP HL gives (0xe1>>4)&3 = 2,
                    // which matches H (4>>1) and L (5>>1).
                    if (((opCode >> 4) & 0x3) == (r >> 1)) {
                        stack.push(r);
                        r = -1;
                    }
                    break;
                // push
                case 0xc5: // PUSH BC
                case 0xd5: // PUSH DE
                case 0xe5: // PUSH HL
                case 0xf5: // PUSH AF
                    // Only a PUSH of the parked register's pair restores it; other pushes leave
                    // the search suspended.
                    if (!stack.isEmpty() && (stack.peek() >> 1) == ((opCode >> 4) & 0x3)) {
                        r = stack.pop();
                        if (regSources[r] != null)
                            return regSources[origReg] = regSources[r];
                    }
                    break;
                    
                case 0xcb19: // RR C
                case 0xcb22: // SLA D
                    if (r == 7) {
                        // prevOpCode is the opcode of the previously visited non-load entry in the
                        // walk. SLA D seen after RRA switches the search from A to D, and RR C
                        // seen after RLA switches it from A to C.
                        if (opCode == 0xcb22 && prevOpCode == 0x1f) {       // SLA D, RRA
                            r = 2;
                            if (regSources[r] != null)
                                return regSources[origReg] = regSources[r];
                        } else if (opCode == 0xcb19 && prevOpCode == 0x17) {// RR C, RLA
                            r = 1;
                            if (regSources[r] != null)
                                return regSources[origReg] = regSources[r];
                        }
                    }
                    break;
                }
                // Set only in this branch, so load instructions do not break the RRA or RLA
                // pairing.
                prevOpCode = opCode;
            }
        }
        // When nothing matches, the previous instruction is returned with address 0, and this
        // result is cached too.
        return regSources[origReg] = new int[]{getPrevMappedPC(), 0};
    }
    
    
    /**
     * Returns the packed source of the byte being written, or -1 when it has no simple source. The
     * caller compares it with the stored value and skips it when negative.
     */
    @Override
    protected long traceMemory() {
        final int pc = getPrevMappedPC();
        final int opCode = getPrevOpcode();
        // Opcodes not listed below keep this default: the previous instruction with address 0.
        int[] source = new int[]{pc, 0};
        
        switch (opCode) {
        case 0x02: // LD (BC),A
        case 0x12: // LD (DE),A
        case 0x32: // LD (HL-),A
        case 0xe0: // LDH (n),A
        case 0xe2: // LD (C),A
        case 0xea: // LD (nn),A
            source = traceReg(7);
            break;
        case 0x22: // LD (HL+),A
            source = traceReg(7);
            break;
            
        case 0x34: // INC (HL)
        case 0x35: // DEC (HL)
            // no simple data source
            return -1;
            
        // The stored byte is the instruction's immediate operand at pc+1.
        case 0x36: // LD (HL),n
            source[0] = pc;
            source[1] = pc + 1;
            break;
            
        case 0x70: // LD (HL),B
        case 0x71: // LD (HL),C
        case 0x72: // LD (HL),D
        case 0x73: // LD (HL),E
        case 0x74: // LD (HL),H
        case 0x75: // LD (HL),L
        case 0x77: // LD (HL),A
            source = traceReg(opCode & 0x7);
            break;
        }
        
        // check for copy-through from HRAM, SRAM or WRAM
        if (source[1] <= 0)
            source[1] = -source[1];
        else if ((source[1] & SOURCE_HRAM_FLAG) != 0) {
            long t;
            // If the source itself lies in HRAM and that HRAM byte has a recorded origin whose low
            // word is not 0, 1 or 2, that earlier origin replaces it, following one hop of a copy
            // through memory.
            if (((int)(t = hramSources[source[1] & SOURCE_MASK])) != 0 && (((int)t) != 1) && (((int)t) != 2)) {
                source[0] = (int)(t>>32);
                source[1] = ((int)t);
            }
        } else if ((source[1] & SOURCE_SRAM_FLAG) != 0) { // SRAM
            long t;
            // SRAM offsets beyond sramSources count as 0, meaning no recorded origin, so the
            // source is left unchanged.
            if (((int)((t = (source[1] & SOURCE_MASK) < sramSources.length ? sramSources[source[1] & SOURCE_MASK] : 0))) != 0 && (((int)t) != 1) && (((int)t) != 2)) {
                source[0] = (int)(t>>32);
                source[1] = ((int)t);
            }
        } else if ((source[1] & SOURCE_RAM_FLAG) != 0) { // WRAM
            long t;
            if (((int)(t = ramSources[source[1] & SOURCE_MASK])) != 0 && (((int)t) != 1) && (((int)t) != 2)) {
                source[0] = (int)(t>>32);
                source[1] = ((int)t);
            }
        }
        // Packs the pair: PC in the high 32 bits, mapped address in the low 32 bits.
        return (((long)source[0]) << 32) | source[1];
    }
    
    
    /**
     * Picks the byte array that matches the flag bits of the mapped location, and returns null for
     * any other flag.
     */
    @Override
    protected Z80Instruction disassemble(int location) {
        // ROM is checked first, so a location with several flags set is read from the earliest
        // matching area in this order.
        if ((location & SOURCE_ROM_FLAG) != 0) // cartridge ROM
            return LR35902Disassembler.disassemble(cartridge.getRom(), location & SOURCE_MASK);
        else if ((location & SOURCE_RAM_FLAG) != 0) // WRAM
            return LR35902Disassembler.disassemble(getRAM(), location & SOURCE_MASK);
        else if ((location & SOURCE_HRAM_FLAG) != 0)
            return LR35902Disassembler.disassemble(((GameBoy)getDecoratedSystem()).getMemory(), 0x80 | (location & SOURCE_MASK));
        else if ((location & SOURCE_SRAM_FLAG) != 0) // SRAM
            return LR35902Disassembler.disassemble(getSRAM(), location & SOURCE_MASK);
        else
            return null;
    }
    
    
    /**
     * HRAM writes are traced here against hramSources, and all other addresses go to the parent.
     * Errors print and clear the trace, as in the listener.
     */
    @Override
    protected void handleWriteByte(int address, int value, int cc) {
        try {
            if (GameBoy.isHRAMaddress(address)) {
                int mapAddress = mapAddress(address);
                long src = traceMemory();
                // src >= 0 skips INC (HL) and DEC (HL), and an unchanged source fires no event.
                // Port 0 reports the HRAM index.
                if (src >= 0 && hramSources[mapAddress] != src) {
                    hramSources[mapAddress] = src;
                    fireOutputAvailable(0, mapAddress);
                }
            } else {
                super.handleWriteByte(address, value, cc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearTrace();
        }
    }

    @Override
    protected String locationToString(int mappedAddress) {
        // The top byte of a mapped address holds its area flag.
        int segment = mappedAddress & 0xff000000;
        if (segment == SOURCE_HRAM_FLAG)
            return "HRAM";
        else if (segment == SOURCE_IO_FLAG)
            return "I/O";
        // The parent receives only the segment bits, not the full address.
        return super.locationToString(segment);
    }
    
    @Override
    protected String addressToString(int mappedAddress) {
        int segment = mappedAddress & 0xff000000;
        // The HRAM offset is rebuilt as 0xff80|offset and the I/O offset as 0xff00|offset before
        // formatting; the first five or four characters of the parent's text are dropped.
        if (segment == SOURCE_HRAM_FLAG)
            return super.addressToString(0xff80 | (mappedAddress & SOURCE_MASK)).substring(5);
        else if (segment == SOURCE_IO_FLAG)
            return super.addressToString(0xff00 | (mappedAddress & SOURCE_MASK)).substring(4);
        return super.addressToString(mappedAddress);
    }
    

    /** Retrieves the tracking data for the given HRAM address. */
    public static long getHRAMsource(int hramAddress) {
        // Reads the shared tracer only when it is a GBMemoryTracer and tracing is enabled;
        // otherwise 0 is returned.
        if (instance instanceof GBMemoryTracer && enabled) {
            return ((GBMemoryTracer)instance).hramSources[hramAddress];
        }
        return 0;
    }

    /** Retrieves the tracking data for the given OAM address. */
    public static long getOAMsource(int oamAddress) {
        if (instance instanceof GBMemoryTracer && enabled) {
            return ((GBMemoryTracer)instance).oamSources[oamAddress];
        }
        return 0;
    }

    @Override
    protected long[] getInstanceSpriteSources(long[] sources) {
        if (instance instanceof GBMemoryTracer && enabled) {
            // The caller's array is reused only when it has exactly 160 entries; otherwise a new
            // copy is returned.
            if (sources == null || sources.length != oamSources.length)
                return oamSources.clone();
            System.arraycopy(oamSources, 0, sources, 0, sources.length);
            return sources;
        }
        return null;
    }

}
