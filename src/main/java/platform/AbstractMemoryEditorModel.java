/*
 * Adapts an EmulatableSystem to the MemoryEditorModel interface by forwarding every memory,
 * palette, register and address query to the system returned by getSystem. No state is held here.
 * Each call fetches the system again, so a subclass can switch the underlying system and later
 * calls follow it without re-binding.
 */
package platform;

import system.EmulatableSystem;

public abstract class AbstractMemoryEditorModel implements MemoryEditorModel {

	/**
	 * Called afresh on every forwarded call. It must not return null, because every method below
	 * dereferences the result directly.
	 */
	protected abstract EmulatableSystem getSystem();

	@Override
	public int[] getRAM() {
		return getSystem().getRAM();
	}

	@Override
	public int[] getVRAM() {
		return getSystem().getVRAM();
	}

	@Override
	public boolean hasSRAM() {
		return getSystem().hasSRAM();
	}

	@Override
	public int[] getSRAM() {
		return getSystem().getSRAM();
	}

	@Override
	public int getRAMlength() {
		return getSystem().getRAMlength();
	}

	@Override
	public int getMemoryLength() {
		return getSystem().getMemoryLength();
	}

	@Override
	public int getByte(int address) {
		// Single-byte reads and writes go through the system's peek and poke calls rather than
		// through the arrays returned by getRAM or getVRAM.
		return getSystem().peekByte(address);
	}

	@Override
	public void setByte(int address, int b) {
		// Writes straight into the system. Nothing at this layer buffers the change or records it
		// for undo.
		getSystem().pokeByte(address, b);
	}

	@Override
	public int getNumberOfPaletteBytes() {
		return getSystem().getNumberOfPaletteBytes();
	}

	@Override
	public int getPaletteByte(int i) {
		return getSystem().getPaletteByte(i);
	}

	@Override
	public void setPaletteByte(int i, int b) {
		getSystem().setPaletteByte(i, b);
	}

	@Override
	public String getPaletteName(int i) {
		return getSystem().getPaletteName(i);
	}

	@Override
	public String[] getRegisterNames() {
		return getSystem().getRegisterNames();
	}

	@Override
	public int getRegisterValue(int i) {
		return getSystem().getRegisterValue(i);
	}

	@Override
	public boolean isAdditionalRegister(int i) {
		return getSystem().isAdditionalRegister(i);
	}

	@Override
	public int getVRAMaddress() {
		return getSystem().getVRAMaddress();
	}

	@Override
	public String getAdditionalMemoryLocationAt(int address) {
		return getSystem().getAdditionalMemoryLocationAt(address);
	}

	@Override
	public boolean isROMaddress(int address) {
		return getSystem().isROMaddress(address);
	}

	@Override
	public boolean isRAMaddress(int address) {
		return getSystem().isRAMaddress(address);
	}

	@Override
	public boolean isVRAMaddress(int address) {
		return getSystem().isVRAMaddress(address);
	}

	@Override
	public boolean isSRAMaddress(int address) {
		return getSystem().isSRAMaddress(address);
	}

	@Override
	public int mapAddress(int address) {
		// The one-argument form leaves the choice of bank to the system; the overload below passes
		// an explicit bank.
		return getSystem().mapAddress(address);
	}

	@Override
	public int mapAddress(int address, int bank) {
		return getSystem().mapAddress(address, bank);
	}

	@Override
	public String cpuAddressToString(int address) {
		return getSystem().cpuAddressToString(address);
	}

	@Override
	public String romAddressToString(int address) {
		return getSystem().romAddressToString(address);
	}

	@Override
	public String ramAddressToString(int address) {
		return getSystem().ramAddressToString(address);
	}

	@Override
	public String vramAddressToString(int address) {
		return getSystem().vramAddressToString(address);
	}

	@Override
	public String sramAddressToString(int address) {
		return getSystem().sramAddressToString(address);
	}

	@Override
	public String palAddressToString(int address) {
		return getSystem().palAddressToString(address);
	}

	@Override
	public boolean isRamInitialized(int address) {
		// Each memory region has its own initialized check, taking an address in that region's
		// numbering; the palette check takes an index instead.
		return getSystem().isRamInitialized(address);
	}

	@Override
	public boolean isVramInitialized(int address) {
		return getSystem().isVramInitialized(address);
	}

	@Override
	public boolean isSramInitialized(int address) {
		return getSystem().isSramInitialized(address);
	}

	@Override
	public boolean isCpuMemoryInitialized(int address) {
		return getSystem().isCpuMemoryInitialized(address);
	}

	@Override
	public boolean isPaletteInitialized(int i) {
		return getSystem().isPaletteInitialized(i);
	}
}
