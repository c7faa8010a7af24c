/*
 * Runs Z80Disassembler and LR35902Disassembler over small hand-built memory images and checks the
 * text lines, labels, port and RAM definitions, bank tracking, incbin output and source maps they
 * produce. The queries are static calls made after a run, so each test first calls createInstance
 * for its processor, then analyze, then reads results through isCode, hasLabel, getSourceMap and
 * similar calls. Helpers build memory from address/value pairs, turn lines into text, run analyze
 * with default options and find the line at an address. The source-map tests write files into a
 * JUnit temporary directory and load them through loadCDBfileIfAvailable or readLines.
 */
package disassembler;

import static org.junit.jupiter.api.Assertions.*;

import assembler.parsers.UnknownIdentifierException;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.SjasmSmsDialect;
import disassembler.dialects.WlaGbDialect;
import disassembler.dialects.WlaSmsDialect;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Z80DisassemblerTest {
	/** Numbers in decimal or $hex; any other name is unknown. */
	private static final assembler.parsers.ExpressionEvaluator EVALUATOR = expression -> {
		String s = expression.toString().trim();
		try {
			// For example "$BF" parses the text after the dollar sign in base 16, giving 191,
			// while "12" gives 12.
			return s.startsWith("$") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// A name such as "Main" fails both parses and becomes the same exception the assembler
			// test throws for a name that is not yet defined.
			throw new UnknownIdentifierException(s);
		}
	};

	/**
	 * JUnit injects a temporary directory here, and every file the tests write or read lives in
	 * it.
	 */
	@TempDir
	Path dir;

	/**
	 * bytesAt holds address/value pairs, so rom(4, 0xFF, 1, 0x3E) gives FF 3E FF FF; an odd count
	 * makes the last pair read past the array and throw.
	 */
	private static int[] rom(int size, int fill, int... bytesAt) {
		int[] rom = new int[size];
		Arrays.fill(rom, fill);
		for (int i = 0; i < bytesAt.length; i += 2)
			rom[bytesAt[i]] = bytesAt[i + 1];
		return rom;
	}

	/**
	 * Each line's toString gives the assembler text as written, including any leading tab, which
	 * the assertions compare exactly.
	 */
	private static List<String> texts(List<Z80Disassembler.SourceLine> lines) {
		List<String> texts = new ArrayList<>();
		for (Z80Disassembler.SourceLine line : lines)
			texts.add(line.toString());
		return texts;
	}

	/** Disassembles memory in the dialect with the program's other options left at their defaults. */
	private static List<Z80Disassembler.SourceLine> analyze(int[] memory, AssemblerDialect dialect, int maxDataBlockSize) {
		// Integer.MAX_VALUE as maxDataBlockSize, which most tests pass, keeps every data block as
		// text; only the incbin test passes a smaller limit.
		return Z80Disassembler.analyze(memory, null, null, false, null, null, dialect,
				null, maxDataBlockSize, 32, false, null, null, null, null, null, false, false, false);
	}

	/**
	 * Returns the first matching line in list order, or null; callers call toString on the result
	 * directly, so an address with no line throws NullPointerException instead of failing an
	 * assertion.
	 */
	private static Z80Disassembler.SourceLine lineAt(List<Z80Disassembler.SourceLine> lines, int address) {
		for (Z80Disassembler.SourceLine line : lines)
			if (line.getAddress() == address)
				return line;
		return null;
	}

	@Test
	void disassemblesZ80RomWithLabelsDataAndPorts() {
		// 00: di / call $0010 / jr $0004, 06: four bytes never executed, 10: ld a,$05 / out ($BE),a / ret
		int[] mem = rom(0x100, 0xFF, 0x00, 0xF3, 0x01, 0xCD, 0x02, 0x10, 0x03, 0x00, 0x04, 0x18, 0x05, 0xFE,
				0x06, 0x11, 0x07, 0x22, 0x08, 0x33, 0x09, 0x44,
				0x10, 0x3E, 0x11, 0x05, 0x12, 0xD3, 0x13, 0xBE, 0x14, 0xC9);
		// The jr displacement $FE is -2 and counts from $06, the address after the two-byte jr, so
		// the jump lands on itself at $04.
		Z80Disassembler.createInstance(false);
		List<Z80Disassembler.SourceLine> lines = analyze(mem, WlaSmsDialect.getInstance(), Integer.MAX_VALUE);
		List<String> texts = texts(lines);
		assertTrue(texts.contains("\tcall _LABEL_10_"), texts.toString());
		assertTrue(texts.contains("_LABEL_10_:"));
		assertTrue(texts.contains("\tjr _LABEL_4_"));
		assertTrue(texts.contains("\tout (_PORT_BE_), a"));
		assertTrue(texts.contains(".define _PORT_BE_ $BE"));
		// The unreached bytes from $06 run up to the code at $10, so one line holds the four data
		// bytes plus the six $FF fillers.
		assertEquals(".db $11 $22 $33 $44 $FF $FF $FF $FF $FF $FF", lineAt(lines, 0x06).toString());
		assertNull(lineAt(lines, 0x06).getInstruction());
		// 0x15 on is a run of $FF, written as one block
		assertEquals(".dsb 235 $FF", lineAt(lines, 0x15).toString());
		// $11 is the operand of "ld a,$05" at $10, so it is code but no instruction starts there;
		// $06 is never reached. The $FF block at $15 counts $100 - $15 = 235 bytes.
		assertTrue(Z80Disassembler.isCode(0x11) && !Z80Disassembler.isInstruction(0x11) && !Z80Disassembler.isCode(0x06));
		// Only the call at $01 targets $10; the jr at $04 targets itself, so there is exactly one
		// caller.
		Z80Disassembler.Reference callers = Z80Disassembler.getReferenceHierarchy(0x10);
		assertEquals(1, callers.getChildren().size());
		assertEquals(0x01, callers.getChildren().iterator().next().getAddress());
		// The out at $12 writes port $BE, so the port is not recorded as read from there.
		assertTrue(Z80Disassembler.isPortRead(0xBE, 0x12) == false);

		// Set Code makes the unreached bytes instructions (ld de,$3322 / ld b,h)
		assertTrue(Z80Disassembler.setCode(lines, mem, null, 0x06, null, null, null));
		assertEquals("\tld de, $3322", lineAt(lines, 0x06).toString());
		assertEquals("\tld b, h", lineAt(lines, 0x09).toString());
		assertTrue(Z80Disassembler.hasLabel(0x06));
	}

	@Test
	void followsBankSwitchAndTracksRam() {
		// ld a,$03 / ld ($FFFF),a / jp $8000 -> bank 3 at slot 2; there: ld ($C010),a / ret
		int[] mem = rom(0x10000, 0xFF, 0x00, 0x3E, 0x01, 0x03, 0x02, 0x32, 0x03, 0xFF, 0x04, 0xFF, 0x05, 0xC3, 0x06, 0x00, 0x07, 0x80,
				0xC000, 0x32, 0xC001, 0x10, 0xC002, 0xC0, 0xC003, 0xC9);
		// Writing 3 to $FFFF selects bank 3 for slot 2, so "jp $8000" reaches bank 3's first byte,
		// which in this flat image sits at 3 × $4000 = $C000; $8000 itself stays uncovered.
		Z80Disassembler.createInstance(false);
		List<Z80Disassembler.SourceLine> lines = analyze(mem, WlaSmsDialect.getInstance(), Integer.MAX_VALUE);
		assertTrue(Z80Disassembler.isInstruction(0xC000));
		assertFalse(Z80Disassembler.isCode(0x8000));
		// The jump label names the ROM address $C000 rather than the CPU address $8000 that the
		// bytes hold.
		assertEquals("\tjp _LABEL_C000_", lineAt(lines, 0x05).toString());
		assertEquals("\tld (_RAM_C010_), a", lineAt(lines, 0xC000).toString());
		// RAM labels are looked up by offset from $C000, so $C010 is 0x10.
		assertTrue(Z80Disassembler.hasRAMlabel(0x10));
		assertEquals(2, Z80Disassembler.getSlot(3));
	}

	@Test
	void disassemblesGameBoyRom() {
		// $40 holds reti; at $100: nop / jp $0150; at $150: call $0160 / jr $; at $160: ldh
		// a,($44) / ret.
		int[] mem = rom(0x8000, 0xFF, 0x40, 0xD9, 0x100, 0x00, 0x101, 0xC3, 0x102, 0x50, 0x103, 0x01,
				0x150, 0xCD, 0x151, 0x60, 0x152, 0x01, 0x153, 0x18, 0x154, 0xFE,
				0x160, 0xF0, 0x161, 0x44, 0x162, 0xC9);
		LR35902Disassembler.createInstance();
		List<Z80Disassembler.SourceLine> lines = analyze(mem, RgbdsDialect.getInstance(), Integer.MAX_VALUE);
		List<String> texts = texts(lines);
		assertTrue(texts.contains("GBcartridgeHeader:"), texts.toString());
		assertTrue(texts.contains("\tcall _LABEL_160_"));
		assertTrue(texts.contains("_LABEL_160_:"));
		assertTrue(texts.contains("\tjr _LABEL_153_"));
		assertTrue(texts.contains("_PORT_44_ EQU $44"));
		assertTrue(Z80Disassembler.isInstruction(0x40) && !Z80Disassembler.isCode(0x48));
		// The fill after the reti at $40 runs to the header code at $100, which is $100 - $41 =
		// 191 bytes.
		assertEquals("ds 191, $FF", lineAt(lines, 0x41).toString());
		// ldh a,($44) reads the port, unlike the out in the Z80 test, so this query is true.
		assertTrue(Z80Disassembler.isPortRead(0x44, 0x160));
	}

	@Test
	void forgetsHOrLLoadedThroughAnIndexRegister() {
		// ld hl,$C010 / ld h,(ix+0) / ld (hl),a / jr $: H is unknown, so no RAM address is written
		int[] mem = rom(0x100, 0xFF, 0x00, 0x21, 0x01, 0x10, 0x02, 0xC0, 0x03, 0xDD, 0x04, 0x66, 0x05, 0x00,
				0x06, 0x77, 0x07, 0x18, 0x08, 0xFE);
		// "ld h,(ix+0)" loads H from memory, so HL no longer holds $C010 by the time "ld (hl),a"
		// at $06 writes.
		Z80Disassembler.createInstance(false);
		analyze(mem, WlaSmsDialect.getInstance(), Integer.MAX_VALUE);
		assertFalse(Z80Disassembler.hasRAMlabel(0x10));
	}

	@Test
	void writesRamSymbolsFollowingAnAccessOrAnUnusedByte() {
		// Symbols are keyed by address; $C001 follows the two bytes written at $C000, and $FF82
		// follows the $FF80 written by ldh and the unused $FF81.
		util.map.HashMap<List<Symbols.Symbol>> symbols = new util.map.HashMap<>();
		symbols.put(0xC001, new ArrayList<>(Arrays.asList(new Symbols.Symbol(0, 0xC001, "wFlag", null))));
		symbols.put(0xFF82, new ArrayList<>(Arrays.asList(new Symbols.Symbol(0, 0xFF82, "hFlag", null))));
		// $150: ld [$C000],sp (two bytes) / ldh [$80],a / jr $
		int[] gb = rom(0x8000, 0xFF, 0x100, 0x00, 0x101, 0xC3, 0x102, 0x50, 0x103, 0x01,
				0x150, 0x08, 0x151, 0x00, 0x152, 0xC0, 0x153, 0xE0, 0x154, 0x80, 0x155, 0x18, 0x156, 0xFE);
		for (AssemblerDialect dialect : new AssemblerDialect[] { RgbdsDialect.getInstance(), WlaGbDialect.getInstance() }) {
			// RGBDS writes its labels with a trailing colon and WLA-GB without one, so the
			// expected text differs only in that character.
			String colon = dialect == RgbdsDialect.getInstance() ? ":" : "";
			// The instance is created again before each dialect's run, so both passes analyze the
			// same image from the start.
			LR35902Disassembler.createInstance();
			List<String> texts = texts(Z80Disassembler.analyze(gb, null, null, false, symbols, null, dialect,
					null, Integer.MAX_VALUE, 32, false, null, null, null, null, null, false, false, false));
			assertTrue(texts.contains("_RAM_C000_" + colon + " db") && texts.contains("wFlag" + colon + " db"), texts.toString());
			assertTrue(texts.contains("hFlag" + colon + " db"), texts.toString());
		}
		// ld ($C000),bc (two bytes) / jr $
		int[] sms = rom(0x100, 0xFF, 0x00, 0xED, 0x01, 0x43, 0x02, 0x00, 0x03, 0xC0, 0x04, 0x18, 0x05, 0xFE);
		// ED 43 00 C0 writes BC to $C000 and $C001, so wFlag at $C001 is again the byte right
		// after an access.
		Z80Disassembler.createInstance(false);
		List<String> texts = texts(Z80Disassembler.analyze(sms, null, null, false, symbols, null, SjasmSmsDialect.getInstance(),
				null, Integer.MAX_VALUE, 32, false, null, null, null, null, null, false, false, false));
		assertTrue(texts.contains("wFlag: #0x1"), texts.toString());
	}

	/** Writes (lines null) or updates the RAM definitions of the bytes at $C000 + offsets; a port and a bank follow them. */
	private static List<Z80Disassembler.SourceLine> ramDefinitions(AssemblerDialect dialect, List<Z80Disassembler.SourceLine> lines, int... offsets) {
		util.map.HashMap<util.set.IntHashSet> ram = new util.map.HashMap<>(), ports = new util.map.HashMap<>();
		for (int offset : offsets)
			ram.put(offset, new util.set.IntHashSet());
		// Given existing lines, only the RAM part is rewritten in place and the same list is
		// returned, so the port, bank and nop lines after it must come through untouched.
		if (lines != null) {
			dialect.updateRAMdefinitions(lines, null, null, ram, new util.map.HashMap<>(), new util.map.HashIntMap(), new util.map.HashIntMap(), "_RAM_%X_", "_SRAM_%X_");
			return lines;
		}
		// A fresh list holds, in order, the head comment, the RAM definitions, port $BE, the start
		// of bank 0 and a nop at address 0.
		lines = new ArrayList<>(Arrays.asList(Z80Disassembler.SourceLine.DISASSEMBLY_HEAD_COMMENT));
		dialect.writeRAMdefinitions(lines, null, null, ram, new util.map.HashMap<>(), new util.map.HashIntMap(), new util.map.HashIntMap(), "_RAM_%X_", "_SRAM_%X_");
		ports.put(0xBE, new util.set.IntHashSet());
		dialect.writePortDefinitions(lines, new util.map.HashMap<>(), ports, "_PORT_%X_");
		dialect.writeStartOfBank(lines, 0, 0);
		lines.add(new Z80Disassembler.SourceLine(0, 1, "\tnop"));
		return lines;
	}

	@Test
	void updatesRamDefinitionsAsAFreshWriteWould() {
		for (AssemblerDialect dialect : new AssemblerDialect[] { WlaSmsDialect.getInstance(), SjasmSmsDialect.getInstance(), RgbdsDialect.getInstance() }) {
			// the first pass saw no RAM, the next $C010, $C020 and $C100 (three blocks), the last $C020 alone
			List<Z80Disassembler.SourceLine> lines = ramDefinitions(dialect, null);
			// The same list is updated twice, first from no RAM to three offsets and then down to
			// one, so updates must both add and remove definitions to equal a fresh write each
			// time.
			for (int[] ram : new int[][] { { 0x10, 0x20, 0x100 }, { 0x20 } })
				assertEquals(texts(ramDefinitions(dialect, null, ram)), texts(ramDefinitions(dialect, lines, ram)), dialect.toString());
		}
	}

	@Test
	void writesLargeDataBlocksAsIncbin() throws Exception {
		// 00: jr $ then data 02-FF (254 bytes); the optional entry points $38 and $66 hold $FF
		int[] mem = new int[0x100];
		// Every byte equals its own address, so a position in the binary file maps straight back
		// to ROM.
		for (int i = 0; i < mem.length; i++)
			mem[i] = i;
		mem[0x00] = 0x18;
		mem[0x01] = 0xFE;
		mem[0x38] = mem[0x66] = 0xFF;
		Z80Disassembler.createInstance(false);
		// The data at $02 to $FF is 254 bytes, above the limit of 253, so it becomes one incbin
		// line.
		List<Z80Disassembler.SourceLine> lines = analyze(mem, WlaSmsDialect.getInstance(), 253);
		assertEquals(".incbin ...", lineAt(lines, 0x02).toString());
		assertEquals(254, lineAt(lines, 0x02).getSize());
		File asm = dir.resolve("out.asm").toFile();
		// The block goes to a separate binary file beside the asm file in the same directory.
		Z80Disassembler.writeToFile(mem, lines, asm.getPath(), null);
		assertTrue(Files.readAllLines(asm.toPath()).contains(".incbin \"out_2.bin\""));
		byte[] bin = Files.readAllBytes(dir.resolve("out_2.bin"));
		assertEquals(254, bin.length);
		assertEquals(0x02, bin[0]);
		// bin[0x36] is address $36 + 2 = $38, set to $FF; the cast is needed because Java bytes
		// are signed.
		assertEquals((byte) 0xFF, bin[0x36]);

		// A limit of 254 equals the block size, so the block stays text, in lines of 16 bytes.
		lines = Z80Disassembler.generateLines(mem, null, null, null, WlaSmsDialect.getInstance(), null, 254, 32, false,
				null, null, null, null, null, false, false);
		assertEquals(".db $02 $03 $04 $05 $06 $07 $08 $09 $0A $0B $0C $0D $0E $0F $10 $11", lineAt(lines, 0x02).toString());
		// The second line starts at $02 + 16 = $12.
		assertEquals(16, lineAt(lines, 0x12).getSize());
		// sources mixed with data: the default setting (never incbin) gives lines of the same length
		lines = Z80Disassembler.generateLines(mem, null, null, null, WlaSmsDialect.getInstance(), null, Integer.MAX_VALUE, 32, false,
				null, null, null, null, null, false, false);
		List<Z80Disassembler.SourceLine> sub = new ArrayList<>();
		// The end is exclusive: $35 - $20 = 21 bytes split into 16 and 5.
		Z80Disassembler.writeSubDataBlockLine(sub, mem, null, 0x20, 0x35, null);
		assertEquals(Arrays.asList(16, 5), Arrays.asList(sub.get(0).getSize(), sub.get(1).getSize()));
	}

	@Test
	void mapsRomAddressToCLineThroughCdb() throws Exception {
		// The .cdb is found beside the ROM by the ROM's base name, which is why other.gb below
		// finds nothing.
		File rom = dir.resolve("game.gb").toFile();
		Files.write(rom.toPath(), new byte[0x8000]);
		Files.write(dir.resolve("game.cdb"), Arrays.asList(
				"M:main",
				"L:G$main$0_0$0:200",
				"L:C$main.c$4$1_0$2:200",
				"L:C$main.c$5$1_0$2:200",
				"L:C$main.c$6$1_0$2:205",
				"L:XG$main$0_0$0:20A",
				"L:G$f$0_0$0:24000",
				"L:C$main.c$9$1_0$3:24010",
				"L:XG$f$0_0$0:24020"));
		Files.write(dir.resolve("main.c"), Arrays.asList("int main() {}"));
		Map<String, List<Symbols.Symbol>> names = new HashMap<>();
		assertTrue(Z80Disassembler.loadCDBfileIfAvailable(null, rom, names, new int[0x10000]));
		assertTrue(Z80Disassembler.getSourceMap() instanceof CSourceMap);
		assertEquals(5, Z80Disassembler.getSourceMap().getLineNumberROM(0x206));
		assertEquals(dir.resolve("main.c").toFile(), Z80Disassembler.getSourceMap().getFileROM(0x206));
		assertEquals(8, Z80Disassembler.getSourceMap().getLineNumberROM(0x8012)); // bank 2 at $4010
		// $300 lies past main's end marker at $20A and below f in bank 2.
		assertNull(Z80Disassembler.getSourceMap().getFileROM(0x300)); // outside the C functions
		assertEquals(0x200, Z80Disassembler.getSourceMap().getAddressROM(new File("main.c"), 3));
		// the function's line 4 and its first statement, line 5, share $200: line 5 runs there
		assertEquals(4, Z80Disassembler.getSourceMap().getLineNumberROM(0x200));
		assertEquals(0x200, Z80Disassembler.getSourceMap().getAddressROM(new File("main.c"), 4));
		// The symbol keeps the CPU address $4000 and drops the bank.
		assertEquals(0x4000, names.get("G$f$0_0$0").get(0).getAddress());
		assertFalse(Z80Disassembler.loadCDBfileIfAvailable(null, dir.resolve("other.gb").toFile(), names, new int[0x10000]));
	}

	@Test
	void readsSdccMapAsSourceThroughItsCdb() throws Exception {
		// as SDCC leaves them: the map (pages split by form feeds), the .cdb beside it, the C file
		File map = dir.resolve("game.map").toFile();
		Files.write(map.toPath(), Arrays.asList("\fASxxxx Linker V03.00 + NoICE + sdld,  page 1.", "Hexadecimal  [32-Bits]", "",
				"_CODE                               00000100    0000000A =          10. bytes (REL,CON)",
				"     00000100  _main                              game"));
		Files.write(dir.resolve("game.cdb"), Arrays.asList("M:game", "L:C$game.c$3$1_0$2:100", "L:G$main$0$0:100", "L:C$game.c$4$1_0$2:105", "L:XG$main$0$0:109"));
		Files.write(dir.resolve("game.c"), Arrays.asList("void main(void)", "{", "\tcounter = 0;", "\ttotal = 0;", "}"));
		// The map gives no source lines of its own, but reading it loads the .cdb beside it as the
		// source map.
		assertTrue(Z80Disassembler.readLines(map, new int[0x8000], new HashMap<>(), null, null, null).isEmpty());
		assertTrue(Z80Disassembler.getSourceMap() instanceof CSourceMap);
		assertEquals(dir.resolve("game.c").toFile(), Z80Disassembler.getSourceMap().getFileROM(0x106));
		assertEquals(3, Z80Disassembler.getSourceMap().getLineNumberROM(0x106));
	}

	@Test
	void mapsWlaDxSourceLines() throws Exception {
		File src = dir.resolve("test.asm").toFile();
		Files.write(src.toPath(), Arrays.asList(
				".ROMBANKMAP",
				"BANKSTOTAL 1",
				"BANKSIZE $4000",
				"BANKS 1",
				".ENDRO",
				".BANK 0",
				".ORG $0000",
				"\tdi",
				"\tjp Main",
				".SECTION \"Main\" FREE",
				"Main:",
				"\tld a, $12",
				"\tout ($BF), a",
				"\tret",
				".ENDS"));
		// At $00: di / jp $0100; the FREE section's code sits at $100: ld a,$12 / out ($BF),a /
		// ret.
		int[] mem = rom(0x4000, 0x00, 0x0, 0xF3, 0x1, 0xC3, 0x2, 0x00, 0x3, 0x01, 0x100, 0x3E, 0x101, 0x12, 0x102, 0xD3, 0x103, 0xBF, 0x104, 0xC9);
		Z80Disassembler.createInstance(false);
		analyze(mem, WlaSmsDialect.getInstance(), Integer.MAX_VALUE);
		// EVALUATOR resolves "$12" and "$BF" in the source; "Main" is left to the reader as a
		// label.
		Z80Disassembler.readLines(src, mem, new HashMap<>(), null, null, EVALUATOR);
		assertEquals(7, Z80Disassembler.getSourceMap().getLineNumberROM(0x000));
		assertEquals(12, Z80Disassembler.getSourceMap().getLineNumberROM(0x103));
		assertEquals(src, Z80Disassembler.getSourceMap().getFileROM(0x104));
		assertEquals(0x102, Z80Disassembler.getSourceMap().getAddressROM(src, 12));
		assertEquals(-1, Z80Disassembler.getSourceMap().getLineNumberROM(0x200));
	}

	@Test
	void placesRgbdsSourceAndSjasmListing() throws Exception {
		// $150: ld a,[$C000] / inc a / ld [$C000],a / ret
		int[] gb = rom(0x8000, 0xFF, 0x150, 0xFA, 0x151, 0x00, 0x152, 0xC0, 0x153, 0x3C, 0x154, 0xEA, 0x155, 0x00, 0x156, 0xC0, 0x157, 0xC9);
		File asm = dir.resolve("game.asm").toFile();
		Files.write(asm.toPath(), Arrays.asList(
				"SECTION \"wram_c000\", WRAM0[$C000]",
				"wCounter: db",
				"SECTION \"tick\", ROM0[$0150]",
				"Tick:",
				"\tld a, [wCounter] ; read the counter",
				"\tinc a",
				"\tld [wCounter], a",
				"\tret"));
		LR35902Disassembler.createInstance();
		analyze(gb, RgbdsDialect.getInstance(), Integer.MAX_VALUE);
		// The returned lines carry the source text, while the instruction at $154 keeps the
		// wCounter address from the WRAM0 section.
		List<Z80Disassembler.SourceLine> lines = Z80Disassembler.readLines(asm, gb, new HashMap<>(), null, null, EVALUATOR);
		assertEquals("\tld a, [wCounter] ; read the counter", lineAt(lines, 0x150).toString());
		assertEquals("\tld [wCounter], a", lineAt(lines, 0x154).toString());
		assertEquals(0xC000, lineAt(lines, 0x154).getInstruction().getArg());
		// ret at $157 is the file's eighth line, reported as 7.
		assertEquals(7, Z80Disassembler.getSourceMap().getLineNumberROM(0x157));

		// a sjasm listing loads with the WLA-DX dialect of the Master System: $10: ld a,$12 / jr $10
		int[] sms = rom(0x8000, 0x00, 0x10, 0x3E, 0x11, 0x12, 0x12, 0x18, 0x13, 0xFC);
		File lst = dir.resolve("game.lst").toFile();
		Files.write(lst.toPath(), Arrays.asList(
				"game.asm",
				"       1   00:0010                      Main:",
				"       2   00:0010  3E 12                 ld a, $12 ; VDP value",
				"       3   00:0012  18 FC                 jr Main"));
		Z80Disassembler.createInstance(false);
		analyze(sms, WlaSmsDialect.getInstance(), Integer.MAX_VALUE);
		lines = Z80Disassembler.readLines(lst, sms, new HashMap<>(), null, null, EVALUATOR);
		// The listing's source column is kept as is, two leading spaces included.
		assertEquals("  ld a, $12 ; VDP value", lineAt(lines, 0x10).toString());
		assertEquals(2, Z80Disassembler.getSourceMap().getLineNumberROM(0x12));
	}
}
