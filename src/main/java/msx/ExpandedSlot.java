/*
 * Routes memory accesses to up to four sub-devices, one per 16 KB page, chosen by a secondary slot
 * register at address 0xFFFF. Each page takes two bits of that register, and every read, write and
 * ROM/RAM/SRAM query goes through getDevice with the page taken from the address's top two bits.
 * Writes to 0xFFFF set the register, reads of it return the bitwise inverse, and empty positions
 * answer with a device that reads 0xFF and ignores writes.
 */
package msx;

import components.cartridge.MSXCartridge;

import system.MSX;

public class ExpandedSlot implements MSXDevice {
	static final class NoDevice implements MSXDevice {
		@Override
		public int getByte(int address) {
			return readByte(address, 0);
		}
		@Override
		public int readByte(int address, int cycles) {
			return 0xFF;
		}

		@Override
		public void writeByte(int address, int data, int cycles) {
		}

		@Override
		public void reset() {
		}
	}

	/// Empty Slot
	private static final MSXDevice[] NO_DEVICES = {
		new NoDevice()
	};

	/// Empty Slot
	public static final ExpandedSlot EMPTY = new ExpandedSlot();

	private final MSXDevice[] devices;
	private int secondarySlotRegister;

	public ExpandedSlot(MSXDevice... devices) {
		// An empty argument list shares NO_DEVICES, so EMPTY always resolves to the single
		// NoDevice; null entries are replaced in place in the given array.
		this.devices = (devices.length == 0) ? NO_DEVICES : devices;
		for (int i = 0; i < this.devices.length; i++) {
			if (this.devices[i] == null) {
				this.devices[i] = NO_DEVICES[0];
			}
		}
	}
	@Override
	public void writeByte(int address, int data, int cycles) {
		if (address == 0xFFFF) {
			secondarySlotRegister = data;
			// Each page's two-bit selection is clamped to the last device index so getDevice stays
			// inside the array; with two devices, a write of 0xFF becomes 0x55, and every page
			// picks device 1.
			secondarySlotRegister =	((((Math.min(devices.length - 1, getSlot(3))) << 2
					| Math.min(devices.length - 1, getSlot(2))) << 2
					| Math.min(devices.length - 1, getSlot(1))) << 2
					| Math.min(devices.length - 1, getSlot(0)));
		} else {
			getDevice(address).writeByte(address, data, cycles);
		}
	}
	
	@Override
	public int getByte(int address) {
		if (address == 0xFFFF) {
			return secondarySlotRegister ^ 0xFF;
		}
		return getDevice(address).getByte(address);
	}

	@Override
	public int readByte(int address, int cycles) {
		if (address == 0xFFFF) {
			return secondarySlotRegister ^ 0xFF;
		}
		return getDevice(address).readByte(address, cycles);
	}
	
	public boolean isROMaddress(int address) {
		if (address < 0 || address > 0xFFFF) return false;
		MSXDevice d = getDevice(address);
		if (!(d instanceof MSXCartridge)) return false;
		return ((MSXCartridge) d).isROMaddress(address);
	}
	
	public boolean isRAMaddress(int address) {
		if (address < 0 || address > 0xFFFF) return false;
		MSXDevice d = getDevice(address);
		if (!(d instanceof MSX.RamMapper)) return false;
		return true;
	}
	
	public boolean isSRAMaddress(int address) {
		if (address < 0 || address > 0xFFFF) return false;
		MSXDevice d = getDevice(address);
		if (!(d instanceof MSXCartridge)) return false;
		return ((MSXCartridge) d).isSRAMaddress(address);
	}
	
	public int getSlot(int page) {
		return (secondarySlotRegister >> (page * 2)) & 3;
	}
	
	public MSXDevice getDevice(int address) {
		// address >> 14 gives page 0-3 for a 16-bit address; for example, 0xC000 is page 3 and
		// uses bits 6-7 of the register.
		return devices[getSlot(address >> 14)];
	}
	
	public void printSecondarySlots() {
		System.out.println("Seconday slots: "+getSlot(0)+" "+getSlot(1)+" "+getSlot(2)+" "+getSlot(3));
	}

	@Override
	public void reset() {
		// Clearing the register maps every page to device 0.
		secondarySlotRegister = 0;
		for (MSXDevice d : devices) {
			d.reset();
		}
	}
}
