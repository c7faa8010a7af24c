/*
 * Emulates a CPU core on top of the Z80 base class: executeInstruction and executeInstructionCB
 * intercept the opcodes whose timing, flags or behaviour differ here, and pass every other opcode
 * to the base implementation. Step-by-step memory accesses subtract 4 from the shared cycleCount
 * after each access, and the OAM bug handler receives the resulting position as cyclesToExecute -
 * cycleCount. Flags are kept inside regAF in a different bit layout from the one getRegAF,
 * getRegisterValue and isFlagSet expose. A page of memory, indexed by the low address byte, holds
 * port-backed, read-only and plain bytes. The bytes at 0xff and 0x0f form the masks that halt and
 * handleInterrupts test.
 */
package components.cpu;

import java.util.Arrays;

public class LR35902 extends Z80 {

    /**
     * Order matches the indices used by getRegisterValue and setRegValue, so index 5 ("PC") is
     * what indexOfPC returns.
     */
    private static final String[] REGISTER_NAMES = {"BC", "DE", "HL", "AF", "SP", "PC"};
    /**
     * Index i names bit i + 4 of the AF value returned by getRegAF: C is bit 4, H bit 5, N bit 6
     * and Z bit 7, which is how isFlagSet tests them.
     */
    private static final String[] FLAG_NAMES = {"C", "H", "N", "Z"};

    /**
     * Values stored per index in memoryFlags; an index holds exactly one of them or 0, because
     * setMemoryFlags overwrites rather than combines.
     */
    protected static final int MEMORY_FLAG_READ_ONLY = 1;
    protected static final int MEMORY_FLAG_PORT = 2;

    public static final int PORT_HALT_BUG = 630;
    public static final int PORT_STOP = 376;
    public static final int PORT_ILLEGAL_INSTRUCTION = 477;

    /**
     * Bit masks over the low five bits of the bytes at 0x0f and 0xff; EXECUTE_INTERUPT maps each
     * one to its handler address.
     */
    public static final int INT_VBLANK = 0x1;
    public static final int INT_LCD_STAT = 0x2;
    public static final int INT_TIMER = 0x4;
    public static final int INT_SERIAL = 0x8;
    public static final int INT_JOYPAD = 0x10;

    /**
     * The array passed to the constructor is kept by reference, so writes here are seen by every
     * other holder of that array; only address & 0xff is ever used as an index.
     */
    private final int[] memory;
    /**
     * One entry per memory index: MEMORY_FLAG_PORT routes reads and writes through the port
     * callbacks, MEMORY_FLAG_READ_ONLY drops writes, 0 means plain storage.
     */
    private final int[] memoryFlags;
    private final boolean cgb;

    private final OamBugHandler oamBugHandler;

    /**
     * The interrupt master enable; isInterruptsEnabled additionally reports false while afterEI is
     * set.
     */
    private boolean flagIME;
    /**
     * Set by the first pass of halt when no interrupt is pending and cycleCount <= 0; it delays
     * setting halted by one pass and is cleared when halt ends or an interrupt wakes the CPU.
     */
    private boolean justHalted;
    /**
     * Set once an illegal opcode has run, so the illegal-instruction port is written only for the
     * first one.
     */
    private boolean lockedUp;

    /**
     * Set by read-modify-write instructions on (HL); writeByte consumes it on its next call by
     * subtracting 4 from cycleCount, placing those 4 cycles between the read and the write.
     */
    private boolean consumeCyclesBeforeWrite;
    /**
     * True while an instruction or interrupt dispatch is counting its cycles step by step;
     * executeInstruction clears it after every opcode.
     */
    private boolean accurateTiming;
    /**
     * Set by halt when execution must re-read a byte; the next executeInstruction consumes it by
     * moving PC back one.
     */
    private boolean skip;

    public LR35902(boolean cgb, OamBugHandler oamBugHandler, MemoryMap memoryMap, PortMap portMap, int[] memory) {
        super(LR35902Info.getInstance(), memoryMap, portMap);
        this.oamBugHandler = oamBugHandler;
        this.cgb = cgb;
        this.memory = memory;
        // Sized to memory so any index that address & 0xff can produce has a flag entry. The order
        // below matters: the whole 0x00–0x7f range is made port-backed first, and the read-only
        // calls then overwrite parts of it, so those indices are no longer routed to ports.
        memoryFlags = new int[memory.length];
        setMemoryFlags(0x0, 0x80, MEMORY_FLAG_PORT); // accessed through ports
        setMemoryFlags(0x3, 0x1, MEMORY_FLAG_READ_ONLY);
        setMemoryFlags(0x8, 0x7, MEMORY_FLAG_READ_ONLY);
        setMemoryFlags(0x15, 0x1, MEMORY_FLAG_READ_ONLY);
        setMemoryFlags(0x1f, 0x1, MEMORY_FLAG_READ_ONLY);
        setMemoryFlags(0x27, 0x9, MEMORY_FLAG_READ_ONLY);
        setMemoryFlags(0x78, 0x8, MEMORY_FLAG_READ_ONLY);

        // Each (HL) read-modify-write entry loses 4 here because executeInstruction and
        // executeInstructionCB count that step themselves. CYCLES is reached through Z80, so the
        // adjusted values live in that class's table.
        CYCLES[0x34] -= 4; // inc_die_hl
        Z80.CYCLES[0x35] -= 4; // dec_die_hl
        Z80.CYCLES_CB[0x06] -= 4; // rlc_die_hl
        Z80.CYCLES_CB[0x0e] -= 4; // rrc_die_hl
        Z80.CYCLES_CB[0x16] -= 4; // rl_die_hl
        Z80.CYCLES_CB[0x1e] -= 4; // rr_die_hl
        Z80.CYCLES_CB[0x26] -= 4; // sla_die_hl
        Z80.CYCLES_CB[0x2e] -= 4; // sra_die_hl
        Z80.CYCLES_CB[0x36] -= 4; // swap_die_hl
        Z80.CYCLES_CB[0x3e] -= 4; // srl_die_hl
        Z80.CYCLES_CB[0x86] -= 4; // res_0_die_hl
        Z80.CYCLES_CB[0x8e] -= 4; // res_1_die_hl
        Z80.CYCLES_CB[0x96] -= 4; // res_2_die_hl
        Z80.CYCLES_CB[0x9e] -= 4; // res_3_die_hl
        Z80.CYCLES_CB[0xa6] -= 4; // res_4_die_hl
        Z80.CYCLES_CB[0xae] -= 4; // res_5_die_hl
        Z80.CYCLES_CB[0xb6] -= 4; // res_6_die_hl
        Z80.CYCLES_CB[0xbe] -= 4; // res_7_die_hl
        Z80.CYCLES_CB[0xc6] -= 4; // set_0_die_hl
        Z80.CYCLES_CB[0xce] -= 4; // set_1_die_hl
        Z80.CYCLES_CB[0xd6] -= 4; // set_2_die_hl
        Z80.CYCLES_CB[0xde] -= 4; // set_3_die_hl
        Z80.CYCLES_CB[0xe6] -= 4; // set_4_die_hl
        Z80.CYCLES_CB[0xee] -= 4; // set_5_die_hl
        Z80.CYCLES_CB[0xf6] -= 4; // set_6_die_hl
        Z80.CYCLES_CB[0xfe] -= 4; // set_7_die_hl
        // Only 4 is left in the table; the case in executeInstruction subtracts 4 after each of
        // the two operand bytes, so the instruction still totals 12.
        CYCLES[0x21] = 4; // ld_hl_d16
        // these instructions count the rest of their cycles themselves
        CYCLES[0xc4] = 4; // call_nz
        CYCLES[0xcc] = 4; // call_z
        CYCLES[0xcd] = 4; // call
        CYCLES[0xd4] = 4; // call_nc
        CYCLES[0xdc] = 4; // call_c
        CYCLES[0xc2] = 4; // jp_nz
        CYCLES[0xc3] = 4; // jp
        CYCLES[0xca] = 4; // jp_z
        CYCLES[0xd2] = 4; // jp_nc
        CYCLES[0xda] = 4; // jp_c
        CYCLES[0xc0] = 4; // ret_nz
        CYCLES[0xc8] = 4; // ret_z
        CYCLES[0xc9] = 4; // ret
        CYCLES[0xd0] = 4; // ret_nc
        CYCLES[0xd8] = 4; // ret_c
        CYCLES[0xd9] = 4; // ret_i
        CYCLES[0xc7] = 4; // rst_0
        CYCLES[0xcf] = 4; // rst_8
        CYCLES[0xd7] = 4; // rst_16
        CYCLES[0xdf] = 4; // rst_24
        CYCLES[0xe7] = 4; // rst_32
        CYCLES[0xef] = 4; // rst_40
        CYCLES[0xf7] = 4; // rst_48
        CYCLES[0xff] = 4; // rst_56
        CYCLES[0xc1] = 4; // pop_bc
        CYCLES[0xc5] = 4; // push_bc
        CYCLES[0xd1] = 4; // pop_de
        CYCLES[0xd5] = 4; // push_de
        CYCLES[0xe1] = 4; // pop_hl
        CYCLES[0xe5] = 4; // push_hl
        CYCLES[0xf1] = 4; // pop_af
        CYCLES[0xf5] = 4; // push_af
        CYCLES[0xe8] = 4; // add_sp_r8
        CYCLES[0xf8] = 4; // ld_hl_sp_r8
        CYCLES[0xfa] = 4; // ld_a_a16
    }

    private final void setMemoryFlags(int address, int length, int memoryFlag) {
        // Fills the half-open range [address, address + length). For example, (0x8, 0x7) covers
        // 0x08 to 0x0e, and 0x0f stays port-backed.
        Arrays.fill(memoryFlags, address, address + length, memoryFlag);
    }

    @Override
    public void reset() {
        // After the base reset, the read-only indices and 0x76–0x7f are filled with 0xff, the byte
        // at 0x0f becomes 0xe0, and AF and SP are zeroed. The fills write memory directly, so the
        // read-only flags do not block them.
        super.reset();
        memory[0x0f] = 0xe0;
        memory[0x3] = 0xff;
        Arrays.fill(memory, 0x08, 0x0f, 0xff);
        memory[0x15] = 0xff;
        memory[0x1f] = 0xff;
        // The end index is exclusive, so 0x27 to 0x2f are filled, matching the read-only range set
        // in the constructor.
        Arrays.fill(memory, 0x27, 0x30, 0xff);
        Arrays.fill(memory, 0x76, 0x80, 0xff);
        flagIME = false;
        halted = false;
        justHalted = false;
        consumeCyclesBeforeWrite = false;
        lockedUp = false;
        skip = false;
        regAF = 0x0;
        regSP = 0x0;
    }

    public boolean isAccurateTiming() {
        return accurateTiming;
    }

    public final void reduceCycleCount(int count) {
        // Lets outside code charge cycles to the running instruction the same way the instruction
        // steps do, by lowering cycleCount.
        cycleCount -= count;
    }

    public final void sync() {
        // Only a positive count is folded into cyclesToExecute. For example, with cycleCount 8 and
        // cyclesToExecute 100, the result is 92 and 0; a negative count is left untouched.
        if (cycleCount > 0) {
            cyclesToExecute -= cycleCount;
            cycleCount = 0;
        }
    }

    public int readByte(int address) {
        // Only the low byte selects the entry, so 0xff0f and 0x0f reach the same index.
        int index = address & 0xff;
        if ((memoryFlags[index] & MEMORY_FLAG_PORT) != 0) {
            // READ_PORT's result is discarded; the value returned is memory[index] as it stands
            // after that call.
            READ_PORT(index);
        }
        return memory[index];
    }

    public void writeByte(int address, int value) {
        int index = address & 0xff;
        // The pending 4 cycles are taken before the port or memory update, so a port handler
        // already sees them.
        if (consumeCyclesBeforeWrite) {
            cycleCount -= 4;
            consumeCyclesBeforeWrite = false;
        }
        if ((memoryFlags[index] & MEMORY_FLAG_PORT) != 0) {
            // Port-backed writes go only to WRITE_PORT and never update memory here. Read-only
            // indices silently ignore the value.
            WRITE_PORT(index & 0xff, value);
        } else if ((memoryFlags[index] & MEMORY_FLAG_READ_ONLY) == 0) {
            memory[index] = value;
        }
    }

    @Override
    public String[] getRegisterNames() {
        return REGISTER_NAMES;
    }

    @Override
    public int indexOfPC() {
        return 5;
    }

    @Override
    public int getRegisterValue(int registerIndex) {
        // Index 3 goes through getRegAF, so callers see flags in the exported layout rather than
        // the internal one. Indices 6 and 7 give the same values as 4 and 5, and any other index
        // returns -1.
        switch (registerIndex) {
            case 0:
                return regBC;
            case 1:
                return regDE;
            case 2:
                return regHL;
            case 3:
                return getRegAF();
            case 4:
                return regSP;
            case 5:
                return regPC;
            case 6:
                return regSP;
            case 7:
                return regPC;
            default:
                return -1;
        }
    }

    @Override
    public void setRegValue(int registerIndex, int value) {
        // The value is cut to 16 bits before any register is set. AF goes through setRegAF, so the
        // flag bits are converted into the internal layout, and an unknown index changes nothing.
        value &= 0xffff;
        switch (registerIndex) {
            case 0:
                regBC = value;
                break;
            case 1:
                regDE = value;
                break;
            case 2:
                regHL = value;
                break;
            case 3:
                setRegAF(value);
                break;
            case 4:
                regSP = value;
                break;
            case 5:
                regPC = value;
                break;
            case 6:
                regSP = value;
                break;
            case 7:
                regPC = value;
                break;
        }
    }

    @Override
    public String[] getFlagNames() {
        return FLAG_NAMES;
    }

    @Override
    public boolean isFlagSet(int flagIndex) {
        // Tests the exported layout. For example, an internal regAF of 0x0041 (Z and C) exports as
        // 0x0090, so flagIndex 3 (bit 7) and flagIndex 0 (bit 4) are set.
        if ((getRegAF() & (1 << (flagIndex + 4))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void executeInstruction(int opcode) {
        // The halt-bug path set skip, so PC steps back one and the byte just fetched is read again
        // by the next read.
        if (skip) {
            regPC--;
            skip = false;
        }
        // The local copy keeps afterEI for the halt case below. The field is cleared before the
        // opcode runs, so the EI delay lasts one instruction unless this opcode sets it again.
        boolean afterEI = this.afterEI;
        this.afterEI = false;
        switch(opcode) {
            case 0x12: // ld_de_a
            case 0x02: // ld_bc_a
            case 0x0a: // ld_a_bc
            case 0x1a: // ld_a_de
            case 0x36: // ld_die_hl_d8
            case 0x46: // ld_b_die_hl
            case 0x4e: // ld_c_die_hl
            case 0x56: // ld_d_die_hl
            case 0x5e: // ld_e_die_hl
            case 0x66: // ld_h_die_hl
            case 0x6e: // ld_l_die_hl
            case 0x70: // ld_die_hl_b
            case 0x71: // ld_die_hl_c
            case 0x72: // ld_die_hl_d
            case 0x73: // ld_die_hl_e
            case 0x74: // ld_die_hl_h
            case 0x75: // ld_die_hl_l
            case 0x77: // ld_die_hl_a
            case 0x7e: // ld_a_die_hl
            case 0x86: // add_a_die_hl
            case 0x8e: // adc_a_die_hl
            case 0x96: // sub_die_hl
            case 0x9e: // sbc_a_die_hl
            case 0xa6: // and_die_hl
            case 0xae: // xor_die_hl
            case 0xb6: // or_die_hl
            case 0xbe: { // cp_die_hl
                // Shifts the counter by one 4-cycle step while the base implementation makes its
                // memory access, then takes the shift back off so the net change is zero.
                accurateTiming = true;
                cycleCount += 4;
                super.executeInstruction(opcode);
                cycleCount -= 4;
                break;
            }
            case 0x08: { // ld_a16_sp
                accurateTiming = true;
                cycleCount += 4;
                // The operand address is read first, then SP is written there, all within the same
                // +4 shift.
                WRITE_WORD(READ_WORD(), regSP);
                cycleCount -= 4;
                break;
            }
            case 0x10: { // stop
                // The byte after the stop opcode is read and discarded, so PC moves past it before
                // the port is told.
                READ_BYTE();
                WRITE_PORT(PORT_STOP, 0);
                break;
            }
            case 0x21: { // ld_hl_d16
                accurateTiming = true;
                // The low operand byte comes first: bytes 0x34 then 0x12 give HL = 0x1234, with 4
                // cycles charged after each byte.
                regHL = READ_BYTE();
                cycleCount -= 4;
                regHL |= (READ_BYTE() << 8);
                cycleCount -= 4;
                break;
            }
            case 0x22: { // ldi_hl_a
                accurateTiming = true;
                cycleCount += 4;
                // A is the high byte of regAF; HL is advanced only after the write, so the write
                // uses the old address.
                WRITE_BYTE(regHL, regAF >> 8);
                // Masking to 16 bits wraps 0xffff + 1 to 0, and the decrement in the next case
                // wraps 0 - 1 to 0xffff.
                regHL = (regHL + 1) & 0xffff;
                cycleCount -= 4;
                break;
            }
            case 0x32: { // ldd_hl_a
                accurateTiming = true;
                cycleCount += 4;
                WRITE_BYTE(regHL, regAF >> 8);
                regHL = (regHL - 1) & 0xffff;
                cycleCount -= 4;
                break;
            }
            case 0x2a: { // ld_a_hli
                accurateTiming = true;
                cycleCount += 4;
                // The OAM check uses HL before it changes, then A is loaded from that address and
                // the low byte of regAF (the flags) is kept.
                handleOAMbugIncRead(regHL);
                regAF = (READ_BYTE(regHL) << 8) | regAF & 0xff;
                regHL = (regHL + 1) & 0xffff;
                cycleCount -= 4;
                break;
            }
            case 0x3a: { // ld_a_hld
                accurateTiming = true;
                cycleCount += 4;
                handleOAMbugIncRead(regHL);
                regAF = (READ_BYTE(regHL) << 8) | regAF & 0xff;
                regHL = (regHL - 1) & 0xffff;
                cycleCount -= 4;
                break;
            }
            case 0x34: // inc_die_hl
            case 0x35: { // dec_die_hl
                accurateTiming = true;
                cycleCount += 4;
                // Arms writeByte to charge 4 cycles between the base implementation's read of (HL)
                // and its write back.
                consumeCyclesBeforeWrite = true;
                super.executeInstruction(opcode);
                cycleCount -= 4;
                break;
            }
            case 0xea: { // ld_a16_a
                accurateTiming = true;
                cycleCount += 4;
                // The base class is given its own opcode for the same operation, so the store runs
                // through its implementation.
                super.executeInstruction(0x32); // Z80 opcode 0x32 is ld_a16_a
                cycleCount -= 4;
                break;
            }
            case 0x03: // inc_bc
            case 0x0b: { // dec_bc
                // The OAM check is made on the register value before the base implementation
                // changes it; the same order holds for DE, HL and SP below.
                handleOamBugInc(regBC);
                super.executeInstruction(opcode);
                break;
            }
            case 0x13: // inc_de
            case 0x1b: { // dec_de
                handleOamBugInc(regDE);
                super.executeInstruction(opcode);
                break;
            }
            case 0x23: // inc_hl
            case 0x2b: { // dec_hl
                handleOamBugInc(regHL);
                super.executeInstruction(opcode);
                break;
            }
            case 0x33: // inc_sp
            case 0x3b: { // dec_sp
                handleOamBugInc(regSP);
                super.executeInstruction(opcode);
                break;
            }
            case 0x07: { // rlca
                // Rotates A left and puts the old bit 7 in both A's bit 0 and C. The whole low
                // byte is replaced, so Z, N and H end up cleared. For example, A = 0x85 gives
                // regAF 0x0b01.
                regAF = ((regAF & 0x7f00) << 1) | ((regAF & 0x8000) >> 7) | (regAF >> 15);
                break;
            }
            case 0x17: { // rla
                // The old C (bit 0) enters A's bit 0 and the old bit 7 becomes C. For example, A =
                // 0x80 with C set gives regAF 0x0101.
                regAF = ((regAF & 0x7f00) << 1) | ((regAF & 0x1) << 8) | (regAF >> 15);
                break;
            }
            case 0x0f: { // rrca
                // A's old bit 0 moves to both bit 7 and C. For example, A = 0x01 gives regAF
                // 0x8001, and Z stays clear even though the result is not zero.
                regAF = ((regAF & 0x100) << 7) | ((regAF & 0xfe00) >> 1) | ((regAF >> 8) & 0x1);
                break;
            }
            case 0x1f: { // rra
                // The old C enters bit 7 and A's old bit 0 becomes C; all other flags are cleared.
                regAF = ((regAF & 0xfe00) >> 1) | ((regAF & 0x1) << 15) | ((regAF >> 8) & 0x1);
                break;
            }
            case 0xe0: { // ld_pa8_a
                accurateTiming = true;
                cycleCount += 4;
                // The operand byte is an offset into the 0xff00 page. For example, operand 0x44
                // stores A at 0xff44.
                WRITE_BYTE(0xff00 | READ_BYTE(), regAF >> 8);
                cycleCount -= 4;
                break;
            }
            case 0xe2: { // ld_pc8_a
                accurateTiming = true;
                cycleCount += 4;
                // The operator & binds tighter than |, so this is 0xff00 | C, using C as the
                // offset into the 0xff00 page.
                WRITE_BYTE(0xff00 | regBC & 0xff, regAF >> 8);
                cycleCount -= 4;
                break;
            }
            case 0xf0: { // ld_a_pa8
                accurateTiming = true;
                cycleCount += 4;
                regAF = (READ_BYTE(0xff00 | READ_BYTE()) << 8) | regAF & 0xff;
                cycleCount -= 4;
                break;
            }
            case 0xf2: { // ld_a_pc8
                accurateTiming = true;
                cycleCount += 4;
                regAF = (READ_BYTE(0xff00 | regBC & 0xff) << 8) | regAF & 0xff;
                cycleCount -= 4;
                break;
            }
            case 0x27: { // daa
                DAA();
                break;
            }
            case 0xfa: { // ld_a_a16
                accurateTiming = true;
                // Each operand byte and the final load are followed by their own 4-cycle charge;
                // the table keeps only 4 for this opcode, so the total is 16.
                int address = READ_BYTE();
                cycleCount -= 4;
                address |= (READ_BYTE() << 8);
                cycleCount -= 4;
                regAF = (READ_BYTE(address) << 8) | regAF & 0xff;
                cycleCount -= 4;
                break;
            }
            case 0x3f: { // ccf
                // Keeps A, Z and C, clears N and H, then flips C. For example, regAF 0x1251
                // becomes 0x1240.
                regAF = (regAF & 0xff41) ^ 0x1;
                break;
            }
            case 0xe8: { // add_sp_r8
                regSP = ADD_TO_SP();
                // The extra 4 cycles here are beyond the 8 that ADD_TO_SP charges; ld_hl_sp_r8
                // below uses only those 8.
                cycleCount -= 4;
                break;
            }
            case 0xf8: { // ld_hl_sp_r8
                regHL = ADD_TO_SP();
                break;
            }
            case 0x76: { // halt
                // Pending means set both in the byte at 0xff and in the byte at 0x0f, within the
                // five interrupt bits.
                if ((memory[0xff] & memory[0x0f] & 0x1f) != 0) {
                    // A halt directly after EI just steps PC back, so the halt opcode is fetched
                    // again on the next step.
                    if (afterEI) {
                        regPC--;
                        break;
                    }
                    // With the master enable off, a pending interrupt ends the halt here instead
                    // of in handleInterrupts. If the CPU had not yet fully halted, skip is set so
                    // the next byte is read twice, and the halt-bug port is notified.
                    if (!flagIME) {
                        if (justHalted) {
                            cycleCount += 4;
                        }
                        if (!halted) {
                            skip = true;
                            WRITE_PORT(PORT_HALT_BUG, 1);
                        }
                        halted = false;
                        justHalted = false;
                    }
                } else {
                    // PC is stepped back so halt runs again until an interrupt is pending. Each
                    // pass advances a small state machine: the first pass with cycleCount <= 0
                    // only sets justHalted, and a later pass sets halted and writes 1 to port 374.
                    regPC--;
                    if (halted) {
                        justHalted = false;
                    } else if (!justHalted && cycleCount <= 0) {
                        justHalted = true;
                    } else { // halted is false
                        if (!halted) {
                            WRITE_PORT(374, 1);
                        }
                        halted = true; // halted is now true
                    }
                    if (cycleCount > 0) {
                        // With a table entry of 4 for halt, a leftover count of 10 becomes 2, so
                        // idle passes do not pile up cycles.
                        cycleCount %= CYCLES[opcode]; // keep only the remainder of the halt cycle
                    }
                }
                break;
            }
            case 0xd9: // ret_i
                // IME becomes true as soon as the return completes. Nothing here sets afterEI, so
                // isInterruptsEnabled reports true straight away.
                RET();
                setInterruptsEnabled(true);
                break;
            case 0xc4: { // call_nz
                // Internally, Z is bit 0x40 and C is bit 0x01 of regAF; the conditional call,
                // return and jump cases below test those bits.
                CALL_CC((regAF & 0x40) == 0);
                break;
            }
            case 0xcc: { // call_z
                CALL_CC((regAF & 0x40) != 0);
                break;
            }
            case 0xd4: { // call_nc
                CALL_CC((regAF & 0x1) == 0);
                break;
            }
            case 0xdc: { // call_c
                CALL_CC((regAF & 0x1) != 0);
                break;
            }
            case 0xcd: { // call
                CALL_CC(true);
                break;
            }
            case 0xc0: { // ret_nz
                RET_CC((regAF & 0x40) == 0);
                break;
            }
            case 0xc8: { // ret_z
                RET_CC((regAF & 0x40) != 0);
                break;
            }
            case 0xd0: { // ret_nc
                RET_CC((regAF & 0x1) == 0);
                break;
            }
            case 0xd8: { // ret_c
                RET_CC((regAF & 0x1) != 0);
                break;
            }
            case 0xc9: { // ret
                RET();
                break;
            }
            case 0xc2: { // jp_nz
                JP_CC((regAF & 0x40) == 0);
                break;
            }
            case 0xca: { // jp_z
                JP_CC((regAF & 0x40) != 0);
                break;
            }
            case 0xd2: { // jp_nc
                JP_CC((regAF & 0x1) == 0);
                break;
            }
            case 0xda: { // jp_c
                JP_CC((regAF & 0x1) != 0);
                break;
            }
            case 0xc3: { // jp_a16
                JP_CC(true);
                break;
            }
            case 0xc1: { // pop_bc
                regBC = POP();
                break;
            }
            case 0xd1: { // pop_de
                regDE = POP();
                break;
            }
            case 0xe1: { // pop_hl
                regHL = POP();
                break;
            }
            case 0xf1: { // pop_af
                setRegAF(POP());
                break;
            }
            case 0xc5: { // push_bc
                PUSH(regBC);
                break;
            }
            case 0xd5: { // push_de
                PUSH(regDE);
                break;
            }
            case 0xe5: { // push_hl
                PUSH(regHL);
                break;
            }
            case 0xf5: { // push_af
                PUSH(getRegAF());
                break;
            }
            case 0xc7: case 0xd7: // rst_0, rst_16
            case 0xe7: case 0xf7: // rst_32, rst_48
            case 0xcf: case 0xdf: // rst_8, rst_24
            case 0xef: case 0xff: { // rst_40, rst_56
                // The target address is the opcode's bits 3 to 5. For example, 0xef & 0x38 = 0x28.
                RST(opcode & 0x38);
                break;
            }
            case 0x20: { // jr_nz_r8
                super.executeInstruction(opcode);
                // The condition is tested after the base implementation has run, and 1 is added to
                // cycleCount only when it holds.
                if ((regAF & 0x40) == 0) {
                    cycleCount += 1;
                }
                break;
            }
            case 0x28: { // jr_z_r8
                super.executeInstruction(opcode);
                if ((regAF & 0x40) != 0) {
                    cycleCount += 1;
                }
                break;
            }
            case 0x30: { // jr_nc_r8
                super.executeInstruction(opcode);
                if ((regAF & 0x1) == 0) {
                    cycleCount += 1;
                }
                break;
            }
            case 0x38: { // jr_c_r8
                super.executeInstruction(opcode);
                if ((regAF & 0x1) != 0) {
                    cycleCount += 1;
                }
                break;
            }
            case 0xdd: case 0xd3: case 0xdb: // undefined_dd, illegal_d3, illegal_db
            case 0xe3: case 0xe4: case 0xeb: case 0xec: // illegal_e3, illegal_e4, illegal_eb, illegal_ec
            case 0xed: case 0xf4: case 0xfc: case 0xfd: { // illegal_ed, illegal_f4, illegal_fc, illegal_fd
                ILLEGAL_INSTRUCTION(opcode);
                break;
            }
            default: {
                super.executeInstruction(opcode);
                break;
            }
        }
        prevPC = regPC;
        accurateTiming = false;
    }

    private int getRegAF() {
        // Converts from the internal flag layout to the exported one: internal 0x40 (Z) becomes
        // 0x80, 0x10 (H) becomes 0x20, 0x02 (N) becomes 0x40, and 0x01 (C) becomes 0x10. Other low
        // bits are dropped.
        return (regAF & 0xff00) | ((regAF & 0x50) << 1) | ((regAF & 0x1) << 4) | ((regAF & 0x2) << 5);
    }

    private void setRegAF(int value) {
        // The inverse of getRegAF. Bits 0 to 3 of the incoming low byte are dropped, so setting AF
        // to 0x12ff and reading it back gives 0x12f0.
        regAF = (value & 0xff00) | ((value & 0xa0) >> 1) | ((value & 0x10) >> 4) | ((value & 0x40) >> 5);
    }

    @Override
    protected void executeInstructionCB(int opcode) {
        switch (opcode) {
            case 0x06: case 0x0e: // rlc_die_hl, rrc_die_hl
            case 0x16: case 0x1e: // rl_die_hl, rr_die_hl
            case 0x26: case 0x2e: // sla_die_hl, sra_die_hl
            case 0x3e: // srl_die_hl
            case 0x86: case 0x8e: // res_0_die_hl, res_1_die_hl
            case 0x96: case 0x9e: // res_2_die_hl, res_3_die_hl
            case 0xa6: case 0xae: // res_4_die_hl, res_5_die_hl
            case 0xb6: case 0xbe: // res_6_die_hl, res_7_die_hl
            case 0xc6: case 0xce: // set_0_die_hl, set_1_die_hl
            case 0xd6: case 0xde: // set_2_die_hl, set_3_die_hl
            case 0xe6: case 0xee: // set_4_die_hl, set_5_die_hl
            case 0xf6: case 0xfe: { // set_6_die_hl, set_7_die_hl
                accurateTiming = true;
                // Same +4/-4 shift as the non-CB (HL) cases. consumeCyclesBeforeWrite puts 4 more
                // cycles between the read and the write back.
                cycleCount += 4;
                consumeCyclesBeforeWrite = true;
                super.executeInstructionCB(opcode);
                cycleCount -= 4;
                break;
            }
            case 0x37: { // swap_a
                // A zero A gives regAF 0x40 (Z only). Otherwise the nibbles of A are swapped and
                // every flag is cleared; for example, A = 0xf1 gives 0x1f00.
                regAF = (regAF & 0xff00) == 0 ? 0x40 : ((regAF & 0xf00) << 4) | ((regAF & 0xf000) >> 4);
                break;
            }
            case 0x30: { // swap_b
                regBC = SWAP_HIBYTE(regBC);
                break;
            }
            case 0x31: { // swap_c
                regBC = SWAP_LOBYTE(regBC);
                break;
            }
            case 0x32: { // swap_d
                regDE = SWAP_HIBYTE(regDE);
                break;
            }
            case 0x33: { // swap_e
                regDE = SWAP_LOBYTE(regDE);
                break;
            }
            case 0x34: { // swap_h
                regHL = SWAP_HIBYTE(regHL);
                break;
            }
            case 0x35: { // swap_l
                regHL = SWAP_LOBYTE(regHL);
                break;
            }
            case 0x36: { // swap_mem_hl
                accurateTiming = true;
                cycleCount += 4;
                consumeCyclesBeforeWrite = true;
                // The byte read fits in the low byte, so SWAP_LOBYTE swaps its nibbles and sets Z
                // only when it is zero.
                WRITE_BYTE(regHL, SWAP_LOBYTE(READ_BYTE(regHL)));
                cycleCount -= 4;
                break;
            }
            case 0x46: case 0x4e: // bit_0_die_hl, bit_1_die_hl
            case 0x56: case 0x5e: // bit_2_die_hl, bit_3_die_hl
            case 0x66: case 0x6e: // bit_4_die_hl, bit_5_die_hl
            case 0x76: case 0x7e: { // bit_6_die_hl, bit_7_die_hl
                // The bit tests only read (HL), so no write charge is armed, unlike the res and
                // set cases above.
                accurateTiming = true;
                cycleCount += 4;
                super.executeInstructionCB(opcode);
                cycleCount -= 4;
                break;
            }
            default: {
                super.executeInstructionCB(opcode);
                break;
            }
        }
    }

    private final void ILLEGAL_INSTRUCTION(int opcode) {
        // PC is stepped back so the same illegal opcode runs on every later step. Zeroing the byte
        // at 0xff makes the pending-interrupt mask 0, so neither halt nor handleInterrupts sees a
        // request.
        if (!lockedUp) {
            WRITE_PORT(PORT_ILLEGAL_INSTRUCTION, opcode);
        }
        regPC--;
        memory[0xff] = 0;
        if (cycleCount > 0) {
            cycleCount = 0;
        }
        setInterruptsEnabled(false);
        lockedUp = true;
    }

    private final void PUSH(int regRR) {
        accurateTiming = true;
        // The first 4 cycles are spent before any write. Then the high byte goes to the first
        // DEC_SP address and the low byte to the next, with 4 cycles after each, for 12 in all.
        cycleCount -= 4;
        handleOamBugInc(regSP);
        WRITE_BYTE(DEC_SP(), regRR >> 8);
        cycleCount -= 4;
        WRITE_BYTE(DEC_SP(), regRR & 0xff);
        cycleCount -= 4;
    }

    private final int POP() {
        accurateTiming = true;
        // The OAM read check uses SP before it moves. The low byte is read first, then the high
        // byte, with 4 cycles after each.
        handleOAMbugIncRead(regSP);
        int regRR = READ_BYTE(INC_SP());
        cycleCount -= 4;
        regRR |= (READ_BYTE(INC_SP()) << 8);
        cycleCount -= 4;
        return regRR;
    }

    private final void CALL_CC(boolean condition) {
        accurateTiming = true;
        // The address is read low byte first, and 8 cycles are charged whether or not the call is
        // taken. regPC already points past the operands, so that is the return address pushed.
        int address = READ_BYTE();
        cycleCount -= 4;
        address |= (READ_BYTE() << 8);
        cycleCount -= 4;
        if (condition) {
            PUSH(regPC);
            regPC = address;
        }
    }

    private final void JP_CC(boolean condition) {
        accurateTiming = true;
        int address = READ_BYTE();
        cycleCount -= 4;
        address |= (READ_BYTE() << 8);
        cycleCount -= 4;
        if (condition) {
            // A taken jump costs 4 more than a jump that is not taken.
            cycleCount -= 4;
            regPC = address;
        }
    }

    private final void RET() {
        accurateTiming = true;
        regPC = POP();
        cycleCount -= 4;
    }

    private final void RET_CC(boolean condition) {
        accurateTiming = true;
        // 4 cycles are charged for the condition check even when no return happens; a taken return
        // adds the POP cost plus 4.
        cycleCount -= 4;
        if (condition) {
            regPC = POP();
            cycleCount -= 4;
        }
    }

    private final void RST(int value) {
        accurateTiming = true;
        PUSH(regPC);
        regPC = value;
    }

    private final void DAA() {
        // The original A is kept for the adjust-after-add tests, while regAF changes as
        // corrections are applied. Internal flag bit 0x02 is N, 0x10 is H and 0x01 is C.
        int a = (regAF >> 8);
        if ((regAF & 0x2) != 0) {
            if ((regAF & 0x10) != 0) {
                regAF = (regAF - 0x600) & 0xffff;
            }
            if ((regAF & 0x1) != 0) {
                regAF = (regAF - 0x6000) & 0xffff | 0x1;
            }
        } else {
            if ((regAF & 0x10) != 0 || (a & 0xf) > 0x9) {
                // Adding 0x600 adds 6 to A; the 16-bit mask wraps A past 0xff. For example, A =
                // 0x9a with no flags: the low nibble 0xa > 9 gives 0xa0; the original 0x9a > 0x99
                // adds 0x60, which wraps to 0 with C set, and the last line sets Z, giving regAF
                // 0x0041.
                regAF = (regAF + 0x600) & 0xffff;
            }
            if ((regAF & 0x1) != 0 || a > 0x99) {
                regAF = (regAF + 0x6000) & 0xffff | 0x1;
            }
        }
        // Keeps A, N and C, clears H, and sets Z when the adjusted A is zero.
        regAF = (regAF & 0xff03) | ((regAF >> 8) == 0 ? 0x40 : 0);
    }

    private final int ADD_TO_SP() {
        accurateTiming = true;
        // The byte cast sign-extends the operand, so 0xff adds -1.
        byte imm8 = (byte) READ_BYTE();
        cycleCount -= 8;
        int result = regSP + imm8;
        // Z and N are cleared. H is the carry out of bit 3 and C the carry out of bit 7, read from
        // the XOR of the inputs and the sum. For example, SP 0x00ff plus 1 sets both H and C,
        // while SP 0 plus -1 sets neither and returns 0xffff.
        regAF = (regAF & 0xff00) | ((((regSP ^ imm8 ^ result) & 0x100) != 0) ? 0x1 : 0) | ((((regSP ^ imm8 ^ result) & 0x10) != 0) ? 0x10 : 0);
        return result & 0xffff;
    }

    private final int SWAP_LOBYTE(int regRR) {
        // Works on the low byte only. If it is zero, Z is set and the value is returned unchanged;
        // otherwise all flags are cleared and the nibbles are swapped, so 0x12ab becomes 0x12ba.
        if ((regRR & 0xff) == 0) {
            regAF = (regAF & 0xff00) | 0x40;
        } else {
            regAF &= 0xff00;
            regRR = (regRR & 0xff00) | ((regRR & 0xf) << 4) | ((regRR & 0xf0) >> 4);
        }
        return regRR;
    }

    private final int SWAP_HIBYTE(int regRR) {
        // Same as SWAP_LOBYTE for the high byte; for example, 0x3400 becomes 0x4300 with all flags
        // cleared.
        if ((regRR & 0xff00) == 0) {
            regAF = (regAF & 0xff00) | 0x40;
        } else {
            regAF &= 0xff00;
            regRR = (regRR & 0xf00) << 4 | (regRR & 0xf000) >> 4 | (regRR & 0xff);
        }
        return regRR;
    }

    @Override
    protected int incPC() {
        // Every PC advance made through incPC first reports a read at the current PC to the OAM
        // handler.
        handleOAMbugIncRead(regPC);
        return super.incPC();
    }

    private void handleOamBugInc(int address) {
        if (oamBugHandler != null) {
            // The handler is told only when it is present and the address lies in 0xfe00 to
            // 0xfeff. It receives cyclesToExecute - cycleCount as the current cycle position.
            if (address >= 0xfe00 && address < 0xff00) {
                oamBugHandler.handleOamBugInc(cyclesToExecute - cycleCount);
            }
        }
    }

    private void handleOAMbugIncRead(int address) {
        if (oamBugHandler != null) {
            if (address >= 0xfe00 && address < 0xff00) {
                oamBugHandler.handleOamBugIncRead(cyclesToExecute - cycleCount);
            }
        }
    }

    public boolean isJustHalted() {
        return justHalted;
    }

    @Override
    public boolean isInterruptsEnabled() {
        // Interrupts count as enabled only once the instruction after EI has started, because
        // executeInstruction clears afterEI first.
        if (flagIME && !afterEI) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setInterruptsEnabled(boolean enabled) {
        if (flagIME) {
            afterEI = false; // reseted - when DI is executed right after EI, interrupt won't be handled
        }
        flagIME = enabled;
    }

    @Override
    public void setInterruptLine(int lineIndex, boolean activated) {
        // lineIndex is treated as a bit mask, not a bit number: INT_TIMER (0x4) sets bit 2. Bits 5
        // to 7 are forced on, and bits are cleared only by EXECUTE_INTERUPT.
        memory[0x0f] |= 0xe0 | lineIndex & 0x1f;
    }

    @Override
    protected void handleInterrupts() {
        // A pending interrupt wakes a halted CPU even when the master enable is off; dispatch
        // happens only when it is on.
        int requested = memory[0xff] & memory[0x0f] & 0x1f;
        if (requested != 0) {
            // interrupt handling
            if (halted) {
                halted = false;
                justHalted = false;
                // Undoes the regPC-- made by halt, so execution resumes after the halt opcode.
                regPC++;
                // cycle adjustment when leaving halt
                if (cycleCount % 4 > 0) {
                    cycleCount -= 4;
                } else if (cgb) { // cgb
                    cycleCount -= 4;
                }
                // On the non-cgb path, 4 more cycles are charged when the lowest three request
                // bits are exactly the timer bit: 0x04 qualifies, but 0x05 does not.
                if (!cgb && (requested & 0x7) == INT_TIMER) {
                    cycleCount -= 4;
                }
                WRITE_PORT(374, 0); // leaving halt sets port to 0
                // Unlike sync, the count is folded into cyclesToExecute here even when it is
                // negative.
                cyclesToExecute -= cycleCount;
                cycleCount = 0;
            }
            if (isInterruptsEnabled()) {
                // Dispatch clears IME first, then spends 8 cycles on the advance-and-undo of PC,
                // runs the OAM checks, and pushes PC high byte then low byte, with 4 cycles after
                // each. The total is 20.
                setInterruptsEnabled(false);
                accurateTiming = true;
                incPC();
                cycleCount -= 4;
                regPC--;
                cycleCount -= 4;
                handleOamBugInc(regPC);
                cycleCount -= 4;
                handleOamBugInc(regSP);
                WRITE_BYTE(DEC_SP(), regPC >> 8);
                // interrupt flags are read again after the high byte of PC is pushed
                requested = memory[0xff] & READ_BYTE(0xff0f) & 0x1f;
                cycleCount -= 4;
                WRITE_BYTE(DEC_SP(), regPC & 0xff);
                cycleCount -= 4;
                // If the re-read finds no request left, none of the branches below runs and PC
                // stays 0.
                regPC = 0;
                // execute interrupt
                if ((requested & INT_VBLANK) != 0) {
                    EXECUTE_INTERUPT(INT_VBLANK);
                } else if ((requested & INT_LCD_STAT) != 0) {
                    EXECUTE_INTERUPT(INT_LCD_STAT);
                } else if ((requested & INT_TIMER) != 0) {
                    EXECUTE_INTERUPT(INT_TIMER);
                } else if ((requested & INT_SERIAL) != 0) {
                    EXECUTE_INTERUPT(INT_SERIAL);
                } else if ((requested & INT_JOYPAD) != 0) {
                    EXECUTE_INTERUPT(INT_JOYPAD);
                }
                accurateTiming = false;
            }
        }
    }

    private final void EXECUTE_INTERUPT(int interrupt) {
        // interrupt means reseting interrupt flag which was executed
        memory[0x0f] ^= interrupt;
        // Handler addresses are 0x40 plus 8 times the bit position; for example, INT_TIMER (bit 2)
        // goes to 0x50.
        switch (interrupt) {
            case 0x1: // VBLANK
                regPC = 0x40;
                break;
            case 0x2: // LCD STAT
                regPC = 0x48;
                break;
            case 0x4: // TIMER
                regPC = 0x50;
                break;
            case 0x8: // SERIAL
                regPC = 0x58;
                break;
            case 0x10: // JOYPAD
                regPC = 0x60;
                break;
        }
    }

    public LR35902.State getLR35902State() {
        // The returned object reads the live fields on every call, so it tracks the CPU as it
        // runs; clone gives a fixed copy. regAF is exposed in the internal flag layout, not
        // through getRegAF.
        return new LR35902.State() {
            @Override
            public LR35902.State clone() {
                return new LR35902.StateClone(this);
            }

            @Override
            public int getRegAF() {
                return regAF;
            }

            @Override
            public int getRegBC() {
                return regBC;
            }

            @Override
            public int getRegDE() {
                return regDE;
            }

            @Override
            public int getRegHL() {
                return regHL;
            }

            @Override
            public int getRegPC() {
                return regPC;
            }

            @Override
            public int getRegSP() {
                return regSP;
            }

            @Override
            public boolean isAfterEI() {
                return afterEI;
            }

            @Override
            public boolean isFlagIME() {
                return flagIME;
            }

            @Override
            public boolean isSkip() {
                return skip;
            }

            @Override
            public int getCycleCount() {
                return cycleCount;
            }

            @Override
            public boolean isHalted() {
                return halted;
            }

            @Override
            public boolean isJustHalted() {
                return justHalted;
            }

            @Override
            public boolean isLockedUp() {
                return lockedUp;
            }
        };
    }

    public void setLR35902State(LR35902.State state) {
        // regAF is taken as-is in the internal layout, matching what getLR35902State exposes.
        // Memory, memoryFlags, accurateTiming and consumeCyclesBeforeWrite are not part of the
        // state.
        regAF = state.getRegAF();
        regBC = state.getRegBC();
        regDE = state.getRegDE();
        regHL = state.getRegHL();
        regPC = state.getRegPC();
        regSP = state.getRegSP();
        afterEI = state.isAfterEI();
        flagIME = state.isFlagIME();
        skip = state.isSkip();
        cycleCount = state.getCycleCount();
        halted = state.isHalted();
        justHalted = state.isJustHalted();
        lockedUp = state.isLockedUp();
    }

    /**
     * Exposes the registers, cycle count and halt and interrupt flags that setLR35902State needs
     * to restore a CPU.
     */
    public interface State {

        LR35902.State clone();

        int getRegAF();

        int getRegBC();

        int getRegDE();

        int getRegHL();

        int getRegPC();

        int getRegSP();

        boolean isAfterEI();

        boolean isFlagIME();

        boolean isSkip();

        int getCycleCount();

        boolean isHalted();

        boolean isJustHalted();

        boolean isLockedUp();
    }

    /**
     * An immutable copy of a State taken when it is constructed; cloning it again yields an equal
     * copy.
     */
    private static class StateClone implements LR35902.State {

        private final int regAF;
        private final int regBC;
        private final int regDE;
        private final int regHL;
        private final int regPC;
        private final int regSP;
        private final boolean afterEI;
        private final boolean flagIME;
        private final boolean skip;
        private final int cycleCount;
        private final boolean halted;
        private final boolean justHalted;
        private final boolean lockedUp;

        public StateClone(LR35902.State clonee) {
            regAF = clonee.getRegAF();
            regBC = clonee.getRegBC();
            regDE = clonee.getRegDE();
            regHL = clonee.getRegHL();
            regPC = clonee.getRegPC();
            regSP = clonee.getRegSP();
            afterEI = clonee.isAfterEI();
            flagIME = clonee.isFlagIME();
            skip = clonee.isSkip();
            cycleCount = clonee.getCycleCount();
            halted = clonee.isHalted();
            justHalted = clonee.isJustHalted();
            lockedUp = clonee.isLockedUp();
        }


        @Override
        public LR35902.State clone() {
            return new LR35902.StateClone(this);
        }

        @Override
        public int getRegAF() {
            return regAF;
        }

        @Override
        public int getRegBC() {
            return regBC;
        }

        @Override
        public int getRegDE() {
            return regDE;
        }

        @Override
        public int getRegHL() {
            return regHL;
        }

        @Override
        public int getRegPC() {
            return regPC;
        }

        @Override
        public int getRegSP() {
            return regSP;
        }

        @Override
        public boolean isAfterEI() {
            return afterEI;
        }

        @Override
        public boolean isFlagIME() {
            return flagIME;
        }

        @Override
        public boolean isSkip() {
            return skip;
        }

        @Override
        public int getCycleCount() {
            return cycleCount;
        }

        @Override
        public boolean isHalted() {
            return halted;
        }

        @Override
        public boolean isJustHalted() {
            return justHalted;
        }

        @Override
        public boolean isLockedUp() {
            return lockedUp;
        }
    }

    /**
     * Receives the current cycle position whenever a 16-bit increment or decrement, or a read,
     * touches an address in 0xfe00 to 0xfeff.
     */
    public interface OamBugHandler {

        void handleOamBugInc(int currentCycles);

        void handleOamBugIncRead(int currentCycles);
    }
}
