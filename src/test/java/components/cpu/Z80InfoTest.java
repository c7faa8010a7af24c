/*
 * Runs a short program on a Z80 over flat 64 KB memory and a port map whose reads return 0xFF.
 * Each execute(1) call runs one instruction, and the test compares the cycles each one charges.
 */
package components.cpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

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
    // The expected cycles are: LD B,2 = 7, DJNZ taken with B 2 to 1 = 13, DJNZ falling through
    // with B 1 to 0 = 8, LD BC,2 = 10, LDIR repeating with BC 2 to 1 = 21, LDIR finishing with BC
    // 1 to 0 = 16, RLC (HL) = 15, and LD IX,nn = 14.
    assertArrayEquals(new int[] { 7, 13, 8, 10, 21, 16, 15, 14 }, cycles);
  }
}
