package cheats;

public interface CheatHandler {
	
	void applyCheats();
	
	/**
	 * Given the byte value the cartridge holds at address, returns the byte a cheat puts there
	 * instead, or a negative value for none.
	 */
	int readCheat(int address, int value);

}
