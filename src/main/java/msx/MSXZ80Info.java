package msx;

import components.cpu.Z80Info;

/**
 * Z80 timing with extra wait cycles per instruction; one shared instance.
 */
public class MSXZ80Info extends Z80Info {
	private static MSXZ80Info instance;

	public static MSXZ80Info getSharedInstance() {
		if (instance == null) {
			instance = new MSXZ80Info();
		}
		return instance;
	}

	protected MSXZ80Info() {
	}

	@Override
	public int getMinCycles(int mnemonic, int opcode) {
		// Adds room for WAIT states on top of the base minimum, except for
		// opcodes that are themselves IX/IY prefixed.
		if ((opcode & 0xDF00) == 0xDD00 || (opcode & 0x00DF) == 0xDD) {
			return super.getMinCycles(mnemonic, opcode);
		} else if ((mnemonic & 0xDF) == 0xDD) {
			// IX/IY prefixed mnemonic: two extra cycles
			return super.getMinCycles(mnemonic, opcode) + 2;
		}
		// One extra cycle otherwise
		return super.getMinCycles(mnemonic, opcode) + 1;
	}

	public static Z80Info getInstance() {
		return getSharedInstance();
	}
}
