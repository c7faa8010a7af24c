/*
 * Emulates an MSX for a debugger. The Z80 reaches memory through four primary slot devices, and
 * reaches ports through a switch that forwards to the VDP, sound chips, keyboard, clock and RAM
 * mapper. Each execute slice runs the CPU no further than the VDP's timer, then advances the VDP
 * and a sound-frame countdown. Chip listeners installed in init render lines, fill sound buffers,
 * and turn register, memory and interrupt activity into listener callbacks and, after
 * createEventModel, event-log entries. insertCartridge fills the slots and resets, and must come
 * before execution; some BIOS and disk routines run in Java, answering the fetch of their entry
 * byte with 0xc9.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.MSXCartridge;
import components.cpu.PortMap;
import components.cpu.Z80;
import components.input.FrameInputDevice;
import components.input.InputDevice;
import components.sound.AY38910;
import components.sound.MSXAudioMidiInterface;
import components.sound.MSXAudioMixer;
import components.sound.SCC;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;
import components.video.V9938;

import events.AbstractArrayListEventModel;
import events.Event;
import events.EventModel;
import events.systems.MSX2EventTypes;
import events.systems.MSXEventType;
import events.systems.MSXEventTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import msx.ExpandedSlot;
import msx.MSXDOS2;
import msx.MSXDevice;
import msx.MSXDisk;
import msx.MSXFmPac;
import msx.MSXKeyboard;
import msx.MSXRTC;
import msx.MSXZ80Info;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;

import platform.Emulicious;

import util.io.IOUtilities;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.IntBiMap;
import util.map.IntMap;

public class MSX implements DebuggableSystem, PortMap {
	/**
	 * CPU clock rate; it is also handed to every sound chip constructor in init and returned by
	 * getCyclesPerSecond.
	 */
	public static final int CYCLES_PER_SECOND = 3579545; // Hz
	public static final int ERROR_BREAKPOINT = 0x00;
	public static final int ERROR_INVALID_VDP_ACCESS = 0x01;
	/**
	 * Codes advertised through getErrorCodes; RamMapper also calls fireErrorOccurred with -1 for
	 * reads of uninitialized RAM, which is not in this list.
	 */
	private static final int[] ERROR_CODES = {ERROR_BREAKPOINT,ERROR_INVALID_VDP_ACCESS};
	private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = { "VDP", "PSG", "FM" };
	/**
	 * Parallel to the names above; the -1 for the VDP entry is replaced by getNumberOfVdpRegisters
	 * in getAdditionalMemoryLocationLength.
	 */
	private static final int[] ADDITIONAL_MEMORY_LOCATION_LENGTHS = {-1,11,64};
	/**
	 * Names for additional register indices 4 to 7; indices 0 to 3 take their names from the CPU's
	 * register list starting at entry 8.
	 */
	private static final String[] ADDITIONAL_REGISTER_NAMES = { "R", "I", "VA", "Line" };

	/**
	 * Cycles in one sound frame, set in init from the SN76489's rate; timerSound counts down from
	 * it, and each chip UPDATE turns its cycle value into an offset inside this frame.
	 */
	private int CYCLES_PER_SOUND_FRAME;

	private File biosFile;
	private File subRomFile;
	private File fmPacFile;
	private File msxDos2File;
	private DiskRom diskROM;
	private String fmPacRamFilename;

	/**
	 * Passed to the VDP, and used by Bios to patch the default MSX1 image when loading it.
	 */
	protected final boolean pal;
	protected final MSXSoundOutput soundOutput;
	/**
	 * The whole mapped RAM, 65536 << ramSizeExponent ints, shared with ramMapper and handed out by
	 * getRAM and getState. Its length is a power of two, which the masks in setMemoryAt and
	 * getRAMvalue depend on.
	 */
	protected final int[] ram;
	/**
	 * setupMSX2 replaces this CPU when the MSXDOS2 ROM is found; the listeners and delegating
	 * methods read the field at call time, so they follow the replacement.
	 */
	protected Z80 cpu = new Z80(MSXZ80Info.getInstance(),this,this);
	protected final MSXRTC rtc = new MSXRTC();
	protected MSXCartridge cartridge;
	protected V9938 vdp;
	protected SN76489 psgSN;
	protected AY38910 psg;
	protected SCC scc;
	protected YM2413 fm;
	protected MSXFmPac fmPac;
	protected MSXKeyboard keyboard;
	protected MSXAudioMidiInterface msxAudio;
	/**
	 * Cycles left in the current sound frame. It is lowered in executeOnce and topped up by
	 * CYCLES_PER_SOUND_FRAME each time it reaches zero or below; starting at 0, the first slice
	 * finishes a frame at once.
	 */
	protected int timerSound;

	/**
	 * When set, setupMSX2 puts a device that forwards to the SCC chip in primary slot 1.
	 */
	private boolean sccCartridgeEnabled;

	/* PPI port C: bits 3-0 select the keyboard row that is read through port B. */
	private int ppiRegisterC;
	/**
	 * Two bits per 16 KiB page pick the primary slot, page n using bits 2n+1 and 2n: 0xF0 puts
	 * pages 0 and 1 on slot 0 and pages 2 and 3 on slot 3.
	 */
	private int primarySlotRegister; // PPI A

	/**
	 * Maps 16 KiB pages of ram through four registers; for a non-disk MSX1 cartridge it sits
	 * directly in slot 3, otherwise inside an ExpandedSlot.
	 */
	private final RamMapper ramMapper;
	/**
	 * Indexed by primary slot number; the EMPTY placeholders keep getDevice from returning null
	 * before insertCartridge and after shutdown.
	 */
	private final MSXDevice[] devices = {ExpandedSlot.EMPTY, ExpandedSlot.EMPTY, ExpandedSlot.EMPTY, ExpandedSlot.EMPTY};
	/**
	 * Set on the first opcode fetch from the cartridge (see readByte), on any read of a patched
	 * MSX2 BIOS and on a disk hook; reset clears it. Once set, RamMapper marks every written byte
	 * initialized.
	 */
	protected boolean cartridgeEnabled;
	/**
	 * Source offset to attach to the next RamMapper write, or -1 for none; each write consumes it
	 * and sets it back to -1.
	 */
	protected int ramSource;
	/**
	 * Maps RAM indices to the disk-image offset their byte came from; RamMapper writes fill it,
	 * and OTIR and LDIR tracing and ramRomMap read it.
	 */
	protected final IntBiMap ramSources = new HashIntBiMap();
	/**
	 * Maps VRAM addresses to the source recorded when OTIR sent a traced RAM byte there; INIR
	 * reads it back in RamMapper.writeByte.
	 */
	protected final IntMap vramSources = new HashIntMap();

	private final RamRomMap ramRomMap = new IntBiMapBasedRamRomMap(ramSources);

	// listeners
	private AbstractArrayListEventModel eventModel;
	/**
	 * Each listener list is mirrored into an array on change, and the fire methods loop over the
	 * array, so a listener may add or remove listeners during a callback.
	 */
	private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<SystemEventListener>();
	private SystemEventListener[] systemEventListeners = {};
	private final LinkedList<OutputListener> portListenerList = new LinkedList<OutputListener>();
	private OutputListener[] portListeners = {};

	public MSX(boolean pal, MSXDisplayWindow window, MSXSoundOutput soundOutput, int ramSizeExponent, boolean msx2) {
		this.pal = pal;
		this.soundOutput = soundOutput;
		// Holds 1 << ramSizeExponent blocks of 64 KiB: exponent 2 gives 262144 ints, sixteen 16
		// KiB mapper banks.
		ram = new int[65536 << ramSizeExponent];
		ramMapper = new RamMapper(ram);

		// The VDP must exist before init, whose listener captures vdp.getState() and whose window
		// is bound to it.
		vdp = new V9938(pal);
		vdp.setV9938mode(msx2);

		init(window, soundOutput);
	}

	/**
	 * Creates the sound chips, connects them and the VDP to the window and sound output, and
	 * installs one output listener per chip. Later code calls psg, psgSN, fm and scc without null
	 * checks, so an override must create them.
	 */
	protected void init(final MSXDisplayWindow window, final MSXSoundOutput soundOutput) {
		psg = new AY38910(CYCLES_PER_SECOND);
		psgSN = new SN76489(CYCLES_PER_SECOND, 60, 0);
		fm = new YM2413(CYCLES_PER_SECOND);
		scc = new SCC(CYCLES_PER_SECOND);

		window.setVDP(vdp);
		soundOutput.setPSGay(psg);
		soundOutput.setSCC(scc);
		soundOutput.setAudioMixer(new MSXAudioMixer(psgSN, fm));

		// Integer division of the SN76489's cycles per second by its frames per second.
		CYCLES_PER_SOUND_FRAME = psgSN.getCyclesPerSecond() / psgSN.getFramesPerSecond();

		OutputListener listener = new OutputListener() {
			private final TMS9918A.State state = vdp.getState();
			@Override
			public void outputAvailable(int code, int value, int extra) {
				switch (code) {
				case TMS9918A.RENDER_LINE:
					// Only the last scanline ends a frame: the keyboard's frame input and the
					// event log's frame are closed before that line is rendered.
					if (value == vdp.getScanlines() - 1) {
						if (keyboard instanceof FrameInputDevice) {
							((FrameInputDevice) keyboard).frameFinished();
						}
						frameFinished();
					}
					window.renderLine();
					break;
				case TMS9918A.SET_MODE:
					window.setMode(value);
					break;
				case TMS9918A.CRAM_WRITE:
					// value holds the CRAM index in bits 0-4 and the old value from bit 8. The new
					// value is read back from the already updated CRAM, using only bits 0-3 as
					// index.
					fireCRAMwrite(value & 0x1f, vdp.getCRAM()[value & 0xf], value >> 8);
					if (eventModel != null) {
						addEvent(MSXEventTypes.CRAM, vdp.getCRAM()[value & 0xf], value >> 8, extra, value);
					}
					break;
				case TMS9918A.CRAM_WRITTEN:
					window.updateColor(value & 0xf, extra, (value & 0x10) != 0);
					break;
				case TMS9918A.VRAM_WRITE:
					// value holds the 17-bit VRAM address in bits 0-16 and the old byte in bits
					// 20-27: 0x3A01234 means address 0x01234 and old value 0x3A. The new byte is
					// read back from VRAM.
					fireVRAMwrite(value & 0x1ffff, vdp.getVRAM()[value & 0x1ffff], (value & 0xff00000) >> 20);
					if (eventModel != null) {
						addEvent(MSXEventTypes.VRAM, (value & 0xff00000) >> 20, vdp.getVRAM()[value & 0x1ffff], extra,
								value);
					}
					handleVRAMwrite(value & 0x1ffff);
					break;
				case TMS9918A.VRAM_READ:
					fireVRAMread(value & 0x1ffff, vdp.getVRAM()[value & 0x1ffff]);
					if (eventModel != null) {
						addEvent(MSXEventTypes.VRAM, vdp.getVRAM()[value & 0x1ffff], -1, extra, value);
					}
					break;
				case TMS9918A.STATUS_READ:
					if (eventModel != null) {
						if (value > 0) {
							// Status registers 1 and up map to consecutive event types from
							// VDP_STATUS1: value 2 gives the ordinal of VDP_STATUS1 plus 1.
							addEvent(MSX2EventTypes.get(MSX2EventTypes.VDP_STATUS1.ordinal() + value - 1),
									vdp.getRegStatus(value), -1, extra);
						} else {
							addEvent(MSXEventTypes.VDP_STATUS0, vdp.getRegStatus(0), -1, extra);
						}
					}
					break;
				case TMS9918A.PREPARE_SPRITES:
					window.prepareSprites();
					break;
				case V9938.DISPLAY_ADJUST_UPDATED:
					window.displayAdjustUpdated();
					break;
				case TMS9918A.ADDRESS_WRITE:
					fireVRAMaddressWritten();
					break;
				case TMS9918A.REGISTER_WRITE:
					// The low byte is the register; the new value comes from the VDP state and the
					// old one sits from bit 8.
					fireVdpRegisterWrite(value & 0xff, state.getReg(value & 0xff), value >> 8);
					break;
				case TMS9918A.REGISTER_WRITTEN:
					// Unpacks the register (bits 0-7), old value (bits 8-15) and new value (bits
					// 16 up) for the event log.
					handleVdpRegisterEvent(value & 0xff, (value >> 8) & 0xff, value >> 16, extra);
					break;
				case TMS9918A.INTERRUPT:
					cpu.setInterruptLine(1, value > 0);
					if (value > 0) {
						addEvent(MSXEventTypes.IRQ, -1);
					}
					break;
				case TMS9918A.INVALID_VDP_ACCESS:
					fireErrorOccurred(ERROR_INVALID_VDP_ACCESS, value);
					break;
				}
			}
		};
		vdp.addOutputListener(listener);
		listener = new OutputListener() {
			private final AY38910.State state = psg.getState();
			@Override
			public void outputAvailable(int code, int value, int extra) {
				switch (code) {
				case AY38910.REGISTER_WRITE:
					// The low four bits select the register, bits 8 up hold the old value, and the
					// new one is read from the chip state.
					int register = value & 0xf;
					firePsgRegisterWrite(register, state.getReg(register), value >> 8);
					break;
				case AY38910.UPDATE:
					// The buffer position is the frame length minus (timerSound - value): with a
					// frame of 1000, timerSound 400 and value 50 it is 650. timerSound itself only
					// changes after a whole CPU slice in executeOnce; the other chips use the same
					// formula.
					soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
					break;
				}
			}
		};
		psg.addOutputListener(listener);
		listener = new OutputListener() {
			private final SN76489.State state = psgSN.getState();
			@Override
			public void outputAvailable(int code, int value, int extra) {
				switch (code) {
				case SN76489.REGISTER_WRITE:
					// Writes are renumbered three per group: 3g and 3g+1 are the low and high
					// bytes of getRegTone(g), 3g+2 its volume, and group 3 uses 9 for noise and 10
					// for volume. Bit 0 selects the third entry, and otherwise bit 7 set gives 3g.
					// Example: 0x02 gives 4, 0x82 gives 3, 0x03 gives 5, 0x07 gives 10.
					int group = (value & 0x7f) >> 1;
					int index = group == 3 && (value & 1) != 0 ?
							group * 3 + 1 :
								group * 3 + ((value & 1) != 0 ? 2 : (value & 0x80) >> 7 ^ 1);
					firePsgSnRegisterWrite(index, getOldValue(index), value >> 8);
					break;
				case SN76489.UPDATE:
					soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
					break;
				}
			}
			// Reverses the numbering above to fetch the old value: 9 reads the noise register, 10
			// and each 3g+2 the volume, and 3g or 3g+1 the tone register shifted right by 0 or 8
			// bits.
			private int getOldValue(int index) {
				int group = index / 3;
				if (group == 3) {
					if (index % 3 == 0) {
						return state.getRegNoise();
					}
					return state.getRegVolume(group);
				}
				if (index % 3 == 2) {
					return state.getRegVolume(group);
				}
				return state.getRegTone(group) >> (8 * (index % 3));
			}
		};
		psgSN.addOutputListener(listener);
		listener = new OutputListener() {
			@Override
			public void outputAvailable(int code, int value, int extra) {
				switch (code) {
				case SCC.UPDATE:
					soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
					break;
				}
			}
		};
		scc.addOutputListener(listener);
		listener = new OutputListener() {
			private final YM2413.State state = fm.getState();
			@Override
			public void outputAvailable(int code, int value, int extra) {
				switch (code) {
				case YM2413.REGISTER_WRITE:
					// The low six bits hold the register and bits 6 up the old value.
					fireFmRegisterWrite(value & 0x3f, state.getReg(value & 0x3f), value >> 6);
					break;
				case YM2413.UPDATE:
					soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
					break;
				}
			}
		};
		fm.addOutputListener(listener);
	}

	@Override
	public int readPort(int port, int cycle) {
		// Port listeners see every read after its value is produced, unknown ports included;
		// firePortRead sets bit 31 to mark it as a read.
		int result = doReadPort(port, cycle);
		firePortRead(port, result, cycle);
		return result;
	}

	private int doReadPort(int port, int cycle) {
		switch (port) {
		case 0x98:
		case 0x99:
			// Bit 0 of the port picks the VDP read channel, so 0x98 reads channel 0 and 0x99
			// channel 1.
			return vdp.readByte(port & 1, cycle);
		case 0xa2:
			return 0xff;
		case 0xa8:
			return primarySlotRegister;
		case 0xa9:
			// Requires a keyboard plugged in through plugInInputDevice; the row it reads was
			// selected by a write to 0xaa.
			return keyboard.readData(cycle);
		case 0xaa:
			return 0xff;
		case 0xb4:
		case 0xb5:
			return rtc.readByte(port & 1);
		case 0xba:
			// Leaves the switch and reads 0xff without logging, as 0xc0 and 0xc1 do when no audio
			// interface is set.
			break;
		case 0xc0:
		case 0xc1:
			if (msxAudio != null) {
				return msxAudio.readByte(port & 1);
			}
			break;
		case 0xfc:
		case 0xfd:
		case 0xfe:
		case 0xff:
			// Ports 0xfc to 0xff read the mapper registers for pages 0 to 3.
			return ramMapper.readMemoryMapperRegister(port - 0xfc);
		default:
			// Unhandled ports are logged to standard output and read as 0xff.
			System.out.println(Integer.toHexString(port) + " --> " + Integer.toHexString(0xff));
			break;
		}
		return 0xff;
	}

	@Override
	public void writePort(int port, int value, int cycle) {
		// Ports from 0x100 up do not reach the port listeners. 0x100 raises ERROR_BREAKPOINT with
		// the value, 0x152 decodes a message from the bytes after the current instruction, and
		// 0x176 logs a HALT event whose old value is value ^ 1; other such ports are ignored.
		if (port >= 0x100) {
			if (port == 0x100) {
				fireErrorOccurred(ERROR_BREAKPOINT, value);
			} else if (port == 0x152) {
				handleMessage();
			} else if (port == 0x176) {
				// The dot is (228 - (timer - cycle)) * 3 / 2: with timer 100 and cycle 20 it is
				// 222.
				addEvent(MSXEventTypes.HALT, value ^ 1, value, (228 - (vdp.getTimer() - cycle)) * 3 / 2);
			}
			return;
		}
		// Listeners hear about the write before any device acts on it.
		firePortWritten(port, value, cycle);
		switch (port) {
		case 0x06:
			// Port 0x06 reaches the SN76489 only while an MSXDOS2 device sits in primary slot 2.
			if (devices[2] instanceof MSXDOS2) {
				psgSN.processInput(port, value, cycle);
			}
			break;
		case 0x3c:
		case 0x3f:
			// 0x3c goes to SN76489 input 0 and 0x3f to input 1.
			psgSN.processInput(port & 1, value, cycle);
			break;
		case 0x7c:
		case 0x7d:
			// FM writes are dropped unless setupMSX2 created an MSXFmPac device.
			if (fmPac != null) {
				fm.processInput(port & 1, value, cycle);
			}
			break;
		case 0x90:
			break;
		case 0x98:
		case 0x99:
		case 0x9a:
		case 0x9b:
			// The four VDP ports map to inputs 0 to 3 by their low two bits.
			vdp.processInput(port & 3, value, cycle);
			break;
		case 0xa0:
		case 0xa1:
			psg.processInput(port & 1, value, cycle);
			break;
		case 0xa8:
			// Takes effect on the next memory access, since getDevice reads this register on every
			// access.
			primarySlotRegister = value;
			break;
		case 0xaa:
			// Bits 0-3 select the keyboard row; the whole byte is kept so bit set/reset writes on
			// 0xab can rebuild it.
			keyboard.setSelectedLine(value & 0xf);
			ppiRegisterC = value;
			break;
		case 0xab:
			// Bit 0 is the new bit value and bits 1-3 the bit number: 0x07 sets bit 3 of register
			// C and 0x06 clears it. The result goes back through writePort(0xaa), so listeners see
			// a second write and the keyboard row is updated.
			setRegisterCbitValue((value >> 1) & 7, value & 1, cycle);
			break;
		case 0xb4:
		case 0xb5:
			rtc.writeByte(port & 1, value);
			break;
		case 0xc0:
		case 0xc1:
			if (msxAudio != null) {
				msxAudio.processInput(port & 1, value, cycle);
			}
			break;
		case 0xfc:
		case 0xfd:
		case 0xfe:
		case 0xff:
			// The mapper clamps values above its last bank.
			ramMapper.writeMemoryMapperRegister(port - 0xfc, value);
			break;
		default:
			// Unhandled ports are logged to standard output and otherwise ignored.
			System.out.println(Integer.toHexString(port) + " <-- " + Integer.toHexString(value));
		}
	}

	private void setRegisterCbitValue(int bit, int bitValue, int cycle) {
		writePort(0xaa, (ppiRegisterC & ~(1 << bit)) | (bitValue << bit), cycle);
	}

	public void setBIOS(String biosFilename) {
		// A null name picks the default image for the VDP mode in force at this call, under the
		// MSX folder of the home directory.
		if (biosFilename == null) {
			biosFilename = new File(new File(Emulicious.getHomeDirectory(), "MSX"),
					vdp.isV9938mode() ? "cbios_msx2.rom" : "cbios_msx1.rom").getAbsolutePath();
		}
		this.biosFile = new File(biosFilename);
	}

	public void setSubROM(String subROMFilename) {
		if (subROMFilename == null) {
			subROMFilename = new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_sub.rom").getAbsolutePath();
		}
		this.subRomFile = new File(subROMFilename);
	}

	public void setFmPacROM(String fmPacROMfilename) {
		// null clears the setting; setupMSX2 then looks for FMPAC.ROM next to the MSX2 ROMs.
		this.fmPacFile = fmPacROMfilename != null ? new File(fmPacROMfilename) : null;
	}

	public void setFmPacRamFilename(String fmPacRamFilename) {
		this.fmPacRamFilename = fmPacRamFilename;
	}

	public void setMSXDOS2ROM(String msxDos2ROMFilename) {
		// null clears the setting; setupMSX2 then looks for MSXDOS2.ROM next to the MSX2 ROMs.
		this.msxDos2File = msxDos2ROMFilename != null ? new File(msxDos2ROMFilename) : null;
	}

	public void setDiskROM(String diskROMFilename) {
		try {
			// The ROM is loaded now; on IOException the trace is printed and the previous diskROM
			// stays in place.
			this.diskROM = diskROMFilename != null ? new DiskRom(new File(diskROMFilename), null) : null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getMemoryLength() {
		// Size of the Z80 address space, not of ram.
		return 64 * 1024;
	}

	@Override
	public int readByte(int address, int cycle) {
		MSXDevice device = getDevice(address);
		// This runs once after each reset, on the first fetch from a cartridge page; the address
		// must equal the previous PC, so plain data reads do not trigger it. Only opcodes 0xf3,
		// 0x31 and 0x3e are rewound, by 1, 3 and 2 bytes; any other opcode just sets the flag.
		if (!cartridgeEnabled && device instanceof MSXCartridge && address == getPrevPC()) {
			/* first opcode fetched from the cartridge: move PC back by the length of the instruction */
			int code = peekByte(address);
			if (code == 0xf3) {
				cpu.setRegValue(7, cpu.getPC() - 1); // PC
			} else if (code == 0x31) {
				cpu.setRegValue(7, cpu.getPC() - 3); // PC
			} else if (code == 0x3e) {
				cpu.setRegValue(7, cpu.getPC() - 2); // PC
			}

			cartridgeEnabled = true;
		}
		int result = device.readByte(address, cycle);
		// SRAM reads are logged with new value -1, which the event model's isRead treats as a
		// read. The dot uses the same 228 and 3 / 2 formula as writePort.
		if (isSRAMaddress(address)) {
			addEvent(MSXEventTypes.SRAM, result, -1, (228 - vdp.getTimer() + cycle) * 3 / 2, address & 0x3FFF);
		}
		return result;
	}

	@Override
	public void writeByte(int address, int value, int cycle) {
		// The old value is read through the device before the write so it can be logged next to
		// the new one.
		if (eventModel != null && isSRAMaddress(address)) {
			addEvent(MSXEventTypes.SRAM, getDevice(address).readByte(address, cycle), value,
					(228 - vdp.getTimer() + cycle) * 3 / 2, address & 0x3FFF);
		}
		getDevice(address).writeByte(address, value, cycle);
	}

	private int getSlot(int page) {
		// page is address >> 14: with register 0x50, page 2 gives (0x50 >> 4) & 3 = 1.
		return ((primarySlotRegister >> (page * 2)) & 3);
	}

	private int getSecondarySlot(int page) {
		MSXDevice device = devices[getSlot(page)];
		// Slots that are not expanded report secondary slot 0.
		return device instanceof ExpandedSlot ? ((ExpandedSlot) device).getSlot(page) : 0;
	}

	private MSXDevice getDevice(int address) {
		// Only the primary slot is resolved here; an ExpandedSlot picks its own subslot when
		// accessed.
		return devices[getSlot(address >> 14)];
	}

	public String getDeviceName(int page) {
		// Builds "primary:secondary:bank name" for expanded slots and "primary:bank   name"
		// otherwise, padding so names line up. For page 3 in subslot 2 with the mapper's default
		// registers it gives "3:2:00 RamMapper".
		MSXDevice device = getDevice(page * 0x4000);
		if (device instanceof ExpandedSlot) {
			ExpandedSlot slot = (ExpandedSlot) device;
			MSXDevice device1 = slot.getDevice(page * 0x4000);
			String deviceName, bankInfo;
			if (device1 instanceof RamMapper) {
				RamMapper mapper = (RamMapper) device1;
				deviceName = device1.getClass().getSimpleName();
				bankInfo = String.format(":%02X", mapper.readMemoryMapperRegister(page));
			} else if (device1 != null && device1.getClass() == MSXCartridge.class) {
				deviceName = "Cartridge";
				bankInfo = String.format(":%02X", cartridge.getBank(page * 0x4000));
			} else {
				deviceName = device1 != null ? device1.getClass().getSimpleName() : "Empty";
				bankInfo = "   ";
			}
			return new StringBuilder().append(getSlot(page)).append(":").append(slot.getSlot(page)).append(bankInfo).append(" ").append(deviceName).toString();
		}
		String deviceName, bankInfo;
		if (device.getClass() == MSXCartridge.class) {
			deviceName = "Cartridge";
			bankInfo = String.format(":%02X   ", cartridge.getBank(page * 0x4000));
		} else {
			deviceName = device.getClass().getSimpleName();
			bankInfo = "      ";
		}
		return new StringBuilder().append(getSlot(page)).append(bankInfo).append(deviceName).toString();
	}

	public void setMSXAudio(MSXAudioMidiInterface msxAudio) {
		this.msxAudio = msxAudio;
	}

	public void setSccCartridgeEnabled(boolean sccCartridgeEnabled) {
		this.sccCartridgeEnabled = sccCartridgeEnabled;
	}

	@Override
	public void plugInInputDevice(int port, InputDevice device) {
		// The port argument is ignored; any device other than an MSXKeyboard is rejected, and a
		// later keyboard replaces the earlier one.
		if (!(device instanceof MSXKeyboard)) {
			throw new IllegalArgumentException(device + " is not compatible with " + getClass().getSimpleName());
		}
		this.keyboard = (MSXKeyboard) device;
	}

	@Override
	public void insertCartridge(Cartridge cartridge) {
		// Falls back to the default BIOS and, for MSX2, sub ROM images in the home directory's MSX
		// folder when the configured files are unset or missing.
		if (biosFile == null || !biosFile.exists()
				|| vdp.isV9938mode() && (subRomFile == null || !subRomFile.exists())) {
			biosFile = vdp.isV9938mode() ? new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_msx2.rom")
					: new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_msx1.rom");
			subRomFile = new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_sub.rom");
		}
		this.cartridge = (MSXCartridge) cartridge;
		// A disk goes into drive 0 of the disk ROM first. A disk whose getMSX2parent is non-null
		// uses the ROM set in that folder; otherwise the current VDP mode picks setupMSX2 or
		// setupMSX1.
		if (cartridge instanceof MSXDisk) {
			if (diskROM != null) {
				diskROM.insertDisk(0, (MSXDisk) cartridge);
			}
			try {
				File msx2parent = ((MSXDisk) cartridge).getMSX2parent();
				if (msx2parent != null) {
					boolean msxDos2found = new File(msx2parent, "MSXDOS2.ROM").exists();
					setupMSX2(msx2parent, msxDos2found);
				} else if (vdp.isV9938mode()) {
					setupMSX2(null, false);
				} else {
					setupMSX1();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// ROM cartridges get the shared SCC chip. In MSX2 mode slot 1 is set after setupMSX2,
			// replacing any SCC device it placed; in MSX1 mode slots 0, 1 and 3 get the BIOS, the
			// cartridge and the bare mapper, and slot 2 keeps its previous device.
			this.cartridge.setSCC(scc);
			if (vdp.isV9938mode()) {
				try {
					setupMSX2(null, false);
					devices[1] = this.cartridge;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					devices[0] = new Bios(this.biosFile);
					devices[1] = this.cartridge;
					devices[3] = ramMapper;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after the slots are filled so the new devices are reset and the primary slot
		// register returns to 0.
		reset();
	}

	public void insertDisk(int drive, String fileName) {
		// Ignored when no disk ROM is configured; a null name empties the drive, and drive must be
		// 0 or 1.
		if (diskROM != null) {
			try {
				diskROM.insertDisk(drive, fileName != null ? new MSXDisk(new File(fileName)) : null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the MSX1 disk layout: a PatchedBios in slot 0 and an ExpandedSlot with the disk ROM
	 * and mapper in slot 3.
	 */
	private void setupMSX1() throws IOException {
		vdp.setV9938mode(true);
		devices[0] = new PatchedBios(this.biosFile);
		devices[3] = new ExpandedSlot(null, diskROM, ramMapper, null);
	}

	/**
	 * Builds the MSX2 layout: the BIOS in slot 0, optionally an SCC device in slot 1, the MSXDOS2
	 * ROM or a copy of slot 1 in slot 2, and an ExpandedSlot in slot 3. With msx2parent the ROMs
	 * come from that folder and are wrapped to alter specific reads; otherwise the configured BIOS
	 * and sub ROM are used. this.cartridge must be set first, since its ROM is examined.
	 */
	private void setupMSX2(File msx2parent, boolean msxDos2found) throws IOException {
		vdp.setV9938mode(true);
		Bios msx2bios;
		Bios msx2ext;
		if (msx2parent != null) {
			// Every read through this BIOS sets cartridgeEnabled. Each patch checks that the ROM
			// holds the expected byte first, so images without it read unchanged.
			msx2bios = new Bios(new File(msx2parent, "MSX2.ROM")) {
				@Override
				public int readByte(int address, int cycle) {
					cartridgeEnabled = true;
					if (address == 0xd6e || address == 0xd6f || address == 0xd70) {
						// With 0xcd at 0xd6e, reading 0xd6e gives 0x76, and reading 0xd6f or 0xd70
						// loads A from RAM byte 0xfcaf and returns the ROM bytes at 0xb51 or 0xb52
						// instead.
						if (super.readByte(0xd6e, cycle) == 0xcd) {
							if (address == 0xd6e) {
								return 0x76;
							}
							int a = peekByte(0xfcaf);
							int af = cpu.getRegisterValue(3); // AF
							cpu.setRegValue(3, (a << 8) | (af & 0xff));
							return super.readByte(0xb51 + address - 0xd6f, cycle);
						}
					} else if (address == 0x7bc4 || address == 0x7bc5) {
						// Both bytes of 0x7bc4-0x7bc5 read as 0 when the first holds 0x20;
						// 0x7ff8-0x7ff9 get the same treatment when the first holds 0x30.
						if (super.readByte(0x7bc4, cycle) == 0x20) {
							return 0;
						}
					} else if (address == 0x7ff8 || address == 0x7ff9) {
						if (super.readByte(0x7ff8, cycle) == 0x30) {
							return 0x00;
						}
					}
					return super.readByte(address, cycle);
				}
			};
			// Only the first 0x4000 bytes of the extension ROM are used, repeated across the page
			// by the mask.
			msx2ext = new Bios(new File(msx2parent, "MSX2EXT.ROM"), 0, 0x4000) {
				@Override
				public int readByte(int address, int cycle) {
					// Same zeroing as in the BIOS, for 0x2abe-0x2abf and for 0x41d-0x420, when the
					// first byte holds 0x20.
					if (address == 0x2abe || address == 0x2abf) {
						if (super.readByte(0x2abe, cycle) == 0x20) {
							return 0;
						}
					} else if (address == 0x977 && super.readByte(0x978, cycle) == 0xcd
							&& super.readByte(0x979, cycle) == 0xe3 && super.readByte(0x97a, cycle) == 0x8) {
						int hl = cpu.getRegisterValue(2); // HL
						int bc = cpu.getRegisterValue(0); // BC
						int value = cpu.getRegisterValue(3) >> 8; // A
						Arrays.fill(vdp.getVRAM(), hl, hl + bc, value);
						return 0xc9;
					} else if (address == 0x41d || address == 0x41e || address == 0x41f || address == 0x420) {
						if (super.readByte(0x41d, cycle) == 0x20) {
							return 0;
						}
					} else if (super.readByte(0x1036, cycle) == 0xcd && super.readByte(0x1037, cycle) == 0x8b && super.readByte(0x1038, cycle) == 0x29) {
						if (address == 0x1039) {
							address = address + 1 - 1;
						}
						if (address == 0x103b || address == 0x103c) {
							if (address == 0x103b) {
								if (!isFlagSet(6)) {
									vdp.update((313 - vdp.getLine()) * 228);
								}
							}
							return 0;
						} else if (address == 0x1044 || address == 0x1045) {
							if (address == 0x1044) {
								if (isFlagSet(6)) {
									vdp.update((192 - vdp.getLine()) * 228);
								}
							}
							return 0;
						}
					}
					return super.readByte(address, cycle);
				}
			};
		} else {
			msx2bios = new Bios(biosFile);
			// A sub ROM shorter than 0xc000 bytes is read from offset 0, otherwise from 0x8000, so
			// a 48 KiB file supplies its last 16 KiB.
			msx2ext = new Bios(subRomFile, subRomFile.length() < 0x0c000 ? 0 : 0x8000, 0x4000);
		}
		if (msxDos2found) {
			// The new CPU's cycle table differs. Unprefixed 0x76 costs 100 times its normal value,
			// 0xff and opcodes with (op & 0xc7) == 0xc2 keep theirs, and every other opcode,
			// prefixed or not, reports 0. insertCartridge resets it afterwards.
			cpu = new Z80(new MSXZ80Info() {
				@Override
				public int getMinCycles(int opCode, int prefixCode) {
					if (prefixCode == 0) {
						if (opCode == 0x76) {
							return 100 * super.getMinCycles(opCode, prefixCode);
						} else if ((opCode & 0xc7) == 0xc2) {
							return super.getMinCycles(opCode, prefixCode);
						} else if (opCode == 0xff) {
							return super.getMinCycles(opCode, prefixCode);
						}
					}
					return 0;
				}
			}, this, this);
		}
		devices[0] = msx2bios;
		// Forwards all slot-1 traffic to the SCC chip; getByte goes through readByte with cycle 0.
		if (msxDos2found || sccCartridgeEnabled) {
			devices[1] = new MSXDevice() {
				@Override
				public int readByte(int address, int cycle) {
					return scc.readByte(address, cycle);
				}

				@Override
				public void writeByte(int address, int value, int cycle) {
					scc.writeByte(address, value, cycle);
				}

				@Override
				public void reset() {
				}

				@Override
				public int getByte(int address) {
					return readByte(address, 0);
				}
			};
		}
		// Falls back to MSXDOS2.ROM next to the MSX2 ROMs; with a null msx2parent, java.io.File
		// resolves the bare name against the working directory.
		File msx2dosFile = msxDos2File != null && msxDos2File.exists() ? msxDos2File
				: new File(msx2parent, "MSXDOS2.ROM");
		// Slot 2 mirrors slot 1 when no MSXDOS2 ROM exists or when the cartridge ROM holds 'M' and
		// 'B' at bytes 3 and 4.
		if (!msx2dosFile.exists() || cartridge.getRom().length >= 5
				&& (cartridge.getRom()[3] == (int) 'M' && cartridge.getRom()[4] == 'B')) {
			devices[2] = devices[1];
		} else {
			devices[2] = new MSXDOS2(msx2dosFile);
		}
		File fmPacFile = this.fmPacFile != null && this.fmPacFile.exists() ? this.fmPacFile
				: new File(msx2parent, "FMPAC.ROM");
		// fmPac stays null when no FMPAC.ROM is found, which also makes writePort drop ports 0x7c
		// and 0x7d.
		fmPac = fmPacFile.exists() ? new MSXFmPac(fmPacFile, fm, fmPacRamFilename) : null;
		devices[3] = new ExpandedSlot(msx2ext, diskROM, ramMapper, fmPac);
	}

	public int[] getDiskMemory() {
		// Only disk media have disk memory; for ROM cartridges this is null.
		if (diskROM != null && cartridge instanceof MSXDisk) {
			return diskROM.getDiskMemory();
		}
		return null;
	}

	@Override
	public void ejectCartridge() {
		// Shuts the MSXFmPac device down along with the cartridge; fmPac keeps its reference.
		if (cartridge != null) {
			cartridge.eject();
		}
		if (fmPac != null) {
			fmPac.shutdown();
		}
		cartridge = null;
	}

	@Override
	public void shutdown() {
		ejectCartridge();
		// Emptying the slots keeps getDevice from returning null. diskROM is dropped, so disk
		// support needs setDiskROM again.
		Arrays.fill(devices, ExpandedSlot.EMPTY);
		diskROM = null;
	}

	@Override
	public boolean isCartridgeEnabled() {
		return cartridgeEnabled;
	}

	@Override
	public boolean isBiosEnabled() {
		return true;
	}

	@Override
	public void reset() {
		// Only register C is cleared; the keyboard keeps its selected row until the next write to
		// 0xaa.
		ppiRegisterC = 0;
		cpu.reset();
		vdp.reset();
		psg.reset();
		psgSN.reset();
		fm.reset();
		// Re-arms the first-fetch handling in readByte and the stricter initialization rule in
		// RamMapper.writeByte.
		cartridgeEnabled = false;
		if (cartridge != null) {
			cartridge.reset();
		}
		// Slot devices reset themselves; RamMapper.reset restores its registers to 3, 2, 1, 0 and
		// clears its initialized flags.
		for (MSXDevice device : devices) {
			device.reset();
		}
		ramSource = -1;
		ramSources.clear();
		vramSources.clear();
		// With 0 every page selects primary slot 0, the BIOS, until the program writes port 0xa8.
		primarySlotRegister = 0;
	}

	@Override
	public int execute(int remainingCycles) {
		while (true) {
			// Runs slices until the budget is used up, then returns zero or a negative number, the
			// cycles run past the request. A request of 100 served by slices of 60 and 50 returns
			// -10.
			remainingCycles = executeOnce(remainingCycles);
			if (remainingCycles <= 0) {
				break;
			}
		}
		return remainingCycles;
	}

	@Override
	public int executeOnce(int remainingCycles) {
		// The slice is capped at vdp.getTimer(); the count cpu.execute returns, not the cap, is
		// what advances the VDP and the sound countdown.
		int executedCycles = cpu.execute(Math.min(remainingCycles, vdp.getTimer()));
		remainingCycles -= executedCycles;
		vdp.update(executedCycles);
		timerSound -= executedCycles;
		// A loop rather than an if, so a slice longer than one sound frame finishes every frame it
		// crossed.
		while (timerSound <= 0) {
			timerSound += CYCLES_PER_SOUND_FRAME;
			soundOutput.finishFrame();
		}
		return remainingCycles;
	}

	@Override
	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	@Override
	public int getCyclesPerFrame() {
		return vdp.getCyclesPerFrame();
	}

	@Override
	public void uninitializeMemory(int value) {
		final int[] vram = vdp.getVRAM();
		// Values outside 0-255 fill RAM and VRAM with random bytes, others fill both with that
		// value; the mapper's initialized flags are not touched.
		if (value < 0 || value >= 0x100) {
			Random random = new Random();
			for (int i = 0; i < ram.length; i++) {
				ram[i] = random.nextInt(256);
			}
			for (int i = 0; i < vram.length; i++) {
				vram[i] = random.nextInt(256);
			}
		} else {
			Arrays.fill(ram, value);
			Arrays.fill(vram, value);
		}
	}

	@Override
	public int[] getRAM() {
		return ram;
	}

	@Override
	public int[] getSRAM() {
		// Cartridge SRAM wins over the MSXFmPac RAM; an empty array means neither exists.
		return cartridge != null && cartridge.hasSRAM() ? cartridge.getSRAM() :
			fmPac != null ? fmPac.getRAM() : new int[0];
	}

	@Override
	public int[] getVRAM() {
		return vdp.getVRAM();
	}

	public int getNumberOfVdpRegisters() {
		return vdp.isV9938mode() ? 47 : 8;
	}

	private int calcNumberOfBytesPerPaletteEntry() {
		int max = vdp.getColorMaxIntensity() + 1;
		// Two bytes are needed once the colour count (max + 1)^3 reaches 256: max 7 gives 512
		// colours and two bytes, max 3 gives 64 and one byte.
		return max * max * max >= 0x100 ? 2 : 1; // bytes per palette entry
	}

	@Override
	public int getNumberOfPaletteBytes() {
		return getNumberOfPaletteEntries() * calcNumberOfBytesPerPaletteEntry();
	}

	@Override
	public int getNumberOfPaletteEntries() {
		return vdp.getCRAM().length;
	}

	@Override
	public int getPaletteByte(int index) {
		int bytesPerPaletteEntry = calcNumberOfBytesPerPaletteEntry();
		// The byte index splits into an entry and a byte within it, low byte first: with two bytes
		// per entry, index 5 is the high byte of entry 2.
		return (vdp.getCRAM()[index / bytesPerPaletteEntry] >> ((index % bytesPerPaletteEntry) * 8)) & 0xff;
	}

	@Override
	public void setPaletteByte(int index, int value) {
		int bytesPerPaletteEntry = calcNumberOfBytesPerPaletteEntry();
		// Only the addressed byte is replaced; value is shifted unmasked, so it must be 0-255.
		int mask = 0xff << ((index % bytesPerPaletteEntry) * 8);
		vdp.getCRAM()[index / bytesPerPaletteEntry] =
				(vdp.getCRAM()[index / bytesPerPaletteEntry] & ~mask) | (value << ((index % bytesPerPaletteEntry) * 8));
	}

	@Override
	public String getPaletteName(int index) {
		return null;
	}

	@Override
	public void setAddress(int address, int place) {
		// register 7 is PC
		if (cartridge instanceof MSXDisk) {
			// For disk media, ramRomMap translates the address to a RAM address, which is XORed
			// with 0xc000 to form PC.
			setRegValue(7, getRamRomMap().toRamAddress(address) ^ 0xc000);
		} else {
			// place selects the page to run from, and for pages 1 and 2 the cartridge bank is
			// switched to address / 0x4000 first. Address 0x1A123 with place 2 selects bank 6 and
			// sets PC to 0xA123.
			if (place == 3) {
				setRegValue(7, address);
			} else if (place == 2) {
				cartridge.setBank2(address / 0x4000);
				setRegValue(7, 0x8000 | (address & 0x3fff));
			} else if (place == 1) {
				cartridge.setBank1(address / 0x4000);
				setRegValue(7, 0x4000 | (address & 0x3fff));
			} else if (place == 0) {
				setRegValue(7, (address & 0x3fff));
			}
		}
	}

	@Override
	public int getPrevPC() {
		return cpu.getPrevPC();
	}

	@Override
	public int getPC() {
		return cpu.getPC();
	}

	@Override
	public int getSP() {
		return cpu.getSP();
	}

	@Override
	public int getReturnAddress() {
		// Scans 16 positions from index SP & 0x3fff in ram, reading each pair as a little-endian
		// word. It stops early at the end of ram or when the index wraps past a 16 KiB boundary.
		// Only words below 0xc000 are checked, through the cartridge mapping, so a cartridge must
		// be inserted.
		for (int addr = getSP() & 0x3fff; addr + 1 < ram.length && (addr & 0x3fff) >= (getSP() & 0x3fff)
				&& (addr - (getSP() & 0x3fff)) < 16; addr += 1) { // scan 0x10 bytes of stack
			int address = (ram[addr + 1] << 8) | ram[addr];
			if (address < 0xc000) {
				int mapAddress = ((MSXCartridge) cartridge).mapAddress(address);
				// The first match is returned as a mapped ROM offset, and -1 if none matches. The
				// mapped offset must be at least 1 or 3 so the preceding opcode bytes lie inside
				// the ROM.
				if (mapAddress >= 1 && mapAddress < cartridge.getRom().length
						&& (cartridge.readByte(address - 1, 0) & 0xc7) == 0xc7 && cartridge.readByte(address - 1, 0) != 0xff) {
					/* rst xx opcode: 1 byte long: C7, CF, D7, DF, E7, EF, F7 (FF excluded) */
					return mapAddress;
				} else if (mapAddress >= 3 && mapAddress < cartridge.getRom().length
						&& (cartridge.readByte(address - 3, 0) == 0xcd
						|| (cartridge.readByte(address - 3, 0) & 0xc7) == 0xc4)) {
					/* call instructions: 3 bytes long - CD nn nn
					 *  call cc,nn, 3 bytes:
						C4, CC, D4, DC, E4, EC, F4, FC
					 */
					return mapAddress;
				}
			}
		}
		return -1;
	}

	@Override
	public int getVirtualAddress() {
		int address = getPC();
		int slot = getSlot(address >> 14);
		MSXDevice device = getDevice(address);
		int secondarySlot = getSecondarySlot(address >> 14);
		if (device instanceof ExpandedSlot) {
			device = ((ExpandedSlot) device).getDevice(address);
		}
		// Packs the cartridge bank from bit 20, the secondary slot in bits 18-19 and the primary
		// slot in bits 16-17 above the CPU address. PC 0x8123 in primary slot 1, subslot 0, bank 5
		// gives 0x518123, which virtualAddressToString prints as 1:0:05:8123.
		return ((device instanceof MSXCartridge ? ((MSXCartridge) device).getBank(address) : 0) << 20) | (secondarySlot << 18) | (slot << 16)
				| address;
	}

	@Override
	public int getROMsize() {
		// For disk media the size covers both drives when drive 1 holds a disk.
		return diskROM != null && cartridge instanceof MSXDisk ? diskROM.getDisksSize() : cartridge.getRom().length;
	}

	@Override
	public int getByte(int address, int place) {
		// Picks the backing array by where the address falls and indexes it through the
		// place-aware mapping; other addresses read 0xff.
		if (isROMaddress(address)) {
			return cartridge.getRom()[mapAddress(address, place)];
		} else if (isRAMaddress(address)) {
			return ram[mapAddress(address, place)];
		} else if (isSRAMaddress(address)) {
			return ((MSXCartridge) cartridge).getSRAM()[mapAddress(address, place)];
		}
		return 0xff;
	}

	@Override
	public int peekByte(int address) {
		// Uses the device's getByte: RamMapper skips its event log and initialization check there,
		// and DiskRom skips its hooks. Bios.getByte goes through readByte, so overridden BIOS
		// reads still apply.
		return getDevice(address).getByte(address);
	}

	@Override
	public void pokeByte(int address, int value) {
		// Writes with cycle 0, which in RamMapper also skips LDIR and INIR source tracing.
		getDevice(address).writeByte(address, value, 0);
	}

	@Override
	public void setByte(int address, int place, int value) {
		// The three checks are independent, so every backing array whose test matches receives the
		// value.
		if (isROMaddress(address)) {
			cartridge.getRom()[mapAddress(address, place)] = value;
		}
		if (isSRAMaddress(address)) {
			((MSXCartridge) cartridge).getSRAM()[mapAddress(address, place)] = value;
		}
		if (isRAMaddress(address)) {
			ram[mapAddress(address, place)] = value;
		}
	}

	@Override
	public String getMemoryName(int addr) {
		// Labels every 16th address "Slot n", where n is addr >> 14; other addresses get no label.
		if ((addr & 0xf) == 0) {
			return new StringBuilder().append("Slot ").append(addr >> 14).toString();
		}
		return null;
	}

	/**
	 * Masking keeps the start inside ram, and the length is cut to fit: with 65536 ints, addr
	 * 0x1FFF0 starts at 0xFFF0 and copies at most 16 values.
	 */
	@Override
	public void setMemoryAt(int addr, int[] value) {
		/* mask out to avoid overflow */
		System.arraycopy(value, 0, ram, addr & (ram.length - 1),
				Math.min(ram.length - (addr & (ram.length - 1)), value.length));
	}

	@Override
	public String[] getRegisterNames() {
		return cpu.getRegisterNames();
	}

	@Override
	public int indexOfPC() {
		return cpu.indexOfPC();
	}

	@Override
	public int getRegisterValue(int index) {
		return cpu.getRegisterValue(index);
	}

	@Override
	public int getVRAMaddress() {
		return vdp.getAddress();
	}

	@Override
	public boolean isAdditionalRegister(int index) {
		return cpu.isAdditionalRegister(index);
	}

	@Override
	public String getAdditionalRegisterName(int index) {
		// Indices 0-3 name CPU registers 8-11, indices 4-7 come from ADDITIONAL_REGISTER_NAMES,
		// and anything above that is null.
		if (index < 4) {
			return cpu.getRegisterNames()[8 + index];
		} else {
			index -= 4;
			return index < ADDITIONAL_REGISTER_NAMES.length ? ADDITIONAL_REGISTER_NAMES[index] : null;
		}
	}

	@Override
	public int getAdditionalRegisterValue(int index) {
		// Same numbering: 4 and 5 read CPU registers 12 and 13, 6 the VDP address, 7 the scanline,
		// and higher indices read 0.
		if (index < 4) {
			return cpu.getRegisterValue(8 + index);
		} else {
			index -= 4;
			switch (index) {
			case 0:
				return cpu.getRegisterValue(12); // R
			case 1:
				return cpu.getRegisterValue(13); // I
			case 2:
				return getVRAMaddress();
			case 3:
				return vdp.getLine();
			default:
				return 0;
			}
		}
	}

	@Override
	public int getAdditionalRegisterSize(int index) {
		// Sizes in bytes: 2 for the first four and the VDP address, 1 for R and I, 0 for the
		// scanline, and -1 past the end.
		if (index < 4) {
			return 2;
		} else {
			index -= 4;
			switch (index) {
			case 0:
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 0;
			default:
				return -1;
			}
		}
	}

	@Override
	public boolean hasSRAM() {
		// && binds tighter than ||, so this is a cartridge with SRAM or any MSXFmPac device.
		return cartridge != null && cartridge.hasSRAM() || fmPac != null;
	}

	@Override
	public boolean isROMaddress(int address) {
		return isROMaddress(address, false);
	}

	@Override
	public boolean isROMaddress(int address, boolean place) {
		// Disk media never count as ROM. Otherwise an address is ROM when its page's primary slot
		// device is the cartridge and the cartridge calls it ROM, or when place is set and the
		// address is below 0xc000.
		if (cartridge instanceof MSXDisk) {
			return false;
		} else {
			if (getDevice(address) == cartridge && (cartridge).isROMaddress(address) || place && address < 0xc000) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isRAMaddress(int address) {
		return isRAMaddress(getDevice(address), address);
	}

	@Override
	public boolean isRAMaddress(int address, boolean place) {
		// Ignores place and the slot layout: every address from 0xc000 counts as RAM.
		if (address >= 0xc000) {
			return true;
		}
		return false;
	}

	private static boolean isRAMaddress(MSXDevice device, int address) {
		// An ExpandedSlot answers for its subslot, while a bare mapper makes the whole page RAM.
		if (device instanceof ExpandedSlot) {
			return ((ExpandedSlot) device).isRAMaddress(address);
		}
		return device instanceof RamMapper;
	}

	@Override
	public boolean isSRAMaddress(int address) {
		// Only a non-disk cartridge mapped in the addressed page can report SRAM.
		if (cartridge instanceof MSXDisk) {
			return false;
		} else {
			if (getDevice(address) == cartridge && cartridge.isSRAMaddress(address)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isVRAMaddress(int address) {
		return false;
	}

	@Override
	public int mapAddress(int address) {
		// RAM is tested first, then cartridge ROM; other addresses map to themselves. The RAM
		// branch uses the mapper's current page register.
		if (isRAMaddress(address)) {
			return ramMapper.mapAddress(address);
		} else if (isROMaddress(address)) {
			return ((MSXCartridge) cartridge).mapAddress(address);
		}
		return address;
	}

	@Override
	public int mapAddress(int address, int place) {
		// Same order, but place is handed to the mapper as the bank: RamMapper.mapAddress(0x4123,
		// 5) is 0x14123.
		if (isRAMaddress(address)) {
			return ramMapper.mapAddress(address, place);
		} else if (isROMaddress(address)) {
			return ((MSXCartridge) cartridge).mapAddress(address, place);
		}
		return address;
	}

	@Override
	public int mapAddress(int address, int place, boolean emulate) {
		// RAM is judged by address alone (0xc000 and up), while ROM uses isROMaddress with
		// emulate, so with emulate set everything below 0xc000 maps as cartridge ROM.
		if (isRAMaddress(address, emulate)) {
			return ramMapper.mapAddress(address, place);
		} else if (isROMaddress(address, emulate)) {
			return ((MSXCartridge) cartridge).mapAddress(address, place);
		}
		return address;
	}

	@Override
	public void setRegValue(int index, int value) {
		cpu.setRegValue(index, value);
	}

	@Override
	public void setAdditionalRegValue(int index, int value) {
		// Only indices 0-5 are writable; the VDP address and scanline slots are ignored.
		if (index < 4) {
			cpu.setRegValue(8 + index, value);
		} else {
			index -= 4;
			switch (index) {
			case 0:
				cpu.setRegValue(12, value); // R
				break;
			case 1:
				cpu.setRegValue(13, value); // I
				break;
			default:
				break;
			}
		}
	}

	@Override
	public String getAdditionalRegisterDescription(int index) {
		return null;
	}

	@Override
	public String[] getFlagNames() {
		return cpu.getFlagNames();
	}

	@Override
	public boolean isFlagSet(int index) {
		return cpu.isFlagSet(index);
	}

	@Override
	public void setFlagSet(int index, boolean value) {
		// index is a bit of AF's low byte, F: index 0 sets or clears 0x01.
		int af = cpu.getRegisterValue(3);
		cpu.setRegValue(3, !value ? af & ~(1 << index) : af | (1 << index));
	}

	@Override
	public int getNumberOfPorts() {
		return 0x100;
	}

	@Override
	public int getPortExtension() {
		return 0;
	}

	@Override
	public int getRAMlength() {
		return ram.length;
	}

	@Override
	public int getStackStart() {
		// Rounds SP down to its 16 KiB page: SP 0xF380 gives 0xC000.
		return getSP() & ~(getStackLength() - 1);
	}

	@Override
	public int getStackLength() {
		return 0x4000;
	}

	@Override
	public int getRAMvalue(int address) {
		// mask keeps the index inside RAM
		return ram[address & (ram.length - 1)];
	}

	@Override
	public int getBank0() {
		return cartridge.getBank0();
	}

	@Override
	public int getBank1() {
		return cartridge.getBank1();
	}

	@Override
	public int getBank2() {
		return cartridge.getBank2();
	}

	@Override
	public int getBank3() {
		return cartridge.getBank3();
	}

	@Override
	public int getBank(int address) {
		// Only the low 16 bits select the page, and a device that is not a cartridge reports bank
		// 0.
		address &= 0xffff;
		return getDevice(address) instanceof MSXCartridge ? ((MSXCartridge) getDevice(address)).getBank(address) : 0;
	}

	@Override
	public void setBank(int address, int bank) {
		address &= 0xffff;
		// Banks change only where the page's primary slot device is a cartridge; otherwise the
		// call does nothing.
		if (getDevice(address) instanceof MSXCartridge) {
			((MSXCartridge) getDevice(address)).setBank(address, bank);
		}
	}

	@Override
	public boolean isSRAMenabled() {
		return cartridge.isSRAMenabled();
	}

	@Override
	public void setSRAMenabled(boolean enabled) {
		cartridge.setSRAMenabled(enabled);
	}

	@Override
	public int getSRAMbank() {
		return cartridge.getSRAMbank();
	}

	@Override
	public int getScanline() {
		return vdp.getLine();
	}

	@Override
	public boolean isHalted() {
		return cpu.isHalted();
	}

	@Override
	public boolean isVBlank() {
		// Lines from getScreenHeight onwards count as blanking.
		if (vdp.getLine() >= vdp.getScreenHeight()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isInterruptsEnabled() {
		return cpu.isInterruptsEnabled();
	}

	@Override
	public void setInterruptsEnabled(boolean enabled) {
		cpu.setInterruptsEnabled(enabled);
	}

	@Override
	public boolean isInterruptAddress(int address) {
		// Only 0x38 is treated as an interrupt entry.
		if (address == 0x38) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConditionMet(int conditionId) {
		// Conditions 0-7 follow the Z80 order NZ, Z, NC, C, PO, PE, P, M on F bits 0x40, 0x01,
		// 0x04 and 0x80; condition 8 is true when B is above 1.
		int f = cpu.getRegisterValue(3);
		switch (conditionId) {
		case 0:
			return (f & 0x40) == 0;
		case 1:
			return (f & 0x40) != 0;
		case 2:
			return (f & 0x01) == 0;
		case 3:
			return (f & 0x01) != 0;
		case 4:
			return (f & 0x04) == 0;
		case 5:
			return (f & 0x04) != 0;
		case 6:
			return (f & 0x80) == 0;
		case 7:
			return (f & 0x80) != 0;
		case 8:
			return cpu.getRegisterValue(0) >> 8 > 1;
		default:
			return false;
		}
	}

	@Override
	public boolean canStepOver() {
		// Unconditional jumps and returns do not continue at the next instruction, so they report
		// false.
		int opcode = peekByte(getPC());
		// JR n, JP nn, JP (HL), RET, RETI, RETN
		if (opcode == 0x18 || opcode == 0xc3 || opcode == 0xc9 || opcode == 0xe9
				|| opcode == 0xed && (peekByte(getPC() + 1) & 0xc7) == 0x45) {
			return false;
		}
		return true;
	}

	@Override
	public RamRomMap getRamRomMap() {
		return ramRomMap;
	}

	@Override
	public int[] getErrorCodes() {
		return ERROR_CODES;
	}

	@Override
	public int getNumberOfAdditionalMemoryLocations() {
		return ADDITIONAL_MEMORY_LOCATION_NAMES.length;
	}

	@Override
	public String getAdditionalMemoryLocationName(int index) {
		return ADDITIONAL_MEMORY_LOCATION_NAMES[index];
	}

	@Override
	public int getAdditionalMemoryLocationLength(int index) {
		// Index 0 reports the VDP register count for the current mode; PSG and FM lengths come
		// from the table.
		return index == 0 ? getNumberOfVdpRegisters() : ADDITIONAL_MEMORY_LOCATION_LENGTHS[index];
	}

	@Override
	public String getAdditionalMemoryLocationAt(int address) {
		return null;
	}

	@Override
	public boolean isAdditionalMemoryLocationMemoryMapped(String name) {
		return false;
	}

	@Override
	public String cpuAddressToString(int address) {
		// With register 0xF0 and address 0xC010 in slot 3, which is not expanded, the result is
		// "3:0:C010".
		int slot = getSlot(address >> 14);
		int secondarySlot = getSecondarySlot(address >> 14);
		return String.format("%X:%X:%04X", slot, secondarySlot, address);
	}

	@Override
	public String virtualAddressToString(int address) {
		// Reverses getVirtualAddress's packing; the bank is every bit from 20 up.
		return String.format("%X:%X:%02X:%04X", (address >> 16) & 3, (address >> 18) & 3,
				address >> 20, address & 0xffff);
	}

	@Override
	public String romAddressToString(int address) {
		// Finds the first page 0-3 whose primary slot device is the cartridge and prints that page
		// index first. bank is address / bank size, and pageIndex is the first of five bank
		// windows showing that bank, or else address / bank size capped at 5. Without a cartridge
		// page a plain hex offset is printed, five digits for ROMs above 64 KiB.
		int slot = 0;
		for (; slot < 4 && getDevice(slot * 0x4000) != cartridge; slot++) {
		}
		if (slot < 4) {
			int bank = address / ((MSXCartridge) cartridge).getBankSize();
			int pageIndex = 0;
			for (; pageIndex < 5 && ((MSXCartridge) cartridge).getBank(pageIndex * ((MSXCartridge) cartridge).getBankSize()) != bank; pageIndex++) {
			}
			if (pageIndex >= 5) {
				pageIndex = Math.min(5, address / ((MSXCartridge) cartridge).getBankSize());
			}
			return String.format("%X:%02X:%04X", slot, bank, slot * 0x4000 - (((MSXCartridge) cartridge).getHeaderAddress() & ~0x3fff)
					+ ((pageIndex * ((MSXCartridge) cartridge).getBankSize()) | (address & (((MSXCartridge) cartridge).getBankSize() - 1))));
		}
		return String.format(((MSXCartridge) cartridge).getRom().length > 0x10000 ? "%05X" : "%04X", address);
	}

	@Override
	public String ramAddressToString(int address) {
		// Shows the mapper bank and the CPU address where it is visible, using the first of pages
		// 0-2 whose register holds it, else page 3. With default registers 3, 2, 1, 0, address
		// 0x4123 (bank 1) prints 01:8123.
		int bank = address / 0x4000;
		int pageIndex = 0;
		for (; pageIndex < 3 && ramMapper.readMemoryMapperRegister(pageIndex) != bank; pageIndex++) {
		}
		return String.format("%02X:%04X", bank, (pageIndex * 0x4000) | (address & 0x3fff));
	}

	@Override
	public String vramAddressToString(int address) {
		return String.format(vdp.getVRAM().length >= 0x10000 ? "%05X" : "%04X", address);
	}

	@Override
	public String sramAddressToString(int address) {
		// SRAM above 16 KiB prints as page:offset, so 0x5123 gives 1:1123.
		if (getSRAM().length <= 0x4000) {
			return String.format("%04X", address);
		}
		return String.format("%X:%04X", address / 0x4000, address & 0x3fff);
	}

	@Override
	public String palAddressToString(int index) {
		return new StringBuilder().append("PAL").append(index).toString();
	}

	@Override
	public boolean isRamInitialized(int address) {
		return ramMapper.isInitialized(address);
	}

	@Override
	public boolean isVramInitialized(int address) {
		return true;
	}

	@Override
	public boolean isSramInitialized(int address) {
		return true;
	}

	@Override
	public boolean isCpuMemoryInitialized(int address) {
		// Only RAM can report false here; the VRAM and SRAM branches answer true.
		if (isRAMaddress(address)) {
			return isRamInitialized(mapAddress(address));
		} else if (isVRAMaddress(address)) {
			return isVramInitialized(mapAddress(address));
		} else if (isSRAMaddress(address)) {
			return isSramInitialized(mapAddress(address));
		}
		return true;
	}

	@Override
	public boolean isPaletteInitialized(int index) {
		return true;
	}

	@Override
	public EventModel createEventModel() {
		// Built once; the event types and trimmed bit labels follow the VDP mode at the first call
		// and are not rebuilt if the mode changes.
		if (eventModel == null) {
			MSXEventType[] eventTypes = vdp.isV9938mode() ? MSX2EventTypes.values() : MSXEventTypes.values();
			final String[][] bitLabels = { {
				"External video input",
				"Mode M3",
				"Mode M4",
				"Mode M5",
				"H-Blank Interrupt Enable",
				"Light pen/mouse on",
				"DiGitize mode"
			}, {
				"Sprite zoom",
				"Sprite size",
				"Unused",
				"Mode M2",
				"Mode M1",
				"V-Blank Interrupt Enable",
				"Screen output control",
				"VRAM size control"
			} };
			final String[][] bitLabels2 = { {
				"BW",
				"Disable OBJ Sprites",
				"VRAM Size and Speed",
				"Color Bus Direction",
				"Transparent From Palette",
				"Lightpen Select",
				"Mouse Select"
			}, {
				"Dot Clock Direction",
				"NTSC",
				"Even Odd Display",
				"Interlace",
				"Simultaneous Mode",
				"Unused",
				"Overscan"
			} };
			// In MSX1 mode register 0 keeps two labelled bits and register 1 keeps seven.
			if (!isMSX2()) {
				bitLabels[0] = Arrays.copyOf(bitLabels[0], 2);
				bitLabels[1] = Arrays.copyOf(bitLabels[1], 7);
			}
			eventModel = new AbstractArrayListEventModel(eventTypes) {
				@Override
				protected String pcToString(int address) {
					return virtualAddressToString(address).trim();
				}

				@Override
				protected String getDetails(Event event) {
					// Types past the current table have no details; the rest are looked up in
					// MSX2EventTypes by number.
					if (event.getType() >= eventTypes.length) {
						return null;
					}
					switch (MSX2EventTypes.get(event.getType())) {
					case VDP0: {
						int diff = event.getNewValue() ^ event.getOldValue();
						// Changed mode bits (0x0e on the V9938, 0x02 otherwise) become one "Mode"
						// entry named from the mode bits stored with the event. Every other
						// changed bit is listed by label as Enabled or Disabled: old 0x00 and new
						// 0x10 on the V9938 lists the fifth label as Enabled.
						boolean modeChanged = (diff & (vdp.isV9938mode() ? 0x0e : 0x02)) != 0;
						int bits = diff & ~(vdp.isV9938mode() ? 0x0e : 0x02);
						StringBuilder builder = new StringBuilder();
						if (modeChanged) {
							builder.append("Mode: ").append(vdp.getModeName(event.getDetailsData()));
						}
						for(int bit = 0x01, i = 0; i < bitLabels[0].length; bit <<= 1, i++) {
							if ((bits & bit) != 0) {
								if (builder.length() > 0) {
									builder.append(", ");
								}
								builder.append(bitLabels[0][i]).append(' ').append((event.getNewValue() & bit) != 0 ? "Enabled" : "Disabled");
							}
						}
						return builder.toString();
					}
					case VDP1: {
						int diff = event.getNewValue() ^ event.getOldValue();
						// Register 1 keeps its mode bits at 0x18.
						boolean modeChanged = (diff & 0x18) != 0;
						int bits = diff & ~0x18;
						StringBuilder builder = new StringBuilder();
						if (modeChanged) {
							builder.append("Mode: ").append(vdp.getModeName(event.getDetailsData()));
						}
						for(int bit = 0x01, i = 0; i < bitLabels[1].length; bit <<= 1, i++) {
							if ((bits & bit) != 0) {
								if (builder.length() > 0) {
									builder.append(", ");
								}
								builder.append(bitLabels[1][i]).append(' ').append((event.getNewValue() & bit) != 0 ? "Enabled" : "Disabled");
							}
						}
						return builder.toString();
					}
					case VDP2:
						return new StringBuilder().append("Name Table Base Address: ").append(String.format("%04X", event.getDetailsData())).toString();
					case VDP3:
					case VDP10:
						return new StringBuilder().append("Color Table Base Address: ").append(String.format("%04X", event.getDetailsData())).toString();
					case VDP4:
						return new StringBuilder().append("Pattern Generator Table Base Address: ").append(String.format("%04X", event.getDetailsData())).toString();
					case VDP5:
					case VDP11:
						return new StringBuilder().append("Sprite Attribute Table Base Address: ").append(String.format("%04X", event.getDetailsData())).toString();
					case VDP6:
						return new StringBuilder().append("Sprite Pattern Generator Table Base Address: ").append(String.format("%04X", event.getDetailsData())).toString();
					case VDP7:
						// The high nibble is the foreground colour and the low nibble the
						// backdrop.
						return new StringBuilder().append("Foreground Color: ").append(event.getNewValue() >> 4).append(", Backdrop Color: ").append(event.getNewValue() & 0xf).toString();
					case RAM:
						// Writes carry a non-negative new value, and reads are logged with -1.
						return event.getNewValue() >= 0 ? new StringBuilder().append("RAM write to ").append(ramAddressToString(event.getDetailsData())).toString()
								: new StringBuilder().append("RAM read from ").append(ramAddressToString(event.getDetailsData())).toString();
					case SRAM:
						return event.getNewValue() >= 0 ? new StringBuilder().append("SRAM write to ").append(sramAddressToString(event.getDetailsData())).toString()
								: new StringBuilder().append("SRAM read from ").append(sramAddressToString(event.getDetailsData())).toString();
					case VRAM:
						return event.getNewValue() >= 0 ? new StringBuilder().append("VRAM write to ").append(String.format("%04X", event.getDetailsData() & 0x1ffff)).toString()
								: new StringBuilder().append("VRAM read from ").append(String.format("%04X", event.getDetailsData() & 0x1ffff)).toString();
					case CRAM:
						return new StringBuilder().append("CRAM write to ").append(String.format("%X", event.getDetailsData() & 0xf)).toString();
					case HALT:
						return event.getNewValue() != 0 ? "Halted" : "Unhalted";
					case VDP8:
						// Registers 8 and 9 list every changed bit by label, with no mode entry.
						int diff = event.getNewValue() ^ event.getOldValue();
						StringBuilder builder = new StringBuilder();
						for(int bit = 0x01, i = 0; i < bitLabels2[0].length; bit <<= 1, i++) {
							if ((diff & bit) != 0) {
								if (builder.length() > 0) {
									builder.append(", ");
								}
								builder.append(bitLabels2[0][i]).append(' ').append((event.getNewValue() & bit) != 0 ? "Enabled" : "Disabled");
							}
						}
						return builder.toString();
					case VDP9:
						diff = event.getNewValue() ^ event.getOldValue();
						builder = new StringBuilder();
						for(int bit = 0x01, i = 0; i < bitLabels2[1].length; bit <<= 1, i++) {
							if ((diff & bit) != 0) {
								if (builder.length() > 0) {
									builder.append(", ");
								}
								builder.append(bitLabels2[1][i]).append(' ').append((event.getNewValue() & bit) != 0 ? "Enabled" : "Disabled");
							}
						}
						return builder.toString();
					case VDP14:
						return new StringBuilder().append("VDP Address: ").append(String.format("%04X", event.getDetailsData())).toString();
					case VDP15:
						return new StringBuilder().append("Status Register Index: ").append(event.getNewValue()).toString();
					case VDP16:
						return new StringBuilder().append("Palette Index: ").append(String.format("%01X", event.getNewValue())).toString();
					case VDP17:
						return new StringBuilder().append("Register Pointer: ").append(event.getNewValue() & 0x3f)
								.append((event.getNewValue() & 0x80) != 0 ? " (Auto Increment)" : "").toString();
					case VDP18:
						// Each nibble is a signed 4-bit value: -(v & 8) | (v & 7) turns 0xF into
						// -1 and 0x9 into -7.
						return new StringBuilder().append("Horizontal Display Adjust: ").append(- (event.getNewValue() & 8) | (event.getNewValue() & 7))
								.append(", ")
								.append("Vertical Display Adjust: ").append(- ((event.getNewValue() >> 4) & 8) | ((event.getNewValue() >> 4) & 7))
								.toString();
					case VDP19:
						return new StringBuilder().append("Interrupt Line: ").append(event.getNewValue()).toString();
					case VDP23:
						return new StringBuilder().append("Display Offset: ").append(event.getNewValue()).toString();
					case VDP32:
						return new StringBuilder().append("Source X Low: ").append(event.getNewValue()).toString();
					case VDP33:
						return new StringBuilder().append("Source X High: ").append(event.getNewValue() & 1).toString();
					case VDP34:
						return new StringBuilder().append("Source Y Low: ").append(event.getNewValue()).toString();
					case VDP35:
						return new StringBuilder().append("Source Y High: ").append(event.getNewValue() & 3).toString();
					case VDP36:
						return new StringBuilder().append("Destination X Low: ").append(event.getNewValue()).toString();
					case VDP37:
						return new StringBuilder().append("Destination X High: ").append(event.getNewValue() & 1).toString();
					case VDP38:
						return new StringBuilder().append("Destination Y Low: ").append(event.getNewValue()).toString();
					case VDP39:
						return new StringBuilder().append("Destination Y High: ").append(event.getNewValue() & 3).toString();
					case VDP40:
						return new StringBuilder().append("Number of X dots Low: ").append(event.getNewValue()).toString();
					case VDP41:
						return new StringBuilder().append("Number of X dots High: ").append(event.getNewValue() & 3).toString();
					case VDP42:
						return new StringBuilder().append("Number of Y dots Low: ").append(event.getNewValue()).toString();
					case VDP43:
						return new StringBuilder().append("Number of Y dots High: ").append(event.getNewValue() & 3).toString();
					case VDP44:
						return new StringBuilder().append("Data: ").append(String.format("%02X", event.getNewValue())).toString();
					case VDP45:
						return new StringBuilder().append("Argument: ").append(String.format("%02X", event.getNewValue())).toString();
					case VDP46:
						return new StringBuilder().append("Command: ").append(String.format("%02X", event.getNewValue())).toString();
					default:
						return null;
					}
				}

				@Override
				protected int getCurrentScanline() {
					return MSX.this.getScanline();
				}

				@Override
				protected int getCurrentDot() {
					// The dot formula without a cycle offset: timer 100 gives (228 - 100) * 3 / 2
					// = 192.
					return (228 - vdp.getTimer()) * 3 / 2;
				}

				@Override
				protected int getCurrentPC() {
					return MSX.this.getVirtualAddress();
				}

				@Override
				public int getBreakpointEventId() {
					return MSXEventTypes.BREAKPOINT.ordinal();
				}

				@Override
				public int getExceptionEventId() {
					return MSXEventTypes.EXCEPTION.ordinal();
				}

				@Override
				protected boolean isRead(Event event) {
					// A read is an event with a non-negative old value and a negative new value,
					// matching how reads are logged with -1.
					if (event.getOldValue() >= 0 && event.getNewValue() < 0) {
						return true;
					}
					return false;
				}
			};
		}
		return eventModel;
	}

	protected void handleVdpRegisterEvent(int register, int oldValue, int newValue, int dot) {
		if (eventModel != null) {
			// Register numbers from the VDP_STATUS0 position on skip ahead so they line up with VDP8
			// onward.
			MSX2EventTypes type = MSX2EventTypes
					.get(register >= MSX2EventTypes.VDP_STATUS0.ordinal()
							? register + MSX2EventTypes.VDP8.ordinal() - MSX2EventTypes.VDP_STATUS0.ordinal()
									: register);
			if (type != null) {
				// Mode and table registers log a derived value read from the VDP after the write
				// as details data, which getDetails prints; the rest log only old and new values.
				switch (type) {
				case VDP0:
				case VDP1:
					addEvent(type, oldValue, newValue, dot, vdp.getModeBits());
					break;
				case VDP2:
					addEvent(type, oldValue, newValue, dot, getScreenMapBaseAddress());
					break;
				case VDP3:
				case VDP10:
					addEvent(type, oldValue, newValue, dot, getColorTableAddress());
					break;
				case VDP4:
					addEvent(type, oldValue, newValue, dot, getPatternGeneratorTableAddress());
					break;
				case VDP5:
				case VDP11:
					addEvent(type, oldValue, newValue, dot, getSpriteAttributeTableAddress());
					break;
				case VDP6:
					addEvent(type, oldValue, newValue, dot, getSpritePatternAddress());
					break;

				case VDP14:
					addEvent(type, oldValue, newValue, dot, vdp.getAddress());
					break;

				default:
					addEvent(type, oldValue, newValue, dot);
				}
			}
		}
	}

	protected void addEvent(MSXEventType type, int dot) {
		addEvent(type, -1, -1, dot);
	}

	protected void addEvent(MSXEventType type, int oldValue, int newValue, int dot) {
		addEvent(type, oldValue, newValue, dot, -1);
	}

	protected void addEvent(MSXEventType type, int oldValue, int newValue, int dot, int detailsData) {
		addEvent(type, oldValue, newValue, dot, detailsData, null);
	}

	protected void addEvent(MSXEventType type, int oldValue, int newValue, int dot, int detailsData, String detailsText) {
		// All overloads end here, so the scanline and virtual PC are computed only when an event
		// model exists.
		if (eventModel != null) {
			eventModel.addEvent(type, getScanline(), dot, oldValue, newValue, getVirtualAddress(), detailsData, detailsText);
		}
	}

	@Override
	public void addDebugEvent(DebugEvent debugEvent, String details) {
		// Other DebugEvent values are ignored.
		switch (debugEvent) {
		case BREAKPOINT:
			addEvent(MSXEventTypes.BREAKPOINT, -1, -1, (228 - vdp.getTimer()) * 3 / 2, -1, details);
			break;
		case EXCEPTION:
			addEvent(MSXEventTypes.EXCEPTION, -1, -1, (228 - vdp.getTimer()) * 3 / 2, -1, details);
			break;
		}
	}

	protected void frameFinished() {
		// Called from the VDP listener when the last scanline is rendered.
		if (eventModel != null) {
			eventModel.finishFrame();
		}
	}

	@Override
	public void setDebugger(DebuggableSystem otherInterface) {
		// A null debugger restores this system as the CPU's memory map; otherwise CPU memory
		// traffic goes through the given interface.
		if (otherInterface == null) {
			otherInterface = this;
		}
		this.cpu.setMemoryMap(otherInterface);
	}

	public void setVdpReg(int reg, int value) {
		this.vdp.setReg(reg, value);
	}

	public void setPsgSnReg(int reg, int value) {
		this.psgSN.setReg(reg, value);
	}

	public void setFmReg(int reg, int value) {
		this.fm.writeReg(reg, value);
	}

	protected void handleVRAMwrite(int address) {
		// OTIR: remember the RAM source of the byte written to VRAM
		if (peekByte(this.cpu.getPrevPC()) == 0xed && peekByte(this.cpu.getPrevPC() + 1) == 0xb3) {
			// HL is taken as the OTIR source: its mapped RAM index is looked up in ramSources, and
			// a positive source is stored against the VDP's current address.
			int sourceAddress = ramSources.get(mapAddress(this.cpu.getRegisterValue(2)));
			if (sourceAddress > 0) {
				vramSources.put(this.vdp.getAddress(), sourceAddress);
			}
		}
	}

	public boolean isMSX2() {
		return vdp.isV9938mode();
	}

	public int getScreenMapBaseAddress() {
		return vdp.getScreenMapBaseAddress();
	}

	public int getColorTableAddress() {
		return vdp.getColorTableAddress();
	}

	public int getPatternGeneratorTableAddress() {
		return vdp.getPatternGeneratorTableAddress();
	}

	public int getSpriteAttributeTableAddress() {
		return vdp.getSpriteAttributeTableAddress();
	}

	public int getSpritePatternAddress() {
		return vdp.getSpritePatternAddress();
	}

	/* Builds a debug message from the data following the current instruction and passes it to the listeners. */
	private void handleMessage() {
		int cpuAddressTmp = getPC();
		// The byte after the current instruction byte gives a length, and the block ends at PC + 2
		// + length. The type word sits little-endian at PC + 4, and the payload starts at PC + 6.
		int endAddr = cpuAddressTmp + 2 + peekByte(cpuAddressTmp + 1);
		int type = peekByte(cpuAddressTmp + 5) << 8 | peekByte(cpuAddressTmp + 4);
		cpuAddressTmp += 6;
		String message;
		if (type == 0) { // inline text
			// Copies bytes from PC + 6 up to endAddr - 1 and appends a newline: length 10 gives
			// endAddr PC + 12 and six characters.
			char[] chars = new char[endAddr - cpuAddressTmp + 1];
			for (int i = 0; i < chars.length - 1; i++) {
				chars[i] = (char) peekByte(cpuAddressTmp + i);
			}
			chars[chars.length - 1] = '\n';
			message = new String(chars);
		} else if (type >= 256) { /* zero-terminated text at the address in a register */
			// The low three bits of type pick the register holding the string address; reading
			// stops at a zero byte or after 4096 characters.
			int address = getRegisterValue(type & 7);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < 4096; i++) {
				char car = (char) peekByte(address + i);
				if (car != 0) {
					builder.append(car);
				} else {
					break;
				}
			}
			builder.append('\n');
			message = builder.toString();
		} else { /* zero-terminated text at an address and bank given inline */
			// The address word at PC + 6 and the bank word at PC + 8 are both little-endian; bytes
			// are fetched through getByte with the bank as place.
			int address = peekByte(cpuAddressTmp + 1) << 8 | peekByte(cpuAddressTmp);
			int bank = peekByte(cpuAddressTmp + 3) << 8 | peekByte(cpuAddressTmp + 2);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < 4096; i++) {
				char car = (char) getByte(address + i, bank);
				if (car != 0) {
					builder.append(car);
				} else {
					break;
				}
			}
			builder.append('\n');
			message = builder.toString();
		}
		fireMessageSent(message);
	}

	protected void fireMessageSent(String message) {
		for (SystemEventListener listener : this.systemEventListeners) {
			listener.messageSent(message);
		}
	}

	protected void fireMemoryChanged(int address) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryChanged(address);
		}
	}

	protected void fireErrorOccurred(int errorCode, int value) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.errorOccurred(errorCode, value);
		}
	}

	protected void fireVRAMread(int address, int value) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.vramRead(address, value);
		}
	}

	protected void fireVRAMwrite(int address, int newValue, int oldValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.vramWrite(address, newValue, oldValue);
		}
	}

	/**
	 * CRAM writes are reported as the "palettes" memory location; the other chips below use "vdp",
	 * "psg", "sn" and "fm".
	 */
	protected void fireCRAMwrite(int address, int newValue, int oldValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("palettes", address, newValue, oldValue);
		}
	}

	protected void fireVRAMaddressWritten() {
		for (SystemEventListener listener : systemEventListeners) {
			listener.vramAddressWritten();
		}
	}

	protected void fireVdpRegisterWrite(int register, int newValue, int oldValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("vdp", register, newValue, oldValue);
		}
	}

	protected void firePsgRegisterWrite(int register, int newValue, int oldValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("psg", register, newValue, oldValue);
		}
	}

	protected void firePsgSnRegisterWrite(int register, int newValue, int oldValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("sn", register, newValue, oldValue);
		}
	}

	protected void fireFmRegisterWrite(int register, int newValue, int oldValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("fm", register, newValue, oldValue);
		}
	}

	@Override
	public void addSystemEventListener(SystemEventListener listener) {
		// Duplicates are ignored, and new listeners go first, so the most recently added is
		// notified first.
		if (!systemEventListenerList.contains(listener)) {
			systemEventListenerList.addFirst(listener);
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}

	@Override
	public void removeSystemEventListener(SystemEventListener listener) {
		if (systemEventListenerList.remove(listener)) {
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}

	protected void firePortWritten(int port, int value, int cycle) {
		for (OutputListener listener : portListeners) {
			listener.outputAvailable(port, value, cycle);
		}
	}

	protected void firePortRead(int port, int value, int cycle) {
		for (OutputListener listener : portListeners) {
			// Bit 31 separates reads from writes, and the port is passed as the listener's code.
			listener.outputAvailable(port, 0x80000000 | value, cycle);
		}
	}

	@Override
	public void addPortListener(OutputListener listener) {
		if (!portListenerList.contains(listener)) {
			portListenerList.addFirst(listener);
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}

	@Override
	public void removePortListener(OutputListener listener) {
		if (portListenerList.remove(listener)) {
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}

	public void addOutputListener(OutputListener listener) {
		// Registers with the VDP, AY38910, SN76489 and YM2413 but not the SCC.
		vdp.addOutputListener(listener);
		psg.addOutputListener(listener);
		psgSN.addOutputListener(listener);
		fm.addOutputListener(listener);
	}

	public void removeOutputListener(OutputListener listener) {
		vdp.removeOutputListener(listener);
		psg.removeOutputListener(listener);
		psgSN.removeOutputListener(listener);
		fm.removeOutputListener(listener);
	}

	/**
	 * Read-only ROM device: reads wrap inside a window that starts at offset, and writes are
	 * ignored.
	 */
	private class Bios implements MSXDevice {
		private final byte[] rom;
		private final int offset;
		private final int mask;

		public Bios(File file) throws IOException {
			this(file, 0, 0);
		}

		/**
		 * A length of 0 or less means the whole file. The mask length - 1 only wraps correctly for
		 * power-of-two lengths: a 32 KiB image maps address 0x9000 to 0x1000.
		 */
		public Bios(File file, int offset, int length) throws IOException {
			rom = IOUtilities.toByteArray(new FileInputStream(file));
			if (length <= 0) {
				length = rom.length;
			}
			// In PAL mode the default MSX1 image gets bit 7 of byte 0x2b set before any read.
			if (pal && "cbios_msx1.rom".equals(file.getName())) {
				rom[0x2b] |= 0x80;
			}
			this.offset = offset;
			mask = length - 1;
		}

		@Override
		public int readByte(int address, int cycle) {
			return rom[offset + (address & mask)] & 0xff;
		}

		@Override
		public int getByte(int address) {
			return readByte(address, 0);
		}

		@Override
		public void writeByte(int address, int value, int cycle) {
		}

		@Override
		public void reset() {
		}
	}

	/**
	 * MSX1 BIOS with two fetch hooks that act when the RAM byte at LINL40 or LINLEN is 40 or more,
	 * doing the work in Java and answering 0xc9.
	 */
	private class PatchedBios extends Bios {
		private static final int LINL40 = 0xf3ae;
		private static final int LINLEN = 0xf3b0;
		private static final int CGPBAS = 0xf924;
		private static final int SETTXT = 0x78;
		/**
		 * Field initializers run after the superclass constructor, so rom is loaded when this
		 * reads the little-endian word at SETTXT + 1 of the image.
		 */
		private final int addrSETTXT = readWord(SETTXT + 1);

		public PatchedBios(File file) throws IOException {
			super(file);
		}

		@Override
		public int readByte(int address, int cycle) {
			// Hooks fire only on an opcode fetch: the address must equal both the target and the
			// previous PC.
			if (hook(address, addrSETTXT)) {
				// Writes 0x1000 to CGPBAS, sets bit 0x04 of VDP register 0, sets registers 3 and
				// 4, and fills VRAM 0x000-0x7FF with 0x20 and 0x800-0xFFF with 0. It then answers
				// 0xc9 so the ROM routine is skipped; below 40 the ROM runs normally.
				if (peekByte(LINL40) >= 40) {
					setWord(CGPBAS, 0x1000);
					vdp.setReg(0, vdp.getState().getReg(0) | 0x04);
					vdp.setReg(3, 0x20);
					vdp.setReg(4, 0x02);
					Arrays.fill(vdp.getVRAM(), 0, 0x800, 0x20);
					Arrays.fill(vdp.getVRAM(), 0x800, 0x1000, 0x00);
					return 0xc9;
				}
			} else if (hook(address, 0xbf2)) {
				if (getNumberOfColumns() >= 40) {
					int hl = getHL();
					// HL becomes (L - 1) * columns + (H - 1): H 5 and L 3 with 40 columns gives
					// 84.
					setHL(((hl & 0xff) - 1) * getNumberOfColumns() + ((hl >> 8) - 1));
					return 0xc9;
				}
			}
			return super.readByte(address, cycle);
		}

		private int getNumberOfColumns() {
			return peekByte(LINLEN);
		}

		private boolean hook(int address, int addr) {
			if (address == addr && getPrevPC() == addr) {
				return true;
			}
			return false;
		}

		private int readWord(int address) {
			return (super.readByte(address + 1, 0) << 8) | super.readByte(address, 0);
		}

		private void setWord(int address, int value) {
			setByte(address, value & 0xff);
			setByte(address + 1, value >> 8);
		}

		private void setByte(int address, int value) {
			pokeByte(address, value);
		}

		private int getHL() {
			return cpu.getRegisterValue(2);
		}

		private void setHL(int value) {
			cpu.setRegValue(2, value);
		}
	}

	/**
	 * Disk ROM device for 0x4000-0x7FFF holding two drives; some entry points run in Java when
	 * fetched.
	 */
	private class DiskRom implements MSXDevice {
		private final boolean DEBUG = false;
		private final byte[] rom;
		private final MSXDisk[] disks = new MSXDisk[2];

		public DiskRom(File file, MSXDisk disk) throws IOException {
			this.rom = IOUtilities.toByteArray(new FileInputStream(file));
		}

		public void insertDisk(int drive, MSXDisk disk) {
			// drive indexes the two-entry array, so values other than 0 and 1 throw
			// ArrayIndexOutOfBoundsException.
			disks[drive] = disk;
		}

		@Override
		public int readByte(int address, int cycle) {
			// Entries 0x4010 to 0x401f are hooked only on an opcode fetch, recognised by the
			// previous PC.
			if (address >= 0x4010 && address < 0x4022 && getPrevPC() == address) {
				cartridgeEnabled = true;
				switch (address) {
				case 0x4010:
					int e = handlePHYDIO(getA(), isCarrySet(), getB(), getC(), getDE(), getHL(), cycle);
					// Results come back packed: bits 0-6 go to A, bit 7 becomes the carry bit of
					// F, and bits 8-15 go to B with C cleared. A result of 0x0382 gives A 0x02, F
					// 0x01 and BC 0x0300.
					cpu.setRegValue(3, ((e & 0x7f) << 8) | ((e & 0x80) >> 7)); // AF
					cpu.setRegValue(0, e & 0xff00); // BC
					return 0xc9;
				case 0x4013: {
					e = handleDSKCHG(getA(), getB(), getC(), getHL(), cycle);
					cpu.setRegValue(3, ((e & 0x7f) << 8) | ((e & 0x80) >> 7));
					cpu.setRegValue(0, e & 0xff00);
					return 0xc9;
				}
				case 0x4016: {
					e = handleGETDBP(getA(), getB(), getC(), getHL(), cycle);
					cpu.setRegValue(3, ((e & 0x7f) << 8) | ((e & 0x80) >> 7));
					cpu.setRegValue(0, e & 0xff00);
					return 0xc9;
				}
				// These entries return at once.
				case 0x4019:
					return 0xc9;
				case 0x401c:
					return 0xc9;
				case 0x401f:
					return 0xc9;
				}
			}
			// Offset 0x3ff8 of any page reads 0, and ROM bytes are served only for 0x4000-0x7FFF.
			if ((address & 0x3fff) == 0x3ff8) {
				return 0;
			} else if (address >= 0x4000 && address < 0x8000) {
				return rom[address - 0x4000] & 0xff;
			}
			return 0xff;
		}

		@Override
		public void writeByte(int address, int value, int cycle) {
			// Writes are discarded; all but two addresses are logged to standard output.
			if (address != 0xbf00 && address != 0xfe00) {
				System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
			}
		}

		/**
		 * Handle call of PHYDIO routine.
		 */
		private int handlePHYDIO(int a, boolean writeToDisk, int sectorsCount, int mediaDescriptor, int logicalSector,
				int address, int cycle) {
			// A missing or empty drive returns 0x82, which gives A 2 with carry set and the
			// requested count in B.
			if (a >= disks.length || disks[a] == null) {
				return (sectorsCount << 8) | 0x82;
			}
			int sectorSize = disks[a].getBytesPerLogicalSector();
			int sectorsToTransfer = sectorsCount;
			// Transfers stop at the top of the address space: 4 sectors of 512 bytes at 0xFC00 are
			// cut to 2. B ends as the sectors not transferred, since sectorsCount drops by one per
			// sector.
			if (address + sectorsToTransfer * sectorSize > 0x10000) {
				sectorsToTransfer = (0x10000 - address) / sectorSize;
			}
			// The current page-1 slot is saved, and the slot from RAM byte 0xf342 is selected for
			// the transfer; each return after this point selects the saved slot again.
			int slt = getSlt();
			enaSlt(peekByte(0xf342), 0x4000);
			if (writeToDisk) {
				for (; sectorsToTransfer > 0; sectorsToTransfer--, sectorsCount--, logicalSector++) {
					try {
						for (int offset = 0; offset < sectorSize; offset++) {
							disks[a].writeFilesystem(logicalSector * sectorSize + offset, peekByte(address++));
							// Each byte drive 0 writes from RAM drops its source via
							// ramSources.removeValue and triggers memoryChanged.
							if (a == 0) {
								ramSources.removeValue(address - 1);
								fireMemoryChanged(address - 1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						enaSlt(slt, 0x4000);
						// A write failure returns 0x8a, and a read failure below returns 0x84,
						// each with the sectors not done in B.
						return (sectorsCount << 8) | 0x8a;
					}
				}
			} else {
				for (; sectorsToTransfer > 0; sectorsToTransfer--, sectorsCount--, logicalSector++) {
					try {
						for (int offset = 0; offset < sectorSize; offset++) {
							// The source offset must be set just before the store, because
							// RamMapper.writeByte records it against the written RAM index and
							// clears it. Drive 1 offsets follow drive 0's image, matching the
							// layout of getDiskMemory.
							ramSource = a == 0 ? logicalSector * sectorSize + offset
									: a == 1 ? disks[0].getRom().length + logicalSector * sectorSize + offset : -1;
							setByte(address++, disks[a].readFilesystem(logicalSector * sectorSize + offset));
							ramSource = -1;
						}
					} catch (Exception e) {
						ramSource = -1;
						e.printStackTrace();
						enaSlt(slt, 0x4000);
						return (sectorsCount << 8) | 0x84;
					}
				}
			}
			enaSlt(slt, 0x4000);
			return sectorsCount << 8;
		}

		/**
		 * Handle call of DSKCHG routine.
		 */
		private int handleDSKCHG(int a, int b, int c, int hl, int cycle) {
			if (a >= disks.length || disks[a] == null) {
				return 0x82;
			}
			// The code is shifted into bits 8-15, so A is 0, carry is clear and B holds the code.
			// A negative code on drive 1 reports memoryChanged over drive 1's whole range of the
			// combined disk memory.
			int resultCode = disks[a].handleDSKCHG(a, b, c, hl, cycle);
			if (a > 0 && resultCode < 0) {
				for (int i = 0; i < disks[0].getRom().length; i++) {
					fireMemoryChanged(disks[0].getRom().length + i);
				}
			}
			return resultCode << 8;
		}

		/**
		 * Handle call of GETDBP routine.
		 */
		private int handleGETDBP(int a, int b, int c, int hl, int cycle) {
			if (a >= disks.length || disks[a] == null) {
				return 0x82;
			}
			try {
				// Returns 0 on success and 0x84 (A 4, carry set) on any exception.
				disks[a].handleGETDBP(MSX.this, a, b, c, hl, cycle);
				return 0x00;
			} catch (Exception e) {
				return 0x84;
			}
		}

		public int[] getDiskMemory() {
			if (disks.length <= 0) {
				return null;
			}
			// With a disk in drive 1 the result is drive 0's image followed by drive 1's bytes up
			// to drive 0's length; otherwise it is drive 0's own array. Either way drive 0 must
			// hold a disk.
			if (disks.length > 1 && disks[1] != null) {
				int[] diskMemory = new int[disks[0].getRom().length * 2];
				System.arraycopy(disks[0].getRom(), 0, diskMemory, 0, disks[0].getRom().length);
				for (int i = 0; i < disks[0].getRom().length; i++) {
					diskMemory[disks[0].getRom().length + i] = disks[1].readByte(i, 0);
				}
				return diskMemory;
			} else {
				return disks[0].getRom();
			}
		}

		public int getDisksSize() {
			if (disks.length <= 0) {
				return 0;
			}
			if (disks.length > 1 && disks[1] != null) {
				return disks[0].getRom().length * 2;
			} else {
				return disks[0].getRom().length;
			}
		}

		@Override
		public int getByte(int address) {
			// Same reads as readByte, but without the entry hooks or the cartridgeEnabled side
			// effect.
			if ((address & 0x3fff) == 0x3ff8) {
				return 0;
			} else if (address >= 0x4000 && address < 0x8000) {
				return rom[address - 0x4000] & 0xff;
			}
			return 0xff;
		}

		@Override
		public void reset() {
		}

		private void setByte(int address, int value) {
			pokeByte(address, value & 0xff);
		}

		private int getA() {
			return cpu.getRegisterValue(3) >> 8;
		}

		private boolean isCarrySet() {
			return cpu.isFlagSet(0);
		}

		private int getB() {
			return cpu.getRegisterValue(0) >> 8;
		}

		private int getC() {
			return cpu.getRegisterValue(0) & 0xff;
		}

		private int getDE() {
			return cpu.getRegisterValue(1);
		}

		private int getHL() {
			return cpu.getRegisterValue(2);
		}

		private void setA(int value) {
			cpu.setRegValue(3, ((value & 0xff) << 8) | (cpu.getRegisterValue(3) & 0xff));
		}

		private void setHL(int value) {
			cpu.setRegValue(2, value);
		}

		private int getSP() {
			return cpu.getRegisterValue(6);
		}

		private void decSP() {
			cpu.setRegValue(6, getSP() - 1);
		}

		private int getSlt() {
			// The routine at 0x402d leaves the slot in A.
			call(0x402d);
			return getA();
		}

		private void enaSlt(int slot, int address) {
			// A takes the slot and HL the address before the routine at 0x0024 runs.
			setA(slot);
			setHL(address);
			call(0x0024);
		}

		/**
		 * Runs a ROM routine to completion from Java. SP is lowered by two without writing a
		 * return address, PC is pointed at the routine, and the CPU steps until SP climbs back to
		 * its old value; PC is then restored. A routine that leaves SP lower keeps this loop
		 * running.
		 */
		private void call(int address) {
			int sp = getSP();
			decSP();
			decSP();
			int pc = cpu.getPC();
			cpu.setRegValue(7, address); // PC
			while (cpu.getSP() < sp) {
				cpu.execute(0);
			}
			cpu.setRegValue(7, pc);
		}
	}

	/**
	 * Memory mapped RAM with four page registers.
	 */
	public class RamMapper implements MSXDevice {
		private final int[] ram;
		private final boolean[] ramInitialized;
		/**
		 * Page registers indexed by page; the initial and reset values 3, 2, 1, 0 put bank 3 at
		 * page 0 and bank 0 at page 3.
		 */
		private final int[] memoryMapperRegisters = { 3, 2, 1, 0 };

		public RamMapper(int[] ram) {
			this.ram = ram;
			this.ramInitialized = new boolean[ram.length];
		}

		@Override
		public int readByte(int address, int cycle) {
			// Negative mapped indices read 0xff. A byte never marked initialized raises error -1
			// with the CPU address, and the read is then logged with new value -1.
			int addr = mapAddress(address);
			if (addr < 0) {
				return 0xff;
			}
			if (!ramInitialized[addr]) {
				fireErrorOccurred(-1, address);
			}
			addEvent(MSXEventTypes.RAM, ram[addr], -1, (228 - vdp.getTimer() + cycle) * 3 / 2, addr);
			return ram[addr];
		}

		@Override
		public int getByte(int addr) {
			addr = mapAddress(addr);
			if (addr < 0) {
				return 0xff;
			}
			return ram[addr];
		}

		public void printMemoryRegisters() {
			System.out.println("RAM mapper registers: " + memoryMapperRegisters[0] + " " + memoryMapperRegisters[1] + " "
					+ memoryMapperRegisters[2] + " " + memoryMapperRegisters[3]);
		}

		@Override
		public void writeByte(int address, int value, int cycle) {
			int addr = mapAddress(address);
			if (addr < 0) {
				return;
			}
			// Until the cartridge runs, a write marks its byte initialized only if PC is below
			// 0x8000, the opcode at PC is not 0xbe, and the value is not the bitwise complement of
			// the stored byte.
			if (isCartridgeEnabled()) {
				ramInitialized[addr] = true;
			} else {
				if (getPC() < 0x8000 && peekByte(getPC()) != 0xbe && ram[addr] != (value ^ 0xff)) {
					ramInitialized[addr] = true;
				}
			}
			// Logged before the store so the event carries the old byte.
			addEvent(MSXEventTypes.RAM, ram[addr], value, (228 - vdp.getTimer() + cycle) * 3 / 2, addr);
			ram[addr] = value;
			// Writes with cycle 0, from pokeByte and the Java-side loaders, skip this tracing.
			if (cycle > 0 && peekByte(cpu.getPrevPC()) == 0xed) {
				// LDIR from RAM or INIR from the VDP: carry the source over to the destination
				if (peekByte(cpu.getPrevPC() + 1) == 0xb0 && isRAMaddress(cpu.getRegisterValue(2))) {
					ramSource = ramSources.get(mapAddress(cpu.getRegisterValue(2)));
				} else if (peekByte(cpu.getPrevPC() + 1) == 0xb2) {
					ramSource = vramSources.get(vdp.getAddress() - 1);
				}
			}
			// A write without a pending source removes any old mapping, so overwritten bytes lose
			// their origin.
			if (ramSource >= 0) {
				ramSources.put(addr, ramSource);
			} else {
				ramSources.remove(addr);
			}
			ramSource = -1;
		}

		public int mapAddress(int address) {
			// address >> 14 picks the register: 0xC123 with the default registers maps to bank 0,
			// index 0x0123.
			return mapAddress(address, memoryMapperRegisters[address >> 14]);
		}

		public int mapAddress(int address, int bank) {
			return (bank * 0x4000) | (address & 0x3fff);
		}

		public void writeMemoryMapperRegister(int index, int value) {
			// The index is masked to 0-3, and values above the last bank are clamped: with 64 KiB,
			// 65535 / 0x4000 = 3, so writing 5 selects bank 3.
			memoryMapperRegisters[index & 3] = Math.min((ram.length - 1) / 0x4000, value);
		}

		public int readMemoryMapperRegister(int index) {
			return memoryMapperRegisters[index & 3];
		}

		public boolean isInitialized(int address) {
			// address is a RAM index, not a CPU address.
			return ramInitialized[address];
		}

		@Override
		public void reset() {
			Arrays.fill(ramInitialized, false);
			for (int i = 0; i < memoryMapperRegisters.length; i++) {
				memoryMapperRegisters[i] = 3 - i;
			}
		}
	}

	/**
	 * Snapshot accessors shared by getState, StateClone and setState.
	 */
	public interface State extends EmulatableSystem.State {
		public int getPrimarySlotRegister();

		public int[] getRam();

		public MSXCartridge.State getCartridgeState();

		public Z80.State getCPUstate();

		public TMS9918A.State getVDPstate();

		public AY38910.State getPSGstate();

		public SN76489.State getPSGSNstate();

		public YM2413.State getFMstate();
	}

	/**
	 * Deep copy: RAM goes into a new array and every component state is cloned, so the copy no
	 * longer follows the running machine. It needs a non-null cartridge state.
	 */
	private static class StateClone implements State {
		private final int primarySlotRegister;
		private final int[] ram;
		private final MSXCartridge.State cartridge;
		private final Z80.State cpu;
		private final TMS9918A.State vdp;
		private final AY38910.State psg;
		private final SN76489.State psgSN;
		private final YM2413.State fm;

		public StateClone(State state) {
			primarySlotRegister = state.getPrimarySlotRegister();
			ram = new int[state.getRam().length];
			System.arraycopy(state.getRam(), 0, ram, 0, Math.min(ram.length, state.getRam().length));
			cartridge = state.getCartridgeState().clone();
			cpu = state.getCPUstate().clone();
			vdp = state.getVDPstate().clone();
			psg = state.getPSGstate().clone();
			psgSN = state.getPSGSNstate().clone();
			fm = state.getFMstate().clone();
		}

		@Override
		public MSX.State clone() {
			return new StateClone(this);
		}

		@Override
		public int getPrimarySlotRegister() {
			return primarySlotRegister;
		}

		@Override
		public int[] getRam() {
			return ram;
		}

		@Override
		public MSXCartridge.State getCartridgeState() {
			return cartridge;
		}

		@Override
		public Z80.State getCPUstate() {
			return cpu;
		}

		@Override
		public TMS9918A.State getVDPstate() {
			return vdp;
		}

		@Override
		public AY38910.State getPSGstate() {
			return psg;
		}

		@Override
		public SN76489.State getPSGSNstate() {
			return psgSN;
		}

		@Override
		public YM2413.State getFMstate() {
			return fm;
		}
	}

	@Override
	public MSX.State getState() {
		// The snapshot holds the live ram array and reads primarySlotRegister from this system on
		// each call, so it tracks the machine until clone() makes a StateClone. cartridgeState is
		// null when no cartridge is inserted.
		final Z80.State cpuState = cpu.getState();
		final TMS9918A.State vdpState = vdp.getState();
		final MSXCartridge.State cartridgeState = cartridge != null ? cartridge.getState() : null;
		final AY38910.State psgState = psg.getState();
		final SN76489.State psgSNstate = psgSN.getState();
		final YM2413.State fmState = fm.getState();
		final int[] ram = this.ram;
		return new MSX.State() {
			@Override
			public MSX.State clone() {
				return new MSX.StateClone(this);
			}
			@Override
			public int getPrimarySlotRegister() {
				return primarySlotRegister;
			}
			@Override
			public int[] getRam() {
				return ram;
			}
			@Override
			public MSXCartridge.State getCartridgeState() {
				return cartridgeState;
			}
			@Override
			public Z80.State getCPUstate() {
				return cpuState;
			}
			@Override
			public TMS9918A.State getVDPstate() {
				return vdpState;
			}
			@Override
			public AY38910.State getPSGstate() {
				return psgState;
			}
			@Override
			public SN76489.State getPSGSNstate() {
				return psgSNstate;
			}
			@Override
			public YM2413.State getFMstate() {
				return fmState;
			}
		};
	}

	@Override
	public void setState(EmulatableSystem.State state, boolean resetSRAM) {
		if (state instanceof MSX.State) {
			MSX.State msxState = (MSX.State) state;
			// Copies as much RAM as both arrays hold, and needs a cartridge to be present; states
			// of other systems are ignored.
			System.arraycopy(msxState.getRam(), 0, ram, 0, Math.min(ram.length, msxState.getRam().length));
			cartridge.setState(msxState.getCartridgeState(), resetSRAM);
			cpu.setState(msxState.getCPUstate());
			vdp.setState(msxState.getVDPstate());
			psg.setState(msxState.getPSGstate());
			psgSN.setState(msxState.getPSGSNstate());
			fm.setState(msxState.getFMstate());
		}
	}
}
