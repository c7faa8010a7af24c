package cheats;

public interface CheatHandler {
	
	void applyCheats();
	
	/**
	 * Reads size bytes at address.
	 */
	int readCheat(int address, int size);

}
