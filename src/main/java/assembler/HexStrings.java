package assembler;

/**
 * Hex texts for the 256 byte values, used wherever instructions and data are printed.
 */
public final class HexStrings {

	/** Two upper-case hex digits, e.g. "0A". */
	public static final String[] HEX_STRINGS = new String[256];

	/** A space, a dollar sign and two upper-case hex digits, e.g. " $0A". */
	public static final String[] PREFIXED_HEX_STRINGS = new String[256];

	static {
		// Built once when the class loads, so printing looks strings up by byte value (0-255) and
		// never formats.
		for (int i = 0; i < 256; i++) {
			HEX_STRINGS[i] = String.format("%02X", i);
			PREFIXED_HEX_STRINGS[i] = " $" + HEX_STRINGS[i];
		}
	}

	private HexStrings() {
	}
}
