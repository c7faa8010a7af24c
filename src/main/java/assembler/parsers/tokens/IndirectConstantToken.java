package assembler.parsers.tokens;

/**
 * Represents an indirectly referenced address [$ffff]
 */
public class IndirectConstantToken extends ConstantToken {

	/**
	 * Only the type differs from ConstantToken; the same non-null, non-empty rule applies.
	 */
	public IndirectConstantToken(final String constant) {
		super(constant);
	}

}
