/*
 * Supplies per-frame Game Boy button states into the caller's boolean array.
 */
package replay;

public interface GBInputLog extends InputLog {
	
	void getNextInput(boolean[] buttons) throws ParseException;
}
