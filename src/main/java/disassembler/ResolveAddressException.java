/*
 * Unchecked error naming an unresolvable address in hex; it captures no stack trace.
 */
package disassembler;

public class ResolveAddressException extends RuntimeException {
	public ResolveAddressException(int address) {
		super("Cannot resolve address " + Integer.toHexString(address));
	}

	@Override
	public Throwable fillInStackTrace() {
		return this;
	};
}
