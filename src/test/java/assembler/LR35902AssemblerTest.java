/*
 * Checks that the LR35902 assembler turns single source lines into instructions, using an
 * evaluator that sums decimal or $-prefixed hex terms split on '+' and reports any other term as
 * unknown. Each test builds a fresh assembler and inspects the returned Z80Instruction.
 */
package assembler;

import static org.junit.jupiter.api.Assertions.*;

import assembler.parsers.UnknownIdentifierException;

import org.junit.jupiter.api.Test;

class LR35902AssemblerTest {
	/** Numbers in decimal or $hex, summed over '+'; any other name is unknown. */
	private static final assembler.parsers.ExpressionEvaluator EVALUATOR = expression -> {
		int sum = 0;
		for (String s : expression.toString().split("\\+")) {
			s = s.trim();
			try {
				sum += s.startsWith("$") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new UnknownIdentifierException(s);
			}
		}
		return sum;
	};

	@Test
	void swapThroughHlAccessesMemoryAtHl() throws Exception {
		assertEquals(2, new LR35902Assembler(EVALUATOR).assemble("swap (hl)").getMemoryAccessRegister());
	}

	@Test
	void assemblesHighPageConstantHoldingLetterC() throws Exception {
		// The evaluator sums $ff00 and $0c to 0xFF0C, and the "c" inside "$0c" must stay part of
		// that constant. The expected result is opcode 0xFA, which is LD A,(nn), at 3 bytes: the
		// opcode plus a two-byte address.
		Z80Instruction instruction = new LR35902Assembler(EVALUATOR).assemble("ld a, ($ff00+$0c)");
		assertEquals(0xFA, instruction.getOpCode());
		assertEquals(0xFF0C, instruction.getArg());
		assertEquals(3, instruction.getSize());
	}
}
