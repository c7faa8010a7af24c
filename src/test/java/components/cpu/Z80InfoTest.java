package components.cpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Z80InfoTest
{
  @Test
  void z80ChargesDocumentedCyclesPerInstruction()
  {
    // LD B,2; DJNZ $ (taken, then not); LD BC,2; LDIR (repeating, then not); RLC (HL); LD IX,nn
    final int[] mem = new int[0x10000];
    final int[] program = { 0x06, 0x02, 0x10, 0xFE, 0x01, 0x02, 0x00, 0xED, 0xB0, 0xCB, 0x06, 0xDD, 0x21, 0x00, 0x00 };
    System.arraycopy(program, 0, mem, 0, program.length);
    final Z80 cpu = new Z80(new MemoryMap() {
      public int getMemoryLength() { return mem.length; }
      public int readByte(int address, int cycles) { return mem[address]; }
      public void writeByte(int address, int value, int cycles) { mem[address] = value; }
    }, new PortMap() {
      public void writePort(int port, int value, int cycles) { }
      public int readPort(int port, int cycles) { return 0xFF; }
    });
    cpu.reset();
    final int[] cycles = new int[8];
    for (int i = 0; i < cycles.length; i++)
      cycles[i] = cpu.execute(1);
    assertArrayEquals(new int[] { 7, 13, 8, 10, 21, 16, 15, 14 }, cycles);
  }
  
  @Test
  void minAndMaxCyclesOfEachPrefixGroup()
  {
    final Z80Info info = Z80Info.getInstance();
    // { opcode, prefix, min, max }
    final int[][] expected = {
      { 0x20, 0, 7, 12 },        // JR NZ,e
      { 0xC4, 0, 10, 17 },       // CALL NZ,nn
      { 0xC8, 0, 5, 11 },        // RET Z
      { 0xC2, 0, 10, 10 },       // JP NZ,nn
      { 0x36, 0, 10, 10 },       // LD (HL),n
      { 0x46, 0xCB, 12, 12 },    // BIT 0,(HL)
      { 0xB1, 0xED, 16, 21 },    // CPIR
      { 0x5F, 0xED, 9, 9 },      // LD A,R
      { 0x67, 0xED, 18, 18 },    // RRD
      { 0x86, 0xDD, 19, 19 },    // ADD A,(IX+d)
      { 0x36, 0xFD, 19, 19 },    // LD (IY+d),n
      { 0xE3, 0xFD, 23, 23 },    // EX (SP),IY
      { 0x10, 0xDD, 12, 17 },    // DJNZ after an ignored prefix
      { 0x4E, 0xDDCB, 20, 20 },  // BIT 1,(IX+d)
      { 0xC6, 0xFDCB, 23, 23 },  // SET 0,(IY+d)
    };
    for (final int[] e : expected)
    {
      assertEquals(e[2], info.getMinCycles(e[0], e[1]), Integer.toHexString(e[1]) + " " + Integer.toHexString(e[0]));
      assertEquals(e[3], info.getMaxCycles(e[0], e[1]), Integer.toHexString(e[1]) + " " + Integer.toHexString(e[0]));
    }
  }
  
  @Test
  void gameBoyTimingsBuildOnZ80Info()
  {
    final Z80Info info = LR35902Info.getInstance();
    assertEquals(12, info.getMinCycles(0xC4, 0)); // CALL NZ,nn
    assertEquals(24, info.getMaxCycles(0xC4, 0));
    assertEquals(8, info.getMinCycles(0x20, 0));  // JR NZ,e
    assertEquals(12, info.getMaxCycles(0x20, 0));
    assertEquals(16, info.getMaxCycles(0xCA, 0)); // JP Z,nn
    assertEquals(16, info.getMinCycles(0x36, 0xCB)); // SWAP (HL)
  }
}
