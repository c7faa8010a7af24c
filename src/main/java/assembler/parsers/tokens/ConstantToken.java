/*
 * Wraps the raw text of one name or literal operand; the constructor ensures that text is neither
 * null nor empty.
 */
package assembler.parsers.tokens;

/**
 * Represents either a name or literal value.
 */
public class ConstantToken implements Token {

	private final String constant;

	public ConstantToken(final String constant) {
		if (null == constant)
			throw new IllegalArgumentException("constant must not be null");
		if (constant.isEmpty())
			throw new IllegalArgumentException("constant must not be empty");
		this.constant = constant;
	}

	public String getConstant() {
		return constant;
	}

	@Override
	public String toString() {
		// Prints the bare text, so an IndirectConstantToken also prints without brackets.
		return getConstant();
	}

}
