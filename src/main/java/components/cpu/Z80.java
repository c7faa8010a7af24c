/*
 * Emulates an 8-bit processor on top of CPU. executeInstruction decodes one opcode and hands the
 * CB, ED, DD and FD prefixed forms to their own switch methods, with DD CB and FD CB sharing one
 * method. Register pairs are 16-bit ints, with A in the high byte of regAF and the flags in its
 * low byte. Flag bits come either from three lookup tables built at class load or from small
 * arithmetic helpers. Cycle tables filled from Z80Info give base costs, and cases subtract extra
 * costs from cycleCount. setInterruptLine latches INT and NMI, handleInterrupts services them, and
 * getState, StateClone and setState capture and restore the register and interrupt state.
 */
package components.cpu;

public class Z80 extends CPU {

    /**
     * Display names, indexed the way getRegisterValue and setRegValue index registers, so index 7
     * is PC, matching indexOfPC, and the shadow set occupies 8 to 11. Indices 12 and 13, which
     * getRegisterValue answers with R and I, have no name here.
     */
    private static final String[] REGISTER_NAMES = { "BC", "DE", "HL", "AF", "IX", "IY", "SP", "PC", "BC'", "DE'", "HL'", "AF'" };
    /**
     * Entry i names bit i of the flag byte in the low half of regAF, the bit isFlagSet tests. So C
     * is bit 0 (FLAG_C = 0x01) and S is bit 7 (FLAG_S = 0x80).
     */
    private static final String[] FLAG_NAMES = { "C", "N", "P/V", "3", "H", "5", "Z", "S" };

    /**
     * Port numbers written with WRITE_PORT to signal emulator events rather than program I/O.
     * PORT_MESSAGE comes from LD D,D when the following word matches, PORT_HALT gets 1 when HALT
     * starts and 0 when an interrupt ends it, and PORT_BREAKPOINT comes from LD B,B.
     */
    public final static int PORT_MESSAGE = 0x152;
    public final static int PORT_HALT = 0x176;
    public final static int PORT_BREAKPOINT = 0x100;

    /**
     * Flag masks for the low byte of regAF. FLAG_3 and FLAG_5 hold copies of result bits 3 and 5,
     * which is why many instructions OR in result & FLAG_3_5 instead of computing them.
     */
    protected static final int FLAG_C = 0x01;
    protected static final int FLAG_N = 0x02;
    protected static final int FLAG_PV = 0x04;
    protected static final int FLAG_3 = 0x08;
    protected static final int FLAG_H = 0x10;
    protected static final int FLAG_5 = 0x20;
    protected static final int FLAG_Z = 0x40;
    protected static final int FLAG_S = 0x80;

    /**
     * Combined masks; FLAG_3_5_S (0xa8) selects the three flag bits that are plain copies of a
     * result's bits 7, 5 and 3.
     */
    protected static final int FLAG_PV_Z = FLAG_PV | FLAG_Z;
    protected static final int FLAG_3_5 = FLAG_3 | FLAG_5;
    protected static final int FLAG_3_5_S = FLAG_3_5 | FLAG_S;
    /**
     * Flag byte for a logical result, indexed by the 8-bit value. S, 5 and 3 are copied from it, Z
     * is set when it is 0, and PV when its count of set bits is even. H, N and C are left clear
     * for the caller to add.
     */
    private static final int[] FLAGS_PV_3_5_Z_S = new int[0x100];
    /**
     * Flags after an 8-bit increment, indexed by the new value: H when the low nibble wrapped to
     * 0, PV when the value went from 0x7f to 0x80, Z on 0. C is not included, so callers keep it
     * with a 0xff01 mask.
     */
    private static final int[] FLAGS_INC = new int[0x100];
    /**
     * Flags after an 8-bit decrement, indexed by the new value: N always, H when the low nibble
     * borrowed to 0xf, PV when 0x80 became 0x7f, Z on 0. Again C is not included.
     */
    private static final int[] FLAGS_DEC = new int[0x100];

    static {
	for (int i=0; i<FLAGS_PV_3_5_Z_S.length; i++) {
	    // 0xa8 keeps bits 7, 5 and 3 of i. The bit count's low bit, inverted and shifted to bit 2,
	    // gives even parity: 0x03 has two set bits and yields 0x04, while 0x80 has one and yields
	    // just 0x80. Zero is special-cased to PV and Z.
	    FLAGS_PV_3_5_Z_S[i] = (i==0 ? FLAG_PV_Z : (i & 0xa8) | (Integer.bitCount(i) & 1 ^ 1) << 2);
	    // For example, 0x80 gives 0x80 | PV | H = 0x94 and 0x10 gives H alone = 0x10. 0 gives H
	    // and Z, because incrementing 0xff both wraps the nibble and zeroes the byte.
	    FLAGS_INC[i] = (i==0 ? FLAG_H | FLAG_Z : (i & 0xa8) | (i==0x80 ? FLAG_PV : 0) | ((i & 0xf)==0 ? FLAG_H : 0));
	    // For example, 0x7f gives N | PV | 0x28 | H = 0x3e. 0 gives N | Z = 0x42 without H, since
	    // going from 0x01 to 0x00 borrows nothing from the low nibble.
	    FLAGS_DEC[i] = FLAG_N | (i==0 ? FLAG_Z : ((i==0x7f ? FLAG_PV : 0) | (i & 0xa8) | ((i & 0xf)==0xf ? FLAG_H : 0)));
	}
    }


    /**
     * Identifiers passed to setInterruptLine; any other value is ignored there.
     */
    public static final int INTERRUPT_LINE_INT = 1;
    public static final int INTERRUPT_LINE_NMI = 2;

    // filled from Z80Info when a CPU is constructed
    protected final static int[] CYCLES = new int[0x100];
    /**
     * Each entry holds a CB-prefixed instruction's full count from Z80Info minus CYCLES[0xcb], the
     * prefix's own entry, so the CB case charges only the difference; a full count of 8 with a
     * prefix entry of 4 stores 4. These arrays are static, so every instance shares whatever the
     * most recently constructed Z80 wrote into them.
     */
    protected final static int[] CYCLES_CB = new int[0x100];
    /**
     * Same difference scheme for ED-prefixed instructions, relative to CYCLES[0xed] and charged by
     * the ED case before dispatch.
     */
    private final static int[] CYCLES_ED = new int[0x100];


    /**
     * Main register pairs as ints. The high byte is the first register of the name (A, B, D, H)
     * and the low byte the second (F, C, E, L), so byte views are value >> 8 and value & 0xff.
     */
    protected int regAF;
    protected int regBC;
    protected int regDE;
    protected int regHL;
    /**
     * Shadow copies of AF, BC, DE and HL, touched only by EX AF,AF', EXX, reset, the register
     * accessors and state restore.
     */
    private int regAFex;
    private int regBCex;
    private int regDEex;
    private int regHLex;
    /**
     * Refresh counter, incremented once per opcode fetch and once more per prefix byte without
     * masking, so it may grow past 0xff. getRegisterValue and LD A,R combine its low 7 bits with
     * regRbit7.
     */
    private int regR;
    /**
     * Bit 7 of R as last written by LD R,A or setRegValue, held apart so that the counter's own
     * increments cannot change it.
     */
    private int regRbit7;
    /**
     * Interrupt vector base: in interrupt mode 2 its value becomes the high byte of the address
     * the handler's target is read from.
     */
    private int regI;
    private int regIX;
    private int regIY;
    /**
     * Internal address register updated by many memory, I/O and jump instructions. No instruction
     * copies it into a register, but its high byte supplies flags 3 and 5 for BIT n,(HL).
     */
    private int regWZ;

    /**
     * True only between an EI and the start of the next executeInstruction. While it is set,
     * handleInterrupts and isInterruptsEnabled ignore INT, so INT is not accepted directly after
     * EI.
     */
    protected boolean afterEI;

    /**
     * Current level of the INT input; a maskable interrupt is level-triggered and is taken
     * whenever this is high and interrupts are enabled.
     */
    private boolean pinINT;
    /**
     * Last seen level of the NMI input, kept only so setInterruptLine can detect a rising edge.
     */
    private boolean pinNMI;

    /**
     * Latched on a false-to-true NMI transition and cleared when handleInterrupts services it, so
     * one edge produces exactly one NMI however long the line stays high.
     */
    private boolean nmiPending;
    private boolean interruptFlipFlop1;
    private boolean interruptFlipFlop2;
    /**
     * 0, 1 or 2, as set by the IM instructions; handleInterrupts treats 0 like 1.
     */
    private int interruptMode;

    /**
     * Set while HALT is repeating itself; handleInterrupts clears it and steps PC past the HALT
     * byte.
     */
    protected boolean halted;

    /**
     * regPC as left by the previous executeInstruction, assigned at the end of every instruction
     * including prefixed ones.
     */
    protected int prevPC;


    /**
     * Uses the shared Z80Info instance for cycle costs.
     */
    public Z80(MemoryMap memoryMap, PortMap portMap) {
	this(Z80Info.getInstance(), memoryMap, portMap);
    }

    public Z80(Z80Info info, MemoryMap memoryMap, PortMap portMap) {
	// Java requires super first, so the static helper fills CYCLES while computing super's
	// argument. The CB and ED tables below need CYCLES[0xcb] and CYCLES[0xed], which is why they
	// are filled only after it.
	super(memoryMap, portMap, cyclesFromInfo(info));
	for (int i=0; i<CYCLES_CB.length; i++) {
	    CYCLES_CB[i] = info.getMinCycles(i, 0xcb) - CYCLES[0xcb];
	}
	for (int i=0; i<CYCLES_ED.length; i++) {
	    CYCLES_ED[i] = info.getMinCycles(i, 0xed) - CYCLES[0xed];
	}
    }

    /**
     * Static because it runs before the instance exists. It fills the shared CYCLES array with
     * each unprefixed opcode's count and returns that same array to the superclass constructor.
     */
    private static int[] cyclesFromInfo(Z80Info info) {
	for (int i=0; i<CYCLES.length; i++) {
	    CYCLES[i] = info.getMinCycles(i, 0);
	}
	return CYCLES;
    }

    @Override
    public void reset() {
	regPC = 0x0000;
	regSP = 0xdff0;
	regAF = 0xffff;
	regAFex = 0xffff;
	regWZ = 0;
	regR = 0;
	regI = 0;
	regRbit7 = 0;
	pinINT = false;
	pinNMI = false;
	nmiPending = false;
	interruptMode = 0;
	halted = false;
	afterEI = false;
	setInterruptsEnabled(false);
    }

    public boolean isHalted() {
	return halted;
    }

    /**
     * Returns the PC value saved at the end of the last executed instruction.
     */
    public int getPrevPC() {
	return prevPC;
    }

    @Override
    public String[] getRegisterNames() {
	return REGISTER_NAMES;
    }

    @Override
    public int indexOfPC() {
	return 7;
    }

    @Override
    public int getRegisterValue(int index) {
	// Maps indices to fields in REGISTER_NAMES order. Index 12 rebuilds R from regRbit7 and the
	// counter's low 7 bits, so regR = 0x185 with regRbit7 = 0x80 gives 0x85. Any unknown index
	// returns -1.
	switch (index) {
	    case 0: return regBC;
	    case 1: return regDE;
	    case 2: return regHL;
	    case 3: return regAF;
	    case 4: return regIX;
	    case 5: return regIY;
	    case 6: return regSP;
	    case 7: return regPC;
	    case 8: return regBCex;
	    case 9: return regDEex;
	    case 10: return regHLex;
	    case 11: return regAFex;
	    case 12: return regRbit7 | (regR & 0x7f);
	    case 13: return regI;
	    default: return -1;
	}
    }

    @Override
    public boolean isAdditionalRegister(int index) {
	if (index >= 8) return true;
	return false;
    }

    public void setRegValue(int index, int value) {
	// Each register is masked to its width. Writing R (index 12) also records its bit 7 in
	// regRbit7, and unknown indices are silently ignored.
	switch (index) {
	    case 0:  regBC = value & 0xffff; break;
	    case 1:  regDE = value & 0xffff; break;
	    case 2:  regHL = value & 0xffff; break;
	    case 3:  regAF = value & 0xffff; break;
	    case 4:  regIX = value & 0xffff; break;
	    case 5:  regIY = value & 0xffff; break;
	    case 6:  regSP = value & 0xffff; break;
	    case 7:  regPC = value & 0xffff; break;
	    case 8:  regBCex = value & 0xffff; break;
	    case 9:  regDEex = value & 0xffff; break;
	    case 10: regHLex = value & 0xffff; break;
	    case 11: regAFex = value & 0xffff; break;
	    case 12: regR = value & 0xff;
		     regRbit7 = regR & 0x80;
		     break;
	    case 13: regI = value & 0xff; break;
	}
    }

    @Override
    public String[] getFlagNames() {
	return FLAG_NAMES;
    }

    @Override
    public boolean isFlagSet(int flag) {
	if ((regAF & (1 << flag)) != 0) return true;
	return false;
    }


    private void handleIdleLoops() {
    }

    @Override
    protected void executeInstruction(int opcode) {
	// One refresh increment per opcode fetch; prefix cases add one more for their second fetch.
	regR++;
	// Cleared before the switch, so EI, which sets it again, leaves it true only until the next
	// instruction begins.
	afterEI = false;

	switch (opcode) {
	    case 0x00:	/* NOP */
		break;
	    case 0x01:	/* LD BC,nn */
		regBC = READ_WORD();
		break;
	    case 0x02:	/* LD (BC),A */
		// WZ ends with A in its high byte and the address plus one in its low byte. BC = 0x12ff
		// with A = 0x34 writes to 0x12ff and leaves WZ = 0x3400, the carry out of the low byte
		// being dropped.
		regWZ = regBC;
		WRITE_BYTE(regWZ++, regAF >> 8);
		regWZ = (regAF & 0xff00) | (regWZ & 0x00ff);
		break;
	    case 0x03:	/* INC BC */
		regBC = INC_WORD(regBC);
		break;
	    case 0x04:	/* INC B */
		regBC = INC_HIBYTE(regBC);
		break;
	    case 0x05:	/* DEC B */
		regBC = DEC_HIBYTE(regBC);
		break;
	    case 0x06:	/* LD B,n */
		regBC = (READ_BYTE() << 8) | (regBC & 0x00ff);
		break;
	    case 0x07:	/* RLCA */
		// Rotates A left: bit 7 goes both to A's bit 0 (0x8000 >> 7 = 0x100) and to C (regAF >>
		// 15). regAF >> 7 lines the new A's bits 5 and 3 up with the flag positions, S, Z and PV
		// are kept, and H and N end clear. A = 0x81 becomes 0x03 with C set.
		regAF = ((regAF & 0x7f00) << 1) | ((regAF & 0x8000) >> 7) | (regAF >> 15) | (regAF >> 7 & FLAG_3_5) | (regAF & (FLAG_S | FLAG_Z | FLAG_PV));
		break;
	    // Swaps the whole AF pair with its shadow, flags included.
	    case 0x08:	/* EX AF,AF' */
		{ int reg = regAF; regAF = regAFex; regAFex = reg; }
		break;
	    case 0x09:	/* ADD HL,BC */
		// ADD_WORD_HL leaves S, Z and PV alone and sets H, C and flags 3 and 5 from the 16-bit
		// sum.
		ADD_WORD_HL(regBC);
		break;
	    case 0x0a:	/* LD A,(BC) */
		// The post-increment leaves WZ as the address plus one.
		regWZ = regBC;
		regAF = (READ_BYTE(regWZ++) << 8) | (regAF & 0x00ff);
		break;
	    case 0x0b:	/* DEC BC */
		regBC = DEC_WORD(regBC);
		break;
	    case 0x0c:	/* INC C */
		regBC = INC_LOBYTE(regBC);
		break;
	    case 0x0d:	/* DEC C */
		regBC = DEC_LOBYTE(regBC);
		break;
	    case 0x0e:	/* LD C,n */
		regBC = (regBC & 0xff00) | READ_BYTE();
		break;
	    case 0x0f:	/* RRCA */
		// Rotates A right: bit 0 goes to bit 7 and to C. Flags 3 and 5 come from regAF >> 9,
		// because the new A's bit k is the old bit k + 1. A = 0x01 becomes 0x80 with C set.
		regAF = ((regAF & 0x0100) << 7) | ((regAF & 0xfe00) >> 1) | ((regAF >> 8) & 1) | ((regAF >> 9) & FLAG_3_5) | (regAF & (FLAG_S | FLAG_Z | FLAG_PV));
		break;
	    case 0x10:	/* DJNZ d */
		// Decrements B alone by subtracting 0x100 and masking, so B = 0x00 wraps to 0xff and C and
		// the flags are untouched. The jump is taken while B is non-zero and costs 5 extra cycles.
		regBC -= 0x100;
		regBC &= 0xffff;
		if ((regBC & 0xff00) != 0) {
		    // regPC still points at the displacement, which is read as a signed byte without
		    // advancing. The common step below then adds 1, so the target is displacement address
		    // + 1 + d: d = 0xfe (-2) stored at 0x1000 lands on 0x0fff, the instruction's own
		    // opcode.
		    regWZ = regPC + (byte) READ_BYTE(regPC) & 0xffff;
		    regPC = regWZ;
		    cycleCount -= 5;
		}
		// Steps over the displacement byte on both the taken and the untaken path.
		regPC = (regPC + 1) & 0xffff;
		break;
	    case 0x11:	/* LD DE,nn */
		regDE = READ_WORD();
		break;
	    case 0x12:	/* LD (DE),A */
		regWZ = regDE;
		WRITE_BYTE(regWZ++, regAF >> 8);
		regWZ = (regDE & 0xff00) | (regWZ & 0x00ff);
		break;
	    case 0x13:	/* INC DE */
		regDE = INC_WORD(regDE);
		break;
	    case 0x14:	/* INC D */
		regDE = INC_HIBYTE(regDE);
		break;
	    case 0x15:	/* DEC D */
		regDE = DEC_HIBYTE(regDE);
		break;
	    case 0x16:	/* LD D,n */
		regDE = (READ_BYTE() << 8) | (regDE & 0x00ff);
		break;
	    case 0x17:	/* RLA */
		// Rotates A left through carry: the old C enters bit 0 ((regAF & 1) << 8), bit 7 becomes
		// the new C, and flags 3 and 5 are taken from the new A as in RLCA. A = 0x80 with C clear
		// becomes 0x00 with C set.
		regAF = ((regAF & 0x7f00) << 1) | ((regAF & 0x0001) << 8) | (regAF >> 15) | (regAF >> 7 & FLAG_3_5) | (regAF & (FLAG_S | FLAG_Z | FLAG_PV));
		break;
	    case 0x18:	/* JR d */
		// The unconditional form adds the 1 inside the sum, so WZ and PC both get displacement
		// address + 1 + d.
		regWZ = regPC + (byte) READ_BYTE(regPC) + 1 & 0xffff;
		regPC = regWZ;
		break;
	    case 0x19:	/* ADD HL,DE */
		ADD_WORD_HL(regDE);
		break;
	    case 0x1a:	/* LD A,(DE) */
		regWZ = regDE;
		regAF = (READ_BYTE(regWZ++) << 8) | (regAF & 0x00ff);
		break;
	    case 0x1b:	/* DEC DE */
		regDE = DEC_WORD(regDE);
		break;
	    case 0x1c:	/* INC E */
		regDE = INC_LOBYTE(regDE);
		break;
	    case 0x1d:	/* DEC E */
		regDE = DEC_LOBYTE(regDE);
		break;
	    case 0x1e:	/* LD E,n */
		regDE = (regDE & 0xff00) | READ_BYTE();
		break;
	    case 0x1f:	/* RRA */
		// Rotates A right through carry: the old C enters bit 7 ((regAF & 1) << 15) and A's old
		// bit 0 becomes C.
		regAF = ((regAF & 0xfe00) >> 1) | ((regAF & 1) << 15) | ((regAF >> 8) & 1) | ((regAF >> 9) & FLAG_3_5) | (regAF & (FLAG_S | FLAG_Z | FLAG_PV));
		break;
	    case 0x20:	/* JR NZ,d */
		// Same displacement arithmetic as DJNZ: the target is displacement address + 1 + d, with 5
		// extra cycles when the branch is taken.
		if ((regAF & FLAG_Z) == 0) {
		    regWZ = regPC + (byte) READ_BYTE(regPC) & 0xffff;
		    regPC = regWZ;
		    cycleCount -= 5;
		    if (regPC < prevPC) handleIdleLoops();
		}
		regPC = (regPC + 1) & 0xffff;
		break;
	    case 0x21:	/* LD HL,nn */
		regHL = READ_WORD();
		break;
	    case 0x22:	/* LD (nn),HL */
		regWZ = READ_WORD();
		// Stores HL at nn through WRITE_WORD; the post-increment leaves WZ = nn + 1.
		WRITE_WORD(regWZ++, regHL);
		break;
	    case 0x23:	/* INC HL */
		regHL = INC_WORD(regHL);
		break;
	    case 0x24:	/* INC H */
		regHL = INC_HIBYTE(regHL);
		break;
	    case 0x25:	/* DEC H */
		regHL = DEC_HIBYTE(regHL);
		break;
	    case 0x26:	/* LD H,n */
		regHL = (READ_BYTE() << 8) | regHL & 0x00ff;
		break;
	    case 0x27:	/* DAA */
		// DAA adjusts A toward packed BCD using N, H and C as left by the previous arithmetic.
		DAA();
		break;
	    case 0x28:	/* JR Z,d */
		if ((regAF & FLAG_Z) != 0) {
		    regWZ = regPC + (byte) READ_BYTE(regPC) & 0xffff;
		    regPC = regWZ;
		    cycleCount -= 5;
		    if (regPC < prevPC) handleIdleLoops();
		}
		regPC = (regPC + 1) & 0xffff;
		break;
	    case 0x29:	/* ADD HL,HL */
		ADD_WORD_HL(regHL);
		break;
	    case 0x2a:	/* LD HL,(nn) */
		regWZ = READ_WORD();
		// Reads HL from nn and leaves WZ = nn + 1.
		regHL = READ_WORD(regWZ++);
		break;
	    case 0x2b:	/* DEC HL */
		regHL = DEC_WORD(regHL);
		break;
	    case 0x2c:	/* INC L */
		regHL = INC_LOBYTE(regHL);
		break;
	    case 0x2d:	/* DEC L */
		regHL = DEC_LOBYTE(regHL);
		break;
	    case 0x2e:	/* LD L,n */
		regHL = (regHL & 0xff00) | READ_BYTE();
		break;
	    case 0x2f:	/* CPL */
		// Inverts A and sets H and N. S, Z, PV and C survive, and flags 3 and 5 come from the
		// inverted A: A = 0x0f becomes 0xf0 with flag 5 set.
		regAF = (regAF ^ 0xff00) & 0xff00 | (regAF & (FLAG_S | FLAG_Z | FLAG_PV | FLAG_C)) | FLAG_N | FLAG_H | (((regAF ^ 0xff00) >> 8) & FLAG_3_5);
		break;
	    case 0x30:	/* JR NC,d */
		if ((regAF & FLAG_C) == 0) {
		    regWZ = regPC + (byte) READ_BYTE(regPC) & 0xffff;
		    regPC = regWZ;
		    cycleCount -= 5;
		    if (regPC < prevPC) handleIdleLoops();
		}
		regPC = (regPC + 1) & 0xffff;
		break;
	    case 0x31:	/* LD SP,nn */
		regSP = READ_WORD();
		break;
	    case 0x32:	/* LD (nn),A */
		regWZ = READ_WORD();
		WRITE_BYTE(regWZ++, regAF >> 8);
		regWZ = (regAF & 0xff00) | (regWZ & 0x00ff);
		break;
	    case 0x33:	/* INC SP */
		// 16-bit increments and decrements of SP wrap at 0xffff and change no flags.
		regSP = (regSP + 1) & 0xffff;
		break;
	    case 0x34:	/* INC (HL) */
		// INC_LOBYTE changes only the low byte of its argument and sets flags from FLAGS_INC with
		// C kept; 0xff becomes 0x00 with Z and H.
		WRITE_BYTE(regHL, INC_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x35:	/* DEC (HL) */
		WRITE_BYTE(regHL, DEC_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x36:	/* LD (HL),n */
		WRITE_BYTE(regHL, READ_BYTE());
		break;
	    case 0x37:	/* SCF */
		// Sets C, clears H and N, and ORs in A's bits 3 and 5; S, Z and PV are kept.
		regAF = (regAF & ~(FLAG_H | FLAG_N)) | FLAG_C | (regAF >> 8 & FLAG_3_5);
		break;
	    case 0x38:	/* JR C,d */
		if ((regAF & FLAG_C) != 0) {
		    regWZ = regPC + (byte) READ_BYTE(regPC) & 0xffff;
		    regPC = regWZ;
		    cycleCount -= 5;
		    if (regPC < prevPC) handleIdleLoops();
		}
		regPC = (regPC + 1) & 0xffff;
		break;
	    case 0x39:	/* ADD HL,SP */
		ADD_WORD_HL(regSP);
		break;
	    case 0x3a:	/* LD A,(nn) */
		regWZ = READ_WORD();
		regAF = (READ_BYTE(regWZ++) << 8) | (regAF & 0xff);
		break;
	    case 0x3b:	/* DEC SP */
		regSP = (regSP - 1) & 0xffff;
		break;
	    case 0x3c:	/* INC A */
		// Adding 0x100 may carry into bit 16, which the 0xff01 mask drops together with every flag
		// but C. A = 0xff with C set gives 0x0001, and FLAGS_INC[0] then makes F = 0x51.
		regAF += 0x100;
		regAF &= 0xff01;
		regAF |= FLAGS_INC[regAF >> 8];
		break;
	    case 0x3d:	/* DEC A */
		// For A = 0 the subtraction goes negative, and the 0xff01 mask turns it into A = 0xff with
		// only C kept. FLAGS_DEC[0xff] then adds N, S, 5, 3 and H.
		regAF -= 0x100;
		regAF &= 0xff01;
		regAF |= FLAGS_DEC[regAF >> 8];
		break;
	    case 0x3e:	/* LD A,n */
		regAF = (READ_BYTE() << 8) | (regAF & 0x00ff);
		break;
	    case 0x3f:	/* CCF */
		// 0xffed clears H and N. Bits 3 and 5 of A are ORed in, the old C is shifted four places
		// into H, and the final XOR inverts C, so C set becomes C clear with H set.
		regAF = ((regAF & 0xffed) | ((regAF >> 8) & FLAG_3_5) | ((regAF & FLAG_C) << 4)) ^ FLAG_C;
		break;
	    case 0x40:	/* LD B,B: used as breakpoint */
		// Copying B onto itself changes nothing, so the case only writes 0 to PORT_BREAKPOINT.
		WRITE_PORT(PORT_BREAKPOINT, 0);
		break;
	    case 0x41:	/* LD B,C */
		// Moves C into the high byte and keeps C in the low byte.
		regBC = (regBC & 0x00ff) << 8 | (regBC & 0x00ff);
		break;
	    case 0x42:	/* LD B,D */
		regBC = (regDE & 0xff00) | (regBC & 0x00ff);
		break;
	    case 0x43:	/* LD B,E */
		regBC = (regDE & 0x00ff) << 8 | (regBC & 0x00ff);
		break;
	    case 0x44:	/* LD B,H */
		regBC = (regHL & 0xff00) | (regBC & 0x00ff);
		break;
	    case 0x45:	/* LD B,L */
		regBC = (regHL & 0x00ff) << 8 | (regBC & 0x00ff);
		break;
	    case 0x46:	/* LD B,(HL) */
		regBC = (regBC & 0x00ff) | (READ_BYTE(regHL) << 8);
		break;
	    case 0x47:	/* LD B,A */
		regBC = (regAF & 0xff00) | (regBC & 0x00ff);
		break;
	    case 0x48:	/* LD C,B */
		regBC = (regBC & 0xff00) | (regBC >> 8);
		break;
	    case 0x49:	/* LD C,C */
		break;
	    case 0x4a:	/* LD C,D */
		regBC = (regBC & 0xff00) | (regDE >> 8);
		break;
	    case 0x4b:	/* LD C,E */
		regBC = (regBC & 0xff00) | (regDE & 0x00ff);
		break;
	    case 0x4c:	/* LD C,H */
		regBC = (regBC & 0xff00) | (regHL >> 8);
		break;
	    case 0x4d:	/* LD C,L */
		regBC = (regBC & 0xff00) | (regHL & 0x00ff);
		break;
	    case 0x4e:	/* LD C,(HL) */
		regBC = (regBC & 0xff00) | (READ_BYTE(regHL));
		break;
	    case 0x4f:	/* LD C,A */
		regBC = (regBC & 0xff00) | (regAF >> 8);
		break;
	    case 0x50:	/* LD D,B */
		regDE = (regBC & 0xff00) | (regDE & 0x00ff);
		break;
	    case 0x51:	/* LD D,C */
		regDE = (regBC & 0x00ff) << 8 | (regDE & 0x00ff);
		break;
	    case 0x52:	/* LD D,D */
		// Copying D onto itself changes nothing. When the 16-bit word read at regPC + 2 equals
		// 0x6464, the case writes 0 to PORT_MESSAGE; registers stay untouched either way.
		if (READ_WORD(regPC + 2) == 0x6464) {
		    WRITE_PORT(PORT_MESSAGE, 0);
		}
		break;
	    case 0x53:	/* LD D,E */
		regDE = (regDE & 0x00ff) << 8 | (regDE & 0x00ff);
		break;
	    case 0x54:	/* LD D,H */
		regDE = (regHL & 0xff00) | (regDE & 0x00ff);
		break;
	    case 0x55:	/* LD D,L */
		regDE = (regHL & 0x00ff) << 8 | (regDE & 0x00ff);
		break;
	    case 0x56:	/* LD D,(HL) */
		regDE = (READ_BYTE(regHL) << 8) | (regDE & 0x00ff);
		break;
	    case 0x57:	/* LD D,A */
		regDE = (regAF & 0xff00) | (regDE & 0x00ff);
		break;
	    case 0x58:	/* LD E,B */
		regDE = (regDE & 0xff00) | (regBC >> 8);
		break;
	    case 0x59:	/* LD E,C */
		regDE = (regDE & 0xff00) | (regBC & 0x00ff);
		break;
	    case 0x5a:	/* LD E,D */
		regDE = (regDE & 0xff00) | (regDE >> 8);
		break;
	    case 0x5b:	/* LD E,E */
		break;
	    case 0x5c:	/* LD E,H */
		regDE = (regDE & 0xff00) | (regHL >> 8);
		break;
	    case 0x5d:	/* LD E,L */
		regDE = (regDE & 0xff00) | (regHL & 0x00ff);
		break;
	    case 0x5e:	/* LD E,(HL) */
		regDE = (regDE & 0xff00) | (READ_BYTE(regHL));
		break;
	    case 0x5f:	/* LD E,A */
		regDE = (regDE & 0xff00) | (regAF >> 8);
		break;
	    case 0x60:	/* LD H,B */
		regHL = (regBC & 0xff00) | (regHL & 0x00ff);
		break;
	    case 0x61:	/* LD H,C */
		regHL = (regBC & 0x00ff) << 8 | (regHL & 0x00ff);
		break;
	    case 0x62:	/* LD H,D */
		regHL = (regDE & 0xff00) | (regHL & 0x00ff);
		break;
	    case 0x63:	/* LD H,E */
		regHL = (regDE & 0x00ff) << 8 | (regHL & 0x00ff);
		break;
	    case 0x64:	/* LD H,H */
		break;
	    case 0x65:	/* LD H,L */
		regHL = (regHL & 0x00ff) << 8 | (regHL & 0x00ff);
		break;
	    case 0x66:	/* LD H,(HL) */
		regHL = (READ_BYTE(regHL) << 8) | (regHL & 0x00ff);
		break;
	    case 0x67:	/* LD H,A */
		regHL = (regAF & 0xff00) | (regHL & 0x00ff);
		break;
	    case 0x68:	/* LD L,B */
		regHL = (regHL & 0xff00) | (regBC >> 8);
		break;
	    case 0x69:	/* LD L,C */
		regHL = (regHL & 0xff00) | (regBC & 0x00ff);
		break;
	    case 0x6a:	/* LD L,D */
		regHL = (regHL & 0xff00) | (regDE >> 8);
		break;
	    case 0x6b:	/* LD L,E */
		regHL = (regHL & 0xff00) | (regDE & 0x00ff);
		break;
	    case 0x6c:	/* LD L,H */
		regHL = (regHL & 0xff00) | (regHL >> 8);
		break;
	    case 0x6d:	/* LD L,L */
		break;
	    case 0x6e:	/* LD L,(HL) */
		regHL = (regHL & 0xff00) | READ_BYTE(regHL);
		break;
	    case 0x6f:	/* LD L,A */
		regHL = (regHL & 0xff00) | (regAF >> 8);
		break;
	    case 0x70:	/* LD (HL),B */
		WRITE_BYTE(regHL, regBC >> 8);
		break;
	    case 0x71:	/* LD (HL),C */
		WRITE_BYTE(regHL, regBC & 0x00ff);
		break;
	    case 0x72:	/* LD (HL),D */
		WRITE_BYTE(regHL, regDE >> 8);
		break;
	    case 0x73:	/* LD (HL),E */
		WRITE_BYTE(regHL, regDE & 0x00ff);
		break;
	    case 0x74:	/* LD (HL),H */
		WRITE_BYTE(regHL, regHL >> 8);
		break;
	    case 0x75:	/* LD (HL),L */
		WRITE_BYTE(regHL, regHL & 0x00ff);
		break;
	    case 0x76:	/* HALT */
		// regPC is decremented so the next step fetches this HALT again, until handleInterrupts
		// advances it.
		regPC--;
		// PORT_HALT gets 1 only on the first pass, since halted is already true on the repeats.
		if (!halted) WRITE_PORT(PORT_HALT, 1);	/* signalize start of HALT */
		// When cycleCount is positive, whole HALT costs are removed at once: R advances by their
		// number and cycleCount keeps the remainder, as if HALT had been fetched that many more
		// times. 23 with a cost of 4 adds 5 to R and leaves 3.
		if (cycleCount > 0) {
		    regR += cycleCount / CYCLES[opcode];
		    cycleCount %= CYCLES[opcode];
		}
		halted = true;
		break;
	    case 0x77:	/* LD (HL),A */
		WRITE_BYTE(regHL, regAF >> 8);
		break;
	    case 0x78:	/* LD A,B */
		regAF = (regAF & 0x00ff) | (regBC & 0xff00);
		break;
	    case 0x79:	/* LD A,C */
		regAF = (regAF & 0x00ff) | (regBC & 0x00ff) << 8;
		break;
	    case 0x7a:	/* LD A,D */
		regAF = (regAF & 0x00ff) | (regDE & 0xff00);
		break;
	    case 0x7b:	/* LD a,E */
		regAF = (regAF & 0x00ff) | (regDE & 0x00ff) << 8;
		break;
	    case 0x7c:	/* LD A,H */
		regAF = (regAF & 0x00ff) | (regHL & 0xff00);
		break;
	    case 0x7d:	/* LD a,L */
		regAF = (regAF & 0x00ff) | (regHL & 0x00ff) << 8;
		break;
	    case 0x7e:	/* LD a,(HL) */
		regAF = (regAF & 0x00ff) | (READ_BYTE(regHL) << 8);
		break;
	    case 0x80:	/* ADD A,B */
		ADD_HIBYTE(regBC);
		break;
	    case 0x81:	/* ADD A,C */
		ADD_LOBYTE(regBC);
		break;
	    case 0x82:	/* ADD A,D */
		ADD_HIBYTE(regDE);
		break;
	    case 0x83:	/* ADD A,E */
		ADD_LOBYTE(regDE);
		break;
	    case 0x84:	/* ADD A,H */
		ADD_HIBYTE(regHL);
		break;
	    case 0x85:	/* ADD A,L */
		ADD_LOBYTE(regHL);
		break;
	    case 0x86:	/* ADD A,(HL) */
		ADD_LOBYTE(READ_BYTE(regHL));
		break;
	    case 0x87:	/* ADD A,A */
		ADD_HIBYTE(regAF);
		break;
	    case 0x88:	/* ADC A,B */
		ADC_HIBYTE(regBC);
		break;
	    case 0x89:	/* ADC A,C */
		ADC_LOBYTE(regBC);
		break;
	    case 0x8a:	/* ADC A,D */
		ADC_HIBYTE(regDE);
		break;
	    case 0x8b:	/* ADC A,E */
		ADC_LOBYTE(regDE);
		break;
	    case 0x8c:	/* ADC A,H */
		ADC_HIBYTE(regHL);
		break;
	    case 0x8d:	/* ADC A,L */
		ADC_LOBYTE(regHL);
		break;
	    case 0x8e:	/* ADC A,(HL) */
		ADC_LOBYTE(READ_BYTE(regHL));
		break;
	    case 0x8f:	/* ADC A,A */
		ADC_HIBYTE(regAF);
		break;
	    case 0x90:	/* SUB A,B */
		SUB_HIBYTE(regBC);
		break;
	    case 0x91:	/* SUB A,C */
		SUB_LOBYTE(regBC);
		break;
	    case 0x92:	/* SUB A,D */
		SUB_HIBYTE(regDE);
		break;
	    case 0x93:	/* SUB A,E */
		SUB_LOBYTE(regDE);
		break;
	    case 0x94:	/* SUB A,H */
		SUB_HIBYTE(regHL);
		break;
	    case 0x95:	/* SUB A,L */
		SUB_LOBYTE(regHL);
		break;
	    case 0x96:	/* SUB A,(HL) */
		SUB_LOBYTE(READ_BYTE(regHL));
		break;
	    case 0x97:	/* SUB A,A */
		// A - A is always 0, so regAF is set outright to A = 0 with Z and N, clearing C and the
		// other flags.
		regAF = FLAG_N | FLAG_Z;
		break;
	    case 0x98:	/* SBC A,B */
		SBC_HIBYTE(regBC);
		break;
	    case 0x99:	/* SBC A,C */
		SBC_LOBYTE(regBC);
		break;
	    case 0x9a:	/* SBC A,D */
		SBC_HIBYTE(regDE);
		break;
	    case 0x9b:	/* SBC A,E */
		SBC_LOBYTE(regDE);
		break;
	    case 0x9c:	/* SBC A,H */
		SBC_HIBYTE(regHL);
		break;
	    case 0x9d:	/* SBC A,L */
		SBC_LOBYTE(regHL);
		break;
	    case 0x9e:	/* SBC A,(HL) */
		SBC_LOBYTE(READ_BYTE(regHL));
		break;
	    case 0x9f:	/* SBC A,A */
		SBC_HIBYTE(regAF);
		break;
	    case 0xa0:	/* AND B */
		AND_HIBYTE(regBC);
		break;
	    case 0xa1:	/* AND C */
		AND_LOBYTE(regBC);
		break;
	    case 0xa2:	/* AND D */
		AND_HIBYTE(regDE);
		break;
	    case 0xa3:	/* AND E */
		AND_LOBYTE(regDE);
		break;
	    case 0xa4:	/* AND H */
		AND_HIBYTE(regHL);
		break;
	    case 0xa5:	/* AND L */
		AND_LOBYTE(regHL);
		break;
	    case 0xa6:	/* AND (HL) */
		AND_LOBYTE(READ_BYTE(regHL));
		break;
	    case 0xa7:	/* AND A */
		// A AND A leaves A unchanged. The table supplies S, Z, PV, 5 and 3, H is set, and N and C
		// end clear.
		regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[regAF >> 8] | FLAG_H;
		break;
	    case 0xa8:	/* XOR B */
		XOR_HIBYTE(regBC);
		break;
	    case 0xa9:	/* XOR C */
		XOR_LOBYTE(regBC);
		break;
	    case 0xaa:	/* XOR D */
		XOR_HIBYTE(regDE);
		break;
	    case 0xab:	/* XOR E */
		XOR_LOBYTE(regDE);
		break;
	    case 0xac:	/* XOR H */
		XOR_HIBYTE(regHL);
		break;
	    case 0xad:	/* XOR L */
		XOR_LOBYTE(regHL);
		break;
	    case 0xae:	/* XOR (HL) */
		XOR_LOBYTE(READ_BYTE(regHL));
		break;
	    case 0xaf:	/* XOR A */
		// A XOR A is always 0, so regAF becomes A = 0 with PV (zero has even parity) and Z.
		regAF = FLAG_PV | FLAG_Z;
		break;
	    case 0xb0:	/* OR B */
		OR_HIBYTE(regBC);
		break;
	    case 0xb1:	/* OR C */
		OR_LOBYTE(regBC);
		break;
	    case 0xb2:	/* OR D */
		OR_HIBYTE(regDE);
		break;
	    case 0xb3:	/* OR E */
		OR_LOBYTE(regDE);
		break;
	    case 0xb4:	/* OR H */
		OR_HIBYTE(regHL);
		break;
	    case 0xb5:	/* OR L */
		OR_LOBYTE(regHL);
		break;
	    case 0xb6:	/* OR (HL) */
		OR_LOBYTE(READ_BYTE(regHL));
		break;
	    case 0xb7:	/* OR A */
		// A OR A leaves A as is and takes every flag from the table, clearing H, N and C.
		regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0xb8:	/* CP B */
		CP_HIBYTE(regBC);
		break;
	    case 0xb9:	/* CP C */
		CP_LOBYTE(regBC);
		break;
	    case 0xba:	/* CP D */
		CP_HIBYTE(regDE);
		break;
	    case 0xbb:	/* CP E */
		CP_LOBYTE(regDE);
		break;
	    case 0xbc:	/* CP H */
		CP_HIBYTE(regHL);
		break;
	    case 0xbd:	/* CP L */
		CP_LOBYTE(regHL);
		break;
	    case 0xbe:	/* CP (HL) */
		CP_LOBYTE(READ_BYTE(regHL));
		break;
	    case 0xbf:	/* CP A */
		// Comparing A with itself always yields zero: Z and N are set, C, H and PV are clear, and
		// flags 3 and 5 are copied from A, as CP_LOBYTE copies them from the operand.
		regAF = (regAF & 0xff00) | FLAG_Z | FLAG_N | (regAF >> 8 & FLAG_3_5);
		break;
	    case 0xc0:	/* RET NZ */
		// Conditional returns pop only when the condition holds and then charge 6 extra cycles;
		// the flags are only read.
		if ((regAF & FLAG_Z) == 0) {
		    RET();	// sets PC
		    cycleCount -= 6;
		}
		break;
	    case 0xc1:	/* POP BC */
		regBC = POP();
		break;
	    case 0xc2:	/* JP NZ,nn */
		// JP NZ reads nn into WZ on both paths, which also moves past the operand, then jumps only
		// when Z is clear.
		regWZ = READ_WORD();
		if ((regAF & FLAG_Z) == 0) {
		    regPC = regWZ;
		}
		break;
	    case 0xc3:	/* JP nn */
		regWZ = READ_WORD();
		regPC = regWZ;
		break;
	    case 0xc4:	/* CALL NZ,nn */
		// A taken conditional CALL lets CALL read the target at regPC and push regPC + 2, then
		// charges 7 extra cycles. An untaken one skips the two operand bytes by hand.
		if ((regAF & FLAG_Z) == 0) {
		    CALL();	// sets PC
		    cycleCount -= 7;
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xc5:	/* PUSH BC */
		PUSH(regBC);
		break;
	    case 0xc6:	/* ADD A,n */
		ADD_LOBYTE(READ_BYTE());
		break;
	    case 0xc7:	/* RST 00h */
		RST(0x00);
		break;
	    case 0xc8:	/* RET Z */
		if ((regAF & FLAG_Z) != 0) {
		    RET();	// sets PC
		    cycleCount -= 6;
		}
		break;
	    case 0xc9:	/* RET */
		RET();
		break;
	    case 0xca:	/* JP Z,nn */
		// JP Z and the other JP cc forms below read nn only when the condition holds; otherwise
		// regPC += 2 steps over the operand without reading it.
		if ((regAF & FLAG_Z) != 0) {
		    regPC = READ_WORD();
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xcb:	/* CB-Instruction */
		// The second opcode byte picks a CB instruction. Only the CB cost beyond CYCLES[0xcb] is
		// charged here, and R counts the extra fetch before executeInstructionCB runs.
		opcode = READ_BYTE();
		cycleCount -= CYCLES_CB[opcode];
		regR++;
		executeInstructionCB(opcode);
		break;
	    case 0xcc:	/* CALL Z,nn */
		if ((regAF & FLAG_Z) != 0) {
		    CALL();	// sets PC
		    cycleCount -= 7;
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xcd:	/* CALL nn */
		// CALL reads the target at regPC and pushes the address after the two operand bytes.
		CALL();		// sets PC
		break;
	    case 0xce:	/* ADC A,n */
		ADC_LOBYTE(READ_BYTE());
		break;
	    case 0xcf:	/* RST 08h */
		RST(0x08);
		break;
	    case 0xd0:	/* RET NC */
		if ((regAF & FLAG_C) == 0) {
		    RET();	// sets PC
		    cycleCount -= 6;
		}
		break;
	    case 0xd1:	/* POP DE */
		regDE = POP();
		break;
	    case 0xd2:	/* JP NC,nn */
		if ((regAF & FLAG_C) == 0) {
		    regPC = READ_WORD();
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xd3:	/* OUT (n),A */
		// The port address is n alone. WZ becomes A in the high byte and n + 1 in the low byte, so
		// n = 0xfe with A = 0x12 gives WZ = 0x12ff.
		regWZ = READ_BYTE();
		WRITE_PORT(regWZ++, regAF >> 8);
		regWZ = (regAF & 0xff00) | (regWZ & 0x00ff);
		break;
	    case 0xd4:	/* CALL NC,nn */
		if ((regAF & FLAG_C) == 0) {
		    CALL();	// sets PC
		    cycleCount -= 7;
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xd5:	/* PUSH DE */
		PUSH(regDE);
		break;
	    case 0xd6:	/* SUB n */
		SUB_LOBYTE(READ_BYTE());
		break;
	    case 0xd7:	/* RST 10h */
		RST(0x10);
		break;
	    case 0xd8:	/* RET C */
		if ((regAF & FLAG_C) != 0) {
		    RET();	// sets PC
		    cycleCount -= 6;
		}
		break;
	    // Swaps BC, DE and HL with their shadows; AF, IX, IY and SP stay.
	    case 0xd9:	/* EXX */
		{ int reg;
		reg = regBC; regBC = regBCex; regBCex = reg;
		reg = regDE; regDE = regDEex; regDEex = reg;
		reg = regHL; regHL = regHLex; regHLex = reg;
		}
		break;
	    case 0xda:	/* JP C,nn */
		if ((regAF & FLAG_C) != 0) {
		    regPC = READ_WORD();
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xdb:	/* IN A,(n) */
		// Loads A from port n and leaves the flags untouched; WZ ends as n + 1.
		regWZ = READ_BYTE();
		regAF = (READ_PORT(regWZ++) << 8) | regAF & 0xff;
		break;
	    case 0xdc:	/* CALL C,nn */
		if ((regAF & FLAG_C) != 0) {
		    CALL();	// sets PC
		    cycleCount -= 7;
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xdd:	/* DD-Instruction */
		// The extra R increment covers the second fetch. If the byte after DD is not a DD
		// instruction, executeInstructionDD takes back both that fetch and this increment.
		regR++;
		executeInstructionDD(READ_BYTE());
		break;
	    case 0xde:	/* SBC A,n */
		SBC_LOBYTE(READ_BYTE());
		break;
	    case 0xdf:	/* RST 18h */
		RST(0x18);
		break;
	    case 0xe0:	/* RET PO */
		if ((regAF & FLAG_PV) == 0) {
		    RET();	// sets PC
		    cycleCount -= 6;
		}
		break;
	    case 0xe1:	/* POP HL */
		regHL = POP();
		break;
	    case 0xe2:	/* JP PO,nn */
		if ((regAF & FLAG_PV) == 0) {
		    regPC = READ_WORD();
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xe3:	/* EX (SP),HL */
		// The stack word is read into WZ before HL overwrites it, so WZ carries the old value into
		// HL.
		regWZ = READ_WORD(regSP);
		WRITE_WORD(regSP, regHL);
		regHL = regWZ;
		break;
	    case 0xe4:	/* CALL PO,nn */
		if ((regAF & FLAG_PV) == 0) {
		    CALL();	// sets PC
		    cycleCount -= 7;
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xe5:	/* PUSH HL */
		PUSH(regHL);
		break;
	    case 0xe6:	/* AND n */
		AND_LOBYTE(READ_BYTE());
		break;
	    case 0xe7:	/* RST 20h */
		RST(0x20);
		break;
	    case 0xe8:	/* RET PE */
		if ((regAF & FLAG_PV) != 0) {
		    RET();	// sets PC
		    cycleCount -= 6;
		}
		break;
	    case 0xe9:	/* JP (HL) */
		// Jumps to the value of HL itself, not to a word read from memory.
		regPC = regHL;
		break;
	    case 0xea:	/* JP PE,nn */
		if ((regAF & FLAG_PV) != 0) {
		    regPC = READ_WORD();
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xeb:	/* EX DE,HL */
		{ int reg = regDE; regDE = regHL; regHL = reg; }
		break;
	    case 0xec:	/* CALL PE,nn */
		if ((regAF & FLAG_PV) != 0) {
		    CALL();	// sets PC
		    cycleCount -= 7;
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xed:	/* ED-Instruction */
		// Charges the ED instruction's cost beyond CYCLES[0xed] and counts the second fetch in R
		// before dispatch.
		opcode = READ_BYTE();
		cycleCount -= CYCLES_ED[opcode];
		regR++;
		executeInstructionED(opcode);
		break;
	    case 0xee:	/* XOR n */
		XOR_LOBYTE(READ_BYTE());
		break;
	    case 0xef:	/* RST 28h */
		RST(0x28);
		break;
	    case 0xf0:	/* RET P */
		if ((regAF & FLAG_S) == 0) {
		    RET();	// sets PC
		    cycleCount -= 6;
		}
		break;
	    case 0xf1:	/* POP AF */
		regAF = POP();
		break;
	    case 0xf2:	/* JP P,nn */
		if ((regAF & FLAG_S) == 0) {
		    regPC = READ_WORD();
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xf3:	/* DI */
		// DI clears both interrupt flip-flops.
		setInterruptsEnabled(false);
		break;
	    case 0xf4:	/* CALL P,nn */
		if ((regAF & FLAG_S) == 0) {
		    CALL();	// sets PC
		    cycleCount -= 7;
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xf5:	/* PUSH AF */
		PUSH(regAF);
		break;
	    case 0xf6:	/* OR n */
		OR_LOBYTE(READ_BYTE());
		break;
	    case 0xf7:	/* RST 30h */
		RST(0x30);
		break;
	    case 0xf8:	/* RET M */
		if ((regAF & FLAG_S) != 0) {
		    RET();	// sets PC
		    cycleCount -= 6;
		}
		break;
	    case 0xf9:	/* LD SP,HL */
		regSP = regHL;
		break;
	    case 0xfa:	/* JP M,nn */
		if ((regAF & FLAG_S) != 0) {
		    regPC = READ_WORD();
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xfb:	/* EI */
		// afterEI is set after the start-of-instruction clear, so it survives to the next
		// executeInstruction and holds INT off for exactly one instruction.
		afterEI = true;
		setInterruptsEnabled(true);
		break;
	    case 0xfc:	/* CALL M,nn */
		if ((regAF & FLAG_S) != 0) {
		    CALL();	// sets PC
		    cycleCount -= 7;
		}
		else {
		    regPC += 2;
		}
		break;
	    case 0xfd:	/* FD-Instruction */
		regR++;
		executeInstructionFD(READ_BYTE());
		break;
	    case 0xfe:	/* CP n */
		CP_LOBYTE(READ_BYTE());
		break;
	    case 0xff:	/* RST 38h */
		RST(0x38);
		break;
	}
	// Runs after every case, including the prefixed dispatches, so getPrevPC sees the PC this
	// instruction left.
	prevPC = regPC;
    }

    /**
     * Runs the instruction chosen by the byte after a CB prefix. Register forms pass the whole
     * pair to a _HIBYTE or _LOBYTE helper that rotates or shifts one byte and sets flags. (HL)
     * forms read, transform and write one byte, and A forms are written inline. BIT only sets
     * flags, while RES and SET mask one bit and leave flags alone.
     */
    protected void executeInstructionCB(int opcode) {
	switch (opcode) {
	    case 0x00:	/* RLC B */
		regBC = RLC_HIBYTE(regBC);
		break;
	    case 0x01:	/* RLC C */
		regBC = RLC_LOBYTE(regBC);
		break;
	    case 0x02:	/* RLC D */
		regDE = RLC_HIBYTE(regDE);
		break;
	    case 0x03:	/* RLC E */
		regDE = RLC_LOBYTE(regDE);
		break;
	    case 0x04:	/* RLC H */
		regHL = RLC_HIBYTE(regHL);
		break;
	    case 0x05:	/* RLC L */
		regHL = RLC_LOBYTE(regHL);
		break;
	    case 0x06:	/* RLC (HL) */
		WRITE_BYTE(regHL, RLC_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x07:	/* RLC A */
		// Unlike RLCA, this form also sets S, Z and PV from the table. regAF is first rebuilt from
		// A and the new C alone, so H and N end clear: A = 0x80 gives 0x01 with F = 0x01.
		regAF = ((regAF & 0x7f00) << 1) | ((regAF & 0x8000) >> 7) | (regAF >> 15);
		regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0x08:	/* RRC B */
		regBC = RRC_HIBYTE(regBC);
		break;
	    case 0x09:	/* RRC C */
		regBC = RRC_LOBYTE(regBC);
		break;
	    case 0x0a:	/* RRC D */
		regDE = RRC_HIBYTE(regDE);
		break;
	    case 0x0b:	/* RRC E */
		regDE = RRC_LOBYTE(regDE);
		break;
	    case 0x0c:	/* RRC H */
		regHL = RRC_HIBYTE(regHL);
		break;
	    case 0x0d:	/* RRC L */
		regHL = RRC_LOBYTE(regHL);
		break;
	    case 0x0e:	/* RRC (HL) */
		WRITE_BYTE(regHL, RRC_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x0f:	/* RRC A */
		// RRC A: bit 0 moves to bit 7 and into C, then the table adds S, Z, PV, 5 and 3 from the
		// new A.
		regAF = ((regAF & 0x0100) << 7) | ((regAF & 0xfe00) >> 1) | ((regAF >> 8) & 1);
		regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0x10:	/* RL B */
		regBC = RL_HIBYTE(regBC);
		break;
	    case 0x11:	/* RL C */
		regBC = RL_LOBYTE(regBC);
		break;
	    case 0x12:	/* RL D */
		regDE = RL_HIBYTE(regDE);
		break;
	    case 0x13:	/* RL E */
		regDE = RL_LOBYTE(regDE);
		break;
	    case 0x14:	/* RL H */
		regHL = RL_HIBYTE(regHL);
		break;
	    case 0x15:	/* RL L */
		regHL = RL_LOBYTE(regHL);
		break;
	    case 0x16:	/* RL (HL) */
		WRITE_BYTE(regHL, RL_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x17:	/* RL A */
		// RL A: the old C enters bit 0 and bit 7 becomes C; flags are then set as for RLC A.
		regAF = ((regAF & 0x7f00) << 1) | ((regAF & 0x0001) << 8) | (regAF >> 15);
		regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0x18:	/* RR B */
		regBC = RR_HIBYTE(regBC);
		break;
	    case 0x19:	/* RR C */
		regBC = RR_LOBYTE(regBC);
		break;
	    case 0x1a:	/* RR D */
		regDE = RR_HIBYTE(regDE);
		break;
	    case 0x1b:	/* RR E */
		regDE = RR_LOBYTE(regDE);
		break;
	    case 0x1c:	/* RR H */
		regHL = RR_HIBYTE(regHL);
		break;
	    case 0x1d:	/* RR L */
		regHL = RR_LOBYTE(regHL);
		break;
	    case 0x1e:	/* RR (HL) */
		WRITE_BYTE(regHL, RR_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x1f:	/* RR A */
		// RR A: the old C enters bit 7 and bit 0 becomes C.
		regAF = ((regAF & 0x0001) << 15) | ((regAF & 0xfe00) >> 1) | ((regAF >> 8) & 1);
		regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0x20:	/* SLA B */
		regBC = SLA_HIBYTE(regBC);
		break;
	    case 0x21:	/* SLA C */
		regBC = SLA_LOBYTE(regBC);
		break;
	    case 0x22:	/* SLA D */
		regDE = SLA_HIBYTE(regDE);
		break;
	    case 0x23:	/* SLA E */
		regDE = SLA_LOBYTE(regDE);
		break;
	    case 0x24:	/* SLA H */
		regHL = SLA_HIBYTE(regHL);
		break;
	    case 0x25:	/* SLA L */
		regHL = SLA_LOBYTE(regHL);
		break;
	    case 0x26:	/* SLA (HL) */
		WRITE_BYTE(regHL, SLA_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x27:	/* SLA A */
		// SLA A shifts in a 0 and sends bit 7 to C.
		regAF = ((regAF & 0x7f00) << 1) | (regAF >> 15);
		regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0x28:	/* SRA B */
		regBC = SRA_HIBYTE(regBC);
		break;
	    case 0x29:	/* SRA C */
		regBC = SRA_LOBYTE(regBC);
		break;
	    case 0x2a:	/* SRA D */
		regDE = SRA_HIBYTE(regDE);
		break;
	    case 0x2b:	/* SRA E */
		regDE = SRA_LOBYTE(regDE);
		break;
	    case 0x2c:	/* SRA H */
		regHL = SRA_HIBYTE(regHL);
		break;
	    case 0x2d:	/* SRA L */
		regHL = SRA_LOBYTE(regHL);
		break;
	    case 0x2e:	/* SRA (HL) */
		WRITE_BYTE(regHL, SRA_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x2f:	/* SRA A */
		// SRA A keeps bit 7 in place (the 0x8000 term), so the sign is preserved: 0x81 becomes
		// 0xc0 with C set.
		regAF = ((regAF & 0x8000)) | ((regAF & 0xfe00) >> 1) | ((regAF >> 8) & 1);
		regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0x30:	/* SLL B */
		regBC = SLL_HIBYTE(regBC);
		break;
	    case 0x31:	/* SLL C */
		regBC = SLL_LOBYTE(regBC);
		break;
	    case 0x32:	/* SLL D */
		regDE = SLL_HIBYTE(regDE);
		break;
	    case 0x33:	/* SLL E */
		regDE = SLL_LOBYTE(regDE);
		break;
	    case 0x34:	/* SLL H */
		regHL = SLL_HIBYTE(regHL);
		break;
	    case 0x35:	/* SLL L */
		regHL = SLL_LOBYTE(regHL);
		break;
	    case 0x36:	/* SLL (HL) */
		WRITE_BYTE(regHL, SLL_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x37:	/* SLL A */
		// SLL A shifts left but sets bit 0 to 1 (the 0x100 term), so 0x80 becomes 0x01 with C set.
		regAF = ((regAF & 0x7f00) << 1) | 0x100 | (regAF >> 15);
		regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0x38:	/* SRL B */
		regBC = SRL_HIBYTE(regBC);
		break;
	    case 0x39:	/* SRL C */
		regBC = SRL_LOBYTE(regBC);
		break;
	    case 0x3a:	/* SRL D */
		regDE = SRL_HIBYTE(regDE);
		break;
	    case 0x3b:	/* SRL E */
		regDE = SRL_LOBYTE(regDE);
		break;
	    case 0x3c:	/* SRL H */
		regHL = SRL_HIBYTE(regHL);
		break;
	    case 0x3d:	/* SRL L */
		regHL = SRL_LOBYTE(regHL);
		break;
	    case 0x3e:	/* SRL (HL) */
		WRITE_BYTE(regHL, SRL_LOBYTE(READ_BYTE(regHL)));
		break;
	    case 0x3f:	/* SRL A */
		// SRL A shifts a 0 into bit 7 and sends bit 0 to C: 0x01 becomes 0x00 with Z, PV and C.
		regAF = ((regAF & 0xfe00) >> 1) | (regAF >> 8 & 1);
		regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
		break;
	    case 0x40:	/* BIT 0,B */
		// BIT n,r passes just the tested byte, the high byte by >> 8 or the low byte by & 0xff,
		// because BIT copies flags 3 and 5 from whatever value it gets.
		BIT(0, regBC >> 8);
		break;
	    case 0x41:	/* BIT 0,C */
		BIT(0, regBC & 0xff);
		break;
	    case 0x42:	/* BIT 0,D */
		BIT(0, regDE >> 8);
		break;
	    case 0x43:	/* BIT 0,E */
		BIT(0, regDE & 0xff);
		break;
	    case 0x44:	/* BIT 0,H */
		BIT(0, regHL >> 8);
		break;
	    case 0x45:	/* BIT 0,L */
		BIT(0, regHL & 0xff);
		break;
	    case 0x46:	/* BIT 0,(HL) */
		// The (HL) form goes through BIT_HL, which takes flags 3 and 5 from WZ instead of from the
		// memory byte.
		BIT_HL(0);
		break;
	    case 0x47:	/* BIT 0,A */
		BIT(0, regAF >> 8);
		break;
	    case 0x48:	/* BIT 1,B */
		BIT(1, regBC >> 8);
		break;
	    case 0x49:	/* BIT 1,C */
		BIT(1, regBC & 0xff);
		break;
	    case 0x4a:	/* BIT 1,D */
		BIT(1, regDE >> 8);
		break;
	    case 0x4b:	/* BIT 1,E */
		BIT(1, regDE & 0xff);
		break;
	    case 0x4c:	/* BIT 1,H */
		BIT(1, regHL >> 8);
		break;
	    case 0x4d:	/* BIT 1,L */
		BIT(1, regHL & 0xff);
		break;
	    case 0x4e:	/* BIT 1,(HL) */
		BIT_HL(1);
		break;
	    case 0x4f:	/* BIT 1,A */
		BIT(1, regAF >> 8);
		break;
	    case 0x50:	/* BIT 2,B */
		BIT(2, regBC >> 8);
		break;
	    case 0x51:	/* BIT 2,C */
		BIT(2, regBC & 0xff);
		break;
	    case 0x52:	/* BIT 2,D */
		BIT(2, regDE >> 8);
		break;
	    case 0x53:	/* BIT 2,E */
		BIT(2, regDE & 0xff);
		break;
	    case 0x54:	/* BIT 2,H */
		BIT(2, regHL >> 8);
		break;
	    case 0x55:	/* BIT 2,L */
		BIT(2, regHL & 0xff);
		break;
	    case 0x56:	/* BIT 2,(HL) */
		BIT_HL(2);
		break;
	    case 0x57:	/* BIT 2,A */
		BIT(2, regAF >> 8);
		break;
	    case 0x58:	/* BIT 3,B */
		BIT(3, regBC >> 8);
		break;
	    case 0x59:	/* BIT 3,C */
		BIT(3, regBC & 0xff);
		break;
	    case 0x5a:	/* BIT 3,D */
		BIT(3, regDE >> 8);
		break;
	    case 0x5b:	/* BIT 3,E */
		BIT(3, regDE & 0xff);
		break;
	    case 0x5c:	/* BIT 3,H */
		BIT(3, regHL >> 8);
		break;
	    case 0x5d:	/* BIT 3,L */
		BIT(3, regHL & 0xff);
		break;
	    case 0x5e:	/* BIT 3,(HL) */
		BIT_HL(3);
		break;
	    case 0x5f:	/* BIT 3,A */
		BIT(3, regAF >> 8);
		break;
	    case 0x60:	/* BIT 4,B */
		BIT(4, regBC >> 8);
		break;
	    case 0x61:	/* BIT 4,C */
		BIT(4, regBC & 0xff);
		break;
	    case 0x62:	/* BIT 4,D */
		BIT(4, regDE >> 8);
		break;
	    case 0x63:	/* BIT 4,E */
		BIT(4, regDE & 0xff);
		break;
	    case 0x64:	/* BIT 4,H */
		BIT(4, regHL >> 8);
		break;
	    case 0x65:	/* BIT 4,L */
		BIT(4, regHL & 0xff);
		break;
	    case 0x66:	/* BIT 4,(HL) */
		BIT_HL(4);
		break;
	    case 0x67:	/* BIT 4,A */
		BIT(4, regAF >> 8);
		break;
	    case 0x68:	/* BIT 5,B */
		BIT(5, regBC >> 8);
		break;
	    case 0x69:	/* BIT 5,C */
		BIT(5, regBC & 0xff);
		break;
	    case 0x6a:	/* BIT 5,D */
		BIT(5, regDE >> 8);
		break;
	    case 0x6b:	/* BIT 5,E */
		BIT(5, regDE & 0xff);
		break;
	    case 0x6c:	/* BIT 5,H */
		BIT(5, regHL >> 8);
		break;
	    case 0x6d:	/* BIT 5,L */
		BIT(5, regHL & 0xff);
		break;
	    case 0x6e:	/* BIT 5,(HL) */
		BIT_HL(5);
		break;
	    case 0x6f:	/* BIT 5,A */
		BIT(5, regAF >> 8);
		break;
	    case 0x70:	/* BIT 6,B */
		BIT(6, regBC >> 8);
		break;
	    case 0x71:	/* BIT 6,C */
		BIT(6, regBC & 0xff);
		break;
	    case 0x72:	/* BIT 6,D */
		BIT(6, regDE >> 8);
		break;
	    case 0x73:	/* BIT 6,E */
		BIT(6, regDE & 0xff);
		break;
	    case 0x74:	/* BIT 6,H */
		BIT(6, regHL >> 8);
		break;
	    case 0x75:	/* BIT 6,L */
		BIT(6, regHL & 0xff);
		break;
	    case 0x76:	/* BIT 6,(HL) */
		BIT_HL(6);
		break;
	    case 0x77:	/* BIT 6,A */
		BIT(6, regAF >> 8);
		break;
	    case 0x78:	/* BIT 7,B */
		BIT(7, regBC >> 8);
		break;
	    case 0x79:	/* BIT 7,C */
		BIT(7, regBC & 0xff);
		break;
	    case 0x7a:	/* BIT 7,D */
		BIT(7, regDE >> 8);
		break;
	    case 0x7b:	/* BIT 7,E */
		BIT(7, regDE & 0xff);
		break;
	    case 0x7c:	/* BIT 7,H */
		BIT(7, regHL >> 8);
		break;
	    case 0x7d:	/* BIT 7,L */
		BIT(7, regHL & 0xff);
		break;
	    case 0x7e:	/* BIT 7,(HL) */
		BIT_HL(7);
		break;
	    case 0x7f:	/* BIT 7,A */
		BIT(7, regAF >> 8);
		break;
	    case 0x80:	/* RES 0,B */
		// RES on a register clears the bit inside the pair, bit n of the high byte being 0x100 <<
		// n; no flags change.
		regBC &= ~0x100;
		break;
	    case 0x81:	/* RES 0,C */
		regBC &= ~1;
		break;
	    case 0x82:	/* RES 0,D */
		regDE &= ~0x100;
		break;
	    case 0x83:	/* RES 0,E */
		regDE &= ~1;
		break;
	    case 0x84:	/* RES 0,H */
		regHL &= ~0x100;
		break;
	    case 0x85:	/* RES 0,L */
		regHL &= ~1;
		break;
	    case 0x86:	/* RES 0,(HL) */
		// Memory forms read, mask and write back the byte at HL.
		WRITE_BYTE(regHL, READ_BYTE(regHL) & ~1);
		break;
	    case 0x87:	/* RES 0,A */
		regAF &= ~0x100;
		break;
	    case 0x88:	/* RES 1,B */
		regBC &= ~0x200;
		break;
	    case 0x89:	/* RES 1,C */
		regBC &= ~2;
		break;
	    case 0x8a:	/* RES 1,D */
		regDE &= ~0x200;
		break;
	    case 0x8b:	/* RES 1,E */
		regDE &= ~2;
		break;
	    case 0x8c:	/* RES 1,H */
		regHL &= ~0x200;
		break;
	    case 0x8d:	/* RES 1,L */
		regHL &= ~2;
		break;
	    case 0x8e:	/* RES 1,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) & ~2);
		break;
	    case 0x8f:	/* RES 1,A */
		regAF &= ~0x200;
		break;
	    case 0x90:	/* RES 2,B */
		regBC &= ~0x400;
		break;
	    case 0x91:	/* RES 2,C */
		regBC &= ~4;
		break;
	    case 0x92:	/* RES 2,D */
		regDE &= ~0x400;
		break;
	    case 0x93:	/* RES 2,E */
		regDE &= ~4;
		break;
	    case 0x94:	/* RES 2,H */
		regHL &= ~0x400;
		break;
	    case 0x95:	/* RES 2,L */
		regHL &= ~4;
		break;
	    case 0x96:	/* RES 2,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) & ~4);
		break;
	    case 0x97:	/* RES 2,A */
		regAF &= ~0x400;
		break;
	    case 0x98:	/* RES 3,B */
		regBC &= ~0x800;
		break;
	    case 0x99:	/* RES 3,C */
		regBC &= ~8;
		break;
	    case 0x9a:	/* RES 3,D */
		regDE &= ~0x800;
		break;
	    case 0x9b:	/* RES 3,E */
		regDE &= ~8;
		break;
	    case 0x9c:	/* RES 3,H */
		regHL &= ~0x800;
		break;
	    case 0x9d:	/* RES 3,L */
		regHL &= ~8;
		break;
	    case 0x9e:	/* RES 3,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) & ~8);
		break;
	    case 0x9f:	/* RES 3,A */
		regAF &= ~0x800;
		break;
	    case 0xa0:	/* RES 4,B */
		regBC &= ~0x1000;
		break;
	    case 0xa1:	/* RES 4,C */
		regBC &= ~0x10;
		break;
	    case 0xa2:	/* RES 4,D */
		regDE &= ~0x1000;
		break;
	    case 0xa3:	/* RES 4,E */
		regDE &= ~0x10;
		break;
	    case 0xa4:	/* RES 4,H */
		regHL &= ~0x1000;
		break;
	    case 0xa5:	/* RES 4,L */
		regHL &= ~0x10;
		break;
	    case 0xa6:	/* RES 4,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) & ~0x10);
		break;
	    case 0xa7:	/* RES 4,A */
		regAF &= ~0x1000;
		break;
	    case 0xa8:	/* RES 5,B */
		regBC &= ~0x2000;
		break;
	    case 0xa9:	/* RES 5,C */
		regBC &= ~0x20;
		break;
	    case 0xaa:	/* RES 5,D */
		regDE &= ~0x2000;
		break;
	    case 0xab:	/* RES 5,E */
		regDE &= ~0x20;
		break;
	    case 0xac:	/* RES 5,H */
		regHL &= ~0x2000;
		break;
	    case 0xad:	/* RES 5,L */
		regHL &= ~0x20;
		break;
	    case 0xae:	/* RES 5,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) & ~0x20);
		break;
	    case 0xaf:	/* RES 5,A */
		regAF &= ~0x2000;
		break;
	    case 0xb0:	/* RES 6,B */
		regBC &= ~0x4000;
		break;
	    case 0xb1:	/* RES 6,C */
		regBC &= ~0x40;
		break;
	    case 0xb2:	/* RES 6,D */
		regDE &= ~0x4000;
		break;
	    case 0xb3:	/* RES 6,E */
		regDE &= ~0x40;
		break;
	    case 0xb4:	/* RES 6,H */
		regHL &= ~0x4000;
		break;
	    case 0xb5:	/* RES 6,L */
		regHL &= ~0x40;
		break;
	    case 0xb6:	/* RES 6,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) & ~0x40);
		break;
	    case 0xb7:	/* RES 6,A */
		regAF &= ~0x4000;
		break;
	    case 0xb8:	/* RES 7,B */
		regBC &= ~0x8000;
		break;
	    case 0xb9:	/* RES 7,C */
		regBC &= ~0x80;
		break;
	    case 0xba:	/* RES 7,D */
		regDE &= ~0x8000;
		break;
	    case 0xbb:	/* RES 7,E */
		regDE &= ~0x80;
		break;
	    case 0xbc:	/* RES 7,H */
		regHL &= ~0x8000;
		break;
	    case 0xbd:	/* RES 7,L */
		regHL &= ~0x80;
		break;
	    case 0xbe:	/* RES 7,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) & ~0x80);
		break;
	    case 0xbf:	/* RES 7,A */
		regAF &= ~0x8000;
		break;
	    case 0xc0:	/* SET 0,B */
		// SET mirrors RES: bit n of the high byte is 0x100 << n and of the low byte 1 << n, with
		// flags untouched.
		regBC |= 0x100;
		break;
	    case 0xc1:	/* SET 0,C */
		regBC |= 1;
		break;
	    case 0xc2:	/* SET 0,D */
		regDE |= 0x100;
		break;
	    case 0xc3:	/* SET 0,E */
		regDE |= 1;
		break;
	    case 0xc4:	/* SET 0,H */
		regHL |= 0x100;
		break;
	    case 0xc5:	/* SET 0,L */
		regHL |= 1;
		break;
	    case 0xc6:	/* SET 0,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) | 1);
		break;
	    case 0xc7:	/* SET 0,A */
		regAF |= 0x100;
		break;
	    case 0xc8:	/* SET 1,B */
		regBC |= 0x200;
		break;
	    case 0xc9:	/* SET 1,C */
		regBC |= 2;
		break;
	    case 0xca:	/* SET 1,D */
		regDE |= 0x200;
		break;
	    case 0xcb:	/* SET 1,E */
		regDE |= 2;
		break;
	    case 0xcc:	/* SET 1,H */
		regHL |= 0x200;
		break;
	    case 0xcd:	/* SET 1,L */
		regHL |= 2;
		break;
	    case 0xce:	/* SET 1,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) | 2);
		break;
	    case 0xcf:	/* SET 1,A */
		regAF |= 0x200;
		break;
	    case 0xd0:	/* SET 2,B */
		regBC |= 0x400;
		break;
	    case 0xd1:	/* SET 2,C */
		regBC |= 4;
		break;
	    case 0xd2:	/* SET 2,D */
		regDE |= 0x400;
		break;
	    case 0xd3:	/* SET 2,E */
		regDE |= 4;
		break;
	    case 0xd4:	/* SET 2,H */
		regHL |= 0x400;
		break;
	    case 0xd5:	/* SET 2,L */
		regHL |= 4;
		break;
	    case 0xd6:	/* SET 2,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) | 4);
		break;
	    case 0xd7:	/* SET 2,A */
		regAF |= 0x400;
		break;
	    case 0xd8:	/* SET 3,B */
		regBC |= 0x800;
		break;
	    case 0xd9:	/* SET 3,C */
		regBC |= 8;
		break;
	    case 0xda:	/* SET 3,D */
		regDE |= 0x800;
		break;
	    case 0xdb:	/* SET 3,E */
		regDE |= 8;
		break;
	    case 0xdc:	/* SET 3,H */
		regHL |= 0x800;
		break;
	    case 0xdd:	/* SET 3,L */
		regHL |= 8;
		break;
	    case 0xde:	/* SET 3,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) | 8);
		break;
	    case 0xdf:	/* SET 3,A */
		regAF |= 0x800;
		break;
	    case 0xe0:	/* SET 4,B */
		regBC |= 0x1000;
		break;
	    case 0xe1:	/* SET 4,C */
		regBC |= 0x10;
		break;
	    case 0xe2:	/* SET 4,D */
		regDE |= 0x1000;
		break;
	    case 0xe3:	/* SET 4,E */
		regDE |= 0x10;
		break;
	    case 0xe4:	/* SET 4,H */
		regHL |= 0x1000;
		break;
	    case 0xe5:	/* SET 4,L */
		regHL |= 0x10;
		break;
	    case 0xe6:	/* SET 4,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) | 0x10);
		break;
	    case 0xe7:	/* SET 4,A */
		regAF |= 0x1000;
		break;
	    case 0xe8:	/* SET 5,B */
		regBC |= 0x2000;
		break;
	    case 0xe9:	/* SET 5,C */
		regBC |= 0x20;
		break;
	    case 0xea:	/* SET 5,D */
		regDE |= 0x2000;
		break;
	    case 0xeb:	/* SET 5,E */
		regDE |= 0x20;
		break;
	    case 0xec:	/* SET 5,H */
		regHL |= 0x2000;
		break;
	    case 0xed:	/* SET 5,L */
		regHL |= 0x20;
		break;
	    case 0xee:	/* SET 5,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) | 0x20);
		break;
	    case 0xef:	/* SET 5,A */
		regAF |= 0x2000;
		break;
	    case 0xf0:	/* SET 6,B */
		regBC |= 0x4000;
		break;
	    case 0xf1:	/* SET 6,C */
		regBC |= 0x40;
		break;
	    case 0xf2:	/* SET 6,D */
		regDE |= 0x4000;
		break;
	    case 0xf3:	/* SET 6,E */
		regDE |= 0x40;
		break;
	    case 0xf4:	/* SET 6,H */
		regHL |= 0x4000;
		break;
	    case 0xf5:	/* SET 6,L */
		regHL |= 0x40;
		break;
	    case 0xf6:	/* SET 6,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) | 0x40);
		break;
	    case 0xf7:	/* SET 6,A */
		regAF |= 0x4000;
		break;
	    case 0xf8:	/* SET 7,B */
		regBC |= 0x8000;
		break;
	    case 0xf9:	/* SET 7,C */
		regBC |= 0x80;
		break;
	    case 0xfa:	/* SET 7,D */
		regDE |= 0x8000;
		break;
	    case 0xfb:	/* SET 7,E */
		regDE |= 0x80;
		break;
	    case 0xfc:	/* SET 7,H */
		regHL |= 0x8000;
		break;
	    case 0xfd:	/* SET 7,L */
		regHL |= 0x80;
		break;
	    case 0xfe:	/* SET 7,(HL) */
		WRITE_BYTE(regHL, READ_BYTE(regHL) | 0x80);
		break;
	    case 0xff:	/* SET 7,A */
		regAF |= 0x8000;
		break;
	}
    }

    /**
     * Runs the byte after an ED prefix. Cycle costs come from CYCLES_ED, charged by the caller,
     * except that block instructions subtract 5 more per repeat and INI and IND subtract 3
     * themselves. Repeating forms rerun by moving PC back two bytes. Opcodes without a case only
     * print a line to standard error and change no registers.
     */
    private void executeInstructionED(int opcode) {
	switch (opcode) {
	    case 0x40:	/* IN B,(C) */
		{ int value = READ_PORT(regBC & 0xff);
		  regBC = value << 8 | (regBC & 0xff);
		  regAF = (regAF & ~0xfe) | FLAGS_PV_3_5_Z_S[value];
		}
		break;
	    case 0x41:	/* OUT (C),B */
		// The port address is again C alone; the byte written is B.
		WRITE_PORT(regBC & 0xff, regBC >> 8);
		break;
	    case 0x42:	/* SBC HL,BC */
		// SBC_WORD subtracts the operand and the carry from HL, with full 16-bit flags.
		SBC_WORD(regBC);
		break;
	    case 0x43:	/* LD (nn),BC */
		regWZ = READ_WORD();
		WRITE_WORD(regWZ++,regBC);
		break;
	    case 0x44:	/* NEG */
		// Eight ED opcodes (0x44, 0x4c and so on up to 0x7c) all run the same NEG.
		NEG();
		break;
	    case 0x45:	/* RETN */
		// RETN, here and at six more ED opcodes, restores interruptFlipFlop1 from
		// interruptFlipFlop2 on return.
		RETN();
		break;
	    case 0x46:	/* IM 0 */
		// IM 0 is selected by 0x46 and 0x66; handleInterrupts treats it like IM 1.
		interruptMode = 0;
		break;
	    case 0x47:	/* LD I,A */
		regI = regAF >> 8;
		break;
	    case 0x48:	/* IN C,(C) */
		{ int value = READ_PORT(regBC & 0xff);
		  regBC = regBC & 0xff00 | value;
		  regAF = (regAF & ~0xfe) | FLAGS_PV_3_5_Z_S[value];
		}
		break;
	    case 0x49:	/* OUT (C),C */
		WRITE_PORT(regBC & 0xff, regBC & 0xff);
		break;
	    case 0x4a:	/* ADC HL,BC */
		ADC_WORD(regBC);
		break;
	    case 0x4b:	/* LD BC,(nn) */
		regWZ = READ_WORD();
		regBC = READ_WORD(regWZ++);
		break;
	    case 0x4c:	/* NEG */
		NEG();
		break;
	    case 0x4d:	/* RETI */
		// RETI is a plain RET here, leaving both flip-flops untouched.
		RET();
		break;
	    case 0x4f:	/* LD R,A */
		// LD R,A replaces the whole counter and records its bit 7 separately, so later increments
		// of regR cannot change the reported bit 7.
		regR = regAF >> 8;
		regRbit7 = regR & 0x80;
		break;
	    case 0x50:	/* IN D,(C) */
		{ int value = READ_PORT(regBC & 0xff);
		  regDE = value << 8 | regDE & 0xff;
		  regAF = (regAF & ~0xfe) | FLAGS_PV_3_5_Z_S[value];
		}
		break;
	    case 0x51:	/* OUT (C),D */
		WRITE_PORT(regBC & 0xff, regDE >> 8);
		break;
	    case 0x52:	/* SBC HL,DE */
		SBC_WORD(regDE);
		break;
	    case 0x53:	/* LD (nn),DE */
		regWZ = READ_WORD();
		WRITE_WORD(regWZ++, regDE);
		break;
	    case 0x54:	/* NEG */
		NEG();
		break;
	    case 0x55:	/* RETN */
		RETN();
		break;
	    case 0x56:	/* IM 1 */
		interruptMode = 1;
		break;
	    case 0x57:	/* LD A,I */
		regAF = (regI << 8) | (regAF & 1) | (regI == 0 ? FLAG_Z : regI & FLAG_S) | (interruptFlipFlop2 ? FLAG_PV : 0);
		break;
	    case 0x58:	/* IN E,(C) */
		{ int value = READ_PORT(regBC & 0xff);
		  regDE = regDE & 0xff00 | value;
		  regAF = (regAF & ~0xfe) | FLAGS_PV_3_5_Z_S[value];
		}
		break;
	    case 0x59:	/* OUT (C),E */
		WRITE_PORT(regBC & 0xff, regDE & 0xff);
		break;
	    case 0x5a:	/* ADC HL,DE */
		ADC_WORD(regDE);
		break;
	    case 0x5b:	/* LD DE,(nn) */
		regWZ = READ_WORD();
		regDE = READ_WORD(regWZ++);
		break;
	    case 0x5c:	/* NEG */
		NEG();
		break;
	    case 0x5d:	/* RETN  */
		RETN();
		break;
	    case 0x5e:	/* IM 2 */
		interruptMode = 2;
		break;
	    case 0x5f:	/* LD A,R */
		// regR is first folded back into 8 bits with bit 7 from regRbit7, so 0x23a becomes 0xba
		// when regRbit7 = 0x80. A then gets R, C is kept, and F takes S, 5 and 3 from R, or PV and
		// Z when R is 0.
		regR = regRbit7 | (regR & 0x7f);
		regAF = (regR << 8) | (regR == 0 ? FLAG_PV_Z : regR & FLAG_3_5_S) | (regAF & 1);
		break;
	    case 0x60:	/* IN H,(C)*/
		{ int value = READ_PORT(regBC & 0xff);
		  regHL = value << 8 | (regHL & 0xff);
		  regAF = (regAF & ~0xfe) | FLAGS_PV_3_5_Z_S[value];
		}
		break;
	    case 0x61:	/* OUT (C),H */
		WRITE_PORT(regBC & 0xff, regHL >> 8);
		break;
	    case 0x62:	/* SBC HL,HL */
		SBC_WORD(regHL);
		break;
	    case 0x63:	/* LD (nn),HL */
		regWZ = READ_WORD();
		WRITE_WORD(regWZ++, regHL);
		break;
	    case 0x64:	/* NEG */
		NEG();
		break;
	    case 0x65:	/* RETN */
		RETN();
		break;
	    case 0x66:	/* IM 0 */
		interruptMode = 0;
		break;
	    case 0x67:	/* RRD (HL) */
		// RRD rotates nibbles right through A and the byte at HL.
		RRD();
		break;
	    case 0x68:	/* IN L,(C) */
		{ int value = READ_PORT(regBC & 0xff);
		  regHL = (regHL & 0xff00) | value;
		  regAF = (regAF & ~0xfe) | FLAGS_PV_3_5_Z_S[value];
		}
		break;
	    case 0x69:	/* OUT (C),L */
		WRITE_PORT(regBC & 0xff, regHL & 0xff);
		break;
	    case 0x6a:	/* ADC HL,HL */
		ADC_WORD(regHL);
		break;
	    case 0x6b:	/* LD HL,(nn) */
		regWZ = READ_WORD();
		regHL = READ_WORD(regWZ++);
		break;
	    case 0x6c:	/* NEG */
		NEG();
		break;
	    case 0x6d:	/* RETN */
		RETN();
		break;
	    case 0x6f:	/* RLD (HL) */
		RLD();
		break;
	    case 0x70:	/* IN0 (C) */
		{ int value = READ_PORT(regBC & 0xff);
		  regAF = (regAF & ~0xfe) | FLAGS_PV_3_5_Z_S[value];
		}
		break;
	    case 0x71:	/* OUT (C),0 */
		// Writes 0 to port C.
		WRITE_PORT(regBC & 0xff, 0);
		break;
	    case 0x72:	/* SBC HL,SP */
		SBC_WORD(regSP);
		break;
	    case 0x73:	/* LD (nn),SP */
		regWZ = READ_WORD();
		WRITE_WORD(regWZ++, regSP);
		break;
	    case 0x74:	/* NEG */
		NEG();
		break;
	    case 0x75:	/* RETN */
		RETN();
		break;
	    case 0x76:	/* IM 1 */
		interruptMode = 1;
		break;
	    case 0x78:	/* IN A,(C) */
		{ int value = READ_PORT(regBC & 0xff);
		  // IN A,(C) keeps C, sets flags from the byte like the other IN r,(C) forms, and leaves
		  // WZ = BC + 1.
		  regWZ = regBC + 1;
		  regAF = value << 8 | (regAF & 1) | FLAGS_PV_3_5_Z_S[value];
		}
		break;
	    case 0x79:	/* OUT (C),A */
		WRITE_PORT(regBC & 0xff, regAF >> 8);
		// WZ = BC + 1 after the write.
		regWZ = regBC + 1;
		break;
	    case 0x7a:	/* ADC HL,SP */
		ADC_WORD(regSP);
		break;
	    case 0x7b:	/* LD SP,(nn) */
	    {
		regWZ = READ_WORD();
		regSP = READ_WORD(regWZ++);
		break;
	    }
	    case 0x7c:	/* NEG */
		NEG();
		break;
	    case 0x7d:	/* RETN */
		RETN();
		break;
	    case 0x7e:	/* IM 2 */
		interruptMode = 2;
		break;
	    case 0xa0:	/* LDI */
		LDI();
		break;
	    case 0xa1:	/* CPI */
		CPI();
		break;
	    case 0xa2:	/* INI */
		INI();
		break;
	    case 0xa3:	/* OUTI */
		OUTI();
		break;
  	    case 0xa8:	/* LDD */
		LDD();
		break;
	    case 0xa9:	/* CPD */
		CPD();
		break;
	    case 0xaa:	/* IND */
		IND();
		break;
	    case 0xab:	/* OUTD */
		OUTD();
		break;
	    case 0xb0:	/* LDIR */
		// After one LDI, a non-zero BC moves PC back two bytes so the same prefix and opcode run
		// again, at 5 extra cycles, and WZ becomes the rewound PC plus one. BC = 3 runs LDI three
		// times and rewinds after the first two.
		LDI();
		if (regBC > 0) {
		    regPC -= 2;
		    regWZ = regPC + 1;
		    cycleCount -= 5;
		}
		break;
	    case 0xb1:	/* CPIR */
		CPI();
		// CPIR also stops as soon as a match sets Z, even with BC still non-zero.
		if (regBC > 0 && (regAF & FLAG_Z) == 0) {
		    regPC -= 2;
		    regWZ = regPC + 1;
		    cycleCount -= 5;
		}
		break;
	    case 0xb2:	/* INIR */
		INI();
		// INIR and the other I/O block forms count with B only, so they stop when B reaches 0, and
		// they leave WZ as the single-step helper set it.
		if ((regBC & 0xff00) > 0) {
		    regPC -= 2;
		    cycleCount -= 5;
		}
		break;
	    case 0xb3:	/* OTIR */
		OUTI();
		if ((regBC & 0xff00) > 0) {
		    regPC -= 2;
		    cycleCount -= 5;
		}
		break;
	    case 0xb8:	/* LDDR */
		LDD();
		if (regBC > 0) {
		    regPC -= 2;
		    regWZ = regPC + 1;
		    cycleCount -= 5;
		}
		break;
	    case 0xb9:	/* CPDR */
		CPD();
		if (regBC > 0 && (regAF & FLAG_Z) == 0) {
		    regPC -= 2;
		    regWZ = regPC + 1;
		    cycleCount -= 5;
		}
		break;
	    case 0xba:	/* INDR */
		IND();
		if ((regBC & 0xff00) > 0) {
		    regPC -= 2;
		    cycleCount -= 5;
		}
		break;
	    case 0xbb:	/* OTDR */
		OUTD();
		if ((regBC & 0xff00) > 0) {
		    regPC -= 2;
		    cycleCount -= 5;
		}
		break;
	    default:
		// Prints regPC - 2 and 0xed00 | opcode in hex, the latter in upper case, so an unhandled
		// ED 77 shows as ED77.
		System.err.println(Integer.toHexString(regPC-2) + "\t" + Integer.toHexString(0xed00 | opcode).toUpperCase());
		break;
	}
    }

    /**
     * Runs the byte after a DD prefix: mostly HL instructions redirected to IX, to its halves IXH
     * and IXL, or to IX plus a signed displacement. Handled cases subtract their own costs from
     * cycleCount since there is no DD table, and the DD CB form hands its address and final byte
     * to executeInstructionDDCBorFDCB.
     */
    private void executeInstructionDD(int opcode) {
	switch (opcode) {
	    case 0x09:		/* ADD IX,BC */
		// ADD_WORD_IX works like ADD_WORD_HL: S, Z and PV are kept, H and C come from the 16-bit
		// sum, and WZ = IX + 1.
		ADD_WORD_IX(regBC);
		cycleCount -= 11;
		break;
	    case 0x19:		/* ADD IX,DE */
		ADD_WORD_IX(regDE);
		cycleCount -= 11;
		break;
	    case 0x21:		/* LD IX,nn */
		regIX = READ_WORD();
		cycleCount -= 10;
		break;
	    case 0x22:		/* LD (nn),IX */
		regWZ = READ_WORD();
		WRITE_WORD(regWZ++, regIX);
		cycleCount -= 16;
		break;
	    case 0x23:		/* INC IX */
		regIX = INC_WORD(regIX);
		cycleCount -= 6;
		break;
	    case 0x24:		/* INC IXH */
		regIX = INC_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x25:		/* DEC IXH */
		regIX = DEC_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x26:		/* LD IXH,n */
		regIX = (READ_BYTE() << 8) | regIX & 0x00ff;
		cycleCount -= 7;
		break;
	    case 0x29:		/* ADD IX,IX */
		ADD_WORD_IX(regIX);
		cycleCount -= 11;
		break;
	    case 0x2a:		/* LD IX,(nn) */
		regWZ = READ_WORD();
		regIX = READ_WORD(regWZ++);
		cycleCount -= 16;
		break;
	    case 0x2b:		/* DEC IX */
		regIX = DEC_WORD(regIX);
		cycleCount -= 6;
		break;
	    case 0x2c:		/* INC IXL */
		regIX = INC_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x2d:		/* DEC IXL */
		regIX = DEC_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x2e:		/* LD IXL,n */
		regIX = regIX & 0xff00 | READ_BYTE();
		cycleCount -= 7;
		break;
	    case 0x34:		/* INC (IX+d) */
		// The displacement is a signed byte, so IX = 0x4000 with d = 0xff addresses 0x3fff. The
		// byte is written incremented and then read back to index FLAGS_INC, with C kept by the
		// 0xff01 mask.
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, READ_BYTE(regWZ) + 1 & 0xff);
		regAF = regAF & 0xff01 | FLAGS_INC[READ_BYTE(regWZ)];
		cycleCount -= 19;
		break;
	    case 0x35:		/* DEC (IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, READ_BYTE(regWZ) - 1 & 0xff);
		regAF = regAF & 0xff01 | FLAGS_DEC[READ_BYTE(regWZ)];
		cycleCount -= 19;
		break;
	    case 0x36:		/* LD (IX+d),n */
		regWZ = regIX + (byte) READ_BYTE();
		// The displacement is read before the immediate value, matching their order after the
		// opcode.
		WRITE_BYTE(regWZ, READ_BYTE());
		cycleCount -= 15;
		break;
	    case 0x39:		/* ADD IX,SP */
		ADD_WORD_IX(regSP);
		cycleCount -= 11;
		break;
	    case 0x44:		/* LD B,IXH*/
		regBC = regIX & 0xff00 | regBC & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x45:		/* LD B,IXL*/
		regBC = (regIX & 0x00ff) << 8 | regBC & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x46:		/* LD B,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		regBC = (READ_BYTE(regWZ) << 8) | (regBC & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x4c:		/* LD C,IXH */
		regBC = regBC & 0xff00 | (regIX >> 8);
		cycleCount -= 4;
		break;
	    case 0x4d:		/* LD C,IXL */
		regBC = regBC & 0xff00 | regIX & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x4e:		/* LD C,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		regBC = regBC & 0xff00 | READ_BYTE(regWZ);
		cycleCount -= 15;
		break;
	    case 0x54:		/* LD D,IXH*/
		regDE = regIX & 0xff00 | regDE & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x55:		/* LD D,IXL*/
		regDE = (regIX & 0x00ff) << 8 | regDE & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x56:		/* LD D,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		regDE = (READ_BYTE(regWZ) << 8) | (regDE & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x5c:		/* LD E,IXH */
		regDE = (regDE & 0xff00) | (regIX >> 8);
		cycleCount -= 4;
		break;
	    case 0x5d:		/* LD E,IXL */
		regDE = regDE & 0xff00 | regIX & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x5e:		/* LD E,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		regDE = regDE & 0xff00 | READ_BYTE(regWZ);
		cycleCount -= 15;
		break;
	    case 0x60:		/* LD IXH,B */
		regIX = regBC & 0xff00 | regIX & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x61:		/* LD IXH,C */
		regIX = (regBC & 0x00ff) << 8 | regIX & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x62:		/* LD IXH,D */
		regIX = regDE & 0xff00 | regIX & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x63:		/* LD IXH,E */
		regIX = (regDE & 0x00ff) << 8 | regIX & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x64:		/* LD IXH,IXH */
		cycleCount -= 4;
		break;
	    case 0x65:		/* LD IXH,IXL */
		regIX = (regIX & 0x00ff) << 8 | regIX & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x66:		/* LD H,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		regHL = (READ_BYTE(regWZ) << 8) | (regHL & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x67:		/* LD IXH,A */
		regIX = regAF & 0xff00 | regIX & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x68:		/* LD IXL,B */
		regIX = (regIX & 0xff00) | (regBC >> 8);
		cycleCount -= 4;
		break;
	    case 0x69:		/* LD IXL,C */
		regIX = regIX & 0xff00 | regBC & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x6a:		/* LD IXL,D */
		regIX = regIX & 0xff00 | (regDE >> 8);
		cycleCount -= 4;
		break;
	    case 0x6b:		/* LD IXL,E */
		regIX = regIX & 0xff00 | regDE & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x6c:		/* LD IXL,IXH */
		regIX = regIX & 0xff00 | (regIX >> 8);
		cycleCount -= 4;
		break;
	    case 0x6d:		/* LD IXL,IXL */
		cycleCount -= 4;
		break;
	    case 0x6e:		/* LD L,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		regHL = regHL & 0xff00 | READ_BYTE(regWZ);
		cycleCount -= 15;
		break;
	    case 0x6f:		/* LD IXL,A */
		regIX = regIX & 0xff00 | regAF >> 8;
		cycleCount -= 4;
		break;
	    case 0x70:		/* LD (IX+d),B */
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regBC >> 8);
		cycleCount -= 15;
		break;
	    case 0x71:		/* LD (IX+d),C */
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regBC & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x72:		/* LD (IX+d),D */
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regDE >> 8);
		cycleCount -= 15;
		break;
	    case 0x73:		/* LD (IX+d),E */
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regDE & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x74:		/* LD (IX+d),H */
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regHL >> 8);
		cycleCount -= 15;
		break;
	    case 0x75:		/* LD (IX+d),L */
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regHL & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x77:		/* LD (IX+d),A */
		regWZ = regIX + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regAF >> 8);
		cycleCount -= 15;
		break;
	    case 0x7c:		/* LD A,IXH */
		regAF = regAF & 0x00ff | regIX & 0xff00;
		cycleCount -= 4;
		break;
	    case 0x7d:		/* LD A,IXL */
		regAF = regAF & 0x00ff | (regIX & 0x00ff) << 8;
		cycleCount -= 4;
		break;
	    case 0x7e:		/* LD A,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		regAF = (READ_BYTE(regWZ) << 8) | (regAF & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x84:		/* ADD A,IXH */
		ADD_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x85:		/* ADD A,IXL */
		ADD_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x86:		/* ADD A,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		ADD_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0x8c:		/* ADC A,IXH */
		ADC_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x8d:		/* ADC A,IXL */
		ADC_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x8e:		/* ADC A,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		ADC_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0x94:		/* SUB A,IXH */
		SUB_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x95:		/* SUB A,IXL */
		SUB_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x96:		/* SUB A,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		SUB_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0x9c:		/* SBC A,IXH */
		SBC_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x9d:		/* SBC A,IXL */
		SBC_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0x9e:		/* SBC A,(IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		SBC_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xa4:		/* AND IXH */
		AND_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0xa5:		/* AND IXL */
		AND_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0xa6:		/* AND (IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		AND_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xac:		/* XOR IXH */
		XOR_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0xad:		/* XOR IXL */
		XOR_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0xae:		/* XOR (IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		XOR_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xb4:		/* OR IXH */
		OR_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0xb5:		/* OR IXL */
		OR_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0xb6:		/* OR (IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		OR_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xbc:		/* CP IXH */
		CP_HIBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0xbd:		/* CP IXL */
		CP_LOBYTE(regIX);
		cycleCount -= 4;
		break;
	    case 0xbe:		/* CP (IX+d) */
		regWZ = regIX + (byte) READ_BYTE();
		CP_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xcb:		/* DDCB-instruction */
		// In DD CB the displacement precedes the final opcode byte, so the address is formed first
		// and the opcode read second.
		regWZ = regIX + (byte) READ_BYTE();
		executeInstructionDDCBorFDCB(regWZ, READ_BYTE());
		break;
	    case 0xe1:		/* POP IX */
		regIX = POP();
		cycleCount -= 10;
		break;
	    case 0xe3:		/* EX (SP),IX */
		regWZ = READ_WORD(regSP);
		WRITE_WORD(regSP, regIX);
		regIX = regWZ;
		cycleCount -= 19;
		break;
	    case 0xe5:		/* PUSH IX */
		PUSH(regIX);
		cycleCount -= 11;
		break;
	    case 0xe9:		/* JP (IX) */
		regPC = regIX;
		cycleCount -= 4;
		break;
	    case 0xf9:		/* LD SP,IX */
		regSP = regIX;
		cycleCount -= 6;
		break;
	    default:
		// An unknown byte after DD is given back: PC steps back onto it and R loses the prefix's
		// extra increment. The next step then runs that byte as an ordinary opcode, and the DD
		// prefix acts as a no-op.
		regPC--;
		regR--;
		break;
	}
    }

    /**
     * Runs the final byte of a DD CB or FD CB instruction against an already resolved address, so
     * one method serves both IX and IY. The memory byte is read once. Rotate, shift, RES and SET
     * forms write the result back, and register-named forms also copy it into that register, while
     * BIT forms only set flags.
     */
    private void executeInstructionDDCBorFDCB(int address, int opcode) {
	cycleCount -= (opcode & 0xc0) == 0x40 ? 16 : 19;	// BIT (X)(IX+d)/(IY+d) -> 16, otherwise 19
	int value = READ_BYTE(address);
	switch (opcode) {
	    case 0x00:		/* LD B,RLC (IX+d) */
		// RLC_LOBYTE changes only the low byte of its argument and sets flags; the result is
		// shifted up into B, and the same byte is written back to memory.
		regBC = RLC_LOBYTE(value) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x01:		/* LD C,RLC (IX+d) */
		regBC = regBC & 0xff00 | RLC_LOBYTE(value);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x02:		/* LD D,RLC (IX+d) */
		regDE = RLC_LOBYTE(value) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x03:		/* LD E,RLC (IX+d) */
		regDE = regDE & 0xff00 | RLC_LOBYTE(value);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x04:		/* LD H,RLC (IX+d) */
		regHL = RLC_LOBYTE(value) << 8 | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x05:		/* LD L,RLC (IX+d) */
		regHL = regHL & 0xff00 | RLC_LOBYTE(value);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x06:		/* RLC (IX+d) */
		WRITE_BYTE(address, RLC_LOBYTE(value));
		break;
	    case 0x07:		/* LD A,RLC (IX+d) */
		regAF = RLC_LOBYTE(value) << 8 | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x08:		/* LD B,RRC (IX+d) */
		regBC = RRC_LOBYTE(value) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x09:		/* LD C,RRC (IX+d) */
		regBC = regBC & 0xff00 | RRC_LOBYTE(value);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x0a:		/* LD D,RRC (IX+d) */
		regDE = RRC_LOBYTE(value) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x0b:		/* LD E,RRC (IX+d) */
		regDE = regDE & 0xff00 | RRC_LOBYTE(value);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x0c:		/* LD H,RRC (IX+d) */
		regHL = RRC_LOBYTE(value) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x0d:		/* LD L,RRC (IX+d) */
		regHL = regHL & 0xff00 | RRC_LOBYTE(value);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x0e:		/* RRC (IX+d) */
		WRITE_BYTE(address, RRC_LOBYTE(value));
		break;
	    case 0x0f:		/* LD A,RRC (IX+d) */
		regAF = RRC_LOBYTE(value) << 8| (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x10:		/* LD B,RL (IX+d) */
		regBC = RL_LOBYTE(value) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x11:		/* LD C,RL (IX+d) */
		regBC= regBC & 0xff00 | RL_LOBYTE(value);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x12:		/* LD D,RL (IX+d) */
		regDE = RL_LOBYTE(value) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x13:		/* LD E,RL (IX+d) */
		regDE = regDE & 0xff00 | RL_LOBYTE(value);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x14:		/* LD H,RL (IX+d) */
		regHL = RL_LOBYTE(value) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x15:		/* LD L,RL (IX+d) */
		regHL = regHL & 0xff00 | RL_LOBYTE(value);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x16:		/* RL (IX+d) */
		WRITE_BYTE(address, RL_LOBYTE(value));
		break;
	    case 0x17:		/* LD A,RL (IX+d) */
		regAF = RL_LOBYTE(value) << 8 | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x18:		/* LD B,RR (IX+d) */
		regBC = RR_LOBYTE(value) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x19:		/* LD C,RR (IX+d) */
		regBC = regBC & 0xff00 | RR_LOBYTE(value);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x1a:		/* LD D,RR (IX+d) */
		regDE = RR_LOBYTE(value) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x1b:		/* LD E,RR (IX+d) */
		regDE = regDE & 0xff00 | RR_LOBYTE(value);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x1c:		/* LD H,RR (IX+d) */
		regHL = RR_LOBYTE(value) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x1d:		/* LD L,RR (IX+d) */
		regHL = regHL & 0xff00 | RR_LOBYTE(value);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x1e:		/* RR (IX+d) */
		WRITE_BYTE(address, RR_LOBYTE(value));
		break;
	    case 0x1f:		/* LD A,RR (IX+d) */
		regAF = RR_LOBYTE(value) << 8 | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x20:		/* LD B,SLA (IX+d) */
		regBC = SLA_LOBYTE(value) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x21:		/* LD C,SLA (IX+d) */
		regBC = regBC & 0xff00 | SLA_LOBYTE(value);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x22:		/* LD D,SLA (IX+d) */
		regDE = SLA_LOBYTE(value) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x23:		/* LD E,SLA (IX+d) */
		regDE = regDE & 0xff00 | SLA_LOBYTE(value);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x24:		/* LD H,SLA (IX+d) */
		regHL = SLA_LOBYTE(value) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x25:		/* LD L,SLA (IX+d) */
		regHL = regHL & 0xff00 | SLA_LOBYTE(value);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x26:		/* SLA (IX+d) */
		WRITE_BYTE(address, SLA_LOBYTE(value));
		break;
	    case 0x27:		/* LD A,SLA (IX+d) */
		regAF = SLA_LOBYTE(value) << 8 | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x28:		/* LD B,SRA (IX+d) */
		regBC = SRA_LOBYTE(value) << 8 | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x29:		/* LD C,SRA (IX+d) */
		regBC = regBC & 0xff00 | SRA_LOBYTE(value);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x2a:		/* LD D,SRA (IX+d) */
		regDE = SRA_LOBYTE(value) << 8| ((regDE) & 0x00ff);
		WRITE_BYTE(address, (regDE) >> 8);
		break;
	    case 0x2b:		/* LD E,SRA (IX+d) */
		regDE = regDE & 0xff00 | SRA_LOBYTE(value);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x2c:		/* LD H,SRA (IX+d) */
		regHL = SRA_LOBYTE(value) << 8 | ((regHL) & 0x00ff);
		WRITE_BYTE(address, (regHL) >> 8);
		break;
	    case 0x2d:		/* LD L,SRA (IX+d) */
		regHL = regHL & 0xff00 | SRA_LOBYTE(value);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x2e:		/* SRA (IX+d) */
		WRITE_BYTE(address, SRA_LOBYTE(value));
		break;
	    case 0x2f:		/* LD A,SRA (IX+d) */
		regAF = SRA_LOBYTE(value) << 8 | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x30:		/* LD B,SLL (IX+d) */
		regBC = SLL_LOBYTE(value) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x31:		/* LD C,SLL (IX+d) */
		regBC = regBC & 0xff00 | SLL_LOBYTE(value);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x32:		/* LD D,SLL (IX+d) */
		regDE = SLL_LOBYTE(value) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x33:		/* LD E,SLL (IX+d) */
		regDE = regDE & 0xff00 | SLL_LOBYTE(value);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x34:		/* LD H,SLL (IX+d) */
		regHL = SLL_LOBYTE(value) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x35:		/* LD L,SLL (IX+d) */
		regHL = regHL & 0xff00 | SLL_LOBYTE(value);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x36:		/* SLL (IX+d) */
		WRITE_BYTE(address, SLL_LOBYTE(value));
		break;
	    case 0x37:		/* LD A,SLL (IX+d) */
		regAF = SLL_LOBYTE(value) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x38:		/* LD B,SRL (IX+d) */
		regBC = SRL_LOBYTE(value) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x39:		/* LD C,SRL (IX+d) */
		regBC = regBC & 0xff00 | SRL_LOBYTE(value);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x3a:		/* LD D,SRL (IX+d) */
		regDE = SRL_LOBYTE(value) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x3b:		/* LD E,SRL (IX+d) */
		regDE = regDE & 0xff00 | SRL_LOBYTE(value);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x3c:		/* LD H,SRL (IX+d) */
		regHL = SRL_LOBYTE(value) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x3d:		/* LD L,SRL (IX+d) */
		regHL = regHL & 0xff00 | SRL_LOBYTE(value);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x3e:		/* SRL (IX+d) */
		WRITE_BYTE(address, SRL_LOBYTE(value));
		break;
	    case 0x3f:		/* LD A,SRL (IX+d) */
		regAF = SRL_LOBYTE(value) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x40:		/* BIT 0,(IX+d) */
	    case 0x41:
	    case 0x42:
	    case 0x43:
	    case 0x44:
	    case 0x45:
	    case 0x46:
	    case 0x47:
		// All eight encodings of each bit test behave the same; BIT_IX_IY takes flags 3 and 5 from
		// the high byte of the address.
		BIT_IX_IY(0, value, address);
		break;
	    case 0x48:		/* BIT 1,(IX+d) */
	    case 0x49:
	    case 0x4a:
	    case 0x4b:
	    case 0x4c:
	    case 0x4d:
	    case 0x4e:
	    case 0x4f:
		BIT_IX_IY(1, value, address);
		break;
	    case 0x50:		/* BIT 2,(IX+d) */
	    case 0x51:
	    case 0x52:
	    case 0x53:
	    case 0x54:
	    case 0x55:
	    case 0x56:
	    case 0x57:
		BIT_IX_IY(2, value, address);
		break;
	    case 0x58:		/* BIT 3,(IX+d) */
	    case 0x59:
	    case 0x5a:
	    case 0x5b:
	    case 0x5c:
	    case 0x5d:
	    case 0x5e:
	    case 0x5f:
		BIT_IX_IY(3, value, address);
		break;
	    case 0x60:		/* BIT 4,(IX+d) */
	    case 0x61:
	    case 0x62:
	    case 0x63:
	    case 0x64:
	    case 0x65:
	    case 0x66:
	    case 0x67:
		BIT_IX_IY(4, value, address);
		break;
	    case 0x68:		/* BIT 5,(IX+d) */
	    case 0x69:
	    case 0x6a:
	    case 0x6b:
	    case 0x6c:
	    case 0x6d:
	    case 0x6e:
	    case 0x6f:
		BIT_IX_IY(5, value, address);
		break;
	    case 0x70:		/* BIT 6,(IX+d) */
	    case 0x71:
	    case 0x72:
	    case 0x73:
	    case 0x74:
	    case 0x75:
	    case 0x76:
	    case 0x77:
		BIT_IX_IY(6, value, address);
		break;
	    case 0x78:		/* BIT 7,(IX+d) */
	    case 0x79:
	    case 0x7a:
	    case 0x7b:
	    case 0x7c:
	    case 0x7d:
	    case 0x7e:
	    case 0x7f:
		BIT_IX_IY(7, value, address);
		break;
	    case 0x80:		/* LD B,RES 0,(IX+d) */
		// RES masks clear one bit: 0xfe clears bit 0, 0xfd bit 1, and so on up to 0x7f for bit 7.
		// Flags stay as they were.
		regBC = (value & 0xfe) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x81:		/* LD C,RES 0,(IX+d) */
		regBC = regBC & 0xff00 | value & 0xfe;
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x82:		/* LD D,RES 0,(IX+d) */
		regDE = (value & 0xfe) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x83:		/* LD E,RES 0,(IX+d) */
		regDE = regDE & 0xff00 | value & 0xfe;
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x84:		/* LD H,RES 0,(IX+d) */
		regHL = (value & 0xfe) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x85:		/* LD L,RES 0,(IX+d) */
		regHL = regHL & 0xff00 | value & 0xfe;
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x86:		/* RES 0,(IX+d) */
		WRITE_BYTE(address, value & 0xfe);
		break;
	    case 0x87:		/* LD A,RES 0,(IX+d) */
		regAF = (value & 0xfe) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x88:		/* LD B,RES 1,(IX+d) */
		regBC = (value & 0xfd) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x89:		/* LD C,RES 1,(IX+d) */
		regBC = regBC & 0xff00 | value & 0xfd;
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x8a:		/* LD D,RES 1,(IX+d) */
		regDE = (value & 0xfd) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x8b:		/* LD E,RES 1,(IX+d) */
		regDE = regDE & 0xff00 | value & 0xfd;
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x8c:		/* LD H,RES 1,(IX+d) */
		regHL = (value & 0xfd) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x8d:		/* LD L,RES 1,(IX+d) */
		regHL = regHL & 0xff00 | value & 0xfd;
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x8e:		/* RES 1,(IX+d) */
		WRITE_BYTE(address, (value & 0xfd));
		break;
	    case 0x8f:		/* LD A,RES 1,(IX+d) */
		regAF = (value & 0xfd) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x90:		/* LD B,RES 2,(IX+d) */
		regBC = (value & 0xfb) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x91:		/* LD C,RES 2,(IX+d) */
		regBC = regBC & 0xff00 | value & 0xfb;
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x92:		/* LD D,RES 2,(IX+d) */
		regDE = (value & 0xfb) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x93:		/* LD E,RES 2,(IX+d) */
		regDE = regDE & 0xff00 | value & 0xfb;
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x94:		/* LD H,RES 2,(IX+d) */
		regHL = (value & 0xfb) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x95:		/* LD L,RES 2,(IX+d) */
		regHL = regHL & 0xff00 | value & 0xfb;
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x96:		/* RES 2,(IX+d) */
		WRITE_BYTE(address, value & 0xfb);
		break;
	    case 0x97:		/* LD A,RES 2,(IX+d) */
		regAF = (value & 0xfb) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0x98:		/* LD B,RES 3,(IX+d) */
		regBC = (value & 0xf7) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0x99:		/* LD C,RES 3,(IX+d) */
		regBC = regBC & 0xff00 | value & 0xf7;
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0x9a:		/* LD D,RES 3,(IX+d) */
		regDE = (value & 0xf7) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0x9b:		/* LD E,RES 3,(IX+d) */
		regDE = regDE & 0xff00 | value & 0xf7;
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0x9c:		/* LD H,RES 3,(IX+d) */
		regHL = (value & 0xf7) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0x9d:		/* LD L,RES 3,(IX+d) */
		regHL = regHL & 0xff00 | value & 0xf7;
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0x9e:		/* RES 3,(IX+d) */
		WRITE_BYTE(address, (value & 0xf7));
		break;
	    case 0x9f:		/* LD A,RES 3,(IX+d) */
		regAF = (value & 0xf7) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xa0:		/* LD B,RES 4,(IX+d) */
		regBC = (value & 0xef) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xa1:		/* LD C,RES 4,(IX+d) */
		regBC = regBC & 0xff00 | value & 0xef;
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xa2:		/* LD D,RES 4,(IX+d) */
		regDE = (value & 0xef) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xa3:		/* LD E,RES 4,(IX+d) */
		regDE = regDE & 0xff00 | value & 0xef;
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xa4:		/* LD H,RES 4,(IX+d) */
		regHL = (value & 0xef) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xa5:		/* LD L,RES 4,(IX+d) */
		regHL = regHL & 0xff00 | value & 0xef;
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xa6:		/* RES 4,(IX+d) */
		WRITE_BYTE(address, (value & 0xef));
		break;
	    case 0xa7:		/* LD A,RES 4,(IX+d) */
		regAF = (value & 0xef) << 8 | regAF & 0x00ff;
 		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xa8:		/* LD B,RES 5,(IX+d) */
		regBC = (value & 0xdf) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xa9:		/* LD C,RES 5,(IX+d) */
		regBC = regBC & 0xff00 | value & 0xdf;
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xaa:		/* LD D,RES 5,(IX+d) */
		regDE = (value & 0xdf) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xab:		/* LD E,RES 5,(IX+d) */
		regDE = regDE & 0xff00 | value & 0xdf;
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xac:		/* LD H,RES 5,(IX+d) */
		regHL = (value & 0xdf) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xad:		/* LD L,RES 5,(IX+d) */
		regHL = regHL & 0xff00 | value & 0xdf;
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xae:		/* RES 5,(IX+d) */
		WRITE_BYTE(address, (value & 0xdf));
		break;
	    case 0xaf:		/* LD A,RES 5,(IX+d) */
		regAF = (value & 0xdf) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xb0:		/* LD B,RES 6,(IX+d) */
		regBC = (value & 0xbf) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xb1:		/* LD C,RES 6,(IX+d) */
		regBC = regBC & 0xff00 | value & 0xbf;
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xb2:		/* LD D,RES 6,(IX+d) */
		regDE = (value & 0xbf) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xb3:		/* LD E,RES 6,(IX+d) */
		regDE = regDE & 0xff00 | value & 0xbf;
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xb4:		/* LD H,RES 6,(IX+d) */
		regHL = (value & 0xbf) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xb5:		/* LD L,RES 6,(IX+d) */
		regHL = regHL & 0xff00 | value & 0xbf;
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xb6:		/* RES 6,(IX+d) */
		WRITE_BYTE(address, value & 0xbf);
		break;
	    case 0xb7:		/* LD A,RES 6,(IX+d) */
		regAF = (value & 0xbf) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xb8:		/* LD B,RES 7,(IX+d) */
		regBC = (value & 0x7f) << 8 | regBC & 0x00ff;
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xb9:		/* LD C,RES 7,(IX+d) */
		regBC = regBC & 0xff00 | value & 0x7f;
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xba:		/* LD D,RES 7,(IX+d) */
		regDE = (value & 0x7f) << 8 | regDE & 0x00ff;
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xbb:		/* LD E,RES 7,(IX+d) */
		regDE = regDE & 0xff00 | value & 0x7f;
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xbc:		/* LD H,RES 7,(IX+d) */
		regHL = (value & 0x7f) << 8 | regHL & 0x00ff;
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xbd:		/* LD L,RES 7,(IX+d) */
		regHL = regHL & 0xff00 | value & 0x7f;
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xbe:		/* RES 7,(IX+d) */
		WRITE_BYTE(address, (value & 0x7f));
		break;
	    case 0xbf:		/* LD A,RES 7,(IX+d) */
		regAF = (value & 0x7f) << 8 | regAF & 0x00ff;
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xc0:		/* LD B,SET 0,(IX+d) */
		// SET ORs in 1 << n, so value 0x10 with SET 0 gives 0x11 in B and in memory.
		regBC = ((value | 1) << 8) | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xc1:		/* LD C,SET 0,(IX+d) */
		regBC= (regBC & 0xff00) | (value | 1);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xc2:		/* LD D,SET 0,(IX+d) */
		regDE = ((value | 1) << 8) | (regDE & 0x00ff);
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xc3:		/* LD E,SET 0,(IX+d) */
		regDE = (regDE & 0xff00) | (value | 1);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xc4:		/* LD H,SET 0,(IX+d) */
		regHL = ((value | 1) << 8) | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xc5:		/* LD L,SET 0,(IX+d) */
		regHL = (regHL & 0xff00) | (value | 1);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xc6:		/* SET 0,(IX+d) */
		WRITE_BYTE(address, (value | 1));
		break;
	    case 0xc7:		/* LD A,SET 0,(IX+d) */
		regAF = ((value | 1) << 8) | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xc8:		/* LD B,SET 1,(IX+d) */
		regBC = ((value | 2) << 8) | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xc9:		/* LD C,SET 1,(IX+d) */
		regBC = (regBC & 0xff00) | (value | 2);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xca:		/* LD D,SET 1,(IX+d) */
		regDE = ((value | 2) << 8) | (regDE & 0x00ff);
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xcb:		/* LD E,SET 1,(IX+d) */
		regDE = (regDE & 0xff00) | (value | 2);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xcc:		/* LD H,SET 1,(IX+d) */
		regHL = ((value | 2) << 8) | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xcd:		/* LD L,SET 1,(IX+d) */
		regHL = (regHL & 0xff00) | (value | 2);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xce:		/* SET 1,(IX+d) */
		WRITE_BYTE(address, (value | 2));
		break;
	    case 0xcf:		/* LD A,SET 1,(IX+d) */
		regAF = ((value | 2) << 8) | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xd0:		/* LD B,SET 2,(IX+d) */
		regBC = ((value | 4) << 8) | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xd1:		/* LD C,SET 2,(IX+d) */
		regBC = (regBC & 0xff00) | (value | 4);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xd2:		/* LD D,SET 2,(IX+d) */
		regDE = ((value | 4) << 8) | (regDE & 0x00ff);
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xd3:		/* LD E,SET 2,(IX+d) */
		regDE = (regDE & 0xff00) | (value | 4);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xd4:		/* LD H,SET 2,(IX+d) */
		regHL = ((value | 4) << 8) | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xd5:		/* LD L,SET 2,(IX+d) */
		regHL = (regHL & 0xff00) | (value | 4);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xd6:		/* SET 2,(IX+d) */
		WRITE_BYTE(address, (value | 4));
		break;
	    case 0xd7:		/* LD A,SET 2,(IX+d) */
		regAF = ((value | 4) << 8) | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xd8:		/* LD B,SET 3,(IX+d) */
		regBC = ((value | 8) << 8) | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xd9:		/* LD C,SET 3,(IX+d) */
		regBC = (regBC & 0xff00) | (value | 8);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xda:		/* LD D,SET 3,(IX+d) */
		regDE = ((value | 8) << 8) | (regDE & 0x00ff);
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xdb:		/* LD E,SET 3,(IX+d) */
		regDE = (regDE & 0xff00) | (value | 8);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xdc:		/* LD H,SET 3,(IX+d) */
		regHL = ((value | 8) << 8) | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xdd:		/* LD L,SET 3,(IX+d) */
		regHL = (regHL & 0xff00) | (value | 8);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xde:		/* SET 3,(IX+d) */
		WRITE_BYTE(address, (value | 8));
		break;
	    case 0xdf:		/* LD A,SET 3,(IX+d) */
		regAF = ((value | 8) << 8) | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xe0:		/* LD B,SET 4,(IX+d) */
		regBC = ((value | 0x10) << 8) | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xe1:		/* LD C,SET 4,(IX+d) */
		regBC = (regBC & 0xff00) | (value | 0x10);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xe2:		/* LD D,SET 4,(IX+d) */
		regDE = ((value | 0x10) << 8) | (regDE & 0x00ff);
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xe3:		/* LD E,SET 4,(IX+d) */
		regDE = (regDE & 0xff00) | (value | 0x10);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xe4:		/* LD H,SET 4,(IX+d) */
		regHL = ((value | 0x10) << 8) | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xe5:		/* LD L,SET 4,(IX+d) */
		regHL = (regHL & 0xff00) | (value | 0x10);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xe6:		/* SET 4,(IX+d) */
		WRITE_BYTE(address, (value | 0x10));
		break;
	    case 0xe7:		/* LD A,SET 4,(IX+d) */
		regAF = ((value | 0x10) << 8) | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xe8:		/* LD B,SET 5,(IX+d) */
		regBC = ((value | 0x20) << 8) | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xe9:		/* LD C,SET 5,(IX+d) */
		regBC = (regBC & 0xff00) | (value | 0x20);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xea:		/* LD D,SET 5,(IX+d) */
		regDE = ((value | 0x20) << 8) | (regDE & 0x00ff);
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xeb:		/* LD E,SET 5,(IX+d) */
		regDE = (regDE & 0xff00) | (value | 0x20);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xec:		/* LD H,SET 5,(IX+d) */
		regHL = ((value | 0x20) << 8) | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xed:		/* LD L,SET 5,(IX+d) */
		regHL = (regHL & 0xff00) | (value | 0x20);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xee:		/* SET 5,(IX+d) */
		WRITE_BYTE(address, (value | 0x20));
		break;
	    case 0xef:		/* LD A,SET 5,(IX+d) */
		regAF = ((value | 0x20) << 8) | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xf0:		/* LD B,SET 6,(IX+d) */
		regBC = ((value | 0x40) << 8) | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xf1:		/* LD C,SET 6,(IX+d) */
		regBC = (regBC & 0xff00) | (value | 0x40);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xf2:		/* LD D,SET 6,(IX+d) */
		regDE = ((value | 0x40) << 8) | (regDE & 0x00ff);
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xf3:		/* LD E,SET 6,(IX+d) */
		regDE = (regDE & 0xff00) | (value | 0x40);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xf4:		/* LD H,SET 6,(IX+d) */
		regHL = ((value | 0x40) << 8) | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xf5:		/* LD L,SET 6,(IX+d) */
		regHL = (regHL & 0xff00) | (value | 0x40);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xf6:		/* SET 6,(IX+d) */
		WRITE_BYTE(address, (value | 0x40));
		break;
	    case 0xf7:		/* LD A,SET 6,(IX+d) */
		regAF = ((value | 0x40) << 8) | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	    case 0xf8:		/* LD B,SET 7,(IX+d) */
		regBC = ((value | 0x80) << 8) | (regBC & 0x00ff);
		WRITE_BYTE(address, regBC >> 8);
		break;
	    case 0xf9:		/* LD C,SET 7,(IX+d) */
		regBC = (regBC & 0xff00) | (value | 0x80);
		WRITE_BYTE(address, regBC & 0x00ff);
		break;
	    case 0xfa:		/* LD D,SET 7,(IX+d) */
		regDE = ((value | 0x80) << 8) | (regDE & 0x00ff);
		WRITE_BYTE(address, regDE >> 8);
		break;
	    case 0xfb:		/* LD E,SET 7,(IX+d) */
		regDE = (regDE & 0xff00) | (value | 0x80);
		WRITE_BYTE(address, regDE & 0x00ff);
		break;
	    case 0xfc:		/* LD H,SET 7,(IX+d) */
		regHL = ((value| 0x80) << 8) | (regHL & 0x00ff);
		WRITE_BYTE(address, regHL >> 8);
		break;
	    case 0xfd:		/* LD L,SET 7,(IX+d) */
		regHL = (regHL & 0xff00) | (value | 0x80);
		WRITE_BYTE(address, regHL & 0x00ff);
		break;
	    case 0xfe:		/* SET 7,(IX+d) */
		WRITE_BYTE(address, (value | 0x80));
		break;
	    case 0xff:		/* LD A,SET 7,(IX+d) */
		regAF = ((value | 0x80) << 8) | (regAF & 0x00ff);
		WRITE_BYTE(address, regAF >> 8);
		break;
	}
    }

    /**
     * FD counterpart of executeInstructionDD, with IY in place of IX and the same costs and the
     * same fallback for unknown bytes.
     */
    private void executeInstructionFD(int opcode) {
	switch (opcode) {
	    case 0x09:		/* ADD IY,BC */
		ADD_WORD_IY(regBC);
		cycleCount -= 11;
		    break;
	    case 0x19:		/* ADD IY,DE */
		ADD_WORD_IY(regDE);
		cycleCount -= 11;
		    break;
	    case 0x21:		/* LD IY,nn */
		regIY = READ_WORD();
		cycleCount -= 10;
		break;
	    case 0x22:		/* LD (nn),IY */
		regWZ = READ_WORD();
		WRITE_WORD(regWZ++, regIY);
		cycleCount -= 16;
		break;
	    case 0x23:		/* INC IY */
		regIY = INC_WORD(regIY);
		cycleCount -= 6;
		break;
	    case 0x24:		/* INC IYH */
		regIY = INC_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x25:		/* DEC IYH */
		regIY = DEC_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x26:		/* LD IYH,n */
		regIY = (READ_BYTE() << 8) | regIY & 0x00ff;
		cycleCount -= 7;
		break;
	    case 0x29:		/* ADD IY,IY */
		ADD_WORD_IY(regIY);
		cycleCount -= 11;
		break;
	    case 0x2a:		/* LD IY,(nn) */
		regWZ = READ_WORD();
		regIY = READ_WORD(regWZ++);
		cycleCount -= 16;
		break;
	    case 0x2b:		/* DEC IY */
		regIY = DEC_WORD(regIY);
		cycleCount -= 6;
		break;
	    case 0x2c:		/* INC IYL */
		regIY = INC_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x2d:		/* DEC IYL */
		regIY = DEC_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x2e:		/* LD IYL,n */
		regIY = regIY & 0xff00 | READ_BYTE();
		cycleCount -= 7;
		break;
	    case 0x34:		/* INC (IY+d) */
		// Signed displacement from IY; the byte is re-read after the write to pick its FLAGS_INC
		// entry.
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, READ_BYTE(regWZ) + 1 & 0xff);
		regAF = regAF & 0xff01 | FLAGS_INC[READ_BYTE(regWZ)];
		cycleCount -= 19;
		break;
	    case 0x35:		/* DEC (IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, READ_BYTE(regWZ) - 1 & 0xff);
		regAF = regAF & 0xff01 | FLAGS_DEC[READ_BYTE(regWZ)];
		cycleCount -= 19;
		break;
	    case 0x36:		/* LD (IY+d),n */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, READ_BYTE());
		cycleCount -= 15;
		break;
	    case 0x39:		/* ADD IY,SP */
		ADD_WORD_IY(regSP);
		cycleCount -= 11;
		break;
	    case 0x44:		/* LD B,IYH*/
		regBC = regIY & 0xff00 | regBC & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x45:		/* LD B,IYL*/
		regBC = (regIY & 0x00ff) << 8 | regBC & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x46:		/* LD B,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		regBC = (READ_BYTE(regWZ) << 8) | (regBC & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x4c:		/* LD C,IYH */
		regBC = regBC & 0xff00 | (regIY >> 8);
		cycleCount -= 4;
		break;
	    case 0x4d:		/* LD C,IYL */
		regBC = regBC & 0xff00 | regIY & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x4e:		/* LD C,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		regBC = regBC & 0xff00 | (READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0x54:		/* LD D,IYH*/
		regDE = regIY & 0xff00 | regDE & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x55:		/* LD D,IYL*/
		regDE = (regIY & 0x00ff) << 8 | regDE & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x56:		/* LD D,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		regDE = (READ_BYTE(regWZ) << 8) | (regDE & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x5c:		/* LD E,IYH */
		regDE = regDE & 0xff00 | (regIY >> 8);
		cycleCount -= 4;
		break;
	    case 0x5d:		/* LD E,IYL */
		regDE = regDE & 0xff00 | regIY & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x5e:		/* LD E,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		regDE = regDE & 0xff00 | READ_BYTE(regWZ);
		cycleCount -= 15;
		break;
	    case 0x60:		/* LD IYH,B */
		regIY = regBC & 0xff00 | regIY & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x61:		/* LD IYH,C */
		regIY = (regBC & 0x00ff) << 8 | regIY & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x62:		/* LD IYH,D */
		regIY = regDE & 0xff00 | regIY & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x63:		/* LD IYH,E */
		regIY = (regDE & 0x00ff) << 8 | regIY & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x64:		/* LD IYH,IYH */
		cycleCount -= 4;
		break;
	    case 0x65:		/* LD IYH,IYL */
		regIY = (regIY & 0x00ff) << 8 | regIY & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x66:		/* LD H,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		regHL = (READ_BYTE(regWZ) << 8) | (regHL & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x67:		/* LD IYH,A */
		regIY = regAF & 0xff00 | regIY & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x68:		/* LD IYL,B */
		regIY = (regIY & 0xff00) | (regBC >> 8);
		cycleCount -= 4;
		break;
	    case 0x69:		/* LD IYL,C */
		regIY = regIY & 0xff00 | regBC & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x6a:		/* LD IYL,D */
		regIY = regIY & 0xff00 | (regDE >> 8);
		cycleCount -= 4;
		break;
	    case 0x6b:		/* LD IYL,E */
		regIY = regIY & 0xff00 | regDE & 0x00ff;
		cycleCount -= 4;
		break;
	    case 0x6c:		/* LD IYL,IYH */
		regIY = regIY & 0xff00 | (regIY >> 8);
		cycleCount -= 4;
		break;
	    case 0x6d:		/* LD IYL,IYL */
		cycleCount -= 4;
		break;
	    case 0x6e:		/* LD L,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		regHL = regHL & 0xff00 | READ_BYTE(regWZ);
		cycleCount -= 15;
		break;
	    case 0x6f:		/* LD IYL,A */
		regIY = regIY & 0xff00 | regAF >> 8;
		cycleCount -= 4;
		break;
	    case 0x70:		/* LD (IY+d),B */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regBC >> 8);
		cycleCount -= 15;
		break;
	    case 0x71:		/* LD (IY+d),C */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regBC & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x72:		/* LD (IY+d),D */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regDE >> 8);
		cycleCount -= 15;
		break;
	    case 0x73:		/* LD (IY+d),E */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regDE & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x74:		/* LD (IY+d),H */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regHL >> 8);
		cycleCount -= 15;
		break;
	    case 0x75:		/* LD (IY+d),L */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regHL & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x77:		/* LD (IY+d),A */
		regWZ = regIY + (byte) READ_BYTE();
		WRITE_BYTE(regWZ, regAF >> 8);
		cycleCount -= 15;
		break;
	    case 0x7c:		/* LD A,IYH */
		regAF = regAF & 0x00ff | regIY & 0xff00;
		cycleCount -= 4;
		break;
	    case 0x7d:		/* LD A,IYL */
		regAF = regAF & 0x00ff | (regIY & 0x00ff) << 8;
		cycleCount -= 4;
		break;
	    case 0x7e:		/* LD A,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		regAF = (READ_BYTE(regWZ) << 8) | (regAF & 0x00ff);
		cycleCount -= 15;
		break;
	    case 0x84:		/* ADD A,IYH */
		ADD_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x85:		/* ADD A,IYL */
		ADD_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x86:		/* ADD A,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		ADD_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0x8c:		/* ADC A,IYH */
		ADC_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x8d:		/* ADC A,IYL */
		ADC_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x8e:		/* ADC A,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		ADC_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0x94:		/* SUB A,IYH */
		SUB_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x95:		/* SUB A,IYL */
		SUB_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x96:		/* SUB A,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		SUB_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0x9c:		/* SBC A,IYH */
		SBC_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x9d:		/* SBC A,IYL */
		SBC_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0x9e:		/* SBC A,(IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		SBC_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xa4:		/* AND IYH */
		AND_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0xa5:		/* AND IYL */
		AND_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0xa6:		/* AND (IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		AND_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xac:		/* XOR IYH */
		XOR_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0xad:		/* XOR IYL */
		XOR_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0xae:		/* XOR (IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		XOR_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xb4:		/* OR IYH */
		OR_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0xb5:		/* OR IYL */
		OR_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0xb6:		/* OR (IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		OR_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xbc:		/* CP IYH */
		CP_HIBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0xbd:		/* CP IYL */
		CP_LOBYTE(regIY);
		cycleCount -= 4;
		break;
	    case 0xbe:		/* CP (IY+d) */
		regWZ = regIY + (byte) READ_BYTE();
		CP_LOBYTE(READ_BYTE(regWZ));
		cycleCount -= 15;
		break;
	    case 0xcb:		/* FDCB-Instruction */
		// FD CB resolves IY + d before reading the final byte and shares the DD CB handler.
		regWZ = regIY + (byte) READ_BYTE();
		executeInstructionDDCBorFDCB(regWZ, READ_BYTE());
		break;
	    case 0xe1:		/* POP IY */
		regIY = POP();
		cycleCount -= 10;
		break;
	    case 0xe3:		/* EX (SP),IY */
		regWZ = READ_WORD(regSP);
		WRITE_WORD(regSP, regIY);
		regIY = regWZ;
		cycleCount -= 19;
		break;
	    case 0xe5:		/* PUSH IY */
		PUSH(regIY);
		cycleCount -= 11;
		break;
	    case 0xe9:		/* JP (IY) */
		regPC = regIY;
		cycleCount -= 4;
		break;
	    case 0xf9:		/* LD SP,IY */
		regSP = regIY;
		cycleCount -= 6;
		break;
	    default:
		// Unknown byte after FD: the same give-back of PC and R as in the DD handler.
		regPC--;
		regR--;
		break;
	}
    }

    public boolean isInterruptsEnabled() {
	// Reports interruptFlipFlop1, except directly after EI, when INT would still be refused.
	if (interruptFlipFlop1 && !afterEI) return true;
	return false;
    }

    public void setInterruptsEnabled(boolean enabled) {
	// Both flip-flops follow together, as DI, EI and reset need.
	interruptFlipFlop1 = enabled;
	interruptFlipFlop2 = enabled;
    }

    @Override
    public void setInterruptLine(int interruptLine, boolean signal) {
	switch (interruptLine) {
	    case INTERRUPT_LINE_INT: pinINT = signal;
				     break;
	    case INTERRUPT_LINE_NMI: {
		    if (!pinNMI && signal) nmiPending = true;
		    pinNMI = signal;
		}
		break;
	}
    }

    @Override
    protected void handleInterrupts() {
	// A pending NMI is taken regardless of the flip-flops; INT needs the line high,
	// interruptFlipFlop1 set and afterEI clear.
	if ((pinINT && !afterEI && interruptFlipFlop1) || nmiPending) {
	    // Waking from HALT steps PC past the HALT byte and signals the end on PORT_HALT. It also
	    // subtracts the leftover cycleCount from cyclesToExecute and then sets cycleCount to zero.
	    if (halted) {
		regPC++;
		halted = false;
		WRITE_PORT(PORT_HALT, 0);	// signalize end of HALT
		cyclesToExecute -= cycleCount;
		cycleCount = 0;
	    }
	    // interruptFlipFlop1 is cleared for both kinds. NMI leaves interruptFlipFlop2 as it was so
	    // RETN can put it back.
	    interruptFlipFlop1 = false;
	    // NMI wins when both are due. It costs the same as the RST 38h entry in CYCLES and jumps
	    // to 0x66 after pushing PC.
	    if (nmiPending) {
		nmiPending = false;
		cycleCount -= CYCLES[0xff];	// RST 66h
		RST(0x66);
	    }
	    else if (pinINT) {
		// A maskable interrupt costs 2 cycles more than the restart it performs and also clears
		// interruptFlipFlop2.
		cycleCount -= 2;
		interruptFlipFlop2 = false;
		switch (interruptMode) {
		    case 0:
		    case 1:
			cycleCount -= CYCLES[0xff];	// RST 38h
			RST(0x38);
			break;
		    // With I = 0x80 the target is read from 0x80ff, and the entry is charged at CALL's
		    // cost.
		    case 2:
			regWZ = READ_WORD(regI << 8 | 0xff);	// PUSH PC then jump to the address stored at (I*256 + FFh)
			cycleCount -= CYCLES[0xcd];	// CALL
			RST(regWZ);
			break;
		}
	    }
	}
    }

    /**
     * Adjusts A after BCD arithmetic, with the original A deciding both steps. 0x06 is added, or
     * subtracted after a subtraction (N set), when H is set or the low nibble exceeds 9; 0x60
     * likewise when C is set or A exceeds 0x99, which also sets C. A = 0x9a after an addition
     * becomes 0x00 with C, Z and H set.
     */
    private final void DAA() {
	int accumulator = regAF >> 8;
	if ((regAF & FLAG_N) != 0) {
	    if ((regAF & FLAG_H) != 0 || (accumulator & 0x0f) > 9) {
		regAF = (regAF - 0x600) & 0xffff;
		}
	    if ((regAF & FLAG_C) != 0 || accumulator > 0x99) {
		regAF = (regAF - 0x6000) & 0xffff | FLAG_C;
	    }
	}
	else {
	    if ((regAF & FLAG_H) != 0 || (accumulator & 0x0f) > 9) {
		regAF = (regAF + 0x600) & 0xffff;
	    }
	    if ((regAF & FLAG_C) != 0 || accumulator > 0x99) {
		regAF = (regAF + 0x6000) & 0xffff | FLAG_C;
	    }
	}
	// Keeps A, N and C (0xff03), adds S, Z, PV, 5 and 3 from the table, and sets H when bit 4 of A
	// changed during the adjustment.
	regAF = regAF & 0xff03 | FLAGS_PV_3_5_Z_S[regAF >> 8] | ((regAF >> 8) ^ accumulator) & FLAG_H;
    }

    /**
     * Reads port C (3 extra cycles) and sets WZ = BC + 1 before B changes. It stores the byte at
     * HL, then decrements B and increments HL. DEC_HIBYTE's S and Z survive the 0xffc0 mask; N
     * copies bit 7 of the byte, H and C are set when the byte plus (C + 1) & 0xff exceeds 0xff,
     * and PV is the parity of B XOR (sum & 7).
     */
    private final void INI() {
	int value = READ_PORT(regBC & 0xff);
	cycleCount -= 3;
	regWZ = regBC + 1;
	WRITE_BYTE(regHL, value);
	regBC = DEC_HIBYTE(regBC);
	regHL = INC_WORD(regHL);
	// C = 0x20 with a byte of 0xf0 gives 0x21 + 0xf0 = 0x111, so H and C are set.
	int sum = ((regBC + 1) & 0xff) + value;
	regAF &= 0xffc0;
	if ((value & 0x80) != 0) regAF |= FLAG_N;
	if (sum > 0xff) regAF |= FLAG_H | FLAG_C;
	regAF |= FLAGS_PV_3_5_Z_S[regBC >> 8 ^ (sum & 7)] & FLAG_PV;
    }

    /**
     * Copies the byte at HL to DE, moves both forward and decrements BC. The 0xffc1 mask keeps S,
     * Z and C and clears H, N, 5 and 3, and PV is set while BC is non-zero. Flags 5 and 3 come
     * from bits 1 and 3 of A plus the byte: A = 0 with byte 0x0a sets both.
     */
    private final void LDI() {
	int value = READ_BYTE(regHL);
	WRITE_BYTE(regDE, value);
	regDE = INC_WORD(regDE);
	regHL = INC_WORD(regHL);
	regBC = DEC_WORD(regBC);
	regAF = regBC > 0 ? regAF & 0xffc1 | FLAG_PV : regAF & 0xffc1;
	if (((regAF >> 8) + value & 0x02) != 0) regAF |= 0x20;
	if (((regAF >> 8) + value & 0x08) != 0) regAF |= 0x08;
    }

    /**
     * Same as LDI, but HL and DE move backward.
     */
    private final void LDD() {
	int value = READ_BYTE(regHL);
	WRITE_BYTE(regDE, value);
	regDE = DEC_WORD(regDE);
	regHL = DEC_WORD(regHL);
	regBC = DEC_WORD(regBC);
	regAF = regBC > 0 ? regAF & 0xffc1 | FLAG_PV : regAF & 0xffc1;
	if (((regAF >> 8) + value & 0x02) != 0) regAF |= 0x20;
	if (((regAF >> 8) + value & 0x08) != 0) regAF |= 0x08;
    }

    /**
     * Sends the byte at HL to port C, with WZ = BC + 1 taken before B is decremented. Flags follow
     * INI, except that the sum adds the byte to the incremented L.
     */
    private final void OUTI() {
	int value = READ_BYTE(regHL);
	WRITE_PORT(regBC & 0xff, value);
	regWZ = regBC + 1;
	regBC = DEC_HIBYTE(regBC);
	regHL = INC_WORD(regHL);
	int sum = value + (regHL & 0xff);
	regAF &= 0xffc0;
	if ((value & 0x80) != 0) regAF |= FLAG_N;
	if (sum > 0xff) regAF |= FLAG_H | FLAG_C;
	regAF |= FLAGS_PV_3_5_Z_S[regBC >> 8 ^ (sum & 7)] & FLAG_PV;
    }

    /**
     * INI in reverse: HL decrements and WZ = BC - 1. The flag sum uses (C - 1) & 0xff, so C = 0
     * counts as 0xff.
     */
    private final void IND() {
	int value = READ_PORT(regBC & 0xff);
	cycleCount -= 3;
	regWZ = regBC - 1;
	WRITE_BYTE(regHL, value);
	regHL = DEC_WORD(regHL);
	regBC = DEC_HIBYTE(regBC);
	int sum = ((regBC - 1) & 0xff) + value;
	regAF &= 0xffc0;
	if ((value & 0x80) != 0) regAF |= FLAG_N;
	if (sum > 0xff) regAF |= FLAG_H | FLAG_C;
	regAF |= FLAGS_PV_3_5_Z_S[regBC >> 8 ^ (sum & 7)] & FLAG_PV;
    }

    /**
     * OUTI in reverse: HL decrements, WZ = BC - 1, and the sum adds the byte to the decremented L.
     */
    private final void OUTD() {
	int value = READ_BYTE(regHL);
	WRITE_PORT(regBC & 0xff, value);
	regWZ = regBC - 1;
	regHL = DEC_WORD(regHL);
	regBC = DEC_HIBYTE(regBC);
	int sum = value + (regHL & 0xff);
	regAF &= 0xffc0;
	if ((value & 0x80) != 0) regAF |= FLAG_N;
	if (sum > 0xff) regAF |= FLAG_H | FLAG_C;
	regAF |= FLAGS_PV_3_5_Z_S[regBC >> 8 ^ (sum & 7)] & FLAG_PV;
    }

    /**
     * Adds the operand's low byte to A and rebuilds regAF from scratch, so N ends clear; higher
     * operand bits drop out of the sum mod 256. C is set when the result wrapped below A, H when
     * its low nibble wrapped below A's, and PV when both inputs share a sign the result lacks.
     * 0x7f + 0x01 gives A = 0x80 with F = 0x94.
     */
    private final void ADD_LOBYTE(int operand) {
	int result = (regAF >> 8) + operand & 0xff;
	regAF = result << 8 | (result < (regAF >> 8) ? FLAG_C : 0)
			    | ((((operand & 0xff ^ regAF >> 8 ^ 0x80) & (regAF >> 8 ^ result)) & 0x80) != 0 ? FLAG_PV : 0)
			    | ((result & 0x0f) < (regAF & 0xf00) >> 8 ? FLAG_H : 0)
			    | (result == 0 ? FLAG_Z : result & FLAG_3_5_S);
    }

    /**
     * operand >> 8 selects the high byte of a pair, such as B from BC or A from AF.
     */
    private final void ADD_HIBYTE(int operand) {
	ADD_LOBYTE(operand >> 8);
    }

    /**
     * Adds to HL, keeping S, Z and PV (0xffc4) and clearing N. H is the carry into bit 12, found
     * in bit 12 of HL ^ sum ^ operand, and C is bit 16 of the unmasked sum, so 0x0fff + 0x0001
     * sets H but not C. Flags 5 and 3 come from the new H register.
     */
    private final void ADD_WORD_HL(int operand) {
	regWZ = regHL + 1;
	regAF = (regAF & 0xffc4) | (((regHL ^ (regHL + operand) ^ operand) >> 8) & FLAG_H) | (regHL + operand >> 16);
	regHL = (regHL + operand) & 0xffff;
	regAF |= (regHL >> 8) & FLAG_3_5;
    }

    /**
     * Same as ADD_WORD_HL for IX, with WZ = IX + 1.
     */
    private final void ADD_WORD_IX(int operand) {
	regWZ = regIX + 1;
	regAF = (regAF & 0xffc4) | (((regIX ^ (regIX + operand) ^ operand) >> 8) & FLAG_H) | (regIX + operand >> 16);
	regIX = (regIX + operand) & 0xffff;
	regAF |= (regIX >> 8) & FLAG_3_5;
    }

    /**
     * Same as ADD_WORD_HL for IY, with WZ = IY + 1.
     */
    private final void ADD_WORD_IY(int operand) {
	regWZ = regIY + 1;
	regAF = (regAF & 0xffc4) | (((regIY ^ (regIY + operand) ^ operand) >> 8) & FLAG_H) | (regIY + operand >> 16);
	regIY = (regIY + operand) & 0xffff;
	regAF |= (regIY >> 8) & FLAG_3_5;
    }

    /**
     * Adds the operand and C to HL with full flags. S, 5 and 3 come from the result's high byte, Z
     * is set on a 16-bit zero, and H comes from bit 12 of the XOR. PV is set when both inputs
     * share a sign the result lacks (bit 15 shifted down 13 places to bit 2), and C comes from bit
     * 16. HL = 0xffff with operand 0 and C set gives HL = 0 and F = 0x51.
     */
    private final void ADC_WORD(int operand) {
	regWZ = regHL + 1;
	int result = regHL + operand + (regAF & FLAG_C);
	regAF = (regAF & 0xff00) | ((result >> 8) & FLAG_3_5_S)	| (((result & 0xffff) == 0) ? FLAG_Z : 0)
			    | (((regHL ^ result ^ operand) >> 8) & FLAG_H)
			    | ((((operand ^ regHL ^ 0x8000) & (operand ^ result) & 0x8000) >> 13) & FLAG_PV)
			    | ((result >> 16) & FLAG_C);
	regHL = result & 0xffff;
    }

    /**
     * With C clear this is ADD_LOBYTE. With C set the sum includes 1, so wrap is detected with <=
     * instead of <: A = 0xff plus 0 plus 1 gives 0x00, which is <= 0xff, so C, H and Z are all
     * set.
     */
    private final void ADC_LOBYTE(int operand) {
	if ((regAF & FLAG_C) != 0) {
	    int result = ((regAF >> 8) + operand + 1) & 0xff;
	    regAF = (result <= (regAF >> 8) ? FLAG_C : 0)
				| (((((operand & 0xff ^ regAF >> 8 ^ 0x80) & (regAF >> 8 ^ result))) & 0x80) != 0 ? FLAG_PV : 0)
				| ((result & 0x0f) <= (regAF & 0xf00) >> 8 ? FLAG_H : 0)
				| (result == 0 ? FLAG_Z : result & FLAG_3_5_S)
				| result << 8;
	}
	else {
	    ADD_LOBYTE(operand);
	}
    }

    /**
     * Shifts the high byte of a pair down before ADC_LOBYTE.
     */
    private final void ADC_HIBYTE(int operand) {
	ADC_LOBYTE(operand >> 8);
    }

    /**
     * Subtracts the operand's low byte from A and rebuilds regAF with N set. C marks a borrow (the
     * masked result exceeds A) and H a low-nibble borrow. PV is set when the inputs differ in sign
     * and the result's sign differs from A's. 0x80 - 0x01 gives 0x7f with F = 0x3e.
     */
    private final void SUB_LOBYTE(int operand) {
	int result = (regAF >> 8) - operand & 0xff;
	regAF = (result > (regAF >> 8) ? (FLAG_N | FLAG_C) : FLAG_N)
			| ((((operand & 0xff ^ regAF >> 8) & (regAF >> 8 ^ result)) & 0x80) != 0 ? FLAG_PV : 0)
			| ((result & 0x0f) > (regAF & 0xf00) >> 8 ? FLAG_H : 0)
			| (result == 0 ? FLAG_Z : result & FLAG_3_5_S)
			| (result << 8);
    }

    private final void SUB_HIBYTE(int operand) {
	SUB_LOBYTE(operand >> 8);
    }

    /**
     * Computes HL minus operand minus C with full flags and N set. A negative result shifted right
     * 16 stays negative, so & FLAG_C picks up the borrow. HL = 0 with operand 1 and C clear gives
     * HL = 0xffff with S, 5, 3, H, N and C set.
     */
    private final void SBC_WORD(int operand) {
	regWZ = regHL + 1;
	int result = regHL - operand - (regAF & FLAG_C);
	regAF = (regAF & 0xff00) | ((result >> 8) & FLAG_3_5_S) | (((result & 0xffff) == 0) ? FLAG_Z | FLAG_N : FLAG_N)
			| (((regHL ^ result ^ operand) >> 8) & FLAG_H)
			| ((((operand ^ regHL) & (regHL ^ result) & 0x8000) >> 13) & FLAG_PV)
			| ((result >> 16) & FLAG_C);
	regHL = result & 0xffff;
    }

    /**
     * With C set, the extra 1 turns the borrow tests into >=: A = 0 minus 0 minus 1 gives 0xff,
     * which is >= 0, so C and H are set. With C clear this is SUB_LOBYTE.
     */
    private final void SBC_LOBYTE(int operand) {
	if ((regAF & FLAG_C) != 0) {
	    int result = ((regAF >> 8) - operand - 1) & 0xff;
	    regAF = (result >= (regAF >> 8) ? FLAG_N | FLAG_C : FLAG_N)
				| ((((operand & 0xff ^ regAF >> 8) & (regAF >> 8 ^ result)) & 0x80) != 0 ? FLAG_PV : 0)
				| ((result & 0x0f) >= (regAF & 0xf00) >> 8 ? FLAG_H : 0)
				| (result == 0 ? FLAG_Z : result & FLAG_3_5_S)
				| result << 8;
	}
	else {
	    SUB_LOBYTE(operand);
	}
    }

    private final void SBC_HIBYTE(int operand) {
	SBC_LOBYTE(operand >> 8);
    }

    /**
     * Moves the byte into the high half so AND_HIBYTE can mask A directly; any bits shifted past
     * bit 15 are cut off by its 0xff00 mask.
     */
    private final void AND_LOBYTE(int operand) {
	AND_HIBYTE(operand << 8);
    }

    /**
     * ANDs the operand's high byte into A and rebuilds F from the table plus H, leaving N and C
     * clear.
     */
    private final void AND_HIBYTE(int operand) {
	regAF = (regAF & operand) & 0xff00;
	regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8] | FLAG_H;
    }

    /**
     * Same shift into the high half as AND_LOBYTE.
     */
    private final void XOR_LOBYTE(int operand) {
	XOR_HIBYTE(operand << 8);
    }

    /**
     * XOR into A; F comes from the table alone, clearing H, N and C.
     */
    private final void XOR_HIBYTE(int operand) {
	regAF = ((regAF ^ operand) & 0xff00);
	regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
    }

    /**
     * Same shift into the high half as AND_LOBYTE.
     */
    private final void OR_LOBYTE(int operand) {
	OR_HIBYTE(operand << 8);
    }

    /**
     * OR into A, with F from the table alone.
     */
    private final void OR_HIBYTE(int operand) {
	regAF = ((regAF | operand) & 0xff00);
	regAF |= FLAGS_PV_3_5_Z_S[regAF >> 8];
    }

    /**
     * Compares A with the byte at HL without changing A, then advances HL, decrements BC and
     * increments WZ. F keeps only C; Z or S comes from the difference, H from a nibble borrow, N
     * is always set, and PV is set while BC is non-zero. Flags 5 and 3 take bits 1 and 3 of the
     * difference less H: A = 0x10 with byte 0x01 gives 0x0f, H set, then 0x0e, so both are set.
     */
    private final void CPI() {
	int diff = (regAF >> 8) - READ_BYTE(regHL) & 0xff;
	regWZ++;
	regHL = INC_WORD(regHL);
	regBC = DEC_WORD(regBC);
	regAF = regAF & 0xff01 | (diff == 0 ? FLAG_Z : diff & 0x80)
			       | ((diff & 0x0f) > (regAF & 0xf00) >> 8 ? FLAG_H : 0)
			       | (regBC > 0 ? (FLAG_PV | FLAG_N) : FLAG_N);
	if ((regAF & FLAG_H) != 0) diff--;
	if ((diff & 0x02) != 0) regAF |= 0x20;
	if ((diff & 0x08) != 0) regAF |= 0x08;
    }

    /**
     * CPI run backward: HL and WZ decrement.
     */
    private final void CPD() {
	int diff = (regAF >> 8) - READ_BYTE(regHL) & 0xff;
	regWZ--;
	regHL = DEC_WORD(regHL);
	regBC = DEC_WORD(regBC);
	regAF = regAF & 0xff01 | (diff == 0 ? FLAG_Z : diff & 0x80)
			       | ((diff & 0x0f) > (regAF & 0xf00) >> 8 ? FLAG_H : 0)
			       | (regBC > 0 ? (FLAG_PV | FLAG_N) : FLAG_N);
	if ((regAF & FLAG_H) != 0) diff--;
	if ((diff & 0x02) != 0) regAF |= 0x20;
	if ((diff & 0x08) != 0) regAF |= 0x08;
    }

    /**
     * Sets subtraction flags as SUB_LOBYTE does but does not store the result. Flags 3 and 5 are
     * copied from the operand (0x28) rather than from the result.
     */
    private final void CP_LOBYTE(int operand) {
	int result = (regAF >> 8) - operand & 0xff;
	regAF = (regAF & 0xff00) | ((result > (regAF >> 8) ? (FLAG_N | FLAG_C) : FLAG_N))
			    | (((((operand & 0xff) ^ (regAF >> 8)) & ((regAF >> 8) ^ result)) & 0x80) != 0 ? FLAG_PV : 0)
			    | ((result & 0x0f) > ((regAF & 0xf00) >> 8) ? FLAG_H : 0)
			    | ((result == 0) ? FLAG_Z : result & 0x80)
			    | (operand & 0x28);
    }

    /**
     * Uses the high byte of the pair as the operand.
     */
    private final void CP_HIBYTE(int operand) {
	CP_LOBYTE(operand >> 8);
    }

    /**
     * Rotates only the low byte left, keeping value's high byte, and sets F from the table plus
     * the new bit 0 as C, with H and N clear. 0x1285 returns 0x120b with C set.
     */
    private final int RLC_LOBYTE(int value) {
	int result = (value & 0xff00) | ((value & 0x7f) << 1) | ((value & 0x80) >> 7);
	regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[result & 0xff] | (result & 1);
	return result;
    }

    /**
     * Same on the high byte; C is the new bit 8.
     */
    private final int RLC_HIBYTE(int value) {
	int result = ((value & 0x7f00) << 1) | ((value & 0x8000) >> 7) | (value & 0xff);
	regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[result >> 8] | ((result & 0x100) >> 8);
	return result;
    }

    /**
     * Rotates the low byte right: bit 0 moves to bit 7 and also becomes C.
     */
    private final int RRC_LOBYTE(int value) {
	int result = (value & 0xff00) | ((value & 1) << 7) | ((value & 0xfe) >> 1);
	regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[result & 0xff] | (result >> 7 & 1);
	return result;
    }

    /**
     * High-byte form; C is the new bit 15.
     */
    private final int RRC_HIBYTE(int value) {
	int result = ((value & 0x100) << 7) | ((value & 0xfe00) >> 1) | (value & 0xff);
	regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[result >> 8] | (result >> 15);
	return result;
    }

    /**
     * Rotates the low byte left through C: the old C enters bit 0 and old bit 7 leaves as the new
     * C. 0x80 with C clear gives 0x00 with C, Z and PV set.
     */
    private final int RL_LOBYTE(int value) {
	int carryOut = (value >> 7) & 1;
	int result = (value & 0xff00) | ((value & 0x7f) << 1) | (regAF & FLAG_C);
	regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[result & 0xff] | carryOut;
	return result;
    }

    /**
     * High-byte form; C enters at bit 8 and carryOut is the old bit 15.
     */
    private final int RL_HIBYTE(int value) {
	int carryOut = value >> 15;
	int result = ((value & 0x7f00) << 1)
		    | ((regAF & FLAG_C) << 8)
		    | (value & 0xff);
	regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[result >> 8] | carryOut;
	return result;
    }

    /**
     * Rotates the low byte right through C: the old C enters bit 7 and old bit 0 becomes C.
     */
    private final int RR_LOBYTE(int value) {
	int carryOut = value & 1;
	int result = (value & 0xff00)
		    | ((regAF & 1) << 7)
		    | ((value & 0xff) >> 1);
	regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[result & 0xff] | carryOut;
	return result;
    }

    /**
     * High-byte form; C enters at bit 15.
     */
    private final int RR_HIBYTE(int value) {
	int carryOut = (value >> 8) & 1;
	int result = ((regAF & 1) << 15)
		    | ((value & 0xfe00) >> 1)
		    | (value & 0xff);
	regAF = (regAF & 0xff00) | FLAGS_PV_3_5_Z_S[result >> 8] | carryOut;
	return result;
    }

    /**
     * C is taken from bit 7 before the shift, and bit 0 receives 0.
     */
    private final int SLA_LOBYTE(int value) {
	regAF = (regAF & 0xff00) | (value >> 7 & 1);
	int result = (value & 0xff00) | ((value & 0x7f) << 1);
	regAF |= FLAGS_PV_3_5_Z_S[result & 0xff];
	return result;
    }

    /**
     * High-byte SLA; value >> 15 is the outgoing bit.
     */
    private final int SLA_HIBYTE(int value) {
	regAF = (regAF & 0xff00) | (value >> 15);
	int result = ((value & 0x7f00) << 1) | (value & 0xff);
	regAF |= FLAGS_PV_3_5_Z_S[result >> 8];
	return result;
    }

    /**
     * Arithmetic right shift: bit 7 is kept and bit 0 goes to C, so 0x81 gives 0xc0 with C set.
     */
    private final int SRA_LOBYTE(int value) {
	regAF = (regAF & 0xff00) | (value & 1);
	int result = (value & 0xff00) | (value & 0x80) | ((value & 0xfe) >> 1);
	regAF |= FLAGS_PV_3_5_Z_S[result & 0xff];
	return result;
    }

    /**
     * High-byte SRA.
     */
    private final int SRA_HIBYTE(int value) {
	regAF = (regAF & 0xff00) | ((value >> 8) & 1);
	int result = (value & 0x8000) | ((value & 0xfe00) >> 1) | (value & 0xff);
	regAF |= FLAGS_PV_3_5_Z_S[result >> 8];
	return result;
    }

    /**
     * Shifts left, filling bit 0 with 1, so 0x00 gives 0x01 with C clear.
     */
    private final int SLL_LOBYTE(int value) {
	regAF = (regAF & 0xff00) | (value >> 7 & 1);
	int result = (value & 0xff00) | ((value & 0x7f) << 1) | 0x01;
	regAF |= FLAGS_PV_3_5_Z_S[result & 0xff];
	return result;
    }

    /**
     * High-byte SLL, filling bit 8.
     */
    private final int SLL_HIBYTE(int value) {
	regAF = (regAF & 0xff00) | (value >> 15);
	int result = ((value & 0x7f00) << 1) | 0x0100 | (value & 0xff);
	regAF |= FLAGS_PV_3_5_Z_S[result >> 8];
	return result;
    }

    /**
     * Logical right shift; bit 7 receives 0 and bit 0 goes to C.
     */
    private final int SRL_LOBYTE(int value) {
	regAF = (regAF & 0xff00) | (value & 1);
	int result = (value & 0xff00) | ((value & 0xfe) >> 1);
	regAF |= FLAGS_PV_3_5_Z_S[result & 0xff];
	return result;
    }

    /**
     * High-byte SRL.
     */
    private final int SRL_HIBYTE(int value) {
	regAF = (regAF & 0xff00) | ((value >> 8) & 1);
	int result = ((value & 0xfe00) >> 1) | (value & 0xff);
	regAF |= FLAGS_PV_3_5_Z_S[result >> 8];
	return result;
    }

    /**
     * Tests bit n of value. Z and PV are set when it is 0, S only when bit 7 is tested and set; H
     * is set, N cleared, C kept, and flags 3 and 5 are copied from value. BIT 7 of 0x80 sets S and
     * H only.
     */
    private final void BIT(int bit, int value) {
	int mask = value & (1 << bit);
	regAF = (regAF & 0xff01) | FLAG_H | (mask == 0 ? FLAG_PV_Z : mask & 0x80) | value & FLAG_3_5;
    }

    /**
     * Same flag rules, but flags 3 and 5 come from the high byte of WZ rather than from the tested
     * byte.
     */
    private final void BIT_HL(int bit) {
	int value = READ_BYTE(regHL) & (1 << bit);
	regAF = (regAF & 0xff01) | FLAG_H | (value == 0 ? FLAG_PV_Z : value & 0x80) | regWZ >> 8 & FLAG_3_5;
    }

    /**
     * Same flag rules, with flags 3 and 5 from the high byte of the indexed address.
     */
    private final void BIT_IX_IY(int bit, int value, int address) {
	int masked = value & (1 << bit);
	regAF = (regAF & 0xff01) | FLAG_H | (masked == 0 ? FLAG_PV_Z : masked & 0x80) | address >> 8 & FLAG_3_5;
    }

    /**
     * Increments only the low byte, wrapping within it, so 0x12ff becomes 0x1200 with Z and H; the
     * high byte and C are kept.
     */
    private final int INC_LOBYTE(int value) {
	int result = value & 0xff00 | (value + 1 & 0xff);
	regAF = regAF & 0xff01 | FLAGS_INC[result & 0xff];
	return result;
    }

    /**
     * Increments the high byte by adding 0x100 and masking, so 0xff12 becomes 0x0012 and the low
     * byte is untouched.
     */
    private final int INC_HIBYTE(int value) {
	int result = (value + 0x0100) & 0xffff;
	regAF = regAF & 0xff01 | FLAGS_INC[result >> 8];
	return result;
    }

    /**
     * 16-bit increment with wraparound; no flags.
     */
    private final static int INC_WORD(int value) {
	return (value + 1) & 0xffff;
    }

    /**
     * Decrements only the low byte, so 0x1200 becomes 0x12ff with S, 5, 3, H and N.
     */
    private final int DEC_LOBYTE(int value) {
	int result = value & 0xff00 | (value - 1 & 0xff);
	regAF = regAF & 0xff01 | FLAGS_DEC[result & 0xff];
	return result;
    }

    /**
     * High-byte decrement; 0x0012 becomes 0xff12.
     */
    private final int DEC_HIBYTE(int value) {
	int result = (value - 0x0100) & 0xffff;
	regAF = regAF & 0xff01 | FLAGS_DEC[result >> 8];
	return result;
    }

    /**
     * 16-bit decrement with wraparound; no flags.
     */
    private final static int DEC_WORD(int value) {
	return (value - 1) & 0xffff;
    }

    /**
     * Computes 0 - A. The local copy shadows the field, the field is cleared so A reads as 0, and
     * SUB_HIBYTE subtracts the saved A with full SUB flags. A = 0x01 gives 0xff with S, 5, 3, H, N
     * and C.
     */
    private final void NEG() {
	int regAF = this.regAF;
	this.regAF = 0;
	SUB_HIBYTE(regAF);
    }

    /**
     * Rotates nibbles right across A and (HL). The memory low nibble goes to A's low nibble, A's
     * low nibble to the memory high nibble, and the memory high nibble to its low nibble. A's high
     * nibble and C stay, and WZ = HL + 1. A = 0x12 with (HL) = 0x34 gives 0x23 in memory and A =
     * 0x14.
     */
    private final void RRD() {
	int value = READ_BYTE(regHL);
	regWZ = regHL + 1;
	WRITE_BYTE(regHL, (value >> 4) | (regAF >> 4 & 0xf0));
	regAF = (regAF & 0xf001) | ((value & 0x0f) << 8);
	regAF = regAF & 0xff01 | FLAGS_PV_3_5_Z_S[regAF >> 8];
    }

    /**
     * The opposite rotation: the memory low nibble moves up, A's low nibble fills the memory low
     * nibble, and the memory's old high nibble becomes A's low nibble. A = 0x12 with (HL) = 0x34
     * gives 0x42 in memory and A = 0x13.
     */
    private final void RLD() {
	int value = READ_BYTE(regHL);
	regWZ = regHL + 1;
	WRITE_BYTE(regHL, ((value << 4) & 0xf0) | ((regAF >> 8) & 0x0f));
	regAF = (regAF & 0xf001) | ((value & 0xf0) << 4);
	regAF = regAF & 0xff01 | FLAGS_PV_3_5_Z_S[regAF >> 8];
    }

    /**
     * Reads the target at regPC without advancing it and pushes regPC + 2, the address after the
     * operand, as the return address.
     */
    private final void CALL() {
	regWZ = READ_WORD(regPC);
	PUSH(regPC+2);
	regPC = regWZ;
    }

    /**
     * The parameter shadows the field: the target is stored in WZ, the current PC is pushed, and
     * PC jumps. handleInterrupts also uses it to enter IM 2 handlers at any address.
     */
    private final void RST(int regWZ) {
	this.regWZ = regWZ;
	PUSH(regPC);
	regPC = this.regWZ;
    }

    /**
     * Pops the return address into both WZ and PC.
     */
    private final void RET() {
	regWZ = POP();
	regPC = regWZ;
    }

    /**
     * Like RET, but also copies interruptFlipFlop2 back into interruptFlipFlop1.
     */
    private final void RETN() {
	regWZ = POP();
	regPC = regWZ;
	interruptFlipFlop1 = interruptFlipFlop2;
    }

    /**
     * Writes the high byte first at SP - 1, then the low byte at SP - 2, leaving SP two lower.
     */
    private final void PUSH(int value) {
	WRITE_BYTE(DEC_SP(), value >> 8);
	WRITE_BYTE(DEC_SP(), value & 0xff);
    }

    /**
     * Java evaluates the left operand first, so the low byte is read at SP before the high byte at
     * SP + 1; SP ends two higher.
     */
    private final int POP() {
	return READ_BYTE(INC_SP()) | (READ_BYTE(INC_SP()) << 8);
    }

    /**
     * Pre-decrement with wraparound, returning the new SP.
     */
    protected final int DEC_SP() {
	return regSP = (regSP - 1) & 0xffff;
    }

    /**
     * Post-increment: returns the old SP and advances the field with wraparound.
     */
    protected final int INC_SP() {
	int regSP = this.regSP;
	this.regSP = (this.regSP + 1) & 0xffff;
	return regSP;
    }


    @Override
    protected int incPC() {
	int regPC = this.regPC;
	this.regPC = (this.regPC + 1) & 0xffff;
	return regPC;
    }

    /**
     * Returns a live view: each getter reads the CPU field at call time, so values keep changing
     * as instructions run. clone() gives a fixed snapshot.
     */
    public State getState(){
	return new State() {
	    @Override
	    public State clone() {
		// Copies every current value into an immutable StateClone.
		return new StateClone(this);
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
	    public int getRegAFex() {
		return regAFex;
	    }

	    @Override
	    public int getRegBCex() {
		return regBCex;
	    }

	    @Override
	    public int getRegDEex() {
		return regDEex;
	    }

	    @Override
	    public int getRegHLex() {
		return regHLex;
	    }

	    @Override
	    public int getRegR() {
		// The raw counter, not folded with regRbit7 as getRegisterValue folds it.
		return regR;
	    }

	    @Override
	    public int getRegRbit7() {
		return regRbit7;
	    }

	    @Override
	    public int getRegI() {
		return regI;
	    }

	    @Override
	    public int getRegIX() {
		return regIX;
	    }

	    @Override
	    public int getRegIY() {
		return regIY;
	    }

	    @Override
	    public int getRegWZ() {
		return regWZ;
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
	    public boolean isPinINT() {
		return pinINT;
	    }

	    @Override
	    public boolean isPinNMI() {
		return pinNMI;
	    }

	    @Override
	    public boolean isNmiPending() {
		return nmiPending;
	    }

	    @Override
	    public boolean isInterruptFlipFlop1() {
		return interruptFlipFlop1;
	    }

	    @Override
	    public boolean isInterruptFlipFlop2() {
		return interruptFlipFlop2;
	    }

	    @Override
	    public int getInterruptMode() {
		return interruptMode;
	    }

	    @Override
	    public int getCycleCount() {
		// Exposes the inherited cycleCount, so a restore brings back the cycle budget too.
		return cycleCount;
	    }

	    @Override
	    public boolean isHalted() {
		return halted;
	    }
	};
    }


    /**
     * Overwrites every field the State interface exposes, including cycleCount and the raw R
     * counter along with its separate bit 7. Each assignment is independent, so their order does
     * not matter.
     */
    public void setState(State state){
	regAF = state.getRegAF();
	regBC = state.getRegBC();
	regDE = state.getRegDE();
	regHL = state.getRegHL();
	regAFex = state.getRegAFex();
	regBCex = state.getRegBCex();
	regDEex = state.getRegDEex();
	regHLex = state.getRegHLex();
	regR = state.getRegR();
	regRbit7 = state.getRegRbit7();
	regI = state.getRegI();
	regIX = state.getRegIX();
	regIY = state.getRegIY();
	regWZ = state.getRegWZ();
	regPC = state.getRegPC();
	regSP = state.getRegSP();
	afterEI = state.isAfterEI();
	pinINT = state.isPinINT();
	pinNMI = state.isPinNMI();
	nmiPending = state.isNmiPending();
	interruptFlipFlop1 = state.isInterruptFlipFlop1();
	interruptFlipFlop2 = state.isInterruptFlipFlop2();
	interruptMode = state.getInterruptMode();
	cycleCount = state.getCycleCount();
	halted = state.isHalted();
    }


    /**
     * Read-only view of the complete CPU state, one getter per saved field, with clone() to obtain
     * a snapshot.
     */
    public interface State {
	State clone();
	int getRegAF();
	int getRegBC();
	int getRegDE();
	int getRegHL();
	int getRegAFex();
	int getRegBCex();
	int getRegDEex();
	int getRegHLex();
	int getRegR();
	int getRegRbit7();
	int getRegI();
	int getRegIX();
	int getRegIY();
	int getRegWZ();
	int getRegPC();
	int getRegSP();
	boolean isAfterEI();
	boolean isPinINT();
	boolean isPinNMI();
	boolean isNmiPending();
	boolean isInterruptFlipFlop1();
	boolean isInterruptFlipFlop2();
	int getInterruptMode();
	int getCycleCount();
	boolean isHalted();
    }


    /**
     * Immutable snapshot filled from any State, created through clone() on a live view or on
     * another snapshot.
     */
    private static class StateClone implements State {

	private final int regAF;
	private final int regBC;
	private final int regDE;
	private final int regHL;
	private final int regAFex;
	private final int regBCex;
	private final int regDEex;
	private final int regHLex;
	private final int regR;
	private final int regRbit7;
	private final int regI;
	private final int regIX;
	private final int regIY;
	private final int regWZ;
	private final int regPC;
	private final int regSP;
	private final boolean afterEI;
	private final boolean pinINT;
	private final boolean pinNMI;
	private final boolean nmiPending;
	private final boolean interruptFlipFlop1;
	private final boolean interruptFlipFlop2;
	private final int interruptMode;
	private final int cycleCount;
	private final boolean halted;


	/**
	 * Reads every getter once, freezing the values at this moment.
	 */
	public StateClone(State state) {
	    this.regAF = state.getRegAF();
	    this.regBC = state.getRegBC();
	    this.regDE = state.getRegDE();
	    this.regHL = state.getRegHL();
	    this.regAFex = state.getRegAFex();
	    this.regBCex = state.getRegBCex();
	    this.regDEex = state.getRegDEex();
	    this.regHLex = state.getRegHLex();
	    this.regR = state.getRegR();
	    this.regRbit7 = state.getRegRbit7();
	    this.regI = state.getRegI();
	    this.regIX = state.getRegIX();
	    this.regIY = state.getRegIY();
	    this.regWZ = state.getRegWZ();
	    this.regPC = state.getRegPC();
	    this.regSP = state.getRegSP();
	    this.afterEI = state.isAfterEI();
	    this.pinINT = state.isPinINT();
	    this.pinNMI = state.isPinNMI();
	    this.nmiPending = state.isNmiPending();
	    this.interruptFlipFlop1 = state.isInterruptFlipFlop1();
	    this.interruptFlipFlop2 = state.isInterruptFlipFlop2();
	    this.interruptMode = state.getInterruptMode();
	    this.cycleCount = state.getCycleCount();
	    this.halted = state.isHalted();
	}

	@Override
	public State clone() {
	    // Returns a new snapshot with equal values.
	    return new StateClone(this);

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
	public int getRegAFex() {
	    return regAFex;
	}

	@Override
	public int getRegBCex() {
	    return regBCex;
	}

	@Override
	public int getRegDEex() {
	    return regDEex;
	}

	@Override
	public int getRegHLex() {
	    return regHLex;
	}

	@Override
	public int getRegR() {
	    return regR;
	}

	@Override
	public int getRegRbit7() {
	    return regRbit7;
	}

	@Override
	public int getRegI() {
	    return regI;
	}

	@Override
	public int getRegIX() {
	    return regIX;
	}

	@Override
	public int getRegIY() {
	    return regIY;
	}

	@Override
	public int getRegWZ() {
	    return regWZ;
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
	public boolean isPinINT() {
	    return pinINT;
	}

	@Override
	public boolean isPinNMI() {
	    return pinNMI;
	}

	@Override
	public boolean isNmiPending() {
	    return nmiPending;
	}

	@Override
	public boolean isInterruptFlipFlop1() {
	    return interruptFlipFlop1;
	}

	@Override
	public boolean isInterruptFlipFlop2() {
	    return interruptFlipFlop2;
	}

	@Override
	public int getInterruptMode() {
	    return interruptMode;
	}

	@Override
	public int getCycleCount() {
	    return cycleCount;
	}

	@Override
	public boolean isHalted() {
	    return halted;
	}
    }
}
