package replay;

/**
 * Supplies per-frame MSX keyboard-matrix rows into the caller's int array.
 */
public interface MSXInputLog extends InputLog {
	
	void getNextInput(int[] keyMatrix) throws ParseException;
}
