/*
 * Runs a small Master System program with a ListCheatModel installed as the cartridge's cheat
 * handler, then checks which cheats change what the program reads. The cheats all come from one
 * helper with a fixed name, size 1 and the system-bus domain. The program copies three ROM bytes
 * into RAM and one RAM byte through C010, and the copied values show which cheats took effect.
 */
package cheats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import components.cartridge.SMSCartridge;
import components.input.AbstractButtonInputProvider;
import components.input.SMSButtons;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import platform.DisplayWindow;
import system.MasterSystem;

class ListCheatModelTest {

	/** Copies ROM bytes 0100-0102 to C000-C002, calls RST 38 and then copies C010 to C003. */
	private static final int[] PROGRAM = {
		0xF3, 0x31, 0xF0, 0xDF,             // DI; LD SP,DFF0
		0x3A, 0x00, 0x01, 0x32, 0x00, 0xC0, // LD A,(0100); LD (C000),A
		0x3A, 0x01, 0x01, 0x32, 0x01, 0xC0, // LD A,(0101); LD (C001),A
		0x3A, 0x02, 0x01, 0x32, 0x02, 0xC0, // LD A,(0102); LD (C002),A
		0xFF,                               // RST 38
		0x3A, 0x10, 0xC0, 0x32, 0x03, 0xC0, // LD A,(C010); LD (C003),A
		0x18, 0xFE                          // JR $
	};

	/**
	 * Only the address, value and compare differ between cheats. This test passes -1 for cheats it
	 * expects to apply unconditionally, and 0x99, a value the ROM byte at 0101 (0x22) does not
	 * hold, for one whose compare must fail.
	 */
	private static Cheat cheat(int address, int value, int compare) {
		return new Cheat() {
			public String getName() { return "test"; }
			public int getAddress() { return address; }
			public int getValue() { return value; }
			public int getCompare() { return compare; }
			public Comparator getComparator() { return Comparator.NONE; }
			public String getDomain() { return ListCheatModel.SYSTEM_BUS; }
			public int getSize() { return 1; }
			public String getDisplayType() { return "h"; }
			public boolean isBigEndian() { return false; }
		};
	}

	@Test
	void activeCheatsChangeWhatTheGameReads() {
		// A 32 KB ROM holds the program at address 0, and a RET sits at 0x38 so the RST 38 returns
		// at once.
		int[] rom = new int[0x8000];
		System.arraycopy(PROGRAM, 0, rom, 0, PROGRAM.length);
		rom[0x38] = 0xC9; // RET
		rom[0x100] = 0x11;
		rom[0x101] = 0x22;
		rom[0x102] = 0x33;
		MasterSystem sms = new MasterSystem(false, new SMSDisplayWindow(new DisplayWindow(), 0, false),
				new SMSSoundOutput(null, 44100, 100, 1), 0, false);
		// No button is ever reported as held.
		sms.setButtons(new SMSButtons(new AbstractButtonInputProvider() {
			@Override
			public boolean isButtonDown(int button) {
				return false;
			}
		}));
		SMSCartridge cartridge = new SMSCartridge(rom);
		sms.insertCartridge(cartridge);

		ListCheatModel model = new ListCheatModel(sms);
		Cheat romCheat = cheat(0x100, 0x42, -1);
		Cheat failingCompare = cheat(0x101, 0x43, 0x99);
		Cheat inactive = cheat(0x102, 0x44, -1);
		Cheat ramCheat = cheat(0xC010, 0x77, -1);
		for (Cheat c : new Cheat[] {romCheat, failingCompare, inactive, ramCheat}) {
			model.addCheat(c);
		}
		model.setActive(romCheat, true);
		model.setActive(failingCompare, true);
		model.setActive(ramCheat, true);
		// The handler is installed only after every cheat has been added and activated, and then
		// one frame of cycles is run.
		cartridge.setCheatHandler(model);
		sms.execute(sms.getCyclesPerFrame());

		// ram[0] to ram[3] are C000 to C003. 0101 keeps 0x22 because its compare fails, 0102 keeps
		// 0x33 because that cheat is inactive, and C003 gets 0x77 from the RAM cheat on the read
		// of C010.
		int[] ram = sms.getRAM();
		assertEquals(0x42, ram[0]);
		assertEquals(0x22, ram[1]);
		assertEquals(0x33, ram[2]);
		assertEquals(0x77, ram[3]);

		// An edited cheat stays active under its new value.
		model.setValue(romCheat, 0x55);
		// readCheat takes the address and the real byte (0x11). It returns the edited value while
		// the cheat is active and -1 once no active cheat applies.
		assertEquals(0x55, model.readCheat(0x100, 0x11));
		// Index 0 is romCheat, the first cheat added.
		model.setActive(model.getCheat(0), false);
		assertEquals(-1, model.readCheat(0x100, 0x11));
	}
}
