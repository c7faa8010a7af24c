package components.cpu;

/**
 * Provide information about Sharp LR35902 instructions.
 */
public class LR35902Info extends Z80Info
{
  /**
   * Lazily created singleton without synchronization; concurrent first calls may build two
   * instances.
   */
  private static LR35902Info instance;
  
  public static LR35902Info getSharedInstance()
  {
    if (instance == null)
      instance = new LR35902Info();
    return instance;
  }
  
  private LR35902Info()
  {
  }

  @Override
  public int getMinCycles(int opcode, int subOpcode)
  {
    // Prefixed opcodes use the Z80 timing, rounded up to a multiple of 4. For example, 15 becomes
    // 16.
    if (subOpcode != 0)
    {
      return alignToMachineCycle(super.getMinCycles(opcode, subOpcode));
    }
    
    switch (opcode)
    {
    case 0x10: // STOP
      return 4;
    case 0x08: // LD (nn),SP
      return 20;
    case 0xE0: // LDH (n),A
    case 0xF0: // LDH A,(n)
      return 12;
    case 0xE2: // LDH (c),A
    case 0xF2: // LDH A,(c)
      return 8;
    case 0xC3: // JMP nn
    case 0xC7: // RST 0x00
    case 0xCF: // RST 0x08
    case 0xD7: // RST 0x10
    case 0xDF: // RST 0x18
    case 0xE7: // RST 0x20
    case 0xEF: // RST 0x28
    case 0xF7: // RST 0x30
    case 0xFF: // RST 0x38
      return 16;
    case 0xCD: // CALL nn
      return 24;
    case 0xD9: // RETI
      return 16;
    case 0xC9: // RET
      return 16;
    case 0xF8: // LD HL,SP+s
      return 12;
    case 0xC5: // PUSH BC
    case 0xD5: // PUSH DE
    case 0xE5: // PUSH HL
    case 0xF5: // PUSH AF
      return 16;
    case 0x22: // LDI/LDD
    case 0x32:
    case 0x2A:
    case 0x3A:
      return 8;
    case 0xE8: // ADD SP,s
    case 0xEA: // LD (nn),A
    case 0xFA: // LD A,(nn)
      return 16;
    default:
      // Mask 0xCF matches 0x09, 0x19, 0x29 and 0x39, the four ADD HL,rr encodings.
      if ((opcode & 0xCF) == 0x09) // ADD HL,rr
        return 8;
      else
        return alignToMachineCycle(super.getMinCycles(opcode, subOpcode));
    }
  }

  @Override
  public int getMaxCycles(int opcode, int subOpcode)
  {
    // Fixed-length instructions report max equal to min. Conditional branches add a fixed amount
    // to the Z80 maximum.
    if (subOpcode == 0)
    {
      switch (opcode)
      {
      case 0x08: // LD (nn),SP
      case 0x10: // STOP
      case 0xE0: // LDH (n),A
      case 0xF0: // LDH A,(n)
      case 0xE2: // LDH (c),A
      case 0xF2: // LDH A,(c)
      case 0xD9: // RETI
      case 0xF8: // LD HL,SP+s
      case 0x22: // LDI/LDD
      case 0x32:
      case 0x2A:
      case 0x3A:
      case 0xE8: // ADD SP,s
      case 0xEA: // LD (nn),A
      case 0xFA: // LD A,(nn)
        return getMinCycles(opcode, subOpcode);
      case 0xC2: // JMP NZ,nn
      case 0xCA: // JMP Z,nn
      case 0xD2: // JMP NC,nn
      case 0xDA: // JMP C,nn
        return super.getMaxCycles(opcode, subOpcode) + 4;
      case 0xC4: // CALL NZ,nn
      case 0xCC: // CALL Z,nn
      case 0xD4: // CALL NC,nn
      case 0xDC: // CALL C,nn
        return super.getMaxCycles(opcode, subOpcode) + 5;
      case 0xC0: // RET NZ
      case 0xC8: // RET Z
      case 0xD0: // RET NC
      case 0xD8: // RET C
        return super.getMaxCycles(opcode, subOpcode) + 6;
      case 0x20: // JR NZ,s
      case 0x28: // JR Z,s
      case 0x30: // JR NC,s
      case 0x38: // JR C,s
        // Conditional JR is one cycle shorter than the Z80 maximum.
        return super.getMaxCycles(opcode, subOpcode) - 1;
      }
    }
    return alignToMachineCycle(super.getMaxCycles(opcode, subOpcode));
  }

  private static int alignToMachineCycle(int cycles)
  {
    // All instructions are aligned to machine cycle
    if (cycles % 4 != 0)
      cycles += 4 - (cycles % 4);
    return cycles;
  }

  /**
   * This static method hides Z80Info.getInstance (if one exists), so calls through the subclass
   * get the LR35902 singleton.
   */
  public static Z80Info getInstance()
  {
    return getSharedInstance();
  }
}
