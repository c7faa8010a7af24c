/*
 * Tests two rules of the Z80 assembler, each with its own lambda evaluator. An rst operand that is
 * not a multiple of eight is rejected. An evaluator that throws UnknownIdentifierException still
 * lets the instruction assemble to its full size, while any other exception reaches the caller.
 */
package assembler;

import static org.junit.jupiter.api.Assertions.*;

import assembler.parsers.UnknownIdentifierException;

import org.junit.jupiter.api.Test;

class Z80AssemblerTest {
	@Test
	void rejectsRstVectorThatIsNoMultipleOfEight() {
		Z80Assembler assembler = new Z80Assembler(expression -> Integer.parseInt(expression.toString().trim()));
		assertThrows(IllegalArgumentException.class, () -> assembler.assemble("rst 3"));
	}

	@Test
	void throwsOperandErrorButKeepsSizeOfUnknownIdentifier() throws Exception {
		// as the assembler window's evaluator: "later" is a forward label, any other name an error
		Z80Assembler assembler = new Z80Assembler(expression -> {
			if ("later".equals(expression.toString().trim())) throw new UnknownIdentifierException("later");
			throw new RuntimeException("unknown name " + expression);
		});
		// Z80 "jp nn" is one opcode byte plus a two-byte address, so 3 bytes are reserved even
		// though "later" has no value yet.
		assertEquals(3, assembler.assemble("jp later").getSize());
		assertThrows(RuntimeException.class, () -> assembler.assemble("jp nowhere"));
	}
}
