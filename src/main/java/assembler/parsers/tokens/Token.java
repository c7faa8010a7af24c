package assembler.parsers.tokens;

/**
 * Represents a single token from assembly, such as an address or register name. Token types
 * are not required to implement hashCode and equals.
 */
public interface Token {

	// no methods
}
