/*
 * Feeds RGBDS-syntax text to RGBDSParser.readLines with an LR35902 assembler, then checks the
 * sections and assembled lines in the ParseResult. The evaluator accepts only one decimal or $hex
 * number per expression.
 */
package assembler.rgbds;

import static org.junit.jupiter.api.Assertions.*;

import assembler.LR35902Assembler;
import assembler.Section;
import assembler.parsers.UnknownIdentifierException;
import assembler.rgbds.RGBDSParser.ParseResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class RGBDSParserTest {
	/** Numbers in decimal or $hex; any other name is unknown. */
	private static final assembler.parsers.ExpressionEvaluator EVALUATOR = expression -> {
		String s = expression.toString().trim();
		try {
			return s.startsWith("$") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new UnknownIdentifierException(s);
		}
	};

	private static ParseResult parse(String... lines) throws Exception {
		// The lines are joined with "\n" into one text, and the same evaluator serves both the
		// assembler and the parser.
		return RGBDSParser.readLines(String.join("\n", lines), 4, new LR35902Assembler(EVALUATOR), EVALUATOR);
	}

	@Test
	void keepsLastSectionOfTextWithItsBank() throws Exception {
		// A single SECTION header with BANK[2] is followed by one nop, which takes 1 byte, so
		// exactly one section of size 1 in bank 2 is expected.
		List<Section> sections = parse("SECTION \"code\", ROMX, BANK[2]", "\tnop").getSections();
		assertEquals(1, sections.size());
		assertEquals(2, sections.get(0).getBank());
		assertEquals(1, sections.get(0).getSize());
	}

	@Test
	void cutsBlockCommentAfterIndentedCode() throws Exception {
		// 0x78 is LD A,B. The exception list must be empty, so the trailing block comment has to
		// be dropped without an error; on failure the message prints the exceptions.
		ParseResult result = parse("\tld a, b /* copy */");
		assertTrue(result.getExceptions().isEmpty(), result.getExceptions().toString());
		assertEquals(0x78, result.getLines().get(0).getInstruction().getOpCode());
	}
}
