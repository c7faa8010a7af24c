/*
 * Loads a ConTEXT highlighter definition that has only the escape, space-colour and
 * character-class lines, with no optional colour keys. It checks that highlighting a line of Z80
 * source does not put the word null into the output.
 */
package highlighting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConTEXTHighlighterTest {
	@TempDir
	Path dir;

	@Test
	void highlightsWithFileLackingOptionalColours() throws Exception {
		File file = dir.resolve("z80.chl").toFile();
		Files.write(file.toPath(), Arrays.asList(
				"EscapeChar: \\",
				"SpaceCol: $000000 $FFFFFF",
				"NumConstBegChars: 0..9 $",
				"NumConstChars: 0..9 a..f",
				"IdentifierBegChars: a..z",
				"IdentifierChars: a..z 0..9"));
		Highlighter highlighter = ConTEXTHighlighter.loadFromFile(file);
		// A colour missing from the file would show up as "null" in the generated markup if it
		// were left unset.
		assertFalse(highlighter.highlight("ld a, 5").contains("null"));
	}
}
