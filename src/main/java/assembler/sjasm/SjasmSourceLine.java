/*
 * Wraps one parsed listing row as a source line, with constructors for assembled instructions,
 * sized data rows and plain text rows.
 */
package assembler.sjasm;

import assembler.AbstractZ80SourceLine;
import assembler.Z80Instruction;

import java.io.File;

public class SjasmSourceLine extends AbstractZ80SourceLine {

  private SjasmSourceLine(final int address, final int size, final int lineNumber, final File file, final CharSequence line, final Z80Instruction instruction, final int[] bytePrefix) {
    super(address, size, lineNumber, file, line, instruction, bytePrefix);
  }

  public SjasmSourceLine(final int address, final int lineNumber, final File file, final CharSequence line, final Z80Instruction instruction, final int[] bytePrefix) {
    // Listed bytes take precedence. Without them the prefix comes from
    // getBytePrefixForInstruction, and the size always comes from the instruction.
    this(address, instruction.getSize(), lineNumber, file, line, instruction, bytePrefix != null && bytePrefix.length > 0 ? bytePrefix : getBytePrefixForInstruction(instruction));
  }

  public SjasmSourceLine(final int address, final int size, final int lineNumber, final File file, final CharSequence line, final int[] bytePrefix) {
    this(address, size, lineNumber, file, line, null, bytePrefix);
  }

  public SjasmSourceLine(final CharSequence line, final File file) {
    // Text rows get address -1, size 0, line number -1 and no bytes.
    this(-1, 0, -1, file, line, null);
  }

  public SjasmSourceLine(final CharSequence line) {
    this(line, null);
  }
}
