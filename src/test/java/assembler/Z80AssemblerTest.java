package assembler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Z80AssemblerTest {
	@Test
	void rejectsRstVectorThatIsNoMultipleOfEight() {
		Z80Assembler assembler = new Z80Assembler(expression -> Integer.parseInt(expression.toString().trim()));
		// rst accepts only multiples of eight, from 0 to $38.
		assertThrows(IllegalArgumentException.class, () -> assembler.assemble("rst 3"));
	}
}
