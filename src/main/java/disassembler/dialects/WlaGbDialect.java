/*
 * Extends WlaSmsDialect with a memory map of two 0x4000-byte slots at 0x0000 and 0x4000 (slot 1 is
 * the default), a ROM bank map sized from the image, and four 0x2000-byte SRAM banks based at
 * 0xA000.
 */
package disassembler.dialects;

import disassembler.Z80Disassembler.SourceLine;

import java.util.List;

public class WlaGbDialect extends WlaSmsDialect {

  private static AssemblerDialect instance;


  private WlaGbDialect() {
    super(1);
  }

  
  public static AssemblerDialect getInstance() {
    if (instance == null)
      instance = new WlaGbDialect();
    return instance;
  }



  /* protected methods */

  protected void writeMemoryMap(List<SourceLine> dialogue, int[] romImage, boolean isPaged) {
    dialogue.add(new SourceLine(".MEMORYMAP"));
    dialogue.add(new SourceLine("SLOTSIZE $4000"));
    dialogue.add(new SourceLine("SLOT 0 $0000"));
    dialogue.add(new SourceLine("SLOT 1 $4000"));
    dialogue.add(new SourceLine("DEFAULTSLOT 1"));
    dialogue.add(new SourceLine(".ENDME"));
    dialogue.add(new SourceLine(".ROMBANKMAP"));
    // The bank count rounds the image length up to whole 0x4000 banks: 0x8000 bytes give 0x7FFF /
    // 0x4000 + 1 = 2, and 0x8001 bytes give 3. BANKS repeats the same count.
    dialogue.add(new SourceLine("BANKSTOTAL " + ((romImage.length - 1) / 0x4000 + 1)));
    dialogue.add(new SourceLine("BANKSIZE $4000"));
    dialogue.add(new SourceLine("BANKS " + ((romImage.length - 1) / 0x4000 + 1)));
    dialogue.add(new SourceLine(".ENDRO"));
  }

  protected int getNumSRAMbanks() {
    return 4;
  }

  protected int getSRAMsize() {
    return 0x2000;
  }


  protected int getSRAMstart() {
    return 0xA000;
  }



  public String toString() {
    return "WLA DX";
  }

}
