package msx;

/**
 * An interface for all MSX Devices
 */
public interface MSXDevice {
	/**
	 * Reads a byte from a memory mapped address
	 * @param address The address
	 * @param cycles The current cycle count
	 * @return The byte read
	 */
	int readByte(int address, int cycles);
	
	/**
	 * Writes a byte to a memory mapped address
	 * @param address The address
	 * @param data The byte to write
	 * @param cycles The current cycle count
	 */
	void writeByte(int address, int data, int cycles);
	
	/**
	 * Gets a byte from a memory mapped address
	 * @param address The address
	 * @return The byte at the address
	 */
	int getByte(int address);

	/**
	 * Resets the device
	 */
	void reset();
}
