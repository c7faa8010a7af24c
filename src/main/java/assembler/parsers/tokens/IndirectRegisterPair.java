/*
 * Wraps another token that names a register pair used indirectly.
 */
package assembler.parsers.tokens;

/**
 * Represents an indirectly referenced register pair [bc]
 */
public class IndirectRegisterPair implements Token {

	private final Token registerPair;

	public IndirectRegisterPair(final Token registerPair) {
		this.registerPair = registerPair;
	}

	public Token getRegisterPair() {
		return registerPair;
	}

	@Override
	public String toString() {
		// Delegates to the wrapped token, so the output has no brackets.
		return registerPair.toString();
	}

}
