/*
 * Checks that Symbols.loadSymbols turns a symbol file of "label: equ value" lines into Symbol
 * objects in file order, reading the trailing-h values 0100h and 0C000h as 0x0100 and 0xC000.
 */
package disassembler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SymbolsTest {
	@TempDir
	File dir;

	@Test
	void loadsEveryLineOfATniAsmSymbolFile() throws Exception {
		File sym = new File(dir, "game.sym");
		Files.write(sym.toPath(), Arrays.asList("start: equ 0100h", "counter: equ 0C000h"));
		List<Symbols.Symbol> symbols = Symbols.loadSymbols(sym);
		assertEquals(2, symbols.size());
		assertEquals("start", symbols.get(0).getLabel());
		assertEquals(0x0100, symbols.get(0).getAddress());
		assertEquals(0xC000, symbols.get(1).getAddress());
	}
}
