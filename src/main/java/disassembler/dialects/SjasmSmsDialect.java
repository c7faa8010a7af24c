/*
 * Sjasm variant that changes only the page layout and the SRAM banking: two 0x4000-byte SRAM banks
 * at 0x8000, and, when paged, a first 32 KB split into pages of 0x7FF0 and 0x10 bytes.
 */
package disassembler.dialects;

import disassembler.Z80Disassembler.SourceLine;

import java.util.List;

public class SjasmSmsDialect extends SjasmMsxDialect {

  /**
   * Separate from the parent's field, so this class's getInstance returns its own object.
   */
  private static AssemblerDialect instance;

  private SjasmSmsDialect() {}

  public static AssemblerDialect getInstance() {
    if (instance == null)
      instance = new SjasmSmsDialect();
    return instance;
  }



  /* protected methods */

  protected void writePageLayout(List<SourceLine> dialogue, int[] romImage, boolean isPaged) {
    if (isPaged) {
      dialogue.add(new SourceLine("	defpage 0, 0, 0x7ff0"));
      dialogue.add(new SourceLine("	defpage 1, 0x7ff0, 0x10"));
      dialogue.add(new SourceLine("	defpage 2, 0x8000, 0x4000"));
      // Pages 0 and 1 cover the first 0x8000 bytes, so the extra pages start at 3. A 0x20000-byte
      // image gives maxPage 7 and 'defpage 3..7'.
      int maxPage = (romImage.length - 1) / 0x4000 + 1 - 1;
      if (maxPage >= 3)
        dialogue.add(new SourceLine("	defpage 3.." + maxPage));
    } else {
      dialogue.add(new SourceLine("	defpage 0, 0, 0x4000"));
      int maxPage = (romImage.length - 1) / 0x4000 + 1 - 1;
      if (maxPage >= 1)
        dialogue.add(new SourceLine("	defpage 1.." + maxPage));
    }
  }

  protected int getNumSRAMbanks() {
    return 2;
  }


  protected int getSRAMsize() {
    return 0x4000;
  }


  protected int getSRAMstart() {
    return 0x8000;
  }



}
