/*
 * Ties a cpu, a vdp, a psg, an optional fm chip, a 0x2000-entry RAM and up to three ROM sources
 * (cartridge, card and BIOS) into one emulated machine, and exposes that machine to a debugger.
 * The cpu reaches memory and ports only through readByte, writeByte, readPort and writePort on
 * this object. The value written to the even group-0 port picks which ROM source answers below
 * 0xC000 and whether RAM and I/O respond. execute runs the cpu in slices bounded by the vdp timer,
 * then advances the vdp, the sound frame counter and the input devices; the listeners built in
 * init turn chip output into window updates, interrupt lines, sound buffer updates and events. The
 * DebuggableSystem methods read and patch the same fields without timing, and getState and
 * setState capture and restore them.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.SMSCartridge;
import components.cpu.MemoryMap;
import components.cpu.PortMap;
import components.cpu.Z80;
import components.input.AbstractSMSInputDevice;
import components.input.InputDevice;
import components.input.SMSButtons;
import components.input.SMSInputDevice;
import components.sound.SMSAudioMixer;
import components.sound.SMSJapaneseAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.SMS2VDP;
import components.video.TMS9918A;

import events.AbstractArrayListEventModel;
import events.Event;
import events.EventModel;
import events.systems.MasterSystemEventTypes;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;

import util.map.HashIntBiMap;
import util.map.IntBiMap;

/** Emulates the Sega Master System.
 */
public class MasterSystem implements DebuggableSystem, PortMap
{
	/* Error Codes */
	/** Error code for invalid VDP access. */
	public static final int ERROR_INVALID_VDP_ACCESS = 0;
	/** Error code for using a RAM mirror. */
	public static final int ERROR_ACCESS_MIRROR = 1;
	/** Error code for illegal memory bus bit arrangement. */
	public static final int ERROR_ILLEGAL_MEMORY_SETUP = 2;
	/** Error code for breakpoint. */
	public static final int ERROR_BREAKPOINT = 3;

	/** The NTSC Master System CPU clock frequency (3.579545MHz) */
	public static final int CYCLES_PER_SECOND_NTSC = 3579545;
	/** The PAL Master System CPU clock frequency (3.546895MHz) */
	public static final int CYCLES_PER_SECOND_PAL = 3546895;

	/**
	 * Returned by getErrorCodes. The -1 code that readByte fires for reads of unmarked RAM cells
	 * is not part of this list.
	 */
	private static final int[] ERROR_CODES = {
		ERROR_BREAKPOINT,
		ERROR_INVALID_VDP_ACCESS,
		ERROR_ACCESS_MIRROR,
		ERROR_ILLEGAL_MEMORY_SETUP
	};
	/**
	 * Parallel to ADDITIONAL_MEMORY_LOCATION_LENGTHS by index. The psg length of 11 matches the
	 * indices 0 to 10 produced by the regIndex formula in init, and the fm length of 64 matches
	 * the six-bit register number taken from fm register-write data.
	 */
	private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = {
		"VDP", "PSG", "FM"
	};
	private static final int[] ADDITIONAL_MEMORY_LOCATION_LENGTHS = {
		11, 11, 64
	};
	/**
	 * Names for debugger registers 4 to 11. Indices 0 to 3 use the cpu's own register names 8 to
	 * 11 instead; see getAdditionalRegisterName.
	 */
	private static final String[] ADDITIONAL_REGISTER_NAMES = {
		"R","I","VA","Line","ROMB0","ROMB1","ROMB2","SRAMB"
	};

	/** Emulicious BIOS cartridge instance. */
	private static SMSCartridge emuliciousBIOSsms;

	/** Frames per second. */
	private final int FRAMES_PER_SECOND;
	/** Cycles per second. */
	private final int CYCLES_PER_SECOND;
	/** Cycles per frame. */
	private final int CYCLES_PER_FRAME;

	/** Cycles per sound frame. */
	private int CYCLES_PER_SOUND_FRAME;

	/** Window. */
	private final SMSDisplayWindow w;
	/** Sound Output System. */
	private final SMSSoundOutput soundOutput;

	/** Memory. */
	private final int[] ram = new int[0x2000];
	/** CPU. */
	protected final Z80 cpu = new Z80(this, this);
	/** Cartridge. */
	private SMSCartridge cartridge;
	/** BIOS. */
	protected SMSCartridge bios;
	/** Card. */
	private SMSCartridge card;

	/** VDP. */
	protected SMS2VDP vdp;
	/** PSG. */
	protected SN76489 psg;
	/** FM. */
	protected YM2413 fm;
	/** Audio mixer. */
	protected SMSAudioMixer audioMixer;

	/** Player Buttons. */
	protected SMSButtons buttons;
	/** Input devices. */
	protected final SMSInputDevice[] inputDevices = {SMSInputDevice.NULL_DEVICE, SMSInputDevice.NULL_DEVICE};
	/** Sound Cycles left in frame. */
	protected int timerSound;

	/** Cartridge enabled? */
	protected boolean cartridgeEnabled;
	/** Card enabled? */
	protected boolean cardEnabled;
	/** BIOS enabled? */
	protected boolean biosEnabled;
	/** Indicates if the BIOS is done or not. */
	private boolean biosDone;
	/** Last value seen on the memory bus. */
	private int valueMemoryBus;

	/** Last value written to the 3D glasses register. */
	protected int reg3Dglasses;

	/** Inverted Port3F TR signal for Input Device 0 for byte read from 3F port. */
	private int notTRio0 = 0xFF;
	/** Inverted Port3F TR signal for Input Device 1 for byte read from 3F port. */
	private int notTRio1 = 0xFF;
	/** TR Out signal for Input Device 0 for byte read from 3F port. */
	private int trOut0;
	/** TR Out signal for Input Device 1 for byte read from 3F port. */
	private int trOut1;

	/** Inverted Port3F TH signal for Input Device 0 for byte read from 3F port. */
	private int notTHio0 = 0xFF;
	/** Inverted Port3F TH signal for Input Device 1 for byte read from 3F port. */
	private int notTHio1 = 0xFF;
	/** TH Out signal for Input Device 0 for byte read from 3F port. */
	private int thOut0;
	/** TH Out signal for Input Device 1 for byte read from 3F port. */
	private int thOut1;

	/** RAM enabled? */
	protected boolean ramEnabled;
	/** I/O enabled? */
	protected boolean ioEnabled;

	/**
	 * Pseudo-device that is driven through setPins with the combined TH level of both ports; its
	 * handleRisingEdgeTH override passes the horizontal counter to vdp.updateHcounter. It is not
	 * stored in inputDevices, so doReadPort never reaches its readData, which throws.
	 */
	private final AbstractSMSInputDevice VDP_INPUT_DEVICE = new AbstractSMSInputDevice() {
		@Override
		public int readData(int time)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		protected void handleRisingEdgeTH(int hcounter)
		{
			vdp.updateHcounter(hcounter);
		}
	};

	/** Additional data about ram. Key = ram address, value = address the data was copied from by LDIR. */
	private final IntBiMap ramSources = new HashIntBiMap();
	/**
	 * Debugger view of ramSources, the RAM-to-ROM mapping that writeByte records for LDIR copies;
	 * getRamRomMap hands out this object.
	 */
	private final RamRomMap ramRomMap = new IntBiMapBasedRamRomMap(ramSources);

	/** Array of flags indicating which ram values has been written to. */
	private final boolean[] ramInitialized = new boolean[ram.length];

	/**
	 * Null until createEventModel is first called. Every addEvent path and several listener
	 * branches test it, so no events are recorded before then.
	 */
	private AbstractArrayListEventModel eventModel;

	/**
	 * Listeners live in this list for add and remove, and are mirrored into systemEventListeners,
	 * an array rebuilt on each change so the fire methods loop over a fixed array.
	 */
	private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<SystemEventListener>();
	/** All registered system event listeners. */
	private SystemEventListener[] systemEventListeners = new SystemEventListener[0];

	/**
	 * Same list-plus-array scheme as the system event listeners, used by firePortRead and
	 * firePortWritten.
	 */
	private final LinkedList<OutputListener> portListenerList = new LinkedList<OutputListener>();
	private OutputListener[] portListeners = new OutputListener[0];

	/** Creates new Master System emulator using default configuration.
	 *  @param window Screen
	 *  @param soundOutput Sound Output System
	 */
	protected MasterSystem(SMSDisplayWindow window, SMSSoundOutput soundOutput)
	{
		// Defaults to NTSC timing, psg option 0 and no fm chip.
		this(false, window, soundOutput, 0, false);
	}

	/** Creates new Master System emulator.
	 *
	 *  @param pal use PAL video and CPU frequency?
	 *  @param window Screen
	 *  @param soundOutput Sound Output System
	 *  @param psgOption PSG options bitfield
	 *  @param fmEnabled create the FM sound chip?
	 */
	public MasterSystem(boolean pal, SMSDisplayWindow window,
			SMSSoundOutput soundOutput, int psgOption, boolean fmEnabled)
	{
		this.w = window;
		this.soundOutput = soundOutput;

		// The frame rate and clock must be set before init runs, because createVDP and the psg
		// constructor read them.
		if (pal)
		{
			FRAMES_PER_SECOND = 50;
			CYCLES_PER_SECOND = CYCLES_PER_SECOND_PAL;
		}
		else
		{
			FRAMES_PER_SECOND = 60;
			CYCLES_PER_SECOND = CYCLES_PER_SECOND_NTSC;
		}
		init(window, soundOutput, psgOption, fmEnabled);
		// CYCLES_PER_FRAME is read from the vdp, which exists only after init has run, so this
		// assignment has to come after init.
		CYCLES_PER_FRAME = vdp.getCyclesPerFrame();
	}

	protected SMS2VDP createVDP()
	{
		// Chooses the PAL scanline count when the constructor picked 50 frames per second,
		// otherwise the NTSC count. Subclasses can override this to supply a different vdp.
		return FRAMES_PER_SECOND == 50 ? new SMS2VDP(TMS9918A.SCANLINES_PAL) : new SMS2VDP(TMS9918A.SCANLINES_NTSC);
	}

	/** Initializes all components. */
	protected void init(SMSDisplayWindow w, SMSSoundOutput soundOutput,
			int psgOption, boolean fmEnabled)
	{
		vdp = createVDP();
		psg = new SN76489(CYCLES_PER_SECOND, FRAMES_PER_SECOND, psgOption);
		if (fmEnabled) {
			fm = new YM2413(CYCLES_PER_SECOND);
		}

		// Length of one sound frame in cycles; executeOnce counts timerSound down from it, and
		// each time it runs out soundOutput.finishFrame is called.
		CYCLES_PER_SOUND_FRAME = psg.getCyclesPerSecond() / psg.getFramesPerSecond();
		// The mixer is built even without an fm chip, in which case it receives a null fm.
		audioMixer = new SMSJapaneseAudioMixer(psg, fm);

		w.setVDP(vdp);
		soundOutput.setAudioMixer(audioMixer);

		final Z80 cpu = this.cpu;
		// Translates each vdp output code into window calls, cpu interrupt lines, listener
		// callbacks and events. The meaning and bit layout of data depend on portId.
		vdp.addOutputListener(new OutputListener()
		{
			// Captured once when the listener is created; REGISTER_WRITE reads a register's
			// current value from it.
			private final TMS9918A.State state = vdp.getState();

			@Override
			public void outputAvailable(int portId, int data, int time)
			{
				switch (portId)
				{
				case TMS9918A.CRAM_WRITTEN: // color update
					// The low five bits are the palette index and bit 5 is passed on as the
					// boolean flag.
					w.updateColor(data & 0x1F, time, (data & 0x20) != 0);
					break;
				case TMS9918A.VRAM_WRITE: // VRAM write
					// data packs the VRAM address in bits 0-16, a pattern-dirty flag in bit 17 and
					// a priority in bits 20-27. Example: 0x0320010 gives address 0x10, flag set
					// and priority 3, so pattern 4 (address >> 2, four entries per pattern) is
					// marked dirty before listeners and the event model see the write.
					if ((data & 0x20000) != 0)
						w.makePatternDirty((data & 0x1FFFF) >> 2);
					fireVRAMwrite(data & 0x1FFFF, vdp.getVRAM()[data & 0x1FFFF],
							(data & 0xFF00000) >> 20);
					if (eventModel != null)
						addEvent(MasterSystemEventTypes.VRAM, (data & 0xFF00000) >> 20,
								vdp.getVRAM()[data & 0x1FFFF], time, data);
					break;
				case TMS9918A.PREPARE_SPRITES:
					w.prepareSprites();
					break;
				case TMS9918A.SET_MODE:
					w.setMode(data);
					break;
				case TMS9918A.INTERRUPT: // interrupt line
					cpu.setInterruptLine(1, data > 0);
					if (data > 0)
						addEvent(MasterSystemEventTypes.IRQ, -1);
					break;
				case TMS9918A.CRAM_WRITE: // CRAM write
					// The address passed on keeps six bits of data, the value is read from CRAM
					// index data & 0x1F, and bits 8 and up carry the priority.
					fireCRAMwrite(data & 0x3F, vdp.getCRAM()[data & 0x1F], data >> 8);
					if (eventModel != null)
						addEvent(MasterSystemEventTypes.CRAM, vdp.getCRAM()[data & 0x1F],
								data >> 8, time, data);
					break;
				case TMS9918A.INVALID_VDP_ACCESS: // error
					fireErrorOccurred(ERROR_INVALID_VDP_ACCESS, data);
					break;
				case TMS9918A.RENDER_LINE: // scanline
					if (data == vdp.getScanlines() - 2)
					{
						// the Pause button raises the NMI
						cpu.setInterruptLine(2, isPauseButtonPressed());
						if (isPauseButtonPressed())
							addEvent(MasterSystemEventTypes.NMI, -1);
					}
					else if (data == vdp.getScanlines() - 1)
						frameFinished();
					w.renderLine();
					break;
				case TMS9918A.VRAM_READ: // VRAM read
					fireVRAMread(data & 0x1FFFF, vdp.getVRAM()[data & 0x1FFFF]);
					if (eventModel != null)
						addEvent(MasterSystemEventTypes.VRAM, vdp.getVRAM()[data & 0x1FFFF], -1,
								time, data);
					break;
				case TMS9918A.REGISTER_WRITE: // register write
					// Passes the value held in vdp state for register data & 0xF, and the priority
					// from bits 8 and up.
					fireVdpRegisterWrite(data & 0xF, state.getReg(data & 0xF), data >> 8);
					break;
				case TMS9918A.REGISTER_WRITTEN: // register event
					// data packs the register number in bits 0-3, the value in bits 8-15 and the
					// priority from bit 16 up.
					handleVdpRegisterEvent(data & 0xF, (data >> 8) & 0xFF, data >> 16, time);
					break;
				case TMS9918A.STATUS_READ: // status read
					if (eventModel != null)
						addEvent(MasterSystemEventTypes.VDP_STATUS, vdp.getRegStatus(0), -1, time);
					break;
				case TMS9918A.ADDRESS_WRITE: // address written
					fireVRAMaddressWritten();
					break;
				case TMS9918A.ADDRESS_WRITE_CANCELLED: // address write cancelled
					fireVRAMaddressWriteCancelled();
					break;
				}
			}
		});
		// Reports psg register writes as numbered debugger registers and turns UPDATE notices into
		// sound buffer updates.
		psg.addOutputListener(new OutputListener()
		{
			private final SN76489.State state = psg.getState();

			@Override
			public void outputAvailable(int portId, int data, int time)
			{
				switch (portId)
				{
				case SN76489.REGISTER_WRITE: // register write
					// Tone channel c uses index 3c for tone low, 3c+1 for tone high and 3c+2 for
					// volume. Bit 0 of data selects the volume index; otherwise bit 7 set picks 3c
					// and clear picks 3c+1. Channel 3 with bit 0 set goes to 10. Example: 0x84
					// gives channel 2 with bit 7 set, so index 6; 0x05 gives channel 2 volume,
					// index 8.
					int channel = (data & 0x7F) >> 1; // get channel
					int regIndex = (channel == 3 && (data & 1) != 0)
							? channel * 3 + 1
							: channel * 3 + ((data & 1) != 0 ? 2 : ((data & 0x80) >> 7) ^ 1);
					firePsgRegisterWrite(regIndex, getOldValue(regIndex), data >> 8);
					break;
				case SN76489.UPDATE: // sound time
					// Turns the countdown in timerSound into a cycle offset from the start of the
					// current sound frame, shifted by data. Example: with a 60000-cycle frame,
					// timerSound 20000 and data 500, the buffer is filled up to 60000 - 19500 =
					// 40500.
					soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - data));
					break;
				}
			}

			// Inverse of the index mapping above. For group 3, index 9 reads the noise register
			// and 10 or 11 the volume. Otherwise 3c+2 reads the volume, and the tone is returned
			// unshifted for 3c and shifted right by 8 for 3c+1.
			private int getOldValue(int num)
			{
				int group = num / 3;
				if (group == 3)
				{
					if ((num % 3) == 0)
						return state.getRegNoise();
					else
						return state.getRegVolume(group);
				}
				else if ((num % 3) == 2) // volume
					return state.getRegVolume(group);
				else
					return state.getRegTone(group) >> (8 * (num % 3));
			}
		});
		if (fm != null) {
			// Register writes pack the register number in bits 0-5 and the value above them; an
			// UPDATE with negative data causes no buffer update.
			fm.addOutputListener(new OutputListener() {

				private final YM2413.State state = fm.getState();

				@Override
				public void outputAvailable(int portId, int data, int time)
				{
					switch (portId)
					{
					case YM2413.REGISTER_WRITE: // register write
						int regNum = data & 0x3F; // register number is at bits 0-5
						int regData = data >> 6;
						fireFmRegisterWrite(regNum, state.getReg(regNum), regData);
						break;
					case YM2413.UPDATE: // sound time
						if (data < 0)
							break;
						soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - data));
						break;
					}
				}
			});
		}
	}

	protected int getReg3Dglasses()
	{
		return reg3Dglasses;
	}

	/** @return true if the Pause button was pressed */
	protected boolean isPauseButtonPressed()
	{
		// Needs setButtons to have been called first, because buttons stays null until then.
		return buttons.isPauseButtonPressed();
	}

	/**
	 * Every read is reported to port listeners after it is resolved, whatever the port;
	 * firePortRead sets the sign bit.
	 */
	@Override
	public int readPort(int port, int time)
	{
		int value = doReadPort(port, time);
		firePortRead(port, value, time);
		return value;
	}

	/**
	 * Group 3 is ports 0xC0-0xFF (input devices and the fm mixer port), group 2 is 0x80-0xBF (vdp
	 * data or control by bit 0), group 1 is 0x40-0x7F (vdp counters), and group 0 (0x00-0x3F) only
	 * returns the last memory bus value.
	 */
	private int doReadPort(int port, int time)
	{
		// port groups are selected by bits 6-7
		switch (port >> 6) {
		case 3:
			int reg = 0xFF;
			// reg starts at 0xFF; only port 0xF2 with an fm chip present narrows it with the
			// mixer's value.
			if (port == 0xF2 && fm != null)
				reg &= audioMixer.readPort(port);
			if (ioEnabled) {
				switch (port & 1)
				{
				case 0:
					// Even port: bits 0-5 come from device 0 and bits 6-7 from bits 0-1 of device
					// 1, and the result is ANDed with reg. notTRio0 and trOut0 put the written
					// level in bit 5 when device 0's TR line is an output. Example: devices
					// returning 0x3F and 0xFF, with TR0 an output at level 0, give 0xFF & ~0x20 =
					// 0xDF.
					return reg & (((inputDevices[1].readData(time) & 0b0011) << 6 | (inputDevices[0].readData(time) & 0b111111)) & notTRio0
							| trOut0);
				case 1:
					// Odd port: bit 7 is device 1's bit 6, bit 6 is device 0's bit 6, bit 5 is
					// always set, the reset button state is ORed in, and bits 0-3 are device 1's
					// bits 2-5. The not* masks and *Out levels replace the TH bits and device 1's
					// TR bit with the written levels when those lines are outputs.
					int dataA = inputDevices[0].readData(time);
					int dataB = inputDevices[1].readData(time);
					return ((dataB << 1) & 0x80) & notTHio1 | (dataA & 0x40) & notTHio0 | thOut0 | thOut1
							| 0x20 | buttons.getResetButtonState() | ((dataB >> 2) & 0x0F) & notTRio1 | trOut1;
				}
			} else if (port == 0xF2 && fm != null)
				return reg;
			// With I/O disabled, port 0xF2 still returns the mixer value when an fm chip exists;
			// every other group-3 port returns the last memory bus value.
			return valueMemoryBus;
		case 2:
			return vdp.readByte(port & 1, time);
		case 1:
			return vdp.readCounter(port & 1, time);
		case 0:
			return valueMemoryBus;
		}
		return valueMemoryBus;
	}

	@Override
	public void writePort(int port, int data, int time)
	{
		// Port numbers above 0xFF never reach a chip or the port listeners. 0x100 reports a
		// breakpoint, 0x152 sends a text message built by handleMessage, 0x176 logs a HALT event
		// with data ^ 1 as the old value, stamped with the current dot position, and any other
		// value is ignored.
		if (port < 0x100)
			firePortWritten(port, data, time);
		else
		{
			if (port == 0x100)
				fireErrorOccurred(ERROR_BREAKPOINT, data);
			else if (port == 0x152)
				handleMessage();
			else if (port == 0x176)
				addEvent(MasterSystemEventTypes.HALT, data ^ 1, data,
						(TMS9918A.CYCLES_PER_LINE - (vdp.getTimer() - time)) * 3 / 2);
			return;
		}
		// port groups are selected by bits 6-7
		switch (port >> 6) {
		case 3:
			// Without an fm chip, group-3 writes are dropped. 0xF2 goes to the mixer, and 0xF0 and
			// 0xF1 go to the fm chip with bit 0 as its input selector.
			if (fm != null) {
				if (port == 0xF2)
					audioMixer.writePort(port, data);
				else if ((port & 0b11111110) == 0xF0)
					fm.processInput(port & 0b00000001, data, time);
			}
			return;
		case 2:
			vdp.processInput(port & 1, data, time);
			return;
		case 1:
			// The psg receives the whole port number, so every port from 0x40 to 0x7F writes to
			// it.
			psg.processInput(port, data, time);
			return;
		case 0:
			// Even group-0 ports take the memory control value, each enable active low: bit 6
			// cartridge, bit 5 card, bit 3 BIOS, bit 4 RAM, bit 2 I/O. Card and BIOS can only be
			// enabled while inserted.
			if ((port & 1) == 0)
			{
				cartridgeEnabled = (data & 0x40) == 0;
				cardEnabled = (data & 0x20) == 0 && card != null;
				biosEnabled = bios != null && (data & 0x08) == 0;
				ramEnabled = (data & 0x10) == 0;
				ioEnabled = (data & 0x04) == 0;

				// Exactly one of cartridge, card and BIOS must be enabled. Example: 0xA8 has bits
				// 6, 4 and 2 clear and bits 5 and 3 set, so only the cartridge is enabled, along
				// with RAM and I/O, and the check passes. A count of zero or two or more fires
				// ERROR_ILLEGAL_MEMORY_SETUP and skips the biosDone update.
				int enabled = 0;
				if (cardEnabled)
					enabled++;
				if (cartridgeEnabled)
					enabled++;
				if (biosEnabled)
					enabled++;
				if (enabled != 1)
				{
					fireErrorOccurred(ERROR_ILLEGAL_MEMORY_SETUP, data);
					return;
				}
				// biosDone only turns true here and only reset turns it back. It gates RAM
				// initialization marking and LDIR source tracking in writeByte and pokeByte.
				if (!biosEnabled)
					biosDone = true;
			}
			else if (ioEnabled)
			{
				// Odd group-0 ports take the I/O control value, applied only while I/O is enabled.
				// Bits 0-3 set the direction of TR0, TH0, TR1 and TH1 (clear means output), and
				// bits 4-7 give their output levels. Each not* mask clears the read bit that an
				// output line replaces, and each *Out field holds the level moved into that bit.
				// Example: 0x10 gives notTRio0 = ~0x20 and trOut0 = 0x20, so bit 5 of the even
				// port reads 1.
				notTRio0 = ~((((data & 0b00000001) ^ 1) << 5));
				notTRio1 = ~((((data & 0b00000100) ^ 4) << 1));
				trOut0 = (data << 1) & ~notTRio0;
				trOut1 = (data >> 3) & ~notTRio1;
				notTHio0 = ~((((data & 0b00000010) ^ 2) << 5));
				notTHio1 = ~((((data & 0b00001000) ^ 8) << 4));
				thOut0 = (data << 1) & ~notTHio0;
				thOut1 = data & ~notTHio1;

				// The vdp pseudo-device gets TH high if either port's TH line is high, where a
				// line set as input counts as high.
				VDP_INPUT_DEVICE.setPins(true, (thOut0 | (~notTHio0 ^ 0x40 ) | (thOut1 | (~notTHio1 ^ 0x80))) != 0, time);

				// Each device gets TR and TH as booleans: a line set as input is passed as high,
				// and an output line passes its written level. Example: bit 0 and bit 4 both clear
				// make device 0's TR low.
				inputDevices[0].setPins((trOut0 | (~notTRio0 ^ 0x20)) != 0, (thOut0 | (~notTHio0 ^ 0x40)) != 0, time);
				inputDevices[1].setPins((trOut1 | (~notTRio1 ^ 0x08)) != 0, (thOut1 | (~notTHio1 ^ 0x80)) != 0, time);
			}
			return;
		}
	}

	/** Lazily creates and returns the Emulicious BIOS.
	 *
	 *  @return the Emulicious BIOS SMS cartridge instance
	 */
	public static SMSCartridge createEmuliciousBIOS()
	{
		// The image is built once and shared by all instances; isEmuliciousBIOS compares against
		// this instance by reference.
		if (emuliciousBIOSsms != null)
			return emuliciousBIOSsms;

		// A 0x498-entry image that is zero everywhere except where the three tables below are
		// copied, at offsets 0, 0x289 and 0x480.
		final int[] rom = new int[0x498];
		// startup code at $0000
		final int[] boot = {
				0xF3, 0xED, 0x56, 0x31, 0xF0, 0xDF, 0x21, 0x80, 0x04, 0x01, 0xBF, 0x18, 0xED, 0xB3, 0xAF, 0xD3, 0xBE, 0x21, 0x89, 0x02, 0x11, 0x0A, 0xC7, 0x01,
				0x0A, 0x00, 0xED, 0xB0, 0xC3, 0x0A, 0xC7
		};
		// routine copied to $C70A: enables the cartridge via port $3E and jumps to $0000
		final int[] ramRoutine = {
				0x3E, 0xAB, 0x32, 0x00, 0xC0, 0xD3, 0x3E, 0xC3, 0x00, 0x00
		};
		// bytes written to the VDP control port ($BF)
		final int[] vdpRegisters = {
				0x36, 0x80, 0xA0, 0x81, 0xFF, 0x82, 0xFF, 0x83, 0xFF, 0x84, 0xFF, 0x85, 0xFB, 0x86, 0x00, 0x88, 0x00,
				0x89, 0xFF, 0x8A, 0x00, 0x87, 0x10, 0xC0
		};
		System.arraycopy(boot, 0, rom, 0, boot.length);
		System.arraycopy(ramRoutine, 0, rom, 0x289, ramRoutine.length);
		System.arraycopy(vdpRegisters, 0, rom, 0x480, vdpRegisters.length);

		return emuliciousBIOSsms = new SMSCartridge(rom) {

			@Override
			public int readByte(int address, int time)
			{
				// Reads past the image return 0xFF, and processWrite is overridden empty, so
				// writes never reach SMSCartridge's own write handling.
				return address < getRom().length ? super.readByte(address, time) : 0xFF;
			}

			@Override
			public void processWrite(int address, int data, int time)
			{
				// don't handle writes
			}
		};
	}

	/** Inserts the given BIOS.
	 *
	 * @param sms the BIOS cartridge
	 */
	public void setBIOS(final SMSCartridge sms)
	{
		// Takes effect only at the next reset, which derives biosEnabled from bios, or at a memory
		// control write.
		bios = sms;
	}

	/**
	 * Same decoding as the odd group-0 write in writePort, but no device pins are updated. reset
	 * and setState use it.
	 */
	private void setPort3F(int data)
	{
		notTRio0 = ~((((data & 0b00000001) ^ 1) << 5));
		notTRio1 = ~((((data & 0b00000100) ^ 4) << 1));
		trOut0 = (data << 1) & ~notTRio0;
		trOut1 = (data >> 3) & ~notTRio1;
		notTHio0 = ~((((data & 0b00000010) ^ 2) << 5));
		notTHio1 = ~((((data & 0b00001000) ^ 8) << 4));
		thOut0 = (data << 1) & ~notTHio0;
		thOut1 = data & ~notTHio1;
	}

	/**
	 * Rebuilds the odd group-0 value from the masks for save states. Direction bits 0-3 come back
	 * exactly; each level bit comes back as the written level for an output line and as 1 for an
	 * input line. Example: after setPort3F(0xFF) every line is an input and the result is 0xFF
	 * again.
	 */
	protected int makePort3FforState()
	{
		return
			(~notTRio0 >> 5) ^ 1 | (~notTRio1 >> 1) ^ 4 | (trOut0 | notTRio0 & 0x20) >> 1 | (trOut1 | notTRio1 & 0x8) << 3
					| (~notTHio0 >> 5) ^ 2 | (~notTHio1 >> 4) ^ 8 | (thOut0 | notTHio0 & 0x40) >> 1 | (thOut1 | notTHio1 & 0x80)
					;
	}

	public int getMemoryLength()
	{
		return 0x10000;
	}

	/**
	 * Slot reads below 0xC000 are ANDed over every enabled source, starting from -1. When no
	 * source is enabled, or RAM is disabled above 0xC000, b stays negative and the last bus value
	 * is returned; otherwise the result becomes the new bus value.
	 */
	public int readByte(int address, int time)
	{
		int b = -1;

		if (address < 0xC000)
		{
			if (cartridgeEnabled)
			{
				b &= cartridge.readByte(address, time);
				// The logged time is the dot position in the current line, cycles into the line
				// times 3/2. Example: 100 cycles into the line gives dot 150.
				if (isSRAMaddress(address) && eventModel != null)
					addEvent(MasterSystemEventTypes.SRAM, b, -1, (TMS9918A.CYCLES_PER_LINE - vdp.getTimer() + time) * 3 / 2,
							address & 0x3FFF);
			}
			if (biosEnabled)
				b &= bios.readByte(address, time);
			if (cardEnabled)
				b &= card.readByte(address, time);
		}
		else if (ramEnabled)
		{
			// Reading a RAM cell that ramInitialized has not marked fires error -1 with the
			// address; reads from 0xE000 up to 0xFFF7 also report a mirror access.
			if (!ramInitialized[address & 0x1FFF])
				fireErrorOccurred(-1, address);
			if (address >= 0xE000 && address < 0xFFF8)
				fireErrorOccurred(ERROR_ACCESS_MIRROR, address);

			// RAM has 0x2000 entries, so 0xC000-0xDFFF and 0xE000-0xFFFF reach the same cells.
			// Each RAM read is logged as an event with new value -1.
			b = ram[address & 0x1FFF];
			addEvent(MasterSystemEventTypes.RAM, b, -1, (TMS9918A.CYCLES_PER_LINE - vdp.getTimer() + time) * 3 / 2,
					address & 0x1FFF);
		}

		return b < 0 ? valueMemoryBus : (valueMemoryBus = b);
	}

	public void writeByte(int address, int data, int time)
	{
		// Addresses 0x7FF8-0x7FFB and, because bit 15 is masked off, 0xFFF8-0xFFFB also set the 3D
		// glasses register, on top of their normal write.
		if ((address & 0x7FFC) == 0x7FF8)
			reg3Dglasses = data;

		if (address < 0xC000)
		{
			if (cartridgeEnabled)
				cartridge.processWrite(address, data, time);
			if (cardEnabled)
				card.processWrite(address, data, time);
		}
		else
		{
			// Writes at 0xFFF0 and above go to every enabled ROM source and to RAM. The SRAM event
			// records the byte read from the cartridge before processWrite changes it.
			if (address >= 0xFFF0)
			{
				if (biosEnabled)
					bios.processWrite(address, data, time);
				if (cartridgeEnabled)
				{
					if (eventModel != null && isSRAMaddress(address))
						addEvent(MasterSystemEventTypes.SRAM, cartridge.readByte(address, time), data,
								(TMS9918A.CYCLES_PER_LINE - vdp.getTimer() + time) * 3 / 2, address & 0x3FFF);
					cartridge.processWrite(address, data, time);
				}
				if (cardEnabled)
					card.processWrite(address, data, time);
			}

			if (ramEnabled)
			{
				// Only 0xE000-0xFFEF counts as a mirror write, while reads are flagged up to
				// 0xFFF7.
				if (address >= 0xE000 && address < 0xFFF0)
					fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
				address &= 0x1FFF;

				// Until the BIOS is done, writes neither mark cells initialized nor change
				// ramSources.
				if (biosDone)
				{
					ramInitialized[address] = true;

					// remember the source address of data copied by LDIR (register 2 = HL)
					int source = -1;
					// When the instruction just executed is the ED B0 pair, the source is HL
					// mapped to a ROM offset, or, if HL points into RAM, the source already
					// recorded for that RAM cell, so a copy of a copy keeps its ROM origin. Any
					// other write removes the cell's recorded source.
					if (peekByte(cpu.getPrevPC()) == 0xED && peekByte(cpu.getPrevPC() + 1) == 0xB0)
						source = isRAMaddress(cpu.getRegisterValue(2))
								? ramSources.get(mapAddress(cpu.getRegisterValue(2))) : mapAddress(cpu.getRegisterValue(2));

					if (source >= 0)
						ramSources.put(address, source);
					else
						ramSources.remove(address);
				}

				// The event is logged with the old and new value before RAM changes, so the old
				// value is still available.
				addEvent(MasterSystemEventTypes.RAM, ram[address], data,
						(TMS9918A.CYCLES_PER_LINE - vdp.getTimer() + time) * 3 / 2, address & 0x1FFF);
				ram[address] = data;
			}
		}
	}

	/**
	 * The slot is playerNumber & 1, so player 3 goes to slot 1, but the window receives the
	 * unchanged number. The new device is given the current TR and TH levels at time 0. A device
	 * that is not an SMSInputDevice is rejected with IllegalArgumentException.
	 */
	public void plugInInputDevice(final int playerNumber, final InputDevice device)
	{
		if (!(device instanceof SMSInputDevice))
			throw new IllegalArgumentException(device + " is not compatible with "
					+ this.getClass().getSimpleName());

		inputDevices[playerNumber & 1] = (SMSInputDevice) device;
		if ((playerNumber & 1) == 0)
			inputDevices[0].setPins((trOut0 | (~notTRio0 ^ 0x20)) != 0, (thOut0 | (~notTHio0 ^ 0x40)) != 0, 0);
		else
			inputDevices[1].setPins((trOut1 | (~notTRio1 ^ 0x08)) != 0, (thOut1 | (~notTHio1 ^ 0x80)) != 0, 0);

		w.setInputDevice(playerNumber, device);
	}

	public void setButtons(SMSButtons buttons)
	{
		this.buttons = buttons;
	}

	/**
	 * A Cartridge that is not an SMSCartridge throws ClassCastException here. With a BIOS other
	 * than the built-in one, the mapper is detected by running the cartridge code first. reset
	 * then starts the machine from the BIOS if one is set.
	 */
	public void insertCartridge(Cartridge cartridge)
	{
		this.cartridge = (SMSCartridge) cartridge;
		if (bios != null && !isEmuliciousBIOS())
			predetectMapper();
		reset();
	}

	public void ejectCartridge()
	{
		if (cartridge != null)
			cartridge.eject();
		cartridge = null;
	}

	@Override
	public void shutdown()
	{
		ejectCartridge();
		ejectCard();
		bios = null;
	}

	public void insertCard(SMSCartridge card)
	{
		this.card = card;
	}

	public void ejectCard()
	{
		if (card != null)
			card.eject();
		card = null;
	}

	/**
	 * Reference comparison with the static image, so a separately built copy of the same bytes
	 * does not count.
	 */
	protected boolean isEmuliciousBIOS()
	{
		if (bios == emuliciousBIOSsms)
			return true;
		return false;
	}

	/**
	 * Runs the cartridge on a scratch cpu with its own 0x2000-entry RAM and with ports that read 0
	 * and ignore writes, so this machine's RAM, chips and listeners are not touched. Writes at
	 * 0xFFF0 and above reach both the cartridge and the scratch RAM, as they do in writeByte.
	 */
	private void predetectMapper()
	{
		final SMSCartridge cartridge = this.cartridge;
		// Skipped when the cartridge already reports a mapper.
		if (cartridge.getMapper() != 0)
			return;

		final int[] ram = new int[0x2000];
		final Z80 cpu = new Z80(new MemoryMap()
		{
			@Override
			public void writeByte(int address, int data, int time)
			{
				if (address >= 0xC000)
				{
					if (address >= 0xFFF0)
						cartridge.processWrite(address, data, time);
					ram[address & 0x1FFF] = data;
				}
				else
					cartridge.processWrite(address, data, time);
			}

			@Override
			public int readByte(int address, int time)
			{
				return address < 0xC000
						? cartridge.readByte(address, time)
								: ram[address & 0x1FFF];
			}

			@Override
			public int getMemoryLength()
			{
				return 0x10000;
			}
		}, new PortMap()
		{
			@Override
			public void writePort(int port, int data, int time)
			{
				// ignore writes
			}

			@Override
			public int readPort(int port, int time)
			{
				return 0x00;
			}
		});

		try
		{
			final int cycles = CYCLES_PER_SECOND / 10;
			cpu.setInterruptLine(1, true);
			for (int i = 0; i < 10 && cartridge.getMapper() == 0; i++)
				cpu.execute(cycles);
		}
		catch (Exception e)
		{
			// An exception ends the run and is only printed; the cartridge is reset either way.
			e.printStackTrace();
		}

		cartridge.reset();
	}

	public boolean isCartridgeEnabled()
	{
		return cartridgeEnabled;
	}

	public boolean isBiosEnabled()
	{
		return biosEnabled;
	}

	public boolean isDBmapper()
	{
		return cartridge.isDBMapper();
	}

	public int getDBshift()
	{
		return cartridge.getDBbankShift();
	}

	/**
	 * With a BIOS set, only the BIOS is mapped and biosDone starts false; without one, the
	 * cartridge is mapped directly and tracking starts at once. setPort3F(0xFF) makes every TR and
	 * TH line an input. RAM contents are kept, but ramSources is cleared and every cell is
	 * unmarked except index 0.
	 */
	public void reset()
	{
		ramEnabled = true;
		ioEnabled = true;
		biosEnabled = bios != null;
		cartridgeEnabled = !biosEnabled;
		biosDone = !biosEnabled;
		cardEnabled = false;

		setPort3F(0xFF);
		cpu.reset();
		vdp.reset();
		psg.reset();
		if (fm != null) {
			fm.reset();
		}
		audioMixer.reset();
		if (cartridge != null)
			cartridge.reset();
		if (card != null)
			card.reset();

		ramSources.clear();
		Arrays.fill(ramInitialized, false);
		ramInitialized[0] = true;
	}

	/**
	 * Repeats executeOnce until the budget is used up and returns what is left, zero or negative.
	 * Example: if execute(1000) ends with a step running 3 cycles over, it returns -3.
	 */
	public int execute(int cycles)
	{
		do
			cycles = executeOnce(cycles);
		while (cycles > 0);
		return cycles;
	}

	public int executeOnce(int cycles)
	{
		// The cpu runs at most vdp.getTimer() cycles, so it never runs past the point the vdp
		// counts down to before vdp.update gets the cycles.
		int cyclesRun = cpu.execute(Math.min(cycles, vdp.getTimer()));
		cycles -= cyclesRun;
		vdp.update(cyclesRun);
		timerSound -= cyclesRun;
		// A long slice can cross several sound frames; each crossing finishes one frame and adds
		// CYCLES_PER_SOUND_FRAME to the counter again.
		while (timerSound <= 0)
		{
			timerSound += CYCLES_PER_SOUND_FRAME;
			soundOutput.finishFrame();
		}

		inputDevices[0].update(cyclesRun);
		inputDevices[1].update(cyclesRun);

		return cycles;
	}

	public int getCyclesPerSecond()
	{
		return CYCLES_PER_SECOND;
	}

	public int getCyclesPerFrame()
	{
		return CYCLES_PER_FRAME;
	}

	/**
	 * A value outside 0-255, such as -1, fills RAM, VRAM and CRAM with random bytes; otherwise all
	 * three are filled with that value. The window is then told every palette entry changed and
	 * every pattern, one per four VRAM entries, is dirty.
	 */
	public void uninitializeMemory(int value)
	{
		/* Clear RAM, VRAM and CRAM */
		int[] vram = vdp.getVRAM();
		int[] cram = vdp.getCRAM();
		if (value < 0 || value >= 0x100)
		{
			Random r = new Random();
			for (int i = 0; i < ram.length; i++)
				ram[i] = r.nextInt(0x100);
			for (int i = 0; i < vram.length; i++)
				vram[i] = r.nextInt(0x100);
			for (int i = 0; i < cram.length; i++)
				cram[i] = r.nextInt(0x100);
		}
		else
		{
			Arrays.fill(ram, value);
			Arrays.fill(vram, value);
			Arrays.fill(cram, value);
		}
		for (int i = 0; i < cram.length; i++)
			w.updateColor(i, 0, true);
		for (int i = 0; i < vram.length; i += 4)
			w.makePatternDirty(i >> 2);
	}

	/**
	 * Returns the live array; writes through it bypass ramInitialized and ramSources.
	 */
	public int[] getRAM()
	{
		return ram;
	}

	public int[] getSRAM()
	{
		// Without a cartridge an empty array is returned rather than null.
		return cartridge != null ? cartridge.getSRAM() : new int[0];
	}

	public int[] getVRAM()
	{
		return vdp.getVRAM();
	}

	/**
	 * Two bytes per palette entry when the vdp can show at least 256 colors. Example: max
	 * intensity 3 gives 4*4*4 = 64 colors and one byte; 15 gives 4096 colors and two bytes.
	 */
	private int calcNumberOfBytesPerPaletteEntry()
	{
		int colorMaxIntensity = vdp.getColorMaxIntensity() + 1;
		return (colorMaxIntensity * colorMaxIntensity * colorMaxIntensity >= 0x100) ? 2 : 1;
	}

	public int getNumberOfPaletteBytes()
	{
		return getNumberOfPaletteEntries() * calcNumberOfBytesPerPaletteEntry();
	}

	public int getNumberOfPaletteEntries()
	{
		return vdp.getCRAM().length;
	}

	/**
	 * The byte index splits into an entry and a byte within it, low byte first. Example: with two
	 * bytes per entry, index 5 reads bits 8-15 of CRAM entry 2.
	 */
	public int getPaletteByte(int index)
	{
		int numOfBytes = calcNumberOfBytesPerPaletteEntry();
		return vdp.getCRAM()[index / numOfBytes] >> ((index % numOfBytes) * 8) & 0xFF;
	}

	public void setPaletteByte(int index, int value)
	{
		int numOfBytes = calcNumberOfBytesPerPaletteEntry();
		int mask = 0xFF << ((index % numOfBytes) * 8);
		// Only the addressed byte of the entry is replaced; the mask keeps the other byte.
		vdp.getCRAM()[index / numOfBytes] = vdp.getCRAM()[index / numOfBytes] & ~mask | (value << ((index % numOfBytes) * 8));
	}

	public String getPaletteName(int index)
	{
		return null;
	}

	/**
	 * Bank 3 writes the address straight into register 7. Banks 0-2 switch the matching slot to
	 * page address / 0x4000 and point register 7 into that slot. Example: 0x1C123 with bank 2
	 * selects page 7 and sets 0x8123. For bank 0, when cartridge.isSEGAmapper() is true, addresses
	 * below 0x400 leave the page unchanged.
	 */
	@Override
	public void setAddress(int address, int bank)
	{
		if (bank == 3)
		{
			setRegValue(7, address);
		}
		else if (bank == 2)
		{
			cartridge.setBank2(address / 0x4000);
			setRegValue(7, 0x8000 | address & 0x3FFF);
		}
		else if (bank == 1)
		{
			cartridge.setBank1(address / 0x4000);
			setRegValue(7, 0x4000 | address & 0x3FFF);
		}
		else if (bank == 0)
		{
			if (!cartridge.isSEGAmapper() || address >= 0x400)
				cartridge.setBank0(address / 0x4000);
			setRegValue(7, address & 0x3FFF);
		}
	}

	@Override
	public int getPrevPC()
	{
		return cpu.getPrevPC();
	}

	@Override
	public int getPC()
	{
		return cpu.getPC();
	}

	@Override
	public int getSP()
	{
		return cpu.getSP();
	}

	/**
	 * Guesses the return address from the stack by finding the first word whose preceding bytes
	 * look like a call. The result is a ROM offset, not a cpu address, and -1 when nothing
	 * matches.
	 */
	@Override
	public int getReturnAddress()
	{
		// At most 16 positions starting at SP's RAM index, stopping before the end of RAM.
		// Example: SP 0xDFF0 gives index 0x1FF0, and positions run up to 0x1FFE, 15 in all.
		for (int i = getSP() & 0x1FFF;
				/* make sure we didn't reach the end of RAM */
				i + 1 < ram.length
				/* make sure we didn't wrap around memory */
				&& ((i & 0x1FFF) >= (getSP() & 0x1FFF) && i - (getSP() & 0x1FFF) < 16); i++)
		{
			// Stack words are little-endian, low byte at the lower address.
			int address = ram[i + 1] << 8 | ram[i];
			if (address < 0xC000)
			{
				// The first test accepts a one-byte instruction just before the address with (b &
				// 0xC7) == 0xC7 other than 0xFF; the second accepts a three-byte one starting with
				// 0xCD or with (b & 0xC7) == 0xC4.
				int romAddress = cartridge.mapAddress(address);
				if (romAddress >= 1 && romAddress < cartridge.getRom().length
					&& (cartridge.readByte(address - 1, 0) & 0xC7) == 0xC7
					&& cartridge.readByte(address - 1, 0) != 0xFF)
					return romAddress;
				if (romAddress >= 3 && romAddress < cartridge.getRom().length
					&& (cartridge.readByte(address - 3, 0) == 0xCD
						|| (cartridge.readByte(address - 3, 0) & 0xC7) == 0xC4))
					return romAddress;
			}
		}
		return -1;
	}

	/**
	 * Packs the slot's current bank into bits 16-23 above the pc and sets bit 24 for SRAM; RAM
	 * addresses are returned bare. Example: pc 0x8123 with slot 2 at bank 5 gives 0x58123.
	 * virtualAddressToString undoes this.
	 */
	@Override
	public int getVirtualAddress()
	{
		int pc = getPC();
		switch (pc >> 14)
		{
		case 0:
			return getBank0() << 16 | pc;
		case 1:
			return getBank1() << 16 | pc;
		case 2:
			if (cartridge.isSRAMaddress(pc))
				return 1 << 24 | cartridge.getSRAMbank() << 16 | pc;
			else
				return getBank2() << 16 | pc;
		case 3:
			return pc;
		}
		return 0;
	}

	@Override
	public int getROMsize()
	{
		return cartridge.getRom().length;
	}

	/**
	 * Classifies by cpu address but indexes storage with the address mapped for the given bank,
	 * and returns 0xFF for addresses in no region. handleMessage uses it to read text from a
	 * chosen bank.
	 */
	@Override
	public int getByte(int address, int bank)
	{
		if (isROMaddress(address))
			return cartridge.getRom()[mapAddress(address, bank)];
		else if (isRAMaddress(address))
			return ram[mapAddress(address, bank)];
		else if (isSRAMaddress(address))
			return cartridge.getSRAM()[mapAddress(address, bank)];
		else
			return 0xFF;
	}

	/**
	 * Like readByte but fires no events or errors and leaves valueMemoryBus alone; with nothing
	 * enabled it returns 0xFF instead of the last bus value. The sources get time 0.
	 */
	@Override
	public int peekByte(int address)
	{
		int b = 0xFF;

		if (address < 0xC000)
		{
			if (cartridgeEnabled)
				b &= cartridge.readByte(address, 0);
			if (biosEnabled)
				b &= bios.readByte(address, 0);
			if (cardEnabled)
				b &= card.readByte(address, 0);
		}
		else if (ramEnabled)
			b = ram[address & 0x1FFF];

		return b;
	}

	/**
	 * Debugger write routed like writeByte with time 0, but without events or mirror errors. Once
	 * the BIOS is done, it marks the cell initialized and drops any recorded copy source.
	 */
	@Override
	public void pokeByte(int address, int value)
	{
		if ((address & 0x7FFC) == 0x7FF8)
			reg3Dglasses = value;

		if (address < 0xC000)
		{
			if (cartridgeEnabled)
				cartridge.processWrite(address, value, 0);
			if (cardEnabled)
				card.processWrite(address, value, 0);
		}
		else
		{
			if (address >= 0xFFF0)
			{
				if (biosEnabled)
					bios.processWrite(address, value, 0);
				if (cartridgeEnabled)
					cartridge.processWrite(address, value, 0);
				if (cardEnabled)
					card.processWrite(address, value, 0);
			}

			if (ramEnabled)
			{
				address &= 0x1FFF;
				if (biosDone)
				{
					ramInitialized[address] = true;
					ramSources.remove(address);
				}
				ram[address] = value;
			}
		}
	}

	/**
	 * Patches storage directly, bypassing mappers. The checks are not exclusive, so an address
	 * that matches several regions is written in each.
	 */
	@Override
	public void setByte(int address, int bank, int value)
	{
		if (isROMaddress(address))
			cartridge.getRom()[mapAddress(address, bank)] = value;
		if (isSRAMaddress(address))
			cartridge.getSRAM()[mapAddress(address, bank)] = value;
		if (isRAMaddress(address))
			ram[mapAddress(address, bank)] = value;
	}

	@Override
	public String getMemoryName(int address)
	{
		// Only addresses on a 16-byte boundary get a name. Example: 0x4010 gives ROM Slot 1 and
		// 0x4011 gives null.
		if ((address & 0xF) == 0)
		{
			switch (address >> 14)
			{
			case 0: return "ROM Slot 0";
			case 1: return "ROM Slot 1";
			case 2: return "ROM Slot 2";
			case 3: return "RAM";
			}
		}
		return null;
	}

	@Override
	public void setMemoryAt(int address, int[] values)
	{
		// Always writes RAM, starting at address & 0x1FFF, and stops at the end of RAM without
		// wrapping. Example: 0xDFFE with four values copies two.
		System.arraycopy(values, 0, ram, address & (ram.length - 1), Math.min(
				ram.length - (address & (ram.length - 1)), values.length));
	}

	@Override
	public String[] getRegisterNames()
	{
		return cpu.getRegisterNames();
	}

	@Override
	public int indexOfPC()
	{
		return cpu.indexOfPC();
	}

	@Override
	public int getRegisterValue(int index)
	{
		return cpu.getRegisterValue(index);
	}

	@Override
	public int getVRAMaddress()
	{
		return vdp.getAddress();
	}

	@Override
	public boolean isAdditionalRegister(int index)
	{
		return cpu.isAdditionalRegister(index);
	}

	/**
	 * Indices 0-3 name cpu registers 8-11, indices 4-11 come from ADDITIONAL_REGISTER_NAMES, and
	 * larger indices give null.
	 */
	@Override
	public String getAdditionalRegisterName(int index)
	{
		if (index < 4)
			return cpu.getRegisterNames()[8 + index];
		index -= 4;
		return index < ADDITIONAL_REGISTER_NAMES.length ? ADDITIONAL_REGISTER_NAMES[index] : null;
	}

	@Override
	public int getAdditionalRegisterValue(int index)
	{
		// Indices 0-5 read cpu registers 8-13, 6 the VRAM address, 7 the scanline and 8-11 the
		// cartridge banks. Without a cartridge, indices 8-11 read 0; anything past 11 reads 0.
		if (index < 4)
			return cpu.getRegisterValue(8 + index);
		index -= 4;
		if (cartridge == null && index >= 4)
			return 0;
		switch (index)
		{
		case 0: return cpu.getRegisterValue(12);
		case 1: return cpu.getRegisterValue(13);
		case 2: return getVRAMaddress();
		case 3: return vdp.getLine();
		case 4: return cartridge.getBank0();
		case 5: return cartridge.getBank1();
		case 6: return cartridge.getBank2();
		case 7: return cartridge.getSRAMbank();
		}
		return 0;
	}

	@Override
	public int getAdditionalRegisterSize(int index)
	{
		// Sizes in bytes for the same numbering; the scanline entry has size 0 and unknown indices
		// give -1.
		if (index < 4)
			return 2;
		index -= 4;
		switch (index)
		{
		case 0: return 1;
		case 1: return 1;
		case 2: return 2;
		case 3: return 0;
		case 4: return 1;
		case 5: return 1;
		case 6: return 1;
		case 7: return 1;
		}
		return -1;
	}

	@Override
	public boolean hasSRAM()
	{
		return cartridge != null && cartridge.hasSRAM();
	}

	@Override
	public boolean isROMaddress(int address)
	{
		return isROMaddress(address, false);
	}

	@Override
	public boolean isROMaddress(int address, boolean noint)
	{
		// With noint true the answer ignores whether the cartridge is currently enabled. A
		// cartridge must be inserted in either case.
		return (cartridgeEnabled || noint) && cartridge.isROMaddress(address);
	}

	@Override
	public boolean isRAMaddress(int address)
	{
		// The whole top quarter of the address space counts as RAM, mirror included.
		return address >= 0xC000 && address < 0x10000;
	}

	@Override
	public boolean isRAMaddress(int address, boolean noint)
	{
		return isRAMaddress(address);
	}

	@Override
	public boolean isSRAMaddress(int address)
	{
		return cartridgeEnabled && cartridge.isSRAMaddress(address);
	}

	@Override
	public boolean isVRAMaddress(int address)
	{
		return false;
	}

	@Override
	public int mapAddress(int address)
	{
		// RAM addresses map to their index, for example 0xE123 to 0x0123; without a cartridge
		// other addresses pass through unchanged.
		return isRAMaddress(address) ? address & (ram.length - 1)
				: cartridge != null ? cartridge.mapAddress(address) : address;
	}

	@Override
	public int mapAddress(int address, int virtualPage)
	{
		// Without a cartridge, the page goes above the 14-bit slot offset. Example: page 5 and
		// 0x8123 give 0x14123.
		return isRAMaddress(address) ? address & (ram.length - 1)
				: cartridge != null ? cartridge.mapAddress(address, virtualPage)
					: (virtualPage << 14) | address & 0x3FFF;
	}

	@Override
	public int mapAddress(int address, int virtualPage, boolean physical)
	{
		return mapAddress(address, virtualPage);
	}

	@Override
	public void setRegValue(int index, int value)
	{
		cpu.setRegValue(index, value);
	}

	@Override
	public void setAdditionalRegValue(int index, int value)
	{
		// Indices 0-5 write cpu registers 8-13 and indices 8-11 set the three slot banks and the
		// SRAM bank; 6 and 7 (VRAM address and scanline) are ignored.
		if (index < 4)
			cpu.setRegValue(8 + index, value);
		else
		{
			index -= 4;
			switch (index)
			{
			case 0: cpu.setRegValue(12, value); break;
			case 1: cpu.setRegValue(13, value); break;
			case 4: cartridge.setBank0(value); break;
			case 5: cartridge.setBank1(value); break;
			case 6: cartridge.setBank2(value); break;
			case 7: cartridge.setSRAMbank(value); break;
			default:
			}
		}
	}

	@Override
	public String getAdditionalRegisterDescription(int index)
	{
		return null;
	}

	@Override
	public String[] getFlagNames()
	{
		return cpu.getFlagNames();
	}

	@Override
	public boolean isFlagSet(int flag)
	{
		return cpu.isFlagSet(flag);
	}

	@Override
	public void setFlagSet(int flag, boolean set)
	{
		// register 3 holds the flags
		int f = cpu.getRegisterValue(3);
		// flag is a bit position. Example: flag 6 with set false clears 0x40 in register 3.
		cpu.setRegValue(3, (!set ? f & ~(1 << flag) : f | 1 << flag));
	}

	@Override
	public int getNumberOfPorts()
	{
		return 0x100;
	}

	@Override
	public int getPortExtension()
	{
		return 0;
	}

	@Override
	public int getRAMlength()
	{
		return ram.length;
	}

	@Override
	public int getStackStart()
	{
		return 0xC000;
	}

	@Override
	public int getStackLength()
	{
		return getRAMlength();
	}

	@Override
	public int getRAMvalue(int address)
	{
		return ram[address & (ram.length - 1)];
	}

	@Override
	public int getBank0()
	{
		return cartridge.getBank0();
	}

	@Override
	public int getBank1()
	{
		return cartridge.getBank1();
	}

	@Override
	public int getBank2()
	{
		return cartridge.getBank2();
	}

	@Override
	public int getBank3()
	{
		return cartridge.getBank3();
	}

	@Override
	public int getBank(int address)
	{
		// Addresses are folded to 16 bits first; RAM addresses always report bank 0.
		address &= 0xFFFF;
		if (address < 0xC000)
			return cartridge.getBank(address);
		else
			return 0;
	}

	@Override
	public void setBank(int address, int page)
	{
		address &= 0xFFFF;
		if (address < 0xC000)
			cartridge.setBank(address, page);
	}

	@Override
	public boolean isSRAMenabled()
	{
		return cartridge.isSRAMenabled();
	}

	@Override
	public void setSRAMenabled(boolean enabled)
	{
		cartridge.setSRAMenabled(enabled);
	}

	@Override
	public int getSRAMbank()
	{
		return cartridge.getSRAMbank();
	}

	@Override
	public int getScanline()
	{
		return vdp.getLine();
	}

	@Override
	public boolean isHalted()
	{
		return cpu.isHalted();
	}

	@Override
	public boolean isVBlank()
	{
		// True from the first line below the visible area until the frame wraps.
		return vdp.getLine() >= vdp.getScreenHeight();
	}

	@Override
	public boolean isInterruptsEnabled()
	{
		return cpu.isInterruptsEnabled();
	}

	@Override
	public void setInterruptsEnabled(boolean enabled)
	{
		cpu.setInterruptsEnabled(enabled);
	}

	@Override
	public boolean isInterruptAddress(int address)
	{
		return address == 0x38 || address == 0x66;
	}

	@Override
	public boolean isConditionMet(int condDescriptor)
	{
		// register 3 holds the flags
		int f = cpu.getRegisterValue(3);
		// Descriptors 0-7 come in pairs that test one flag bit of register 3, even for clear and
		// odd for set; 8 is true when the high byte of register 0 is above 1, and any other
		// descriptor is false.
		switch (condDescriptor)
		{
		case 0: return (f & 0x40) == 0;
		case 1: return (f & 0x40) != 0;
		case 2: return (f & 0x01) == 0;
		case 3: return (f & 0x01) != 0;
		case 4: return (f & 0x04) == 0;
		case 5: return (f & 0x04) != 0;
		case 6: return (f & 0x80) == 0;
		case 7: return (f & 0x80) != 0;
		case 8: return (cpu.getRegisterValue(0) >> 8) > 0x01;
		}
		return false;
	}

	@Override
	public boolean canStepOver()
	{
		// Only these opcodes refuse step-over; every other opcode can be stepped over.
		int b = peekByte(getPC());
		return b != 0x18 // JR
			&& b != 0xC3 // JMP
			&& b != 0xC9 // RET
			&& b != 0xE9 // JMP HL
			&& (b != 0xED || (peekByte(getPC() + 1) & 0xC7) != 0x45); // RETN / RETI
	}

	@Override
	public RamRomMap getRamRomMap()
	{
		return ramRomMap;
	}

	@Override
	public int[] getErrorCodes()
	{
		return ERROR_CODES;
	}

	@Override
	public int getNumberOfAdditionalMemoryLocations()
	{
		return ADDITIONAL_MEMORY_LOCATION_NAMES.length;
	}

	@Override
	public String getAdditionalMemoryLocationName(int index)
	{
		return ADDITIONAL_MEMORY_LOCATION_NAMES[index];
	}

	@Override
	public int getAdditionalMemoryLocationLength(int index)
	{
		return ADDITIONAL_MEMORY_LOCATION_LENGTHS[index];
	}

	@Override
	public String getAdditionalMemoryLocationAt(int index)
	{
		return null;
	}

	@Override
	public boolean isAdditionalMemoryLocationMemoryMapped(String name)
	{
		return false;
	}

	@Override
	public String cpuAddressToString(int address)
	{
		// The label uses the slot's current bank, or the SRAM bank when slot 2 maps SRAM. RAM is
		// tagged RAM below 0xE000 and ECHO above, padded to the same ten-character width as the
		// ROM form.
		switch (address >> 14)
		{
		case 0: return String.format("ROM%02X:%04X", getBank0(), address);
		case 1: return String.format("ROM%02X:%04X", getBank1(), address);
		case 2:
			if (cartridge.isSRAMaddress(address))
				return String.format("SRAM%X:%04X", cartridge.getSRAMbank(), address);
			else
				return String.format("ROM%02X:%04X", getBank2(), address);
		case 3:
			return String.format(address < 0xE000 ? "  RAM:%04X" : " ECHO:%04X", address);
		}
		return null;
	}

	@Override
	public String virtualAddressToString(int address)
	{
		// Reverses getVirtualAddress: bit 24 marks SRAM and bits 16-23 give the bank. Example:
		// 0x58123 prints ROM05:8123.
		boolean isSRAM = (address >> 24) != 0;
		int bank = (address >> 16) & 0xFF;
		address &= 0xFFFF;
		switch (address >> 14)
		{
		case 0:
		case 1:
			return String.format("ROM%02X:%04X", bank, address);
		case 2:
			if (isSRAM)
				return String.format("SRAM%X:%04X", bank, address);
			else
				return String.format("ROM%02X:%04X", bank, address);
		case 3:
			return String.format(address < 0xE000 ? "  RAM:%04X" : " ECHO:%04X", address);
		}
		return null;
	}

	@Override
	public String romAddressToString(int address)
	{
		// Turns a ROM offset into page:address. Offsets of 0xC000 and up are shown as if they were
		// mapped into slot 2. Example: 0x1C123 prints 07:8123.
		if (address < 0xC000)
			return String.format("%02X:%04X", address / 0x4000, address);
		else
			return String.format("%02X:%04X", address / 0x4000, 0x8000 | address & 0x3FFF);
	}

	@Override
	public String ramAddressToString(int address)
	{
		// A RAM index prints as its cpu address, so 0x0123 prints C123.
		return String.format("%04X", 0xC000 | address);
	}

	@Override
	public String vramAddressToString(int address)
	{
		return String.format("%04X", address);
	}

	@Override
	public String sramAddressToString(int address)
	{
		// SRAM of at most 0x4000 entries prints a plain offset; larger SRAM prints bank and
		// offset, so 0x4010 prints 1:0010.
		if (getSRAM().length <= 0x4000)
			return String.format("%04X", address);
		else
			return String.format("%X:%04X", address / 0x4000, address & 0x3FFF);
	}

	@Override
	public String palAddressToString(int address)
	{
		// Sixteen entries per palette, so 0x13 prints PAL1:3.
		return String.format("PAL%X:%X", address / 16, address & 0xF);
	}

	@Override
	public boolean isRamInitialized(int address)
	{
		return ramInitialized[address];
	}

	@Override
	public boolean isVramInitialized(int address)
	{
		return true;
	}

	@Override
	public boolean isSramInitialized(int address)
	{
		return true;
	}

	@Override
	public boolean isCpuMemoryInitialized(int address)
	{
		// Only RAM can report uninitialized, because the VRAM and SRAM checks always return true.
		if (isRAMaddress(address))
			return isRamInitialized(mapAddress(address));
		if (isVRAMaddress(address))
			return isVramInitialized(mapAddress(address));
		if (isSRAMaddress(address))
			return isSramInitialized(mapAddress(address));
		return true;
	}

	@Override
	public boolean isPaletteInitialized(int address)
	{
		return true;
	}

	/**
	 * Builds the event model on the first call and returns the same one afterwards; from then on
	 * the listeners and memory accessors start logging into it.
	 */
	public EventModel createEventModel()
	{
		if (eventModel == null)
		{
			final MasterSystemEventTypes[] eventTypes = MasterSystemEventTypes.values();
			// Labels indexed by bit number for vdp registers 0 and 1. The mode bits, 1-2 of
			// register 0 and 3-4 of register 1, are masked out of diff below and reported through
			// the mode name instead.
			final String[][] bitLabels = {
					{"Sync enable", "Extra height enable/TMS9918 mode select", "Mode 4 enable", "Shift sprites left 8 pixels",
						"Enable line interrupts", "Hide leftmost 8 pixels", "Horizontal scroll lock", "Vertical scroll lock"},
					{"Doubled (stretched) sprites", "Large (tiled) sprites", "Unused",
						"240-line mode/TMS9918 mode select", "224-line mode/TMS9918 mode select",
						"Enable frame interrupts", "Enable display"}
			};
			eventModel = new AbstractArrayListEventModel(eventTypes)
			{
				@Override
				protected String pcToString(int pc)
				{
					return virtualAddressToString(pc).trim();
				}

				@Override
				protected String getDetails(Event event)
				{
					if (event.getType() >= eventTypes.length)
						return null;
					switch (eventTypes[event.getType()])
					{
					case VDP0:
					{
						// Only changed bits are described. Example: old 0x00 and new 0x24 change
						// bit 2, so the mode name is printed, and bit 5, printed as its label
						// followed by Enabled.
						int diff = event.getNewValue() ^ event.getOldValue();
						boolean changedMode = (diff & 0x06) != 0;
						diff &= ~((1 << 1) | (1 << 2));
						StringBuilder details = new StringBuilder();
						if (changedMode)
							details.append("Mode: ").append(vdp.getModeName(event.getDetailsData()));
						for (int i = 0, bit = 1; i < bitLabels[0].length; i++, bit <<= 1)
							if ((diff & bit) != 0)
							{
								if (details.length() > 0)
									details.append(", ");
								details.append(bitLabels[0][i]).append(' ')
										.append((event.getNewValue() & bit) != 0 ? "Enabled" : "Disabled");
							}
						return details.toString();
					}
					case VDP1:
					{
						int diff = event.getNewValue() ^ event.getOldValue();
						boolean changedMode = (diff & 0x18) != 0;
						diff &= ~((1 << 3) | (1 << 4));
						StringBuilder details = new StringBuilder();
						if (changedMode)
							details.append("Mode: ").append(vdp.getModeName(event.getDetailsData()));
						// bitLabels[1] has seven labels, so a change in bit 7 of register 1 gets
						// no description.
						for (int i = 0, bit = 1; i < bitLabels[1].length; i++, bit <<= 1)
							if ((diff & bit) != 0)
							{
								if (details.length() > 0)
									details.append(", ");
								details.append(bitLabels[1][i]).append(' ')
										.append((event.getNewValue() & bit) != 0 ? "Enabled" : "Disabled");
							}
						return details.toString();
					}
					case VDP2:
						return "Name Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP3:
						return "Color Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP4:
						return "Pattern Generator Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP5:
						return "Sprite Attribute Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP6:
						return "Sprite Pattern Generator Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP7:
						return "Foreground Color: "+(event.getNewValue() >> 4)+", Backdrop Color: "+(event.getNewValue() & 0x0F);
					case VDP8:
						return "Background X Scroll: "+event.getNewValue();
					case VDP9:
						return "Background Y Scroll: "+event.getNewValue();
					case VDP10:
						return "Line Counter: "+event.getNewValue();
					case RAM:
						// RAM and SRAM reads are logged with a negative new value, as readByte
						// does, which is how reads and writes are told apart here.
						return event.getNewValue() >= 0 ? "RAM write to "+ramAddressToString(event.getDetailsData())
								: "RAM read from "+ramAddressToString(event.getDetailsData());
					case SRAM:
						return event.getNewValue() >= 0 ? "SRAM write to "+sramAddressToString(event.getDetailsData())
								: "SRAM read from "+sramAddressToString(event.getDetailsData());
					case VRAM:
						return event.getNewValue() >= 0 ? "VRAM write to "+String.format("%04X",
								event.getDetailsData() & 0x1FFFF) : "VRAM read from "+String.format("%04X",
								event.getDetailsData() & 0x1FFFF);
					case CRAM:
						return "CRAM write to "+String.format("%02X", event.getDetailsData() & 0x1F);
					case HALT:
						return event.getNewValue() != 0 ? "Halted" : "Unhalted";
					}
					return null;
				}

				@Override
				protected int getCurrentScanline()
				{
					return MasterSystem.this.getScanline();
				}

				@Override
				protected int getCurrentDot()
				{
					// Same dot conversion as the memory events, with no caller time added: cycles
					// into the line times 3/2.
					return (TMS9918A.CYCLES_PER_LINE - vdp.getTimer()) * 3 / 2;
				}

				@Override
				protected int getCurrentPC()
				{
					return getVirtualAddress();
				}

				@Override
				public int getBreakpointEventId()
				{
					return MasterSystemEventTypes.BREAKPOINT.ordinal();
				}

				@Override
				public int getExceptionEventId()
				{
					return MasterSystemEventTypes.EXCEPTION.ordinal();
				}

				@Override
				protected boolean isRead(Event event)
				{
					// Matches how reads are logged: a non-negative old value and a negative new
					// value.
					return event.getOldValue() >= 0 && event.getNewValue() < 0;
				}
			};
		}
		return eventModel;
	}

	/**
	 * Registers 0 and 1 attach the vdp mode bits, which getDetails turns into a mode name, and
	 * registers 2-6 attach the table address now in use; others carry no details. Registers for
	 * which MasterSystemEventTypes.get returns null are not logged.
	 */
	protected void handleVdpRegisterEvent(int register, int data, int pri, int time)
	{
		if (eventModel != null)
		{
			MasterSystemEventTypes eventType = MasterSystemEventTypes.get(register);
			if (eventType != null)
			{
				switch (eventType)
				{
				case VDP0:
				case VDP1:
					addEvent(eventType, data, pri, time, vdp.getModeBits());
					break;
				case VDP2:
					addEvent(eventType, data, pri, time, getScreenMapBaseAddress());
					break;
				case VDP3:
					addEvent(eventType, data, pri, time, getColorTableAddress());
					break;
				case VDP4:
					addEvent(eventType, data, pri, time, getPatternGeneratorTableAddress());
					break;
				case VDP5:
					addEvent(eventType, data, pri, time, getSpriteAttributeTableAddress());
					break;
				case VDP6:
					addEvent(eventType, data, pri, time, getSpritePatternAddress());
					break;
				default:
					addEvent(eventType, data, pri, time);
					break;
				}
			}
		}
	}

	/**
	 * Each shorter overload fills the missing values with -1, and a null string for the last one,
	 * before calling the next.
	 */
	protected void addEvent(MasterSystemEventTypes eventType, int time)
	{
		addEvent(eventType, -1, -1, time);
	}

	protected void addEvent(MasterSystemEventTypes eventType, int oldValue, int newValue,
			int time)
	{
		addEvent(eventType, oldValue, newValue, time, -1);
	}

	protected void addEvent(MasterSystemEventTypes eventType, int oldValue, int newValue,
			int time, int detailsData)
	{
		addEvent(eventType, oldValue, newValue, time, detailsData, null);
	}

	protected void addEvent(MasterSystemEventTypes eventType, int oldValue, int newValue,
			int time, int detailsData, String detailsStr)
	{
		// Stamps the current scanline and virtual pc, and does nothing without an event model.
		if (eventModel != null)
			eventModel.addEvent(eventType, getScanline(), time, oldValue, newValue,
					getVirtualAddress(), detailsData, detailsStr);
	}

	@Override
	public void addDebugEvent(DebugEvent type, String details)
	{
		// Both kinds are stamped with the current dot position, not a caller-supplied time.
		switch (type)
		{
		case BREAKPOINT:
			addEvent(MasterSystemEventTypes.BREAKPOINT, -1, -1,
					(TMS9918A.CYCLES_PER_LINE - vdp.getTimer()) * 3 / 2, -1, details);
			break;
		case EXCEPTION:
			addEvent(MasterSystemEventTypes.EXCEPTION, -1, -1,
					(TMS9918A.CYCLES_PER_LINE - vdp.getTimer()) * 3 / 2, -1, details);
			break;
		}
	}

	protected void frameFinished()
	{
		// Called by the vdp listener when the last scanline renders.
		inputDevices[0].frameFinished();
		inputDevices[1].frameFinished();
		if (eventModel != null)
			eventModel.finishFrame();
	}

	@Override
	public void setDebugger(DebuggableSystem debugger)
	{
		// The debugger is itself a DebuggableSystem and becomes the cpu's memory map, so cpu
		// memory accesses pass through it; null puts this object back.
		cpu.setMemoryMap(debugger != null ? debugger : this);
	}

	public void setVdpReg(int reg, int data)
	{
		vdp.setReg(reg, data);
	}

	public void setPsgReg(int reg, int data)
	{
		psg.setReg(reg, data);
	}

	public void setFmReg(int reg, int data)
	{
		// Needs an fm chip; fm is null when the machine was built without one, so check hasFM
		// first.
		fm.writeReg(reg, data);
	}

	public boolean hasFM()
	{
		return fm != null;
	}

	public int getScreenMapBaseAddress()
	{
		return vdp.getScreenMapBaseAddress();
	}

	public int getColorTableAddress()
	{
		return vdp.getColorTableAddress();
	}

	public int getPatternGeneratorTableAddress()
	{
		return vdp.getPatternGeneratorTableAddress();
	}

	public int getSpriteAttributeTableAddress()
	{
		return vdp.getSpriteAttributeTableAddress();
	}

	public int getSpritePatternAddress()
	{
		return vdp.getSpritePatternAddress();
	}

	private void handleMessage()
	{
		String msg;
		int base = getPC();
		// The message block sits at the pc: the byte at pc+1 sets the end at pc+2 plus that byte,
		// the little-endian mode word is at pc+4, and the payload starts at pc+6.
		int lastPos = base + 2 + peekByte(base + 1);
		int mode = (peekByte(base + 5) << 8) | peekByte(base + 4);
		int ptr = base + 6;

		// Inline text runs from pc+6 to the end position, followed by a newline. Example: a length
		// byte of 10 gives 12 - 6 + 1 = 7 entries, six characters and the newline.
		if (mode == 0)
		{
			// treat as ASCII text
			char[] txt = new char[lastPos - ptr + 1];
			for (int i = 0; i < txt.length - 1; i++)
				txt[i] = (char) peekByte(ptr + i);
			txt[txt.length - 1] = '\n';
			msg = new String(txt);
		}
		else if (mode >= 0x100)
		{
			// treat as null-terminated ASCIIZ text pointed to by register
			int address = getRegisterValue(mode & 7);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4096; i++)
			{
				char c = (char) peekByte(address + i);
				if (c == '\0')
					break;
				sb.append(c);
			}
			msg = sb.append('\n').toString();
		}
		else
		{
			// Otherwise a little-endian address and bank follow the mode word, and getByte reads
			// the text through that bank, also stopping at 4096 characters or a zero byte.
			int address = (peekByte(ptr + 1) << 8) | peekByte(ptr);
			int bank = (peekByte(ptr + 3) << 8) | peekByte(ptr + 2);
			StringBuilder sb = new StringBuilder();
			// treat as null-terminated ASCIIZ text in virtual page
			for (int i = 0; i < 4096; i++)
			{
				char c = (char) getByte(address + i, bank);
				if (c == '\0')
					break;
				sb.append(c);
			}
			msg = sb.append('\n').toString();
		}
		fireMessageSent(msg);
	}

	protected void fireMessageSent(String msg)
	{
		for (SystemEventListener l : systemEventListeners)
			l.messageSent(msg);
	}

	protected void fireErrorOccurred(int errorCode, int extra)
	{
		for (SystemEventListener l : systemEventListeners)
			l.errorOccurred(errorCode, extra);
	}

	protected void fireVRAMread(int address, int value)
	{
		for (SystemEventListener l : systemEventListeners)
			l.vramRead(address, value);
	}

	protected void fireVRAMwrite(int address, int value, int pri)
	{
		for (SystemEventListener l : systemEventListeners)
			l.vramWrite(address, value, pri);
	}

	protected void fireCRAMwrite(int address, int value, int pri)
	{
		// Palette writes are reported as the memory location named palettes; the vdp, psg and fm
		// variants below use vdp, psg and fm.
		for (SystemEventListener l : systemEventListeners)
			l.memoryLocationWrite("palettes", address, value, pri);
	}

	protected void fireVRAMaddressWritten()
	{
		for (SystemEventListener l : systemEventListeners)
			l.vramAddressWritten();
	}

	protected void fireVRAMaddressWriteCancelled()
	{
		for (SystemEventListener l : systemEventListeners)
			l.vramAddressWriteCancelled();
	}

	protected void fireVdpRegisterWrite(int register, int data, int pri)
	{
		for (SystemEventListener l : systemEventListeners)
			l.memoryLocationWrite("vdp", register, data, pri);
	}

	protected void firePsgRegisterWrite(int register, int data, int pri)
	{
		for (SystemEventListener l : systemEventListeners)
			l.memoryLocationWrite("psg", register, data, pri);
	}

	protected void fireFmRegisterWrite(int register, int data, int pri)
	{
		for (SystemEventListener l : systemEventListeners)
			l.memoryLocationWrite("fm", register, data, pri);
	}

	@Override
	public void addSystemEventListener(SystemEventListener l)
	{
		// Duplicates are ignored and new listeners go first, so the most recently added listener
		// is notified first.
		if (!systemEventListenerList.contains(l))
		{
			systemEventListenerList.addFirst(l);
			systemEventListeners = systemEventListenerList.toArray(
					new SystemEventListener[systemEventListenerList.size()]);
		}
	}

	@Override
	public void removeSystemEventListener(SystemEventListener l)
	{
		if (systemEventListenerList.remove(l))
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
	}

	protected void firePortWritten(int port, int data, int time)
	{
		for (OutputListener l : portListeners)
			l.outputAvailable(port, data, time);
	}

	protected void firePortRead(int port, int data, int time)
	{
		// The sign bit marks a read so listeners can tell it from a write: a read of 0x7F arrives
		// as 0x8000007F.
		for (OutputListener l : portListeners)
			l.outputAvailable(port, Integer.MIN_VALUE | data, time);
	}

	@Override
	public void addPortListener(OutputListener l)
	{
		if (!portListenerList.contains(l))
		{
			portListenerList.addFirst(l);
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}

	@Override
	public void removePortListener(OutputListener l)
	{
		if (portListenerList.remove(l))
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
	}

	public void addOutputListener(OutputListener l)
	{
		// Attaches the listener to every chip present: vdp, psg, and fm when it exists.
		vdp.addOutputListener(l);
		psg.addOutputListener(l);
		if (fm != null)
			fm.addOutputListener(l);
	}

	public void removeOutputListener(OutputListener l)
	{
		vdp.removeOutputListener(l);
		psg.removeOutputListener(l);
		if (fm != null)
			fm.removeOutputListener(l);
	}

	/**
	 * The returned state reads the enable flags, the 3D glasses register and the port masks from
	 * this object on each call, and returns the live RAM array, so it follows later changes. The
	 * chip states are fetched when getState runs. clone() turns it into a StateClone.
	 */
	public State getState()
	{
		final Z80.State cpuState = cpu.getState();
		final TMS9918A.State vdpState = vdp.getState();
		final SMSCartridge.State cartridgeState = cartridge != null ? cartridge.getState() : null;
		final SN76489.State psgState = psg.getState();
		// Without an fm chip, a fresh chip's state is supplied so the state always has an fm part.
		final YM2413.State fmState = fm != null ? fm.getState() : new YM2413(CYCLES_PER_SECOND).getState();
		final int[] ram = this.ram;
		final MasterSystem.State state = new State() {

			@Override
			public State clone()
			{
				return new StateClone(this);
			}

			@Override
			public boolean isCartridgeEnabled()
			{
				return cartridgeEnabled;
			}

			@Override
			public boolean isCardEnabled()
			{
				return cardEnabled;
			}

			@Override
			public boolean isBiosEnabled()
			{
				return biosEnabled;
			}

			@Override
			public boolean isRamEnabled()
			{
				return ramEnabled;
			}

			@Override
			public boolean isIoEnabled()
			{
				return ioEnabled;
			}

			@Override
			public boolean isPsgEnabled()
			{
				return audioMixer.isPsgEnabled();
			}

			@Override
			public boolean isFmEnabled()
			{
				return audioMixer.isFmEnabled();
			}

			@Override
			public int[] getRam()
			{
				return ram;
			}

			@Override
			public int getReg3Dglasses()
			{
				return reg3Dglasses;
			}

			@Override
			public int getPort3F()
			{
				return makePort3FforState();
			}

			@Override
			public SMSCartridge.State getCartridgeState()
			{
				return cartridgeState;
			}

			@Override
			public Z80.State getCPUstate()
			{
				return cpuState;
			}

			@Override
			public TMS9918A.State getVDPstate()
			{
				return vdpState;
			}

			@Override
			public YM2413.State getFMstate()
			{
				return fmState;
			}

			@Override
			public SN76489.State getPSGstate()
			{
				return psgState;
			}

		};
		return state;
	}

	public void setState(EmulatableSystem.State state, boolean vramOnly)
	{
		if (!(state instanceof State))
			return;
		// Mapper detection runs first, so a cartridge must be inserted; states of any other system
		// type were already ignored above.
		predetectMapper();
		final State systemState = (State) state;
		cartridgeEnabled = systemState.isCartridgeEnabled();
		cardEnabled = systemState.isCardEnabled();
		biosEnabled = systemState.isBiosEnabled();
		ramEnabled = systemState.isRamEnabled();
		ioEnabled = systemState.isIoEnabled();
		audioMixer.setState(systemState.isPsgEnabled(), systemState.isFmEnabled());

		// RAM is copied up to the shorter of the two lengths. setPort3F updates only the stored
		// masks, not the devices' pins.
		System.arraycopy(systemState.getRam(), 0, ram, 0, Math.min(ram.length, systemState.getRam().length));
		setPort3F(systemState.getPort3F());
		reg3Dglasses = systemState.getReg3Dglasses();

		cartridge.setState(systemState.getCartridgeState(), vramOnly);
		cpu.setState(systemState.getCPUstate());
		vdp.setState(systemState.getVDPstate());
		psg.setState(systemState.getPSGstate());
		if (fm != null) {
			fm.setState(systemState.getFMstate());
		}
	}

	/**
	 * The view that getState returns and setState restores.
	 */
	public interface State extends EmulatableSystem.State
	{
		public boolean isCartridgeEnabled();
		public boolean isCardEnabled();
		public boolean isBiosEnabled();
		public boolean isRamEnabled();
		public boolean isIoEnabled();
		public boolean isPsgEnabled();
		public boolean isFmEnabled();

		public int[] getRam();
		public int getReg3Dglasses();
		public int getPort3F();

		public SMSCartridge.State getCartridgeState();
		public Z80.State getCPUstate();
		public TMS9918A.State getVDPstate();
		public SN76489.State getPSGstate();
		public YM2413.State getFMstate();
	}

	/**
	 * Holds its own copy of the flags and RAM, and a clone() of each component state taken from
	 * the source state.
	 */
	private static class StateClone implements State
	{
		private final boolean cartridgeEnabled;
		private final boolean cardEnabled;
		private final boolean biosEnabled;
		private final boolean ramEnabled;
		private final boolean ioEnabled;
		private final boolean psgEnabled;
		private final boolean fmEnabled;

		private final int[] ram;
		private final int port3F;
		private final int reg3Dglasses;

		private final SMSCartridge.State cartridge;
		private final Z80.State cpu;
		private final TMS9918A.State vdp;
		private final SN76489.State psg;
		private final YM2413.State fm;

		public StateClone(State state)
		{
			cartridgeEnabled = state.isCartridgeEnabled();
			cardEnabled = state.isCardEnabled();
			biosEnabled = state.isBiosEnabled();
			ramEnabled = state.isRamEnabled();
			ioEnabled = state.isIoEnabled();
			psgEnabled = state.isPsgEnabled();
			fmEnabled = state.isFmEnabled();

			// The RAM is copied into a new array of the source's length, so later writes to the
			// source RAM do not reach this copy.
			ram = new int[state.getRam().length];
			System.arraycopy(state.getRam(), 0, ram, 0, Math.min(ram.length, state.getRam().length));
			port3F = state.getPort3F();
			reg3Dglasses = state.getReg3Dglasses();

			cartridge = state.getCartridgeState().clone();
			cpu = state.getCPUstate().clone();
			vdp = state.getVDPstate().clone();
			psg = state.getPSGstate().clone();
			fm = state.getFMstate().clone();
		}

		@Override
		public State clone()
		{
			return new StateClone(this);
		}

		@Override
		public boolean isCartridgeEnabled()
		{
			return cartridgeEnabled;
		}

		@Override
		public boolean isCardEnabled()
		{
			return cardEnabled;
		}

		@Override
		public boolean isBiosEnabled()
		{
			return biosEnabled;
		}

		@Override
		public boolean isRamEnabled()
		{
			return ramEnabled;
		}

		@Override
		public boolean isIoEnabled()
		{
			return ioEnabled;
		}

		@Override
		public boolean isPsgEnabled()
		{
			return psgEnabled;
		}

		@Override
		public boolean isFmEnabled()
		{
			return fmEnabled;
		}

		@Override
		public int[] getRam()
		{
			return ram;
		}

		@Override
		public int getReg3Dglasses()
		{
			return reg3Dglasses;
		}

		@Override
		public int getPort3F()
		{
			return port3F;
		}

		@Override
		public SMSCartridge.State getCartridgeState()
		{
			return cartridge;
		}

		@Override
		public Z80.State getCPUstate()
		{
			return cpu;
		}

		@Override
		public TMS9918A.State getVDPstate()
		{
			return vdp;
		}

		@Override
		public SN76489.State getPSGstate()
		{
			return psg;
		}

		@Override
		public YM2413.State getFMstate()
		{
			return fm;
		}
	}
}
