/*
 * Round-trips machine state through save-state files: a Master System and a Game Boy run programs
 * that keep changing RAM, VRAM and registers, a state is written, the machine runs one more frame
 * so all of these differ, and loading the file must bring back the copies taken at saving. Further
 * tests check that a mapper register and a cartridge clock survive the file, and that the readers
 * refuse files of another format.
 */
package ralnovio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.GBCartridge;
import components.cartridge.SMSCartridge;
import components.cpu.LR35902;
import components.cpu.Z80;
import components.input.AbstractButtonInputProvider;
import components.input.ButtonInputProvider;
import components.input.SMSButtons;
import network.Network;
import output.GBDisplayWindow;
import output.GBSoundOutput;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import platform.DisplayWindow;
import ralnovio.gameboy.BESSSaveState;
import ralnovio.gameboy.BGBSaveState;
import ralnovio.gameboy.GBSaveState;
import system.GameBoy;
import system.MasterSystem;

class SaveStateTest {

	/** Counts at C000 and writes the count to the next VRAM byte, forever. */
	private static final int[] Z80_PROGRAM = {
		0xF3, 0x31, 0xF0, 0xDF,             // DI; LD SP,DFF0
		0x3E, 0x00, 0xD3, 0xBF,             // LD A,0; OUT (BF),A
		0x3E, 0x40, 0xD3, 0xBF,             // LD A,40; OUT (BF),A: VRAM write from 0000
		0x21, 0x00, 0xC0,                   // LD HL,C000
		0x34, 0x7E, 0xD3, 0xBE,             // loop: INC (HL); LD A,(HL); OUT (BE),A
		0x04, 0x18, 0xF9                    // INC B; JR loop
	};

	/** Turns the LCD off, then counts up every byte of C000-C0FF and copies them to VRAM, forever. */
	private static final int[] GB_PROGRAM = {
		0x3E, 0x00, 0xE0, 0x40,             // LD A,0; LDH (40),A
		0x31, 0xF0, 0xDF,                   // LD SP,DFF0
		0x21, 0x00, 0xC0, 0x11, 0x00, 0x80, // LD HL,C000; LD DE,8000
		0x34, 0x7E, 0x12, 0x1C, 0x2C,       // loop: INC (HL); LD A,(HL); LD (DE),A; INC E; INC L
		0x04, 0x18, 0xF7                    // INC B; JR loop
	};

	/**
	 * Every button reads as released, so input never changes what the programs do.
	 */
	private static final ButtonInputProvider NO_BUTTONS = new AbstractButtonInputProvider() {
		@Override
		public boolean isButtonDown(int buttonIndex) {
			return false;
		}
	};

	@TempDir
	File dir;

	/**
	 * The register order only has to match between the call before saving and the one after
	 * loading, since the arrays are compared whole.
	 */
	private static int[] z80Registers(MasterSystem sms) {
		final Z80.State cpu = sms.getState().getCPUstate();
		return new int[] { cpu.getRegAF(), cpu.getRegBC(), cpu.getRegHL(), cpu.getRegSP(), cpu.getRegPC() };
	}

	private static int[] gbRegisters(GameBoy gb) {
		final LR35902.State cpu = gb.getState().getCPUstate();
		return new int[] { cpu.getRegAF(), cpu.getRegBC(), cpu.getRegDE(), cpu.getRegHL(), cpu.getRegSP(), cpu.getRegPC() };
	}

	private static MasterSystem createMasterSystem() {
		final int[] rom = new int[0x8000];
		System.arraycopy(Z80_PROGRAM, 0, rom, 0, Z80_PROGRAM.length);
		final MasterSystem sms = new MasterSystem(false, new SMSDisplayWindow(new DisplayWindow(), 0, false),
				new SMSSoundOutput(null, 44100, 100, 1), 0, false);
		sms.setButtons(new SMSButtons(NO_BUTTONS));
		sms.insertCartridge(new SMSCartridge(rom));
		return sms;
	}

	private static GameBoy createGameBoy(File romFile) throws IOException {
		return createGameBoy(romFile, 0x00);
	}

	/** The cartridge of the given type reads and writes no save file. */
	private static GameBoy createGameBoy(File romFile, int type) throws IOException {
		// The ROM goes to a file because this cartridge is built from a path; the entry point 0100
		// keeps a NOP (0x00), and 0101-0103 hold JP 0150, where GB_PROGRAM is copied.
		final byte[] rom = new byte[0x8000];
		rom[0x101] = (byte) 0xC3;
		rom[0x102] = 0x50;
		rom[0x103] = 0x01;
		for (int i = 0; i < GB_PROGRAM.length; i++) {
			rom[0x150 + i] = (byte) GB_PROGRAM[i];
		}
		rom[0x147] = (byte) type;
		// Worked through: the checksum subtracts each byte of 0134-014C plus one from zero, so 25
		// zero bytes give -25, which is 0xE7 in a byte, and the type at 0147 lowers it by type;
		// type 0x0F gives 0xD8.
		rom[0x14D] = (byte) (0xE7 - type); // header checksum of the otherwise empty header
		Files.write(romFile.toPath(), rom);
		final GameBoy gb = new GameBoy(new GBDisplayWindow(new DisplayWindow()), NO_BUTTONS,
				new GBSoundOutput(null, 44100, 100), new Network());
		gb.insertCartridge(new GBCartridge(romFile.getPath(), null) {
			@Override
			protected void enableShutdownHook() {
			}

			@Override
			protected void writeRAMtoFile() {
			}

			@Override
			protected boolean readRAMfromFile() {
				return false;
			}
		});
		return gb;
	}

	@Test
	void mekaStateBringsBackRamRegistersAndVram() throws IOException {
		final MasterSystem sms = createMasterSystem();
		// Two frames let the program set the VDP write address and fill RAM and VRAM before
		// saving, so the saved contents are not the power-on contents.
		sms.execute(sms.getCyclesPerFrame() * 2);
		final File file = new File(dir, "state.s00");
		new MekaSaveState(sms, 0).writeToFile(file);
		// clone copies the arrays, so these snapshots stay fixed while the machine runs on.
		final int[] ram = sms.getRAM().clone();
		final int[] vram = sms.getVRAM().clone();
		final int[] registers = z80Registers(sms);

		// One more frame must change RAM and VRAM, as checked below; otherwise a restore that did
		// nothing would still pass.
		sms.execute(sms.getCyclesPerFrame());
		assertFalse(Arrays.equals(ram, sms.getRAM()));
		assertFalse(Arrays.equals(vram, sms.getVRAM()));

		sms.setState(new MekaSaveState(file).getState(), false);
		assertArrayEquals(ram, sms.getRAM());
		assertArrayEquals(vram, sms.getVRAM());
		assertArrayEquals(registers, z80Registers(sms));
	}

	/** BESS is what is saved; BGB states are read as well. Both go through GBSaveState.from as Load State does. */
	@Test
	void gameBoyStatesBringBackRamRegistersAndVram() throws IOException {
		final File romFile = new File(dir, "game.gb");
		final GameBoy gb = createGameBoy(romFile);
		gb.execute(gb.getCyclesPerFrame() * 2);
		final File bess = new File(dir, "state.s0");
		new BESSSaveState(gb).writeToFile(bess);
		final File bgb = new File(dir, "state.sna");
		new BGBSaveState(gb, romFile, new byte[16]).writeToFile(bgb);
		final int[] ram = gb.getRAM().clone();
		final int[] vram = gb.getVRAM().clone();
		final int[] registers = gbRegisters(gb);

		// Each pass runs a frame first, which also undoes the restore of the previous pass before
		// the next file is loaded.
		for (File file : new File[] { bess, bgb }) {
			gb.execute(gb.getCyclesPerFrame());
			assertFalse(Arrays.equals(ram, gb.getRAM()));
			assertFalse(Arrays.equals(vram, gb.getVRAM()));

			// Which class from returns is asserted next: BESSSaveState for the .s0 file,
			// BGBSaveState for the .sna file.
			final GBSaveState state = GBSaveState.from(file, null);
			assertEquals(file == bess ? BESSSaveState.class : BGBSaveState.class, state.getClass());
			gb.setState(state.getState(), false);
			assertArrayEquals(ram, gb.getRAM());
			assertArrayEquals(vram, gb.getVRAM());
			assertArrayEquals(registers, gbRegisters(gb));
		}
	}

	@Test
	void mekaStateKeepsFourthMapperRegister() throws IOException {
		// The Master System only supplies a state to write; its cartridge state is replaced by one
		// whose setBank3 value is 1.
		final MekaSaveState state = new MekaSaveState(createMasterSystem(), 0);
		final SMSCartridge cartridge = new SMSCartridge(new int[0x8000]);
		cartridge.setBank3(1);
		state.setCartridgeState(cartridge.getState());
		final File file = new File(dir, "state.s00");
		state.writeToFile(file);

		final MasterSystem.State loaded = (MasterSystem.State) new MekaSaveState(file).getState();
		assertEquals(1, loaded.getCartridgeState().getFrame3ROMPageNumber());
	}

	@Test
	void bessStateKeepsClockOfCartridge() throws IOException {
		final GameBoy gb = createGameBoy(new File(dir, "clock.gb"), 0x0F); // MBC3 with clock and battery
		// The selectors 0x08 and 0x0B pick the MBC3 seconds and low day-count clock registers, so
		// these writes go to the clock rather than to cartridge RAM; 200 fits in the low day byte.
		gb.setByte(0xA000, 0x08, 12); // seconds
		gb.setByte(0xA000, 0x0B, 200); // days
		final File file = new File(dir, "state.s0");
		new BESSSaveState(gb).writeToFile(file);

		final GBCartridge.State saved = gb.getState().getCartridgeState();
		final GBCartridge.State loaded = ((GameBoy.State) GBSaveState.from(file, null).getState()).getCartridgeState();
		assertEquals(12, loaded.getClockSeconds());
		assertEquals(200, loaded.getClockDays());
		// The last update times are compared in whole seconds, so a difference below one second
		// between the state and the file does not fail the test.
		assertEquals(saved.getClockLastTime().getTime() / 1000, loaded.getClockLastTime().getTime() / 1000);
	}

	@Test
	void wrongFormatIsRefused() throws IOException {
		final File meka = new File(dir, "state.s00");
		new MekaSaveState(createMasterSystem(), 0).writeToFile(meka);
		final File bess = new File(dir, "state.s0");
		new BESSSaveState(createGameBoy(new File(dir, "game.gb"))).writeToFile(bess);
		final File text = new File(dir, "notes.txt");
		Files.write(text.toPath(), "not a save state".getBytes());

		// The three refusals differ: a Meka file makes from answer null, plain text makes it throw
		// IllegalArgumentException, and the Meka reader rejects a BESS file with
		// UnsupportedOperationException, so callers must handle null as well as these exceptions.
		assertNull(GBSaveState.from(meka, null));
		assertEquals("Unexpected EOF", assertThrows(IllegalArgumentException.class,
				() -> GBSaveState.from(text, null)).getMessage());
		assertEquals("Invalid signature!", assertThrows(UnsupportedOperationException.class,
				() -> new MekaSaveState(bess)).getMessage());
	}
}
