package components.cpu;

/**
 * Provide information about Z80 instructions: the documented T-states of each opcode, counted
 * with its prefix bytes. The prefix is 0, 0xCB, 0xED, 0xDD, 0xFD, 0xDDCB or 0xFDCB; the opcode is
 * the byte after the prefix (after the displacement for DDCB/FDCB). Opcode 0xCB, 0xED, 0xDD or
 * 0xFD without a prefix gives the cost of that prefix byte alone.
 */
public class Z80Info implements CpuInfo
{
  /**
   * Created on first use without locking; the class has no instance fields, so a second instance
   * would act the same.
   */
  private static Z80Info instance;
  
  /**
   * Unprefixed opcodes; conditional branches not taken.
   */
  private static final int[] CYCLES = {
    4,10, 7, 6, 4, 4, 7, 4, 4,11, 7, 6, 4, 4, 7, 4, // 0x00
    8,10, 7, 6, 4, 4, 7, 4,12,11, 7, 6, 4, 4, 7, 4, // 0x10
    7,10,16, 6, 4, 4, 7, 4, 7,11,16, 6, 4, 4, 7, 4, // 0x20
    7,10,13, 6,11,11,10, 4, 7,11,13, 6, 4, 4, 7, 4, // 0x30
    4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4, // 0x40
    4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4, // 0x50
    4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4, // 0x60
    7, 7, 7, 7, 7, 7, 4, 7, 4, 4, 4, 4, 4, 4, 7, 4, // 0x70
    4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4, // 0x80
    4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4, // 0x90
    4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4, // 0xA0
    4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4, // 0xB0
    5,10,10,10,10,11, 7,11, 5,10,10, 4,10,17, 7,11, // 0xC0
    5,10,10,11,10,11, 7,11, 5, 4,10,11,10, 4, 7,11, // 0xD0
    5,10,10,19,10,11, 7,11, 5, 4,10, 4,10, 4, 7,11, // 0xE0
    5,10,10, 4,10,11, 7,11, 5, 6,10, 4,10, 4, 7,11, // 0xF0
  };
  
  /**
   * ED 40 to ED 7F by the low three bits: IN r,(C), OUT (C),r, SBC/ADC HL,rr, LD (nn),rr / LD rr,(nn),
   * NEG, RETN/RETI, IM, LD I/R,A / LD A,I/R.
   */
  private static final int[] CYCLES_ED_40 = { 12, 12, 15, 20, 8, 14, 8, 9 };
  
  public static Z80Info getInstance()
  {
    if (instance == null)
      instance = new Z80Info();
    return instance;
  }
  
  protected Z80Info()
  {
  }
  
  @Override
  public int getMinCycles(int opcode, int prefix)
  {
    switch (prefix)
    {
    case 0:
      // opcode must be 0-255, or the lookup throws.
      return CYCLES[opcode];
    case 0xCB:
      // Register forms cost 8; (HL) forms cost more, e.g. CB 46 (BIT 0,(HL)) is 12 and CB 06 (RLC
      // (HL)) is 15.
      if ((opcode & 7) != 6)
        return 8;
      // BIT b,(HL) only reads
      return (opcode & 0xC0) == 0x40 ? 12 : 15;
    case 0xED:
      if (opcode >= 0x40 && opcode < 0x80)
      {
        if (opcode == 0x67 || opcode == 0x6F) // RRD, RLD
          return 18;
        // These two take the undefined cost of 8, not their column's LD I/R or LD R,A entry.
        if (opcode == 0x77 || opcode == 0x7F)
          return 8;
        // Indexed by the low three bits, e.g. ED 42 (SBC HL,BC) gives entry 2, 15 T-states.
        return CYCLES_ED_40[opcode & 7];
      }
      // LDI, CPI, INI, OUTI, LDD, ... and their repeating forms
      if ((opcode & 0xE4) == 0xA0)
        return 16;
      // Undefined: acts as two NOPs
      return 8;
    case 0xDD:
    case 0xFD:
      // The prefix byte, plus fetching d and adding it for (IX+d) in place of (HL); LD (IX+d),n
      // fetches d while reading n.
      if (opcode == 0x36)
        return CYCLES[opcode] + 9;
      // INC/DEC (IX+d) and loads and ALU operations on (IX+d) pay 12 more, e.g. LD A,(IX+d) is 7 +
      // 12 = 19 and INC (IX+d) is 11 + 12 = 23.
      if (opcode == 0x34 || opcode == 0x35
          || (opcode >= 0x40 && opcode < 0xC0 && opcode != 0x76
              && ((opcode & 7) == 6 || (opcode & 0xF8) == 0x70)))
        return CYCLES[opcode] + 12;
      // Other DD/FD opcodes pay 4 for the prefix, e.g. LD IX,nn is 10 + 4 = 14.
      return CYCLES[opcode] + 4;
    case 0xDDCB:
    case 0xFDCB:
      // The byte after the displacement picks BIT (20) or a read-modify-write (23).
      return (opcode & 0xC0) == 0x40 ? 20 : 23;
    default:
      throw new IllegalArgumentException("Invalid prefix " + Integer.toHexString(prefix));
    }
  }
  
  @Override
  public int getMaxCycles(int opcode, int prefix)
  {
    // The table holds the untaken cost, so only branches and repeats can cost more.
    int cycles = getMinCycles(opcode, prefix);
    if (prefix == 0xED)
    {
      // The mask keeps B0-B3 and B8-BB; a repeat that is not the last one costs 21 instead of 16.
      if ((opcode & 0xF4) == 0xB0) // LDIR, CPIR, INIR, OTIR, LDDR, CPDR, INDR, OTDR repeating
        cycles += 5;
    }
    else if (prefix == 0 || prefix == 0xDD || prefix == 0xFD)
    {
      // The mask picks 0x20, 0x28, 0x30 and 0x38; e.g. JR NZ is 7 untaken and 12 taken, DJNZ 8 and
      // 13.
      if (opcode == 0x10 || (opcode & 0xE7) == 0x20) // DJNZ, JR cc taken
        cycles += 5;
      else if ((opcode & 0xC7) == 0xC0) // RET cc taken
        cycles += 6;
      else if ((opcode & 0xC7) == 0xC4) // CALL cc taken
        cycles += 7;
    }
    return cycles;
  }
}
