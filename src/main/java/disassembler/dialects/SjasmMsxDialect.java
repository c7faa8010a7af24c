/*
 * Emits the Sjasm-syntax parts of a Z80 disassembly listing, which is kept as a list of SourceLine
 * objects called the dialogue. These parts are the defpage header, 'code page' lines at bank
 * starts, 'map' blocks laying out used RAM and banked SRAM offsets, and 'equ' lines for I/O ports.
 * RAM and port sections are inserted once, then rebuilt by removing the earlier block and writing
 * a fresh one at the index the removal returns. Removal finds block boundaries by comparing with
 * the shared SourceLine.EMPTY_LINE and PORTS_HEAD_COMMENT objects by reference, so the writers
 * must emit those same objects. Subclasses change the page layout and the SRAM bank count, size
 * and base through the protected methods.
 */
package disassembler.dialects;

import assembler.HexStrings;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class SjasmMsxDialect implements AssemblerDialect {

  /**
   * Lazily created object returned by every getInstance call; subclasses keep their own static
   * field.
   */
  private static AssemblerDialect instance;

  /**
   * Protected so subclasses can call it; other code obtains the object through getInstance.
   */
  protected SjasmMsxDialect() {}

  public static AssemblerDialect getInstance() {
    if (instance == null)
      instance = new SjasmMsxDialect();
    return instance;
  }

  
  /* interface AssemblerDialect */
  
  @Override
  public void writeHeader(
      List<SourceLine> dialogue, int[] romImage, boolean isPaged) {
    // The MSX page layout does not read isPaged; the SjasmSmsDialect layout does.
    writePageLayout(dialogue, romImage, isPaged);
  }
  
  
  @Override
  public void writeRAMdefinitions(
      List<SourceLine> dialogue,
      Map<List<Symbol>> symbols,
      SectionProvider sectionProvider,
      HashMap<IntHashSet> ramRegions,
      HashMap<IntHashSet> sramRegions,
      HashIntMap ramSpans,
      HashIntMap sramSpans,
      String ramLabelPattern,
      String sramLabelPattern) {
    writeMapSections(
        dialogue, symbols, ramRegions, sramRegions, ramSpans, sramSpans, ramLabelPattern, sramLabelPattern);
  }


  @Override
  public void updateRAMdefinitions(
      List<SourceLine> dialogue,
      Map<List<Symbol>> symbols,
      SectionProvider sectionProvider,
      HashMap<IntHashSet> ramRegions,
      HashMap<IntHashSet> sramRegions,
      HashIntMap ramSpans,
      HashIntMap sramSpans,
      String ramLabelPattern,
      String sramLabelPattern) {
    // Replaces the map blocks written earlier instead of appending, so a later pass keeps them at
    // the same position.
    rewriteMapSections(
        dialogue, symbols, ramRegions, sramRegions, ramSpans, sramSpans, ramLabelPattern, sramLabelPattern);
  }


  @Override
  public void writePortDefinitions(
      List<SourceLine> dialogue,
      Map<String> predefinedPortSymbols,
      HashMap<IntHashSet> portUsage,
      String labelPattern) {
    writePortEqus(dialogue, predefinedPortSymbols, portUsage, labelPattern);
  }


  @Override
  public void updatePortDefinitions(
      List<SourceLine> dialogue,
      Map<String> predefinedPortSymbols,
      HashMap<IntHashSet> portUsage,
      String labelPattern) {
    // Rebuilds the port block in place, at the index where the old one was removed.
    rewritePortEqus(dialogue, predefinedPortSymbols, portUsage, labelPattern);
  }
  
  
  @Override
  public void writeStartOfBank(
      List<SourceLine> dialogue, int pageNr, int slot) {
    // The dialogue must hold at least one line. The reference check against the shared blank line
    // keeps a bank from being preceded by two blank lines.
    if (dialogue.get(dialogue.size() - 1) != SourceLine.EMPTY_LINE)
      dialogue.add(SourceLine.EMPTY_LINE);
    dialogue.add(new SourceLine("\tcode page " + pageNr));
    dialogue.add(SourceLine.EMPTY_LINE);
  }

  @Override
  public void writeSection(List<SourceLine> dialogue, Section section) {
  }
  
  @Override
  public char getChildLabelChar() {
    return 0;
  }

  @Override
  public String getDataPrefix(int size) {
    // Sizes above 4 get ds and exactly 2 gets dw; every other size, including 3 and 4, gets db.
    // For example, size 8 yields a tab followed by ds.
    return size > 4 ? "\tds" : size == 2 ? "\tdw" : "\tdb";
  }

  @Override
  public String getHighByte(String labelName) {
    return "high " + labelName;
  }

  @Override
  public String getLowByte(String labelName) {
    return "low " + labelName;
  }
  
  @Override
  public String getCurrentAddressSymbol() {
    return null;
  }

  @Override
  public boolean requiresDataCommas() {
    return true;
  }

  @Override
  public boolean requiresSquareBrackets() {
    return false;
  }

  @Override
  public boolean requiresAbsoluteAddressesForRelativeBranches() {
    return false;
  }

  @Override
  public boolean supportsAnonymousLabels() {
    return false;
  }

  @Override
  public String getIncBinLine(String fileName) {
    // A null file name yields a placeholder incbin line with an ellipsis instead of a quoted name.
    return fileName != null ? "\tincbin \"" + fileName + "\"" : "\tincbin ...";
  }
  
  @Override
  public String toString() {
	  return "Sjasm";
  }


  /* protected methods */

  protected void writePageLayout(List<SourceLine> dialogue, int[] romImage, boolean isPaged) {
    dialogue.add(new SourceLine("; You might need to adjust this page layout to reassemble the disassembly to an equal ROM"));
    dialogue.add(new SourceLine("	defpage 0, 0x4000, 0x4000"));
    // Counts 16 KB pages and subtracts one to get the highest page index. A 0xC000-byte image
    // gives 0xBFFF / 0x4000 = 2, plus 1 minus 1 = 2, so 'defpage 1..2' follows. A 0x4000-byte
    // image gives 0, so only page 0 is defined.
    int maxPage = (romImage.length - 1) / 0x4000 + 1 - 1;
    if (maxPage >= 1) dialogue.add(new SourceLine("	defpage 1.." + maxPage));
  }

  /** Appends 'map' pseudo-ops to the end of the dialogue */
  private void writeMapSections(
      List<SourceLine> dialogue,
      Map<List<Symbol>> symbolMatrix,
      HashMap<IntHashSet> ramUsage,
      HashMap<IntHashSet> ramBankUsage,
      HashIntMap rangeLimits,
      HashIntMap bankRangeLimits,
      String ramLabelPattern, 
      String ramBankLabelPattern) {
    writeMapSections(
        dialogue, dialogue.size(), symbolMatrix, ramUsage, ramBankUsage, rangeLimits, bankRangeLimits, ramLabelPattern, ramBankLabelPattern);
  }


  /** Inserts 'map' pseudo-ops at the given position in the dialogue */
  private void writeMapSections(
      List<SourceLine> dialogue,
      int dialoguePosition, 
      Map<List<Symbol>> symbolMatrix, 
      HashMap<IntHashSet> ramUsage, 
      HashMap<IntHashSet> ramBankUsage,
      HashIntMap rangeLimits,
      HashIntMap bankRangeLimits,
      String ramLabelPattern, 
      String ramBankLabelPattern) {
    if (dialoguePosition < 0)
      return;
    List<SourceLine> mapSection = new ArrayList<SourceLine>(2 * (ramUsage.size() + ramBankUsage.size()));
    BitSet ramMatrix = ramUsage.keyBitSet();
    BitSet ramBankMatrix = ramBankUsage.keyBitSet();
    // ramUsage and rangeLimits are keyed by offset from 0xC000, while the symbol keys hold the
    // full address. That is why the loop tests symbols at 0xC000 | address.
    BitSet symbolRamMatrix = Symbols.getRamSymbolKeys(symbolMatrix);
    Symbol symbol;
    int offset;
    boolean newMapBlock = true;
    // The loop walks the 64 KB offset range, but the body jumps address forward over each entry's
    // size and over gaps, so it visits only used offsets one at a time.
    for (int address = 0; address < 0x10000; address++) {
      // An offset gets an entry when it has a RAM symbol or a usage record. A symbol, when found,
      // supplies the label and the trailing comment.
      if ( (symbol = (symbolRamMatrix.get(0xC000 | address) ? Symbols.findRAMSymbol(0xC000 | address, symbolMatrix) : null)) != null
          || ramMatrix.get(address)) {
        // Each run of adjacent entries opens with a blank line and a 'map' at its absolute
        // address. The gap branch sets newMapBlock again, so the next entry opens a new block.
        if (newMapBlock) {
          newMapBlock = false;
          mapSection.add(SourceLine.EMPTY_LINE);
          mapSection.add(new SourceLine("\tmap 0x" + Integer.toHexString(0xC000 | address)));
        }
        
        // This is the distance to the next offset that is used or has a symbol. nextSetBit returns
        // -1 when nothing follows, and masking with 0x7FFFFFFF turns that into a huge positive
        // value that loses the min. For the symbol bits the mask is applied after subtracting
        // 0xC000.
        offset = Math.min(ramMatrix.nextSetBit(address + 1) & 0x7FFFFFFF, symbolRamMatrix.nextSetBit(0xC000 + address + 1) - 0xC000 & 0x7FFFFFFF) - address;
        // probably an array definition
        if (offset > 1) {
          // A gap larger than one byte is kept as a span only if rangeLimits records one for this
          // offset, and then it is capped by that limit. With no record (Integer.MIN_VALUE) the
          // entry is one byte. Example: used offsets 0x10 and 0x14 with limit 2 give '#0x2', and
          // address jumps to 0x11.
          int limit = rangeLimits.get(address);
          offset = limit != Integer.MIN_VALUE ? Math.min(offset, limit) : 1;
        }
        String value = ": #0x" + Integer.toHexString(offset);
        if (symbol != null) {
          mapSection.add(
              new SourceLine(symbol.getLabel() + value
                  + (symbol.getComment() != null ? "\t" + symbol.getComment() : "")));
        }
        else {
          mapSection.add(
              new SourceLine(String.format(ramLabelPattern, 0xC000 | address) + value));
        }
        // Minus one because the for loop adds one more.
        address += offset - 1;
      } else {
        /*
         * we've skipped some unused addresses. Find the next address that
         * wasn't skipped, i.e. is either used or have a symbol defined for it.
         */
        newMapBlock = true;
        // Finds the next used or symbol-bearing offset. In the example above, from 0x12 this is
        // 0x14, so address becomes 0x13 and the scan resumes at 0x14 under a new map line. When
        // nothing follows, the masked value is huge and the loop ends.
        offset = Math.min(ramMatrix.nextSetBit(address) & 0x7FFFFFFF, symbolRamMatrix.nextSetBit(0xC000 + address) - 0xC000 & 0x7FFFFFFF);
        // offset equals address only when the symbol bit is set here, findRAMSymbol returned null
        // and no usage exists. In that case the message is printed and the scan moves to the next
        // offset.
        if (offset > address) {
          address = offset - 1;
        }   
        else {
          System.err.println("Missing symbol for symbol key at " + Integer.toHexString(address));
        }
      }
    }
    int bankSize = getSRAMsize();
    // The mask is only correct when getSRAMsize returns a power of two.
    int bankAddressMask = bankSize - 1;
    for(int bank = 0; bank < getNumSRAMbanks(); bank++) {
      newMapBlock = true;
      for (int address = 0; address < bankSize; address++) {
        // Banked SRAM keys are bank * bankSize plus the in-bank offset, while the 'map' line uses
        // getSRAMstart() + offset, so every bank starts from the same base. With two 0x4000 banks,
        // key 0x4010 is bank 1, offset 0x10, written as map 0x8010.
        int bankAddress = bank * bankSize | address & bankAddressMask;
        if (ramBankMatrix.get(bankAddress)) {
          if (newMapBlock) {
            newMapBlock = false;
            mapSection.add(SourceLine.EMPTY_LINE);
            mapSection.add(new SourceLine("\tmap 0x" + Integer.toHexString(getSRAMstart() + address)));
          }

          offset = (ramBankMatrix.nextSetBit(bankAddress + 1) & 0x7FFFFFFF) - bankAddress;
          // probably an array definition
          if (offset > 1) {
            int limit = bankRangeLimits.get(bankAddress);
            offset = limit != Integer.MIN_VALUE ? Math.min(offset, limit) : 1;
          }
          String bankOffset = ": #0x" + Integer.toHexString(offset);
          mapSection.add(
              new SourceLine(
                  String.format(ramBankLabelPattern, bankAddress) + bankOffset));
          address += offset - 1;
        } else {
          /*
           * we've skipped some unused addresses. Find the next address that
           * wasn't skipped, i.e. is used.
           */
          newMapBlock = true;
          // Jumps to just before the next used key, converted back to this bank's offsets. A key
          // in a later bank, or none (masked -1), gives an offset at or past bankSize and ends
          // this bank's loop.
          address = (ramBankMatrix.nextSetBit(bankAddress) & 0x7FFFFFFF) - bank * bankSize - 1;
        }
      }
    }
    // The closing blank line is added even when there are no entries, and removeMapSections relies
    // on finding that single line in that case.
    mapSection.add(SourceLine.EMPTY_LINE);

    dialogue.addAll(dialoguePosition, mapSection);
  }


  /**
   * Bank count, bank size and base address are read by the bank loop in writeMapSections;
   * subclasses override them.
   */
  protected int getNumSRAMbanks() {
    return 1;
  }


  protected int getSRAMsize() {
    return 0x4000;
  }


  protected int getSRAMstart() {
    return 0x8000;
  }


  /**
   * Removes the 'map' pseudo-ops from the dialogue
   * 
   * @return The line number where the map sections were removed from, or where they go if there
   *         were none
   */
  private static int removeMapSections(List<SourceLine> dialogue) {
    // Searches only after the start of the disassembly, and only lines that begin with "\tmap", so
    // that the header is skipped.
    int i = Z80Disassembler.findBeginningOfDisassembly(dialogue);
    while (i < dialogue.size()) {
      SourceLine sl = dialogue.get(i);
      if (sl.toString().startsWith("\tmap")) {
        // Starts one line earlier to include the blank line written before the first 'map'.
        int from = i - 1;
        while (sl.toString().startsWith("\tmap")) {
          // Advances to the empty line that closes this block; the line after it is the next
          // block's "map" line or the first line after the map sections.
          while (sl != SourceLine.EMPTY_LINE)
            sl = dialogue.get(++i);
          sl = dialogue.get(++i);
        }
        // Clears from that blank line through the final closing blank line; the line at i is kept.
        dialogue.subList(from, i).clear();
        return from;
      }
      i++;
    }
    // No map sections exist: the first pass wrote only the closing empty line, which the new ones
    // replace.
    i = Z80Disassembler.findBeginningOfDisassembly(dialogue);
    dialogue.remove(i);
    return i;
  }
  
  
  private void rewriteMapSections(
      List<SourceLine> dialogue,
      Map<List<Symbol>> symbolMatrix, 
      HashMap<IntHashSet> ramUsage, 
      HashMap<IntHashSet> bankRamUsage,
      HashIntMap rangeLimits,
      HashIntMap bankRangeLimits,
      String ramLabelPattern, 
      String ramBankLabelPattern) {
    // Removal and re-insertion happen at the same index.
    writeMapSections(dialogue, removeMapSections(dialogue), 
        symbolMatrix, ramUsage, bankRamUsage, rangeLimits, bankRangeLimits, ramLabelPattern, ramBankLabelPattern);
  }

  
  /** Appends 'port equ' pseudo-ops to the end of the dialogue */
  private static void writePortEqus(
      List<SourceLine> dialogue, 
      Map<String> portSymbols, 
      HashMap<IntHashSet> portUsage, 
      String labelPattern) {
    writePortEqus(dialogue, dialogue.size(), portSymbols, portUsage, labelPattern);
  }


  /** Inserts 'port equ' pseudo-ops at the given position in the dialogue */
  private static void writePortEqus(
      List<SourceLine> dialogue,
      int dialoguePosition, 
      Map<String> predefinedPortSymbols, 
      HashMap<IntHashSet> portUsage, 
      String labelPattern) {
    if (dialoguePosition < 0)
      return;
    List<SourceLine> portSection = new ArrayList<SourceLine>(portUsage.size() + 4);
    // The TreeSet sorts port numbers, so both lists come out in ascending order.
    TreeSet<Integer> ports = new TreeSet<Integer>();
    IntHashSet inputPorts = new IntHashSet(), outputPorts = new IntHashSet();
    boolean portIsUsedForInput, portIsUsedForOutput;
    for (Map.Entry<IntHashSet> port : portUsage.entrySet()) {
      int portNr = port.getKey();
      ports.add(portNr);
      // only distinguish input and output if they have different predefined port symbols
      portIsUsedForOutput = portIsUsedForInput = false;
      // Predefined symbols are stored under the port number for output and under its negation for
      // input, and the two entries are compared as references. Port 0 maps both to the same key,
      // so it is always treated as output only.
      if (predefinedPortSymbols.get(portNr) != predefinedPortSymbols.get(-portNr)) {
        for (int user : port.getValue().keys()) {
          // Each user marks the port as read or written; the scan stops once both directions are
          // seen.
          if (Z80Disassembler.isPortRead(portNr, user))
            portIsUsedForInput = true;
          else 
            portIsUsedForOutput = true;
          if (portIsUsedForInput && portIsUsedForOutput)
            break;
        }
      }
      else
        portIsUsedForOutput = true;
      if (portIsUsedForOutput)
        outputPorts.add(portNr);
      if (portIsUsedForInput)
        inputPorts.add(portNr);
    }
    if (!ports.isEmpty()) {
      portSection.add(SourceLine.PORTS_HEAD_COMMENT);
      for (int port : ports) {
        // The first list holds every port not used only for input, including ports whose users
        // marked neither direction.
        if (outputPorts.contains(port) || !inputPorts.contains(port)) {
          String portLabel = predefinedPortSymbols.get(port);
          // The hex text comes from HexStrings.PREFIXED_HEX_STRINGS, so the port number must be a
          // valid index into that table.
          if (portLabel != null)
            portSection.add(new SourceLine(portLabel + " equ " + HexStrings.PREFIXED_HEX_STRINGS[port]));
          else {
            if (outputPorts.contains(port))
              portSection.add(new SourceLine(String.format(labelPattern, port) + " equ " + HexStrings.PREFIXED_HEX_STRINGS[port]));
            else
              portSection.add(new SourceLine(String.format(labelPattern, port) + " equ " + HexStrings.PREFIXED_HEX_STRINGS[port]));
          }
        }
      }
      // Ports used both ways appear in both lists; here they take the input symbol stored under
      // -port when one exists.
      if (!inputPorts.isEmpty()) {      
        portSection.add(SourceLine.EMPTY_LINE);
        portSection.add(new SourceLine("; Input Ports"));
        for (int port : ports) {
          if (inputPorts.contains(port)) {
            String portLabel = predefinedPortSymbols.get(-port);
            if (portLabel != null)
              portSection.add(new SourceLine(portLabel + " equ " + HexStrings.PREFIXED_HEX_STRINGS[port]));
            else {
              if (outputPorts.contains(port))
                portSection.add(new SourceLine(String.format(labelPattern, port) + " equ " + HexStrings.PREFIXED_HEX_STRINGS[port]));
              else
                portSection.add(new SourceLine(String.format(labelPattern, port) + " equ " + HexStrings.PREFIXED_HEX_STRINGS[port]));
            }
          }
        }
      }
      // Nothing is inserted when no port is used, so removePortEqus later finds no head comment.
      portSection.add(SourceLine.EMPTY_LINE);
    }

    dialogue.addAll(dialoguePosition, portSection);
  }


  /**
   * Removes the port definitions from the dialogue
   * 
   * @return The line number where the port definitions were removed, or
   *         where they should be inserted if there were none
   */
  private static int removePortEqus(List<SourceLine> dialogue) {
    int i = Z80Disassembler.findBeginningOfDisassembly(dialogue);
    while (i < dialogue.size()) {
      SourceLine sl = dialogue.get(i);
      // Matched by reference to the shared head comment object.
      if (sl == SourceLine.PORTS_HEAD_COMMENT) {
        int from = i;
        sl = dialogue.get(++i);
        // After the equ lines, i stands on a blank line: either the one before '; Input Ports' or
        // the closing one.
        while (sl.toString().contains(" equ ")) {
          sl = dialogue.get(++i);
        }
        // If the input header follows, this skips the blank and header lines and then the input
        // equ lines, leaving i on the final blank line.
        if ("; Input Ports".equals(dialogue.get(i + 1).toString())) {
          i++;
          sl = dialogue.get(++i);
          while (sl.toString().contains(" equ ")) {
            sl = dialogue.get(++i);
          }
        }
        // Pre-incrementing makes the cleared range include that final blank line.
        dialogue.subList(from, ++i).clear();
        return from;
      }
      // Without a port block, the first line carrying an address (>= 0) marks the start of the
      // machine code.
      if (sl.getAddress() >= 0) {
        /*
         * Insert after the first empty line before the machine code section.
         */
        while (i > 0 && sl != SourceLine.EMPTY_LINE)
          sl = dialogue.get(--i);
        // Returns the index after that blank line, or 1 if no blank line precedes it.
        return i + 1;
      }
      i++;
    }
    // With no addressed line, -1 makes writePortEqus insert nothing.
    return -1;
  }


  private static void rewritePortEqus(
      List<SourceLine> dialogue, 
      Map<String> portSymbols, 
      HashMap<IntHashSet> portUsage, 
      String labelPattern) {
    writePortEqus(dialogue, removePortEqus(dialogue), portSymbols, portUsage, labelPattern);
  }


}
