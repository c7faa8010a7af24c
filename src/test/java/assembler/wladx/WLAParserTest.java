/*
 * Checks that WLAParser drops a block comment that opens after code and closes at the start of the
 * next line. The Z80 assembler and the parser both use an evaluator that returns 0 for every
 * expression.
 */
package assembler.wladx;

import static org.junit.jupiter.api.Assertions.*;

import assembler.Z80Assembler;
import assembler.Z80ParseResult;

import org.junit.jupiter.api.Test;

class WLAParserTest {
	@Test
	void cutsBlockCommentsAfterCode() throws Exception {
		Z80ParseResult result = WLAParser.readLines(String.join("\n",
				"\tld a, b /* open",
				"*/ ld a, c /* open again"), 4, new Z80Assembler(expression -> 0), expression -> 0);
		assertTrue(result.getExceptions().isEmpty(), result.getExceptions().toString());
		// 0x78 is LD A,B and 0x79 is LD A,C, so each line keeps its code around the comments, even
		// though the second comment never closes.
		assertEquals(0x78, result.getLines().get(0).getInstruction().getOpCode());
		assertEquals(0x79, result.getLines().get(1).getInstruction().getOpCode());
	}
}
