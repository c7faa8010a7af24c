/*
 * Emulates a Game Boy around an LR35902 CPU, an LCD controller, a sound controller, a joypad, a
 * serial link and a cartridge, and exposes the machine to a debugger. CPU accesses enter through
 * readByte and writeByte, which pick 8 KB regions by address >> 13, while I/O writes arrive
 * through a PortMap at writePort. Timers, OAM DMA and serial shifting share one 18-bit counter
 * advanced by updateTimers; counterAdjustment holds cycles already counted mid-instruction, so
 * executeOnce does not count them twice. Listeners on the controllers feed STAT, VBlank and DMA
 * effects back, and peek, poke, event and state methods serve tooling.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.CartridgeEventListener;
import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.cpu.PortMap;
import components.input.ButtonInputProvider;
import components.input.FrameInputDevice;
import components.input.GBJoypad;
import components.input.InputDevice;
import components.sound.GBSoundController;
import components.video.GBLCDController;

import events.AbstractArrayListEventModel;
import events.Event;
import events.EventModel;
import events.EventType;
import events.systems.GameBoyEventTypes;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import network.Network;
import network.SerialTransferListener;

import output.GBDisplayWindow;
import output.GBSoundOutput;

import util.map.HashIntBiMap;
import util.map.IntBiMap;

/**
 * Checks of this instanceof GameBoyColor change bus-conflict rules, joypad setup, unused-port
 * behaviour and stop handling throughout this class. The suppressed boxing warnings come from int
 * arguments passed to String.format.
 */
@SuppressWarnings("boxing")
public class GameBoy implements DebuggableSystem {

    public static final int CYCLES_PER_SECOND = 4194304;
    private static final int CYCLES_PER_FRAME = 69904;
    /**
     * Counter bit whose falling edge increments TIMA, indexed by TAC bits 1-0; getTIMAbit zeroes
     * it when TAC bit 2 is clear. Bit 0x200 falls once every 0x400 counter cycles and bit 0x008
     * once every 16.
     */
    private static final int[] TIMA_BITS = { 0x200, 0x008, 0x020, 0x080 };
    /**
     * Counter bit whose falling edge, once every 0x800 cycles, advances the serial countdown in
     * addToCounter and clearCounter.
     */
    private static final int SERIAL_BIT = 0x400;
    /**
     * Counter bit whose falling edge clocks the sound controller, once every 0x2000 cycles;
     * getSoundBit is protected, so a subclass can return another bit.
     */
    private static final int SOUND_BIT = 0x1000;

    /**
     * Ids passed to SystemEventListener.errorOccurred; the CPU-side codes from ERROR_BREAKPOINT
     * onward are consecutive from 0, while ERROR_ILLEGAL_INSTRUCTION has its own value.
     */
    public static final int ERROR_ILLEGAL_INSTRUCTION = 221;
    public static final int ERROR_BREAKPOINT = 0;
    public static final int ERROR_EXECUTE_VRAM = ERROR_BREAKPOINT + 1;
    public static final int ERROR_EXECUTE_OAM = ERROR_EXECUTE_VRAM + 1;
    public static final int ERROR_EXECUTE_PORT = ERROR_EXECUTE_OAM + 1;
    public static final int ERROR_ACCESS_UNUSABLE = ERROR_EXECUTE_PORT + 1;
    public static final int ERROR_ACCESS_MIRROR = ERROR_ACCESS_UNUSABLE + 1;
    public static final int ERROR_INACCESSIBLE_SRAM = ERROR_ACCESS_MIRROR + 1;
    public static final int ERROR_HALT_BUG = ERROR_INACCESSIBLE_SRAM + 1;
    public static final int ERROR_CPU_OAM_BUS_CONFLICT = ERROR_HALT_BUG + 1;
    public static final int ERROR_NON_STANDARD_MBC_ADDRESS_WRITE = ERROR_CPU_OAM_BUS_CONFLICT + 1;

    /**
     * LCD error ids start at 16; the LCD output listener maps its pseudo ports 0x110300 to
     * 0x110304 to 16 plus the low nibble, so 0x110302 becomes ERROR_INACCESSIBLE_OAM (18).
     */
    public static final int ERROR_LCD = 16;
    public static final int ERROR_INACCESSIBLE_VRAM =  ERROR_LCD;
    public static final int ERROR_INACCESSIBLE_PALETTE =  ERROR_INACCESSIBLE_VRAM + 1;
    public static final int ERROR_INACCESSIBLE_OAM =  ERROR_INACCESSIBLE_PALETTE + 1;
    public static final int ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK =  ERROR_INACCESSIBLE_OAM + 1;
    public static final int ERROR_OAM_BUG =  ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK + 1;

    /**
     * Serial, APU and wave RAM errors all share id 32; the param carries either the value written
     * to SB/SC or the value the sound controller reports.
     */
    public static final int ERROR_SERIAL_TRANSFER = 32;
    public static final int ERROR_APU = ERROR_SERIAL_TRANSFER;
    public static final int ERROR_WAVE_RAM_CORRUPTION = ERROR_APU;
    
    /**
     * Returned by getErrorCodes; because the serial, APU and wave RAM ids coincide, listing
     * ERROR_WAVE_RAM_CORRUPTION covers all three.
     */
    private static final int[] ERROR_CODES = new int[] { ERROR_ILLEGAL_INSTRUCTION, ERROR_BREAKPOINT,
        ERROR_EXECUTE_VRAM, ERROR_EXECUTE_OAM, ERROR_EXECUTE_PORT, ERROR_NON_STANDARD_MBC_ADDRESS_WRITE,
        ERROR_ACCESS_UNUSABLE, ERROR_ACCESS_MIRROR, ERROR_INACCESSIBLE_SRAM, ERROR_INACCESSIBLE_VRAM,
        ERROR_INACCESSIBLE_PALETTE, ERROR_INACCESSIBLE_OAM, ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK,
        ERROR_CPU_OAM_BUS_CONFLICT, ERROR_OAM_BUG, ERROR_HALT_BUG, ERROR_WAVE_RAM_CORRUPTION };
    
    /**
     * Names and sizes of the extra memory views offered to the debugger; index 0, HRAM, is the
     * only one isAdditionalMemoryLocationMemoryMapped reports as memory mapped.
     */
    private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = { "HRAM", "OAM", "I/O"};
    private static final int[] ADDITIONAL_MEMORY_LOCATION_LENGTHS = { 0x80, 0xA0, 0x80 };
    /**
     * Entry i names I/O port 0x40 + i; the null at index 6 is the DMA port, which
     * getAdditionalRegisterValue reports as -1 and getAdditionalRegisterName as an empty string.
     */
    private static final String[] PPU_REGISTER_NAMES = new String[] { "LCDC", "STAT", "SCY", "SCX", "LY", "LYC", null,
        "BGP", "OBP0", "OBP1", "WY", "WX" };
    /**
     * Entry i names port 0x10 + i; the nulls sit at 0x15 and 0x1F, which also have no case in
     * writePort.
     */
    private static final String[] APU_REGISTER_NAMES = new String[] { "NR10", "NR11", "NR12", "NR13", "NR14", null,
        "NR21", "NR22", "NR23", "NR24", "NR30", "NR31", "NR32", "NR33", "NR34", null, "NR41", "NR42", "NR43", "NR44",
        "NR50", "NR51", "NR52" };
    /**
     * Order matches the VARIABLE_PORTS tables of the additional-register accessors: IE 0xFF, IF
     * 0x0F, SVBK 0x70, DIV 0x04, TIMA 0x05, TMA 0x06, TAC 0x07, JOYP 0x00, SB 0x01, SC 0x02, VBK
     * 0x4F.
     */
    private static final String[] SYSTEM_VARIABLE_NAMES = new String[] { "IE", "IF", "SVBK", "DIV", "TIMA", "TMA", "TAC",
        "JOYP", "SB", "SC", "VBK" };
    /**
     * Cartridge values listed after the APU registers; indexes 0 to 2 read getBank0, getBank1 and
     * getSRAMbank.
     */
    private static final String[] ADDITIONAL_VARIABLE_NAMES = new String[] { "ROMB0", "ROMB1", "RAMG" };

    /**
     * Built on first use and shared by every instance; isEmuliciousBootROM compares against it by
     * reference.
     */
    private static GBCartridge emuliciousBootROM = null;

    /**
     * Work RAM, 8 KB in the public constructors; every access masks the address with 0x1FFF, so
     * 0xE000-0xFDFF lands on the same bytes as 0xC000-0xDDFF.
     */
    protected final int[] wram;
    /**
     * I/O page 0xFF00-0xFFFF indexed by the low byte: ports below 0x80, HRAM at 0x80-0xFE and IE
     * at 0xFF. The same array is passed to the CPU constructor.
     */
    protected final int[] memory = new int[0x100];
    protected final LR35902 cpu;
    protected GBCartridge cartridge;
    protected GBCartridge bootROM;
    protected GBLCDController lcd;
    protected GBSoundController sound = new GBSoundController();
    protected GBJoypad joypad;
    /**
     * latchedP1 is the last value written to JOYP, kept even when memory[0] is not updated, and
     * latchedP1counter the counter at that write; onReadPort passes the cycles since then, masked
     * to 18 bits, to the joypad.
     */
    protected int latchedP1;
    protected int latchedP1counter;
    /**
     * STAT value last seen by the LCD listener and whether the combined STAT interrupt line was
     * high; an interrupt is requested only when the line goes from low to high.
     */
    protected int prevSTAT;
    protected boolean prevSTATline;
    private boolean bootROMenabled;
    /**
     * Free-running counter kept to 18 bits; DIV mirrors bits 8-15 and the TIMA, serial and sound
     * clocks are falling edges of its bits.
     */
    protected int counter;
    /**
     * Cycles already fed to updateTimers inside the current instruction; addToCounter subtracts
     * and clears it, so the later whole-instruction update adds only the remainder.
     */
    protected int counterAdjustment;
    /**
     * Tracks the machine cycles after a TIMA overflow: OVERFLOWED until the reload from TMA,
     * RELOADED for the cycle that reloaded, then REGULAR.
     */
    protected TIMAState timaState;
    /**
     * OAM DMA: bytes still to copy (0xA0 at start), next source address and a cycle budget
     * starting at 0xA0 * 4 + 4 = 644. The bus counts as busy while dmaCounter > 0 and timerDMA / 4
     * <= 160, so the first 4 cycles leave it free (644 / 4 = 161).
     */
    protected int dmaCounter;
    protected int dmaSource;
    protected int timerDMA;
    /**
     * dmaJustStarted makes the next updateDMA do nothing; dmaStillRunning keeps the bus busy
     * across that start when a new DMA begins while the old one still had bytes left.
     */
    protected boolean dmaJustStarted;
    protected boolean dmaStillRunning;
    /**
     * Set by STOP; isStopped polls the joypad to clear it.
     */
    private boolean stopped;
    /**
     * Volatile so that values written by the network callbacks on another thread become visible to
     * serialTransferBit, which spins until serialTransferFinished is set.
     */
    protected volatile int serialCounter;
    protected volatile int serialData;
    protected volatile boolean serialTransferStarted = false;
    protected volatile boolean serialTransferFinished = false;
    /**
     * Last value seen on the external bus and on the VRAM bus; CPU reads that collide with OAM DMA
     * return these instead of memory.
     */
    protected int memoryBusCartridge;
    protected int memoryBusVRAM;
    private boolean logSerialTransfer;
    /**
     * Per-byte flags set by writes once the boot ROM is off; reads of unset bytes raise error -1,
     * and reset clears them.
     */
    protected final boolean[] wramInitialized;
    private final boolean[] hramInitialized = new boolean[0x7F];
    /**
     * Maps a WRAM offset, or a full HRAM address, to the ROM offset its value was last copied
     * from; ramRomMap exposes this map to the debugger.
     */
    private final IntBiMap ramSources = new HashIntBiMap();
    private final RamRomMap ramRomMap = new IntBiMapBasedRamRomMap(ramSources);
    private final boolean analoguePocket;
    protected AbstractArrayListEventModel eventModel;
    /**
     * Both listener lists insert with addFirst and are copied into arrays after each change, so
     * the fire methods loop over a fixed snapshot and the newest listener is called first.
     */
    private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<SystemEventListener>();
    private SystemEventListener[] systemEventListeners = new SystemEventListener[0];
    private final LinkedList<OutputListener> portListenerList = new LinkedList<OutputListener>();
    private OutputListener[] portListeners = new OutputListener[0];
    /**
     * Raises the joypad interrupt (mask 0x10) whenever a button event finds any of the four low
     * key bits at 0 under the current JOYP selection held in memory[0].
     */
    private final ButtonInputProvider.ButtonListener buttonListener = new ButtonInputProvider.ButtonListener() {

        @Override
        public void buttonPressed() {
            if ((joypad.getKeyStates(memory[0]) & 0xF) != 0xF) {
                // a selected button is pressed
                requestInterrupt(0x10);
            }
        }
    };
    
    /**
     * REGULAR counts normally; OVERFLOWED means TIMA just wrapped to 0 and waits one machine
     * cycle; RELOADED marks the cycle TMA was copied in, where writePort ignores TIMA writes and
     * copies TMA writes into TIMA.
     */
    public static enum TIMAState {
        REGULAR,
        OVERFLOWED,
        RELOADED
    }

    /**
     * Snapshot contract used by getState, setState and StateClone; both implementations in this
     * class throw UnsupportedOperationException for the last three getters.
     */
    public static interface State extends EmulatableSystem.State {
        int[] getWRam();
        
        int[] getHRam();
        
        GBCartridge.State getCartridgeState();
        
        LR35902.State getCPUstate();
        
        GBLCDController.State getLCDstate();
        
        GBSoundController.State getSoundState();
        
        boolean isPrevSTATline();
        
        boolean isBootROMenabled();
        
        int getCounter();
        
        TIMAState getTimaState();
        
        int getSerialCounter();
        
        boolean isStopped();
        
        int getRegSVBK();
        
        boolean isDoubleSpeed();
        
        boolean isDmgMode();
    }

    /**
     * Builds the 256-entry built-in boot ROM once and caches it; later calls return the same
     * object, and entries not assigned below stay 0.
     */
    public static GBCartridge createEmuliciousBootROM() {
        if (emuliciousBootROM != null) {
            return emuliciousBootROM;
        }
        int[] rom = new int[256];
        // Emulicious boot ROM
        rom[0x0000] = 0x31;
        rom[0x0001] = 0xFE;
        rom[0x0002] = 0xFF;
        rom[0x000C] = 0x21;
        rom[0x000D] = 0x26;
        rom[0x000E] = 0xFF;
        rom[0x000F] = 0x0E;
        rom[0x0010] = 0x11;
        rom[0x0011] = 0x3E;
        rom[0x0012] = 0x80;
        rom[0x0013] = 0x32;
        rom[0x0014] = 0xE2;
        rom[0x0015] = 0x0C;
        rom[0x0016] = 0x3E;
        rom[0x0017] = 0xF3;
        rom[0x0018] = 0xE2;
        rom[0x0019] = 0x32;
        rom[0x001A] = 0x3E;
        rom[0x001B] = 0x77;
        rom[0x001C] = 0x77;
        rom[0x0021] = 0x11;
        rom[0x0022] = 0x04;
        rom[0x0023] = 0x01;
        rom[0x0024] = 0x21;
        rom[0x0025] = 0x10;
        rom[0x0026] = 0x80;
        rom[0x0027] = 0x1A;
        rom[0x0028] = 0xCD;
        rom[0x0029] = 0x95;
        rom[0x002A] = 0x00;
        rom[0x002B] = 0xCD;
        rom[0x002C] = 0x96;
        rom[0x002D] = 0x00;
        rom[0x002E] = 0x13;
        rom[0x002F] = 0x7B;
        rom[0x0030] = 0xFE;
        rom[0x0031] = 0x34;
        rom[0x0032] = 0x20;
        rom[0x0033] = 0xF3;
        rom[0x0034] = 0x11;
        rom[0x0035] = 0xD8;
        rom[0x0036] = 0x00;
        rom[0x0037] = 0x06;
        rom[0x0038] = 0x08;
        rom[0x0039] = 0x1A;
        rom[0x003A] = 0x13;
        rom[0x003B] = 0x22;
        rom[0x003C] = 0x23;
        rom[0x003D] = 0x05;
        rom[0x003E] = 0x20;
        rom[0x003F] = 0xF9;
        rom[0x0040] = 0x3E;
        rom[0x0041] = 0x19;
        rom[0x0042] = 0xEA;
        rom[0x0043] = 0x10;
        rom[0x0044] = 0x99;
        rom[0x0045] = 0x21;
        rom[0x0046] = 0x2F;
        rom[0x0047] = 0x99;
        rom[0x0048] = 0x0E;
        rom[0x0049] = 0x0C;
        rom[0x004A] = 0x3D;
        rom[0x004B] = 0x28;
        rom[0x004C] = 0x08;
        rom[0x004D] = 0x32;
        rom[0x004E] = 0x0D;
        rom[0x004F] = 0x20;
        rom[0x0050] = 0xF9;
        rom[0x0051] = 0x2E;
        rom[0x0052] = 0x0F;
        rom[0x0053] = 0x18;
        rom[0x0054] = 0xF3;
        rom[0x005B] = 0x3E;
        rom[0x005C] = 0x91;
        rom[0x005D] = 0xE0;
        rom[0x005E] = 0x40;
        rom[0x005F] = 0xC3;
        rom[0x0060] = 0xE0;
        rom[0x0061] = 0x00;
        rom[0x007C] = 0x0E;
        rom[0x007D] = 0x13;
        rom[0x007E] = 0x1E;
        rom[0x007F] = 0xC1;
        rom[0x0080] = 0x7B;
        rom[0x0081] = 0xE2;
        rom[0x0082] = 0x0C;
        rom[0x0083] = 0x3E;
        rom[0x0084] = 0x07;
        rom[0x0085] = 0xE2;
        rom[0x0095] = 0x4F;
        rom[0x0096] = 0x06;
        rom[0x0097] = 0x04;
        rom[0x0098] = 0xC5;
        rom[0x0099] = 0xCB;
        rom[0x009A] = 0x11;
        rom[0x009B] = 0x17;
        rom[0x009C] = 0xC1;
        rom[0x009D] = 0xCB;
        rom[0x009E] = 0x11;
        rom[0x009F] = 0x17;
        rom[0x00A0] = 0x05;
        rom[0x00A1] = 0x20;
        rom[0x00A2] = 0xF5;
        rom[0x00A3] = 0x22;
        rom[0x00A4] = 0x23;
        rom[0x00A5] = 0x22;
        rom[0x00A6] = 0x23;
        rom[0x00A7] = 0xC9;
        rom[0x00D8] = 0x3C;
        rom[0x00D9] = 0x42;
        rom[0x00DA] = 0xB9;
        rom[0x00DB] = 0xA5;
        rom[0x00DC] = 0xB9;
        rom[0x00DD] = 0xA5;
        rom[0x00DE] = 0x42;
        rom[0x00DF] = 0x3C;
        rom[0x00F1] = 0x0E;
        rom[0x00F2] = 0x13;
        rom[0x00F3] = 0x1E;
        rom[0x00F4] = 0xD8;
        rom[0x00F5] = 0x21;
        rom[0x00F6] = 0x4D;
        rom[0x00F7] = 0x01;
        rom[0x00F8] = 0x3E;
        rom[0x00F9] = 0xFF;
        rom[0x00FA] = 0xC6;
        rom[0x00FB] = 0x01;
        rom[0x00FC] = 0x3E;
        rom[0x00FD] = 0x01;
        rom[0x00FE] = 0xE0;
        rom[0x00FF] = 0x50;
        return emuliciousBootROM = new GBCartridge(rom);
    }
    
    public GameBoy(GBDisplayWindow window, ButtonInputProvider inputProvider, GBSoundOutput soundOutput,
	    Network network) {
	this(window, inputProvider, soundOutput, network, false);
    }

    /**
     * Allocates 8 KB of work RAM; the protected constructor accepts any array, and wramInitialized
     * is sized to match it.
     */
    public GameBoy(GBDisplayWindow window, ButtonInputProvider inputProvider, GBSoundOutput soundOutput,
            Network network, boolean analoguePocket) {
        this(window, inputProvider, soundOutput, network, new int[1024 * 8], analoguePocket);
    }

    /**
     * init must run first because it creates lcd, and the CPU is constructed with
     * lcd.createOamBugHandler().
     */
    protected GameBoy(GBDisplayWindow window, ButtonInputProvider inputProvider, GBSoundOutput soundOutput,
            Network network, int[] wram, boolean analoguePocket) {
        init(window, inputProvider, soundOutput, network);
        this.analoguePocket = analoguePocket;
        // The PortMap routes CPU port writes: the old byte is read before writePort changes memory
        // so handlePortEvent can log old and new values. readPort runs onReadPort, which refreshes
        // memory[port] and fires read events, and returns 0.
        cpu = new LR35902(this instanceof GameBoyColor, lcd.createOamBugHandler(), this, new PortMap() {

            @Override
            public void writePort(int port, int value, int counterAdjustment) {
                // Pseudo ports at 0x100 and above are not logged and give 0 as old value.
                int oldValue = port < memory.length ? memory[port] : 0;
                if (port < memory.length) {
                    handlePortEvent(port, oldValue, value, counterAdjustment);
                }
                GameBoy.this.writePort(port, value, counterAdjustment, window, network);
            }

            @Override
            public int readPort(int port, int counterAdjustment) {
                onReadPort(port, counterAdjustment);
                return 0;
            }
        }, memory);
        this.wram = wram;
        wramInitialized = new boolean[wram.length];
    }

    /**
     * Connects window, sound output and network to this system through listeners; an lcd that
     * already exists is kept.
     */
    protected void init(final GBDisplayWindow window, ButtonInputProvider inputProvider,
            final GBSoundOutput soundOutput, final Network network) {
        if (lcd == null) {
            lcd = new GBLCDController();
        }
        setInputProvider(inputProvider);
        window.setLCD(lcd);
        soundOutput.setController(sound);
        // Handles LCD outputs: register ports fall out of the switch and are stored in memory,
        // while the VRAM, OAM, frame and error pseudo ports return early without touching memory.
        lcd.addOutputListener(new OutputListener() {

            @Override
            public void outputAvailable(int port, int value, int cycles) {
                switch (port) {
                case 0x40:
                    // Bit 8 of the reported value is an extra flag and bit 7 is LCD Display
                    // Enable; the screen is blanked only when the flag is set and bit 7 clear,
                    // e.g. 0x111 blanks and 0x191 does not.
                    if ((value & 0x180) == 0x100) {
                        window.renderBlankScreen();
                    }
                    value &= 0xFF;
                    cpu.sync();
                    break;
                case 0x41:
                    // Bits 8-10 carry flags beyond the 8-bit STAT: 0x400 (toggleLCD) skips the
                    // interrupt logic, 0x200 (toggleHBLANK) keeps the old visible value, and 0x100
                    // counts only while the display is on; all are masked off before storing.
                    boolean toggleLCD = (value & 0x400) != 0;
                    boolean toggleHBLANK = (value & 0x200) != 0;
                    boolean statMode3 = (value & 0x100) != 0 && lcd.isLCDDisplayEnabled();
                    value &= 0xFF;
                    int oldSTAT = prevSTAT;
                    int currSTAT = value;
                    // The stored value then lags one update behind while prevSTAT still moves on
                    // to the new STAT.
                    if (toggleHBLANK) {
                        // keep the previously visible STAT value
                        value = oldSTAT;
                    }
                    // With the display off, prevSTAT and the STAT line stay as they were, but the
                    // break still leads to the store below, so memory gets the value.
                    if (!lcd.isLCDDisplayEnabled()) {
                        break;
                    }
                    prevSTAT = currSTAT;
                    if (!toggleLCD) {
                        int mode = currSTAT & 3;
                        // no mode interrupt source applies in these cases, only LYC=LY
                        int irqMode = statMode3 && mode == 2 || lcd.isOddMode0() ? 3 : mode;
                        // High when the enable bit for the current mode is set (bit 3 for mode 0,
                        // 4 for mode 1, 5 for mode 2, tested by shifting STAT right by irqMode and
                        // masking 8) or when both the LYC flag 0x04 and its enable 0x40 are set.
                        // Example: STAT 0x22 is mode 2 and 0x22 >> 2 = 0x08, so the line is high.
                        boolean newSTATline = irqMode < 3 && (currSTAT >> irqMode & 8) != 0
                                || (currSTAT & 0x44) == 0x44;
                        // Only a rising edge of the line requests the STAT interrupt; addEvent
                        // adds calcCurrentDot() to this offset, so the logged dot comes out as -1
                        // while the display is on.
                        if (!prevSTATline && newSTATline) {
                            requestInterrupt(0x02, -lcd.calcCurrentDot() - 1);
                        }
                        prevSTATline = newSTATline;
                        if (lcd.isOddMode0()) {
                            // dirty hack to simulate short mode 0
                            value &= ~3;
                        }
                        // Mode 3 to 0 ends a line's pixel transfer, so the window draws it now;
                        // mode 1 to 2 starts a new frame and calls frameFinished.
                        if ((oldSTAT & 3) == 3 && (currSTAT & 3) == 0) {
                            window.drawCurrentLine();
                        }
                        if ((oldSTAT & 3) == 1 && (currSTAT & 3) == 2) {
                            frameFinished();
                        }
                        // Compares with the mode of the previous update, so staying in mode 1 over
                        // several updates requests VBlank (0x01) only once.
                        if ((oldSTAT & 3) != 1 && (currSTAT & 3) == 1) {
                            requestInterrupt(0x01, -lcd.calcCurrentDot() - 1);
                        }
                    }
                    break;
                case 0x46:
                    // Starts a transfer from value * 0x100, e.g. 0xC1 copies from 0xC100; if bytes
                    // were still pending, dmaStillRunning keeps the bus blocked through the
                    // restart delay.
                    dmaSource = value << 8;
                    dmaJustStarted = true;
                    dmaStillRunning = dmaCounter > 0;
                    dmaCounter = 0xA0;
                    timerDMA = dmaCounter * 4 + 4;
                    cpu.sync();
                    break;
                case 0x47:
                    // intentional fall through
                case 0x48:
                    // intentional fall through
                case 0x49:
                    // BGP, OBP0 and OBP1 become palette indexes 0-2, matching getPaletteName; the
                    // value is passed as both value and bank.
                    firePalettesWrite(port - 0x47, value, value);
                    break;
                case GBLCDController.VRAM_WRITE:
                    // The packed value holds the VRAM offset in bits 0-13, flags in bits 14-15 and
                    // the previous byte in bits 16-23. With bit 14 set and an offset below 0x1800
                    // within the bank, the tile row at half the offset is marked dirty, e.g.
                    // offset 0x0012 marks row 9.
                    if ((value & 0x4000) != 0 && (value & 0x1FFF) < 3 * 2048) {
                        window.makeTileDirty((value & 0x3FFF) >> 1);
                    }
                    // Listeners get the new byte read back from VRAM plus the previous byte from
                    // bits 16-23; the event log records the same pair with 0x4000 added to the
                    // details.
                    fireVRAMwrite(value & 0x3FFF, lcd.getVRAM()[value & 0x3FFF], (value & 0xFF0000) >> 16);
                    if (GameBoy.this.eventModel != null) {
                        GameBoy.this.addEvent(GameBoyEventTypes.VRAM, (value & 0xFF0000) >> 16,
                                lcd.getVRAM()[value & 0x3FFF], cycles, 0x4000 | value);
                    }
                    return;
                case GBLCDController.VRAM_READ:
                    fireVRAMread(value & 0x3FFF, lcd.getVRAM()[value & 0x3FFF]);
                    if (GameBoy.this.eventModel != null) {
                        GameBoy.this.addEvent(GameBoyEventTypes.VRAM, lcd.getVRAM()[value & 0x3FFF], -1, cycles,
                                value);
                    }
                    return;
                case GBLCDController.OAM_WRITE:
                    // Same packing as VRAM_WRITE, indexing OAM instead.
                    fireOamWrite(value & 0x3FFF, lcd.getOAM()[value & 0x3FFF], (value & 0xFF0000) >> 16);
                    if (GameBoy.this.eventModel != null) {
                        GameBoy.this.addEvent(GameBoyEventTypes.OAM, (value & 0xFF0000) >> 16,
                                lcd.getOAM()[value & 0x3FFF], cycles, 0x4000 | value);
                    }
                    return;
                case GBLCDController.OAM_READ:
                    fireOamRead(value & 0x3FFF, lcd.getOAM()[value & 0x3FFF]);
                    if (GameBoy.this.eventModel != null) {
                        GameBoy.this.addEvent(GameBoyEventTypes.OAM, lcd.getOAM()[value & 0x3FFF], -1, cycles,
                                value);
                    }
                    return;
                case GBLCDController.RENDER_FRAME:
                    window.renderFrame();
                    return;
                case 0x110300:
                case 0x110301:
                case 0x110302:
                case 0x110303:
                case 0x110304:
                    // The low nibble of pseudo ports 0x110300-0x110304 selects LCD error 16-20.
                    fireErrorOccurred(ERROR_LCD + (port & 0xF), value);
                    return;
                default:
                    // continue on below
                    break;
                }
                // In analoguePocket mode LCDC and STAT are stored with their low 8 bits reversed
                // and higher bits kept, and LCDC is stored at port 0x4E instead of 0x40.
                if (isAnaloguePocket() && (port == 0x40 || port == 0x41)) {
                    value = (value&~0xFF) | reverseBits(value);
                    if (port == 0x40) {
                        port = 0x4E;
                    }
                }
                // Pseudo ports above 0xFF are never stored.
                if (port < memory.length) {
                    memory[port] = value;
                }
            }

        });
        // Handles sound outputs: wave RAM corruption becomes an APU error, pseudo port 0x27
        // carries samples with a negative value marking the end of a frame, and every other port
        // updates the register copy in memory.
        sound.addOutputListener(new OutputListener() {

            @Override
            public void outputAvailable(int port, int value, int cycles) {
                if (port == GBSoundController.WAVE_RAM_CORRUPTION) {
                    fireErrorOccurred(ERROR_APU, value);
                }
                else if (port == 0x27) {
                    if (value < 0) {
                        soundOutput.finishFrame();
                    } else {
                        soundOutput.updateBuffer(value);
                    }
                } else {
                    if (port == 0x26) {
                        // Only a 0-to-1 change of NR52 bit 7 counts as power on; the test reads
                        // the SOUND_BIT level of counter at that moment.
                        int nr52modifiedBits = memory[port] ^ value;
                        if ((nr52modifiedBits & 0x80) != 0 && (value & 0x80) != 0) {
                            // first, power on
                            if ((counter & getSoundBit()) != 0) {
                                // if sound clock was running before power on, delay first tick
                                sound.delayEnable();
                            }
                            cpu.sync();
                        }
                        // A status bit that goes from 1 to 0 silences that output index, e.g. NR52
                        // 0x83 to 0x81 disables index 1.
                        if ((nr52modifiedBits & 0xF) != 0) {
                            // notify the output of channels that were switched off
                            for (int i = 0; i < 4; i++) {
                                if ((memory[port] & (1 << i)) != 0 && (value & (1 << i)) == 0) {
                                    soundOutput.channelDisabled(i);
                                }
                            }
                        }
                    }
                    memory[port] = value;
                }
            }
        });
        // transferStarted arms a countdown driven by falling edges of SERIAL_BIT, while
        // transferFinished only stores the received byte; serialTransferBit later copies it into
        // SB, clears SC bit 7 and requests the serial interrupt.
        network.setSerialTransferListener(new SerialTransferListener() {

            @Override
            public void transferStarted() {
                cpu.sync();
                serialTransferFinished = false;
                // serialTransferBit decrements once per edge, so from 12 the 13th edge completes
                // the transfer. The started flag is set last, after the counter and the finished
                // flag are ready.
                serialCounter = 3 * 4;
                serialTransferStarted = true;
                if (logSerialTransfer) {
                    // The logged byte is also shown quoted when below 128, and as '\n' for a
                    // newline.
                    fireMessageSent(System.currentTimeMillis() + " Sending serial data: " + " $"
                            + String.format("%02X", memory[0x01])
                            + (memory[0x01] == '\n' ? " '\\n'"
                                    : (memory[0x01] < 128
                                            ? " \'" + (char) memory[0x01] + "\'" : ""))
                            + "\n");
                }
            }

            @Override
            public void transferFinished(int serialData) {
                GameBoy.this.serialData = serialData;
                serialTransferFinished = true;
                if (logSerialTransfer) {
                    fireMessageSent(System.currentTimeMillis() + " Received serial data: $"
                            + String.format("%02X", serialData) + "\n");
                }
            }
        });
    }

    /**
     * Applies a CPU write to I/O port port; the parameter named latchedP1 is the written value for
     * every port, not only JOYP. Timer-related cases first call updateTimers so the counter
     * reaches the write's cycle, then store counterAdjustment so executeOnce does not count those
     * cycles again. Ports 0x100 and above are pseudo ports raised through the PortMap.
     */
    protected void writePort(int port, int latchedP1, int counterAdjustment, GBDisplayWindow window, Network network) {
        int oldValue = port < memory.length ? memory[port] : 0;
        switch (port) {
        case 0x00:
            // The xor finds key bits that differ from the stored JOYP; (changed & keyStates) <
            // changed holds exactly when a changed bit is now 0. Example: stored 0xCF, new 0xCE:
            // changed 1, 1 & 0xCE = 0 < 1, so the joypad interrupt fires.
            int keyStates = joypad.getKeyStates(latchedP1);
            int irqPreviouslyPressedKeys = (keyStates ^ memory[port]) & 0xF;
            if ((irqPreviouslyPressedKeys & keyStates) < irqPreviouslyPressedKeys) {
                // a newly selected button is pressed
                requestInterrupt(0x10);
            }
            // memory[0] only takes the written value when both select bits are 1; otherwise it
            // keeps the last readout, and onReadPort rebuilds it from latchedP1.
            if ((latchedP1 & 0x30) == 0x30) {
                memory[port] = latchedP1;
            }
            this.latchedP1 = latchedP1;
            // Timers catch up before the counter is latched, so latchedP1counter is the cycle of
            // this write.
            updateTimers(counterAdjustment);
            this.counterAdjustment = counterAdjustment;
            latchedP1counter = counter;
            break;
        case 0x01:
            updateTimers(counterAdjustment);
            // Writing SB during a transfer is reported as ERROR_SERIAL_TRANSFER but still takes
            // effect; SC below behaves the same.
            if (serialTransferStarted) {
                fireErrorOccurred(ERROR_SERIAL_TRANSFER, latchedP1);
            }
            memory[port] = latchedP1;
            this.counterAdjustment = counterAdjustment;
            break;
        case 0x02:
            updateTimers(counterAdjustment);
            if (serialTransferStarted) {
                fireErrorOccurred(ERROR_SERIAL_TRANSFER, latchedP1);
            }
            // SC keeps bits 1-6 set; a written bit 7 starts a transfer with the current SB and SC.
            memory[port] = 0x7E | latchedP1;
            if ((latchedP1 & 0x80) != 0) {
                network.startSerialTransfer(memory[0x01], memory[port]);
            }
            this.counterAdjustment = counterAdjustment;
            break;
        case 0x04:
            updateTimers(counterAdjustment);
            // Any DIV write resets the whole counter; clearCounter handles the bit edges this
            // causes.
            clearCounter();
            this.counterAdjustment = counterAdjustment;
            break;
        case 0x05:
            updateTimers(counterAdjustment);
            // A TIMA write in the cycle that reloaded from TMA is dropped, and any TIMA write
            // cancels a pending overflow because timaState returns to REGULAR.
            if (timaState != TIMAState.RELOADED) {
                memory[port] = latchedP1;
            }
            timaState = TIMAState.REGULAR;
            if ((memory[7] & 4) != 0) {
                cpu.sync();
            }
            this.counterAdjustment = counterAdjustment;
            break;
        case 0x06:
            updateTimers(counterAdjustment);
            memory[port] = latchedP1;
            // A TMA write in the reload cycle also lands in TIMA.
            if (timaState == TIMAState.RELOADED) {
                memory[5] = latchedP1;
                timaState = TIMAState.REGULAR;
            }
            this.counterAdjustment = counterAdjustment;
            break;
        case 0x07:
            updateTimers(counterAdjustment);
            // setTAC can increment TIMA when the selected input bit changes from high to low.
            setTAC(latchedP1);
            if ((memory[7] & 4) != 0) {
                cpu.sync();
            }
            this.counterAdjustment = counterAdjustment;
            break;
        case 0x0F:
            // IF goes to the LCD before the timers catch up, and reads back with bits 5-7 set.
            lcd.processInput(port, latchedP1, counterAdjustment);
            updateTimers(counterAdjustment);
            memory[port] = 0xE0 | latchedP1;
            this.counterAdjustment = counterAdjustment;
            break;
        case 0x10:
        case 0x11:
        case 0x12:
        case 0x13:
        case 0x14:
        case 0x16:
        case 0x17:
        case 0x18:
        case 0x19:
        case 0x1A:
        case 0x1B:
        case 0x1C:
        case 0x1D:
        case 0x1E:
        case 0x20:
        case 0x21:
        case 0x22:
        case 0x23:
        case 0x24:
        case 0x25:
        case 0x26:
        case 0x30:
        case 0x31:
        case 0x32:
        case 0x33:
        case 0x34:
        case 0x35:
        case 0x36:
        case 0x37:
        case 0x38:
        case 0x39:
        case 0x3A:
        case 0x3B:
        case 0x3C:
        case 0x3D:
        case 0x3E:
        case 0x3F:
            // first update counter with previous apu state
            updateTimers(counterAdjustment);
            // then update sound state
            this.counterAdjustment = counterAdjustment;
            // Timers catch up under the old sound state first; the sound controller then gets the
            // write along with the cycles to its next clock edge.
            sound.processInput(port, latchedP1, calcNextSoundClock());
            break;
        // In analoguePocket mode a write to 0x40 is dropped and 0x40 reads 0xFF, and 0x41 reaches
        // the LCD bit-reversed; without that mode 0x40 and 0x41 fall through to the plain
        // store-and-forward path.
        case 0x40:
            if (isAnaloguePocket()) {
                // Analogue Pocket ignores lcdc writes from wrong side
                memory[port] = 0xFF;
                break;
            }
            // intentional fall through
        case 0x41:
            if (isAnaloguePocket()) {
                memory[port] = latchedP1;
                // Analogue Pocket reverses the bits of this register
                lcd.processInput(port, reverseBits(latchedP1), counterAdjustment);
                break;
            }
        case 0x42:
        case 0x43:
        case 0x44:
        case 0x45:
        case 0x46:
        case 0x47:
        case 0x48:
        case 0x49:
        case 0x4A:
        case 0x4B:
            memory[port] = latchedP1;
            lcd.processInput(port, latchedP1, counterAdjustment);
            break;
        // Outside analoguePocket mode the write leaves memory unchanged, but the listeners below
        // still see it.
        case 0x4E:
            if (isAnaloguePocket()) {
                // Analogue Pocket takes lcdc writes at this port
                memory[port] = latchedP1;
                lcd.processInput(0x40, reverseBits(latchedP1), counterAdjustment);
            }
            break;
        case 0x50:
            // The boot ROM is switched off by the first write with bit 0 set while the stored
            // value has bit 0 clear; storing 0xFF afterwards makes later writes do nothing, and
            // reset leaves 0xFE here.
            if ((memory[port] & 1) == 0 && (latchedP1 & 1) != 0) {
                disableBootROM();
            }
            memory[port] = 0xFF;
            break;
        case 0xFF:
            memory[port] = latchedP1;
            break;
        // Ports 0x100 and up are CPU signals: breakpoint, debug message, halt state, STOP, illegal
        // opcode and halt bug; none of them touch memory or the listeners below.
        case 0x100:
            fireErrorOccurred(ERROR_BREAKPOINT, 0);
            break;
        case 0x152:
            handleMessage();
            break;
        case 0x176:
            // The HALT event logs the written value xor 1 as old data and the value itself as new
            // data.
            addEvent(GameBoyEventTypes.HALT, latchedP1 ^ 1, latchedP1, counterAdjustment);
            break;
        case 0x178:
            updateTimers(counterAdjustment);
            handleStop();
            // Lowering counterAdjustment by 4 makes the next timer update count 4 more cycles.
            this.counterAdjustment = counterAdjustment - 4;
            // isStopped also polls the joypad and can leave stop mode at once, in which case the
            // window is left alone.
            if (isStopped()) {
                window.avoidFrameSkip();
                if (this instanceof GameBoyColor && (lcd.getRegSTAT() & 3) == 3) {
                    // cgb keeps the current frame when stopping during pixel transfer
                    window.renderFrame();
                } else {
                    window.renderStopScreen();
                }
            }
            break;
        case 0x1DD:
            fireErrorOccurred(ERROR_ILLEGAL_INSTRUCTION, latchedP1);
            break;
        case 0x276:
            fireErrorOccurred(ERROR_HALT_BUG, latchedP1);
            break;
        default:
            // On a non-colour system, unhandled ports 0x4C-0x7F read back 0xFF.
            if (port > 0x4B && port < 0x80 && !(this instanceof GameBoyColor)) {
                memory[port] = 0xFF;
            }
            break;
        }
        // Listeners hear only real ports, with the old byte captured before the switch.
        if (port < memory.length) {
            firePortWritten(port, latchedP1, counterAdjustment);
            fireIOwrite(port, oldValue, latchedP1);
        }
    }

    /**
     * Brings memory[port] up to date before the CPU reads it, then logs and fires read events with
     * the refreshed value; newData -1 marks the logged event as a read.
     */
    protected void onReadPort(int port, int counterAdjustment) {
        switch (port) {
        case 0:
            updateTimers(counterAdjustment);
            this.counterAdjustment = counterAdjustment;
            // JOYP is rebuilt from the stored value, the last written selection and the cycles
            // since that write; masking with 0x3FFFF keeps the difference right across counter
            // wrap, e.g. latched at 0x3FFF0 and read at 0x10 gives 0x20.
            memory[port] = joypad.getKeyStates(memory[port], latchedP1, counter - latchedP1counter & 0x3FFFF);
            break;
        case 0x0F:
            // intentional fall through
        case 0x40:
            // intentional fall through
        case 0x41:
            // intentional fall through
        case 0x42:
            // intentional fall through
        case 0x43:
            // intentional fall through
        case 0x44:
            // intentional fall through
        case 0x45:
            // intentional fall through
        case 0x46:
            // intentional fall through
        case 0x47:
            // intentional fall through
        case 0x48:
            // intentional fall through
        case 0x49:
            // intentional fall through
        case 0x4A:
            // intentional fall through
        case 0x4B:
            // LCD registers and IF let the LCD controller catch up to this cycle; the returned
            // value is not used here.
            lcd.readPort(port, counterAdjustment);
            break;
        case 0x26:
            sound.readPort(port, calcNextSoundClock());
            break;
        case 0x30:
            // intentional fall through
        case 0x31:
            // intentional fall through
        case 0x32:
            // intentional fall through
        case 0x33:
            // intentional fall through
        case 0x34:
            // intentional fall through
        case 0x35:
            // intentional fall through
        case 0x36:
            // intentional fall through
        case 0x37:
            // intentional fall through
        case 0x38:
            // intentional fall through
        case 0x39:
            // intentional fall through
        case 0x3A:
            // intentional fall through
        case 0x3B:
            // intentional fall through
        case 0x3C:
            // intentional fall through
        case 0x3D:
            // intentional fall through
        case 0x3E:
            // intentional fall through
        case 0x3F:
            // Wave RAM reads store the value the sound controller returns; for NR52 above the
            // return value is not used.
            memory[port] = sound.readPort(port, calcNextSoundClock());
            break;
        default:
            break;
        }
        handlePortEvent(port, memory[port], -1, counterAdjustment);
        firePortRead(port, memory[port], counterAdjustment);
        fireIOread(port, memory[port]);
    }

    /**
     * Mirrors the low 8 bits, e.g. 0x91 (1001 0001) becomes 0x89 (1000 1001); bits above 7 are
     * dropped.
     */
    protected int reverseBits(int value) {
        int result = 0;
        for (int i = 0; i < 8; i++) {
          result = (result << 1) | (value & 1);
          value >>= 1;
        }
        return result;
    }

    /**
     * analoguePocket mode applies only once the boot ROM is off; during boot the normal register
     * layout is used.
     */
    public boolean isAnaloguePocket() {
        // Analogue Pocket register scrambling applies once the cartridge is enabled
        if (analoguePocket && isCartridgeEnabled()) {
            return true;
        }
        return false;
    }

    protected boolean isBootROMenabled() {
        return bootROMenabled;
    }

    /**
     * With the built-in boot ROM, NR52 bit 0 is set at handover. In analoguePocket mode the layout
     * switches here: LCDC moves to 0x4E bit-reversed, 0x40 reads 0xFF and STAT is reversed in
     * place.
     */
    protected void disableBootROM() {
        bootROMenabled = false;
        if (isEmuliciousBootROM()) {
            memory[0x26] |= 1;
        }
        if (isAnaloguePocket()) {
            // Analogue Pocket keeps lcdc at 0x4E and reverses the bits of lcdc and stat
            memory[0x4E] = reverseBits(memory[0x40]);
            memory[0x40] = 0xFF;
            memory[0x41] = reverseBits(memory[0x41]);
        }
    }

    public int getBGandWindowDataAddress() {
        return lcd.getBGandWindowDataAddress();
    }

    public int getBGTileMapDisplayAddress() {
        return lcd.getBGTileMapDisplayAddress();
    }

    public int getWindowTileMapDisplayAddress() {
        return lcd.getWindowTileMapDisplayAddress();
    }

    /**
     * Builds a debug message from the bytes at PC: pc+1 holds the length and pc+4..5 a
     * little-endian word that selects the form. Zero means inline text from pc+6 up to
     * pc+2+length, e.g. length 9 gives five characters; 0x100 or more selects a register (low 3
     * bits) holding a pointer to NUL-terminated text; anything else reads an address and a bank
     * word from pc+6..9. Text is capped at 0x1000 characters and every form ends with a newline.
     */
    private void handleMessage() {
        int pc = getPC();
        int msgLen = peekByte(pc + 1);
        int end = pc + 2 + msgLen;
        int addr1 = peekByte(pc + 5) << 8 | peekByte(pc + 4);
        int pos = pc + 6;
        String message;
        if (addr1 == 0) {
            char[] chars = new char[end - pos + 1];
            for (int i = 0; i < chars.length - 1; i++) {
                chars[i] = (char) peekByte(pos + i);
            }
            chars[chars.length - 1] = '\n';
            message = new String(chars);
        } else if (addr1 >= 0x100) {
            addr1 = getRegisterValue(addr1 & 7);
            StringBuilder messageBuilder = new StringBuilder();
            for (int j = 0; j < 0x1000; j++) {
                char c = (char) peekByte(addr1 + j);
                if (c == '\0') {
                    break;
                }
                messageBuilder.append(c);
            }
            messageBuilder.append('\n');
            message = messageBuilder.toString();
        } else {
            // The banked form reads through getByte, so the text can come from a bank that is not
            // currently mapped.
            int addr2 = peekByte(pos + 1) << 8 | peekByte(pos);
            int bank = peekByte(pos + 3) << 8 | peekByte(pos + 2);
            StringBuilder messageBuilder = new StringBuilder();
            for (int j = 0; j < 0x1000; j++) {
                char c = (char) getByte(addr2 + j, bank);
                if (c == '\0') {
                    break;
                }
                messageBuilder.append(c);
            }
            messageBuilder.append('\n');
            message = messageBuilder.toString();
        }
        fireMessageSent(message);
    }

    protected void handleStop() {
        enterStopMode();
    }

    protected void enterStopMode() {
        stopped = true;
        cpu.sync();
    }

    /**
     * Leaving stop takes back 4 CPU cycles, advances the LCD by 46092 and restarts the counter, so
     * DIV reads 0 afterwards.
     */
    protected void leaveStopMode() {
        cpu.reduceCycleCount(4);
        lcd.update(46092);
        counter = 0;
        stopped = false;
    }

    /**
     * While stopped, a numerically lower low key nibble under the stored JOYP selection ends stop
     * mode, e.g. 0xF to 0xE when a selected button goes down; memory[0] takes the new readout
     * either way.
     */
    protected boolean isStopped() {
        if (stopped) {
            int keyStates = joypad.getKeyStates(memory[0]);
            if ((keyStates & 0xF) < (memory[0] & 0xF)) {
                leaveStopMode();
            }
            memory[0] = keyStates;
        }
        return stopped;
    }

    @Override
    public int getMemoryLength() {
        return 0x10000;
    }

    /**
     * With accurate timing and a positive offset into the instruction, DMA and timers first
     * advance to the access; timerDMA gets those cycles added back so the whole-instruction
     * updateDMA in executeOnce does not subtract them twice.
     */
    @Override
    public int readByte(int address, int counterAdjustment) {
        if (counterAdjustment > 0) {
            if (cpu.isAccurateTiming()) {
                updateDMA(counterAdjustment);
                timerDMA += counterAdjustment;
                updateTimers(counterAdjustment);
                this.counterAdjustment = counterAdjustment;
                return doReadByte(address, counterAdjustment);
            }
        }
        return doReadByte(address, counterAdjustment);
    }

    protected int doReadByte(int address, int counterAdjustment) {
        return doReadByte(address, counterAdjustment, false);
    }

    /**
     * Shared reader for CPU and DMA accesses; dmaReading skips the bus-conflict checks so the DMA
     * itself can read its source. Regions by address >> 13: 0 boot ROM or ROM, 1-3 ROM, 4 VRAM, 5
     * SRAM, 6 WRAM, 7 echo, OAM and the unusable area, then I/O, HRAM and IE in default.
     */
    private int doReadByte(int address, int counterAdjustment, boolean dmaReading) {
        switch (address >> 13) {
        case 0:
            // 0x100-0x1FF always come from the cartridge even while the boot ROM is on; every
            // other case falls through to the cartridge read.
            if (bootROMenabled && (address < 0x100 || address >= 0x200)) {
                return memoryBusCartridge = bootROM.readByte(address, counterAdjustment);
            }
        case 1:
        case 2:
        case 3:
            // During OAM DMA the CPU shares the external bus: a source at 0xE000-0xFDFF or on the
            // cartridge side makes this read return the last bus value. On a colour system a
            // source at 0xC000 or above leaves ROM reads alone.
            if (!dmaReading && ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning)) {
                if (dmaSource >= 0xE000 && dmaSource < 0xFE00) {
                    // CPU reads the last bus value while OAM DMA uses the same bus
                    fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                    return memoryBusCartridge;
                }
                if (dmaSource < 0x8000 || (dmaSource >= 0xA000 && (!(this instanceof GameBoyColor) || dmaSource < 0xC000))) {
                    fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                    return memoryBusCartridge;
                }
            }
            // Every successful external-bus read latches its value for later conflicts.
            return memoryBusCartridge = cartridge.readByte(address, counterAdjustment);
        case 4:
            // VRAM has its own bus, so only a DMA from 0x8000-0x9FFF conflicts, returning the last
            // VRAM bus value.
            if (!dmaReading && dmaSource >= 0x8000 && dmaSource < 0xA000) {
                if ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning) {
                    fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                    return memoryBusVRAM;
                }
            }
            // Fetching an instruction from VRAM is reported, but the byte is still returned.
            if (address == cpu.getPC()) {
                fireErrorOccurred(ERROR_EXECUTE_VRAM, address);
            }
            return memoryBusVRAM = lcd.readByte(address, counterAdjustment);
        case 5:
            // SRAM conflicts with any DMA source outside 0x8000-0x9FFF.
            if (!dmaReading && ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning)) {
                if (dmaSource >= 0xE000 && dmaSource < 0xFE00) {
                    // CPU reads the last bus value while OAM DMA uses the same bus
                    fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                    return memoryBusCartridge;
                }
                if (dmaSource < 0x8000 || dmaSource >= 0xA000) {
                    fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                    return memoryBusCartridge;
                }
            }
            int sramValue = cartridge.readByte(address, counterAdjustment);
            // A negative value from the cartridge means SRAM cannot be read now; the CPU gets the
            // last bus value.
            if (sramValue < 0) {
                fireErrorOccurred(ERROR_INACCESSIBLE_SRAM, address);
                return memoryBusCartridge;
            }
            addEvent(GameBoyEventTypes.SRAM, sramValue, -1, counterAdjustment, address & 0x1FFF);
            return memoryBusCartridge = sramValue;
        case 6:
            if (!dmaReading && ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning)) {
                if (dmaSource >= 0xE000 && dmaSource < 0xFE00) {
                    // CPU reads the last bus value while OAM DMA uses the same bus
                    fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                    return memoryBusCartridge;
                }
                // On a colour system a ROM source does not block WRAM; on the others every source
                // outside VRAM does.
                if ((dmaSource < 0x8000 && !(this instanceof GameBoyColor)) || dmaSource >= 0xA000) {
                    fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                    return memoryBusCartridge;
                }
            }
            return memoryBusCartridge = readWRAM(address, counterAdjustment);
        case 7:
            // The echo area is reported as a mirror access, then served from WRAM like
            // 0xC000-0xDDFF; the DMA conflict applies here only on non-colour systems.
            if (address < 0xFE00) {
                fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
                if (!dmaReading && !(this instanceof GameBoyColor) && ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning)) {
                    if ( dmaSource >= 0xE000 && dmaSource < 0xFE00) {
                        // CPU reads the last bus value while OAM DMA uses the same bus
                        fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                        return memoryBusCartridge;
                    }
                    if (dmaSource < 0x8000 || dmaSource >= 0xA000) {
                        fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
                        return memoryBusCartridge;
                    }
                }
                return memoryBusCartridge = readWRAM(address, counterAdjustment);
            }
            // DMA sources at 0xFE00 and above read WRAM instead, e.g. 0xFE10 reads 0xDE10.
            if (dmaReading) {
                return doReadByte(0xC000 | address & 0x1FFF, 0, true);
            }
            if (address < 0xFEA0) {
                if (address == cpu.getPC()) {
                    fireErrorOccurred(ERROR_EXECUTE_OAM, address);
                }
                // OAM reads return 0xFF while DMA owns OAM.
                if ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning) {
                    return 0xFF;
                }
                return lcd.readByte(address, counterAdjustment);
            }
            // 0xFEA0-0xFEFF is reported as unusable but still passed to the LCD; from 0xFF00 the
            // case falls into default.
            if (address < 0xFF00) {
                fireErrorOccurred(ERROR_ACCESS_UNUSABLE, address);
                return lcd.readByte(address, counterAdjustment);
            }
            
        default:
            // I/O reads go through the CPU, and the result becomes the last external bus value.
            if (address < 0xFF80) {
                if (address == cpu.getPC()) {
                    fireErrorOccurred(ERROR_EXECUTE_PORT, address);
                }
                return memoryBusCartridge = cpu.readByte(address);
            }
            if (address < 0xFFFF) {
                // Unwritten HRAM raises error -1; after any HRAM read the external bus value
                // becomes 0xFF.
                if (!hramInitialized[address - 0xFF80]) {
                    fireErrorOccurred(-1, address);
                }
                int hramValue = cpu.readByte(address);
                fireHramRead(address - 0xFF80, hramValue);
                addEvent(GameBoyEventTypes.HRAM, hramValue, -1, counterAdjustment, address - 0xFF80);
                memoryBusCartridge = 0xFF;
                return hramValue;
            }
            return cpu.readByte(address);
        }
    }

    /**
     * Reports unwritten bytes and logs the read before fetching; doReadWRAM is the part without
     * side effects, which peekByte also uses.
     */
    protected int readWRAM(int address, int counterAdjustment) {
        if (!wramInitialized[address & 0x1FFF]) {
            fireErrorOccurred(-1, address);
        }
        addEvent(GameBoyEventTypes.WRAM, wram[address & 0x1FFF], -1, counterAdjustment, address & 0x1FFF);
        return doReadWRAM(address);
    }

    protected int doReadWRAM(int address) {
        return wram[address & 0x1FFF];
    }

    /**
     * Unlike readByte, timers and DMA catch up on every write while accurate timing is on, even
     * with counterAdjustment 0.
     */
    @Override
    public void writeByte(int address, int value, int counterAdjustment) {
        if (cpu.isAccurateTiming()) {
            updateDMA(counterAdjustment);
            timerDMA += counterAdjustment;
            updateTimers(counterAdjustment);
            this.counterAdjustment = counterAdjustment;
        }
        doWriteByte(address, value, counterAdjustment);
    }

    /**
     * Uses the same regions as doReadByte. ROM writes go to the cartridge; on non-colour systems
     * SRAM and WRAM writes are dropped while a DMA from outside VRAM holds the bus, and OAM writes
     * are dropped on every system while DMA runs.
     */
    protected void doWriteByte(int address, int value, int counterAdjustment) {
        switch (address >> 13) {
        case 0:
        case 1:
        case 2:
        case 3:
            cartridge.processWrite(address, value, counterAdjustment);
            break;
        case 4:
            lcd.processWrite(address, value, counterAdjustment, false);
            break;
        case 5:
            if (!(this instanceof GameBoyColor) && (dmaSource < 0x8000 || dmaSource >= 0xA000 && dmaSource < 0xE000)
                    && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning)) {
                break;
            }
            // The old SRAM byte is read with offset 0 only for the event log.
            addEvent(GameBoyEventTypes.SRAM, cartridge.readByte(address, 0), value, counterAdjustment, address & 0x1FFF);
            cartridge.processWrite(address, value, counterAdjustment);
            break;
        case 6:
            if (!(this instanceof GameBoyColor) && (dmaSource < 0x8000 || dmaSource >= 0xA000 && dmaSource < 0xE000)
                    && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning)) {
                break;
            }
            writeWRAM(address, value);
            break;
        case 7:
            if (address < 0xFE00) {
                fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
                if (!(this instanceof GameBoyColor) && (dmaSource < 0x8000 || dmaSource >= 0xA000 && dmaSource < 0xE000)
                        && (dmaCounter > 0 && timerDMA / 4 <= 160 || dmaStillRunning)) {
                    break;
                }
                writeWRAM(address, value);
                break;
            }
            if (address < 0xFEA0) {
                if (!dmaStillRunning && (dmaCounter <= 0 || timerDMA / 4 > 160)) {
                    lcd.processWrite(address, value, counterAdjustment, false);
                }
                break;
            }
            if (address < 0xFF00) {
                fireErrorOccurred(ERROR_ACCESS_UNUSABLE, address);
                lcd.processWrite(address, value, counterAdjustment, false);
                break;
            }
        default:
            // HRAM writes log the old byte from memory and update source tracking; the byte
            // itself, like every address in this range, is then written through cpu.writeByte.
            if (address >= 0xFF80 && address < 0xFFFF) {
                addEvent(GameBoyEventTypes.HRAM, memory[address - 0xFF00], value, counterAdjustment, address - 0xFF80);
                writeHRAM(address, value);
            }
            cpu.writeByte(address, value);
            break;
        }
    }

    /**
     * Records the ROM source of the value and marks the byte written only once the boot ROM is
     * off, so boot-time writes still count as uninitialized.
     */
    protected void writeWRAM(int address, int value) {
        int wramAddress = address & 0x1FFF;
        updateWRAMsource(wramAddress);
        if (!isBootROMenabled()) {
            wramInitialized[wramAddress] = true;
        }
        addEvent(GameBoyEventTypes.WRAM, wram[wramAddress], value, 0, wramAddress);
        wram[wramAddress] = value;
    }

    /**
     * Derives where a stored value came from by decoding the previous instructions: a store of A
     * through a register pair (opcode & 0xCF == 0x02), optionally preceded by INC of a pair (0x03
     * pattern), preceded by a load of A through a pair (0x0A pattern). Only a ROM source is kept
     * in ramSources; any other write removes the entry.
     */
    protected void updateWRAMsource(int wramAddress) {
        int prevOpcode = peekByte(cpu.getPrevPC());
        int addr = -1;
        if ((prevOpcode & 0xCF) == 0x02) {
            int prevPrevOpcode = peekByte(cpu.getPrevPC() - 1);
            int ssss = -1;
            // ssss records which pair the INC stepped so cases 0 and 1 can undo it; the load then
            // sits one byte further back.
            if ((prevPrevOpcode & 0xCF) == 0x03) {
                ssss = prevPrevOpcode >> 4;
                prevPrevOpcode = peekByte(cpu.getPrevPC() - 2);
            }
            if ((prevPrevOpcode & 0xCF) == 0x0A) {
                switch (prevPrevOpcode >> 4) {
                case 0:
                    // Cases 0 and 1 use the pair value as it stands unless the INC stepped that
                    // pair, e.g. 0x4001 after INC gives source 0x4000; case 2 is the
                    // post-increment load, so the source is one below, and case 3 the
                    // post-decrement load, one above.
                    addr = ssss == 0 ? (cpu.getRegisterValue(0) - 1) & 0xFFFF : cpu.getRegisterValue(0);
                    break;
                case 1:
                    addr = ssss == 1 ? (cpu.getRegisterValue(1) - 1) & 0xFFFF : cpu.getRegisterValue(1);
                    break;
                case 2:
                    addr = (cpu.getRegisterValue(2) - 1) & 0xFFFF;
                    break;
                default:
                    addr = (cpu.getRegisterValue(2) + 1) & 0xFFFF;
                    break;
                }
            }
        }
        // isROMaddress is false while the boot ROM is on, so nothing is tracked during boot.
        if (addr >= 0 && isROMaddress(addr)) {
            ramSources.put(wramAddress, mapAddress(addr));
        } else {
            ramSources.remove(wramAddress);
        }
    }

    /**
     * Same tracking as updateWRAMsource, also accepting opcode 0xE2 as the store, but keyed by the
     * full HRAM address rather than an offset.
     */
    private void writeHRAM(int address, int value) {
        fireHramWrite(address - 0xFF80, memory[address - 0xFF00], value);
        int prevOpcode = peekByte(cpu.getPrevPC());
        int addr = -1;
        if ((prevOpcode & 0xCF) == 0x02 || (prevOpcode == 0xE2)) {
            int prevPrevOpcode = peekByte(cpu.getPrevPC() - 1);
            int ssss = -1;
            if ((prevPrevOpcode & 0xCF) == 0x03) {
                ssss = prevPrevOpcode >> 4;
                prevPrevOpcode = peekByte(cpu.getPrevPC() - 2);
            }
            if ((prevPrevOpcode & 0xCF) == 0x0A) {
                switch (prevPrevOpcode >> 4) {
                case 0:
                    addr = ssss == 0 ? (cpu.getRegisterValue(0) - 1) & 0xFFFF : cpu.getRegisterValue(0);
                    break;
                case 1:
                    addr = ssss == 1 ? (cpu.getRegisterValue(1) - 1) & 0xFFFF : cpu.getRegisterValue(1);
                    break;
                case 2:
                    addr = (cpu.getRegisterValue(2) - 1) & 0xFFFF;
                    break;
                default:
                    addr = (cpu.getRegisterValue(2) + 1) & 0xFFFF;
                    break;
                }
            }
        }
        if (addr >= 0 && isROMaddress(addr)) {
            ramSources.put(address, mapAddress(addr));
        } else {
            ramSources.remove(address);
        }
        if (!isBootROMenabled()) {
            hramInitialized[address - 0xFF80] = true;
        }
    }

    /**
     * Rebuilding the joypad moves the button listener from the old provider to the new one, so
     * only the current provider raises joypad interrupts.
     */
    public void setInputProvider(ButtonInputProvider inputProvider) {
        if (joypad != null) {
            joypad.getInputProvider().removeButtonListener(buttonListener);
        }
        joypad = new GBJoypad(inputProvider, this instanceof GameBoyColor ? 0 : 0x10);
        joypad.getInputProvider().addButtonListener(buttonListener);
    }

    public void setLogSerialTransfer(boolean logSerialTransfer) {
        this.logSerialTransfer = logSerialTransfer;
    }

    /**
     * The added listener turns non-standard mapper writes into errors, a cartridge that also
     * provides Vin is connected to the sound controller, and reset then restarts the whole system.
     */
    @Override
    public void insertCartridge(Cartridge cartridge) {
        this.cartridge = (GBCartridge) cartridge;
        cartridge.addCartridgeEventListener(new CartridgeEventListener() {

            @Override
            public void nonStandardAddressWrite(int region) {
                fireErrorOccurred(ERROR_NON_STANDARD_MBC_ADDRESS_WRITE, region);
            }
        });
        if (cartridge instanceof GBSoundController.VinProvider) {
            sound.setVinProvider((GBSoundController.VinProvider) cartridge);
        }
        reset();
    }

    @Override
    public void ejectCartridge() {
        if (cartridge != null) {
            cartridge.eject();
        }
        cartridge = null;
    }

    @Override
    public void shutdown() {
        ejectCartridge();
        bootROM = null;
        joypad.getInputProvider().removeButtonListener(buttonListener);
    }

    /**
     * Reference comparison: a separate ROM with the same bytes does not count.
     */
    protected boolean isEmuliciousBootROM() {
        if (bootROM == emuliciousBootROM) {
            return true;
        }
        return false;
    }

    /**
     * In analoguePocket mode the first place where the four-byte pattern starts is overwritten
     * with the 48-entry patch; the search stops after one match and changes nothing when there is
     * none.
     */
    public void setBootROM(GBCartridge bootROM) {
        this.bootROM = bootROM;
        if (analoguePocket) {
            int[] romData = bootROM.getRom();
            final int[] ANALOGUE_POCKET_BOOTROM_PATCH = new int[] {
                0x01, 0x10, 0xCE, 0xEF, 0x00, 0x00, 0x44, 0xAA, 0x00, 0x74, 0x00, 0x18, 0x11, 0x95, 0x00, 0x34,
                0x00, 0x1A, 0x00, 0xD5, 0x00, 0x22, 0x00, 0x69, 0x6F, 0xF6, 0xF7, 0x73, 0x09, 0x90, 0xE1, 0x10,
                0x44, 0x40, 0x9A, 0x90, 0xD5, 0xD0, 0x44, 0x30, 0xA9, 0x21, 0x5D, 0x48, 0x22, 0xE0, 0xF8, 0x60
            };
            // replace the logo data expected by the boot ROM
            for (int i = 0; i + 3 < romData.length; i++) {
                if (romData[i] == 0xCE && romData[i + 1] == 0xED && romData[i + 2] == 0x66 && romData[i + 3] == 0x66) {
                    System.arraycopy(ANALOGUE_POCKET_BOOTROM_PATCH, 0, romData, i,
                            ANALOGUE_POCKET_BOOTROM_PATCH.length);
                    break;
                }
            }
        }
    }
    
    public void setButtonDownOverride(int key, boolean buttonDown) {
        joypad.setButtonDownOverride(key, buttonDown);
    }

    public boolean isButtonDown(int key) {
        return joypad.isButtonDown(key);
    }

    /**
     * bootROMenabled follows whether a boot ROM was set, so without one execution starts in the
     * cartridge. Register defaults are written after the controllers reset, and the counter starts
     * at 82 * 82 = 6724 with the built-in boot ROM or 8 otherwise.
     */
    @Override
    public void reset() {
        bootROMenabled = bootROM != null;
        cpu.reset();
        // Ports 0x4C-0x7E read 0xFF until written; BOOT starts at 0xFE so the first write with bit
        // 0 set hands over to the cartridge.
        Arrays.fill(memory, 0x4C, 0x7F, 0xFF);
        memory[0x50] = 0xFE;
        lcd.reset();
        sound.reset();
        cartridge.reset();
        memory[0x00] = 0xCF;
        memory[0x01] = 0;
        memory[0x02] = 0x7E;
        memory[0x05] = 0;
        memory[0x06] = 0;
        memory[0x07] = 0xF8;
        memory[0x0F] = 0xE1;
        memory[0x41] = 0x84;
        memory[0x46] = 0xFF;
        memory[0xFF] = 0;
        latchedP1 = memory[0x00];
        counter = isEmuliciousBootROM() ? 82 * 82 : 8;
        counterAdjustment = 0;
        stopped = false;
        dmaCounter = 0;
        ramSources.clear();
        Arrays.fill(wramInitialized, false);
        Arrays.fill(hramInitialized, false);
    }

    /**
     * Runs instructions until the tick budget is spent or the system stops; unless stopped, the
     * result is zero or negative, the overshoot the caller can carry into the next call.
     */
    @Override
    public int execute(int ticks) {
        do {
            ticks = executeOnce(ticks);
        } while (ticks > 0 && !isStopped());
        return ticks;
    }

    @Override
    public int executeOnce(int ticks) {
        // No CPU time passes while stopped and the result is capped at 0, e.g. 100 ticks give 0
        // and 2 give -2, so execute ends either way.
        if (isStopped()) {
            // consume one machine cycle while stopped
            return Math.min(0, ticks - 4);
        }
        // At least one machine cycle is requested, but no more than calcNextTimeout allows. The
        // executed count then drives timers, DMA, LCD and cartridge in that order, and
        // counterAdjustment from mid-instruction updates keeps the timers from counting twice.
        int executed = cpu.execute(Math.min(Math.max(4, ticks), calcNextTimeout(lcd.getTimer())));
        int remaining = ticks - executed;
        updateTimers(executed);
        updateDMA(executed);
        lcd.update(executed);
        cartridge.update(executed);
        return remaining;
    }

    /**
     * Without a serial transfer or DMA the limit is the LCD timer, lowered to the next TIMA
     * overflow when TAC enables the timer; during either of those the CPU runs one machine cycle
     * at a time.
     */
    protected int calcNextTimeout(int nextLCDemulation) {
        if (!serialTransferStarted && dmaCounter <= 0) {
            int nextTimeout = nextLCDemulation;
            if ((memory[7] & 4) != 0) {
                int nextTIMAinterrupt = calcNextTIMAinterrupt();
                if (nextTIMAinterrupt < nextTimeout) {
                    nextTimeout = nextTIMAinterrupt;
                }
            }
            return nextTimeout;
        }
        return 4; // 1 cpu cycle
    }

    /**
     * The first call after a DMA start does nothing. Afterwards timerDMA loses the elapsed cycles
     * and timerDMA / 4 (at least 0) is how many bytes may still be pending; the excess is copied
     * now, each at its own cycle offset. Example: 644 minus 8 cycles is 636, 636 / 4 = 159, so one
     * byte goes to 0xFE00 at offset 8 - 1 * 4 = 4. Nothing moves while the CPU is halted.
     */
    protected void updateDMA(int cycles) {
        if (dmaJustStarted) {
            dmaJustStarted = false;
        } else if (dmaCounter > 0 && !cpu.isHalted()) {
            dmaStillRunning = false;
            timerDMA -= cycles;
            int dmaSlots = Math.max(0, timerDMA / 4);
            int dmaPending = dmaCounter;
            int dmaCycle = cycles - (dmaPending - dmaSlots) * 4;
            while (dmaPending > dmaSlots) {
                doDmaWrite(0xFEA0 - dmaPending--, dmaCycle);
                dmaCycle += 4;
            }
            // If bytes remain, the next source byte is read through the DMA path, which also
            // updates the latched bus value.
            if (dmaPending > 0) {
                doReadByte(dmaSource, dmaCycle, true);
            }
            dmaCounter = dmaPending;
        }
    }

    /**
     * Reads one source byte without conflict checks and writes it to OAM with the DMA flag set;
     * dmaSource advances by one per byte.
     */
    protected void doDmaWrite(int oamAddress, int counterAdjustment) {
        int dmaValue = doReadByte(dmaSource++, counterAdjustment, true);
        lcd.processWrite(oamAddress, dmaValue, counterAdjustment, true);
    }

    /**
     * Counts down the serial bits and completes the transfer once all bits are sent.
     */
    private void serialTransferBit() {
        // Once the countdown reaches 0 it waits, yielding, until transferFinished has delivered
        // the received byte, then copies it into SB, clears SC bit 7 and requests the serial
        // interrupt.
        if (serialCounter <= 0) {
            while (!serialTransferFinished) {
                Thread.yield();
            }
            memory[0x01] = serialData;
            memory[0x02] &= 0x7F;
            requestInterrupt(0x08);
            serialTransferStarted = false;
        } else {
            serialCounter--;
        }
    }

    protected void updateTimers(int clocks) {
        addToCounter(clocks);
    }

    /**
     * Steps through the span in 4-cycle machine cycles from the old counter; each step first
     * resolves a pending overflow (reload from TMA, timer interrupt) and then checks the TIMA bit
     * for a falling edge. Serial and sound edges are tested once against the whole span;
     * calcNextTimeout keeps spans to 4 cycles during a serial transfer.
     */
    private void addToCounter(final int clocks) {
        // Example: clocks 12 with counterAdjustment 4 advances the counter by 8 only.
        int clocksLeft = clocks - counterAdjustment;
        counterAdjustment = 0;
        if (clocksLeft <= 0) {
            return;
        }
        int newCounter = counter + clocksLeft;
        int tima = getTIMAbit();
        int soundCounter = getSoundBit();
        int i = counter;
        while (newCounter - i >= 4) {
            int prevI = i;
            i += 4;
            // The reload cycle stays RELOADED only when it is the last step of this span, so a
            // TIMA or TMA write in that cycle sees it; otherwise it turns REGULAR at once.
            if (timaState == TIMAState.OVERFLOWED) {
                memory[0x05] = memory[0x06];
                requestInterrupt(0x04, newCounter - counter);
                timaState = newCounter - i < 4 ? TIMAState.RELOADED : TIMAState.REGULAR;
            } else {
                timaState = TIMAState.REGULAR;
            }
            // With the timer disabled the loop still runs once so a pending overflow is resolved,
            // then stops.
            if (tima == 0) {
                break;
            }
            // detect change from high to low timer counter bit
            if ((i & tima) < (prevI & tima)) {
                // Example with bit 0x008: from 0x0C to 0x10 the bit goes from 1 to 0, so TIMA
                // increments.
                incTIMA();
            }
        }
        // detect change from high to low serial clock
        if (serialTransferStarted && (newCounter & SERIAL_BIT) < (counter & SERIAL_BIT)) {
            serialTransferBit();
        }
        // detect change from high to low sound counter clock
        if ((newCounter & soundCounter) < (counter & soundCounter)) {
            sound.clock(false);
        }
        // DIV example: counter 0x1ABC reads 0x1A. The edge tests above use the unmasked sum, so a
        // wrap from 0x3FFFC to 0x40000 still shows falling bits.
        memory[0x04] = (newCounter >> 8) & 0xFF;
        counter = newCounter & 0x3FFFF;
    }

    protected void requestInterrupt(int mask) {
        requestInterrupt(mask, 0);
    }
    
    /**
     * Raises the CPU interrupt line for mask and logs the matching IRQ event; masks other than the
     * five single bits are raised but not logged, and cyclesLeft shifts the logged dot.
     */
    protected void requestInterrupt(int mask, int cyclesLeft) {
        cpu.setInterruptLine(mask, true);
        GameBoyEventTypes type;
        switch (mask) {
        case 0x1:
            type = GameBoyEventTypes.VBLANK_IRQ;
            break;
        case 0x2:
            type = GameBoyEventTypes.STAT_IRQ;
            break;
        case 0x4:
            type = GameBoyEventTypes.TIMER_IRQ;
            break;
        case 0x8:
            type = GameBoyEventTypes.SERIAL_IRQ;
            break;
        case 0x10:
            type = GameBoyEventTypes.JOYPAD_IRQ;
            break;
        default:
            type = null;
            break;
        }
        if (type != null) {
            addEvent(type, -1, -1, cyclesLeft);
        }
    }

    /**
     * A DIV write zeroes the counter at once, so every bit that was 1 falls: TIMA increments if
     * the selected bit was high, a serial step happens if SERIAL_BIT was high, and the sound
     * controller gets an extra clock flagged true. The resync uses the distance to the next sound
     * edge taken before the reset.
     */
    private void clearCounter() {
        int tima = getTIMAbit();
        int soundCounter = getSoundBit();
        int prevCounter = counter;
        sound.resync(calcNextSoundClock());
        counter = 0;
        // detect change from high to low timer counter bit
        if ((counter & tima) < (prevCounter & tima)) {
            incTIMA();
        }
        // detect change from high to low serial clock
        if (serialTransferStarted && (counter & SERIAL_BIT) < (prevCounter & SERIAL_BIT)) {
            serialTransferBit();
        }
        // detect change from high to low sound counter clock
        if ((counter & soundCounter) < (prevCounter & soundCounter)) {
            sound.clock(true);
        }
        memory[0x04] = (counter >> 8) & 0xFF;
    }

    protected int getSoundBit() {
        return SOUND_BIT;
    }

    /**
     * Cycles until the sound bit next falls: with bit 0x1000 the period is 0x2000, so counter
     * 0x1800 gives 0x2000 - 0x1800 = 0x800.
     */
    protected int calcNextSoundClock() {
        int nextClockBit = getSoundBit() << 1;
        return nextClockBit - (counter & (nextClockBit - 1));
    }

    /**
     * The timer input is the selected counter bit gated by enable; if the write changes it from 1
     * to 0, TIMA counts once. Example: counter 0x0200 and TAC 0x04 to 0x05 switches from bit 0x200
     * (high) to bit 0x008 (low), so TIMA increments.
     */
    protected void setTAC(int value) {
        int tima = getTIMAbit();
        memory[0x07] = 0xF8 | value & 7;
        int timaStop = getTIMAbit();
        boolean timaFallingEdge = (counter & tima) != 0 && (counter & timaStop) == 0;
        // detect timing hazard
        if (timaFallingEdge) {
            incTIMA();
        }
    }

    /**
     * Wraps past 0xFF to 0 and marks the overflow; the reload from TMA and the interrupt follow
     * one machine cycle later in addToCounter.
     */
    private void incTIMA() {
        if (++memory[0x05] >= 0x100) {
            memory[0x05] = 0;
            timaState = TIMAState.OVERFLOWED;
            cpu.sync();
        }
    }

    /**
     * Cycles until TIMA wraps: the selected bit falls every 2 * bit cycles, so with bit 0x008,
     * TIMA 0xFE and counter 5 it is 16 * 2 - 5 % 16 = 27. A pending overflow answers 4 so the
     * reload is reached in the next machine cycle.
     */
    private int calcNextTIMAinterrupt() {
        if (timaState == TIMAState.OVERFLOWED) {
            return 4;
        }
        int tima = getTIMAbit();
        // cycles until TIMA overflows
        int timaScaleFactor = tima << 1;
        int ticks = timaScaleFactor * (0x100 - memory[0x05]);
        return ticks - counter % timaScaleFactor;
    }

    private int getTIMAbit() {
        int timaControl = memory[0x07];
        // The negated enable bit is 0 or all ones, so the result is the table bit when TAC bit 2
        // is set and 0 otherwise; e.g. TAC 0xFD gives 0x008 and 0xF9 gives 0.
        return -((timaControl & 4) >> 2) & TIMA_BITS[timaControl & 3];
    }

    public int calcDotsUntilVBlank() {
        return lcd.calcDotsUntilVBlank();
    }

    @Override
    public void plugInInputDevice(int port, InputDevice device) {
        // Only GBJoypad devices are accepted; unlike setInputProvider this does not move the
        // button listener.
        if (device instanceof GBJoypad) {
            this.joypad = (GBJoypad) device;
        } else {
            throw new IllegalArgumentException(device + " is not compatible with " + getClass().getSimpleName());
        }
    }

    @Override
    public void uninitializeMemory(int data) {
        int[] vram = lcd.getVRAM();
        int[] oam = lcd.getOAM();
        // Values outside 0-255 fill the I/O page (HRAM included), WRAM, VRAM and OAM with random
        // bytes; otherwise each is filled with data.
        if (data < 0 || data >= 0x100) {
            Random random = new Random();
            for (int i = 0; i < memory.length; i++) {
                this.memory[i] = random.nextInt(0x100);
            }
            for (int i = 0; i < wram.length; i++) {
                this.wram[i] = random.nextInt(0x100);
            }
            for (int i = 0; i < vram.length; i++) {
                vram[i] = random.nextInt(0x100);
            }
            for (int i = 0; i < oam.length; i++) {
                oam[i] = random.nextInt(0x100);
            }
        } else {
            Arrays.fill(memory, data);
            Arrays.fill(wram, data);
            Arrays.fill(vram, data);
            Arrays.fill(oam, data);
        }
    }

    @Override
    public int[] getRAM() {
        return wram;
    }

    @Override
    public int[] getSRAM() {
        return cartridge != null ? cartridge.getSRAM() : new int[0];
    }

    @Override
    public int getCyclesPerSecond() {
        return CYCLES_PER_SECOND;
    }

    @Override
    public int getCyclesPerFrame() {
        return CYCLES_PER_FRAME;
    }

    @Override
    public int[] getVRAM() {
        return lcd.getVRAM();
    }
    
    public int[] getOAM() {
        return lcd.getOAM();
    }
    
    public int[] getMemory() {
        return memory;
    }

    @Override
    public int getNumberOfPaletteBytes() {
        return 3;
    }

    @Override
    public int getNumberOfPaletteEntries() {
        return 12;
    }

    @Override
    public int getPaletteByte(int index) {
        // Index 0 is BGP; 1 and 2 are OBP0 and OBP1.
        return (int) (index > 0 ? lcd.getOBP(index - 1) : lcd.getRegBGP());
    }

    @Override
    public void setPaletteByte(int index, int data) {
        if (index > 0) {
            lcd.setOBP(index - 1, data);
        } else {
            lcd.setBGP(0, data);
        }
    }

    @Override
    public String getPaletteName(int index) {
        return index > 0 ? "OBP" + (index - 1) : "BGP";
    }

    @Override
    public String[] getFlagNames() {
        return cpu.getFlagNames();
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
    public int getRegisterValue(int reg) {
        return cpu.getRegisterValue(reg);
    }

    @Override
    public int getVRAMaddress() {
        return -1;
    }

    @Override
    public boolean isAdditionalRegister(int index) {
        return cpu.isAdditionalRegister(index);
    }

    /**
     * Additional registers form one index range: 0-11 PPU ports 0x40-0x4B, 12 RDiM, 13-23 system
     * variables, 24-46 APU ports 0x10-0x26, 47-49 cartridge values; anything past that returns
     * null.
     */
    @Override
    public String getAdditionalRegisterName(int index) {
        if (index < PPU_REGISTER_NAMES.length) {
            return PPU_REGISTER_NAMES[index] != null ? PPU_REGISTER_NAMES[index] : "";
        }
        index -= PPU_REGISTER_NAMES.length;
        // The post-decrement tests the RDiM slot and shifts the remaining indexes down by one in
        // the same step.
        if (index-- == 0) {
            return "RDiM";
        }
        if (index < SYSTEM_VARIABLE_NAMES.length) {
            return SYSTEM_VARIABLE_NAMES[index];
        }
        index -= SYSTEM_VARIABLE_NAMES.length;
        if (index < APU_REGISTER_NAMES.length) {
            return APU_REGISTER_NAMES[index] != null ? APU_REGISTER_NAMES[index] : "";
        }
        index -= APU_REGISTER_NAMES.length;
        if (index < ADDITIONAL_VARIABLE_NAMES.length) {
            return ADDITIONAL_VARIABLE_NAMES[index];
        }
        return null;
    }

    /**
     * Follows the same index layout: RDiM is the LCD's dots left in the current mode, null slots
     * give -1, and the cartridge values give -1 without a cartridge.
     */
    @Override
    public int getAdditionalRegisterValue(int index) {
        if (index < PPU_REGISTER_NAMES.length) {
            return PPU_REGISTER_NAMES[index] != null ? memory[0x40 + index] : -1;
        }
        index -= PPU_REGISTER_NAMES.length;
        if (index-- == 0) {
            return lcd.calcDotsInModeLeft();
        }
        if (index < SYSTEM_VARIABLE_NAMES.length) {
            final int[] VARIABLE_PORTS = new int[] { 0xFF, 0x0F, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02,
                    0x4F };
            return index < VARIABLE_PORTS.length ? memory[VARIABLE_PORTS[index]] : -1;
        }
        index -= SYSTEM_VARIABLE_NAMES.length;
        if (index < APU_REGISTER_NAMES.length) {
            return APU_REGISTER_NAMES[index] != null ? memory[0x10 + index] : -1;
        }
        index -= APU_REGISTER_NAMES.length;
        if (cartridge != null && index < ADDITIONAL_VARIABLE_NAMES.length) {
            switch (index) {
            case 0:
                return cartridge.getBank0();
            case 1:
                return cartridge.getBank1();
            case 2:
                return cartridge.getSRAMbank();
            }
        }
        return -1;
    }

    /**
     * RDiM reports size 0, named registers 1 byte, and unnamed or out-of-range slots -1.
     */
    @Override
    public int getAdditionalRegisterSize(int index) {
        if (index == PPU_REGISTER_NAMES.length) {
            // RDiM has size 0
            return 0;
        }
        String name = getAdditionalRegisterName(index);
        return name != null && !name.isEmpty() ? 1 : -1;
    }

    @Override
    public boolean hasSRAM() {
        if (cartridge != null && cartridge.hasSRAM()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isROMaddress(int address) {
        return isROMaddress(address, false);
    }

    @Override
    public boolean isROMaddress(int address, boolean force) {
        // ROM addresses are those below 0x8000, and they count only once the boot ROM is off
        // unless force is set.
        if (((isCartridgeEnabled() || force) && address < 0x8000)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRAMaddress(int address) {
        if (isWRAMaddress(address) || isHRAMaddress(address)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRAMaddress(int address, boolean force) {
        return isRAMaddress(address);
    }

    public boolean isWRAMaddress(int address) {
        // Includes the echo area 0xE000-0xFDFF.
        if (address >= 0xC000 && address < 0xFE00) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSRAMaddress(int address) {
        return cartridge.isSRAMaddress(address);
    }

    @Override
    public boolean isVRAMaddress(int address) {
        if (address >= 0x8000 && address < 0xA000) {
            return true;
        }
        return false;
    }

    public static boolean isOAMaddress(int address) {
        if (address >= 0xFE00 && address < 0xFEA0) {
            return true;
        }
        return false;
    }

    public static boolean isHRAMaddress(int address) {
        if (address >= 0xFF80 && address < 0xFFFF) {
            return true;
        }
        return false;
    }

    public static boolean isIOaddress(int address) {
        if (address == 0xFFFF || (address >= 0xFF00 && address < 0xFF80)) {
            return true;
        }
        return false;
    }

    /**
     * CPU access based
     */
    @Override
    public int mapAddress(int address) {
        // Converts a CPU address into an index in its backing array: HRAM 0xFF85 gives 5, WRAM and
        // echo fold to 0x1FFF so 0xE123 gives 0x0123, OAM and I/O use the low byte, and ROM or
        // SRAM are resolved by the cartridge with its current banks. The VRAM mask relies on a
        // power-of-two VRAM length.
        if (isHRAMaddress(address)) {
            return address & 0x7F;
        }
        if (isWRAMaddress(address)) {
            return address & 0x1FFF;
        }
        if (isVRAMaddress(address)) {
            return address & (getVRAM().length - 1);
        }
        if (isOAMaddress(address)) {
            return address & 0xFF;
        }
        if (isIOaddress(address)) {
            return address & 0xFF;
        }
        return cartridge != null ? cartridge.mapAddress(address) : address;
    }

    /**
     * Same as mapAddress with an explicit bank; without a cartridge the result is bank * 0x4000
     * plus the low 14 bits, e.g. bank 3 and 0x4010 give 0xC010.
     */
    @Override
    public int mapAddress(int address, int bank) {
        if (isHRAMaddress(address)) {
            return address & 0x7F;
        }
        if (isWRAMaddress(address)) {
            return address & 0x1FFF;
        }
        if (isVRAMaddress(address)) {
            return address & (getVRAM().length - 1);
        }
        if (isOAMaddress(address)) {
            return address & 0xFF;
        }
        if (isIOaddress(address)) {
            return address & 0xFF;
        }
        return cartridge != null ? cartridge.mapAddress(address, bank) : bank * 0x4000 | address & 0x3FFF;
    }

    @Override
    public int mapAddress(int address, int bank, boolean force) {
        return mapAddress(address, bank);
    }

    /**
     * Each fire method loops over the current listener snapshot array.
     */
    protected void fireMessageSent(String message) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.messageSent(message);
        }
    }

    protected void fireErrorOccurred(int errorId, int param) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.errorOccurred(errorId, param);
        }
    }

    protected void fireVRAMread(int address, int value) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.vramRead(address, value);
        }
    }

    protected void fireVRAMwrite(int address, int value, int bank) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.vramWrite(address, value, bank);
        }
    }

    protected void fireOamRead(int address, int value) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.memoryLocationRead("oam", address, value);
        }
    }

    protected void fireOamWrite(int address, int value, int bank) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.memoryLocationWrite("oam", address, value, bank);
        }
    }

    protected void fireHramRead(int address, int value) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.memoryLocationRead("hram", address, value);
        }
    }

    protected void fireHramWrite(int address, int value, int bank) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.memoryLocationWrite("hram", address, value, bank);
        }
    }

    protected void fireIOread(int address, int value) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.memoryLocationRead("i/o", address, value);
        }
    }

    protected void fireIOwrite(int address, int value, int bank) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.memoryLocationWrite("i/o", address, value, bank);
        }
    }

    protected void firePalettesWrite(int address, int value, int bank) {
        for (SystemEventListener listener : systemEventListeners) {
            listener.memoryLocationWrite("palettes", address, value, bank);
        }
    }

    @Override
    public void addSystemEventListener(SystemEventListener listener) {
        // Duplicates are ignored.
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

    @Override
    public void setAddress(int address, int region) {
        // Region 1 switches bank 1 to address / 0x4000 and sets CPU register 7 into the 0x4000
        // window, e.g. 0x14123 selects bank 5 and 0x4123; other regions set register 7 to the
        // address as given.
        if (region == 1) {
            cartridge.setBank1(address / 0x4000);
            setRegValue(7, 0x4000 | address & 0x3FFF);
        } else {
            setRegValue(7, address);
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

    /**
     * Scans up to 16 stack bytes for a word pointing just past a CALL or RST in ROM. The word is
     * read from wram at the WRAM offset of SP, so the search is bounded by wram.length and the SP
     * offset. Returns -1 when none is found.
     */
    @Override
    public int getReturnAddress() {
        // Scans at most 16 byte offsets upward from SP and stops at the end of WRAM; a stack
        // outside WRAM sets sp to wram.length, so the loop does not run.
        final int LOG_STACK_DEPTH = 4;
        final int STACK_CALL_RECORDS = 1 << LOG_STACK_DEPTH;
        int sp = isWRAMaddress(getSP()) ? getSP() & 0x1FFF : wram.length;
        for (int i = sp; i + 1 < wram.length && ((i & 0x1FFF)
                >= sp) && i - sp < STACK_CALL_RECORDS; i++) {
            int addr = wram[i + 1] << 8 | wram[i];
            // Only words below 0xC000 are tested; both tests read the preceding bytes through the
            // cartridge with offset 0.
            if (addr < 0xC000) {
                int romAddr = cartridge.mapAddress(addr);
                // RST test: the byte before the return address matches opcode & 0xC7 == 0xC7 and
                // is not 0xFF.
                if (romAddr >= 1 && romAddr < cartridge.getRom().length
                        // previous RST instruction
                        && (cartridge.readByte(addr - 1, 0) & 0xC7) == 0xC7
                        && cartridge.readByte(addr - 1, 0) != 0xFF) {
                    return romAddr;
                }
                // CALL test: three bytes back is 0xCD or matches opcode & 0xC7 == 0xC4, and the
                // byte two back lies in 0xC0-0xDF.
                if (romAddr >= 3 && romAddr < cartridge.getRom().length
                        // previous CALL instruction
                        && (cartridge.readByte(addr - 2, 0) >= 0xC0 && cartridge.readByte(addr - 2, 0) < 0xE0) && (
                                cartridge.readByte(addr - 3, 0) == 0xCD
                                || (cartridge.readByte(addr - 3, 0) & 0xC7) == 0xC4)) {
                    return romAddr;
                }
            }
        }
        return -1;
    }

    @Override
    public int getVirtualAddress() {
        return toVirtualAddress(getPC());
    }

    /**
     * Tags ROM addresses with their current bank in bits 16 and up, e.g. 0x4123 in bank 5 becomes
     * 0x54123; other addresses stay as they are.
     */
    protected int toVirtualAddress(int addr) {
        switch (addr >> 14) {
        case 0:
            return getBank0() << 16 | addr;
        case 1:
            return getBank1() << 16 | addr;
        default:
            return addr;
        }
    }

    @Override
    public int getROMsize() {
        return cartridge.getRom().length;
    }

    /**
     * Reads the byte behind address in the given bank straight from the backing arrays, without
     * side effects; force makes ROM count even while the boot ROM is on. Addresses matching no
     * area, such as I/O ports, read 255.
     */
    @Override
    public int getByte(int address, int region) {
        if (isROMaddress(address, true)) {
            return cartridge.getRom()[mapAddress(address, region)];
        }
        if (isHRAMaddress(address)) {
            return memory[address - 0xFF00];
        }
        if (isWRAMaddress(address)) {
            return wram[mapAddress(address, region)];
        }
        if (isVRAMaddress(address)) {
            return lcd.getVRAM()[mapAddress(address, region)];
        }
        if (isOAMaddress(address)) {
            return lcd.getOAM()[mapAddress(address, region)];
        }
        if (isSRAMaddress(address)) {
            return cartridge.getSRAM()[mapAddress(address, region)];
        }
        if (cartridge.isTimerAddress(address)) {
            return cartridge.getTimerByte(address, region);
        }
        return 255;
    }

    @Override
    public int peekByte(int address) {
        // Side-effect-free counterpart of doReadByte for the debugger: same regions and DMA
        // conflict results, but no errors, events or bus latch updates. JOYP reads the live key
        // state, and other I/O and HRAM come straight from memory.
        switch (address >> 13) {
        case 0:
            if (bootROMenabled && (address < 0x100 || address >= 0x200)) {
                return bootROM.readByte(address, 0);
            }
        case 1:
        case 2:
        case 3:
            if ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning) {
                if (dmaSource >= 0xE000 && dmaSource < 0xFE00) {
                    // CPU reads the last bus value while OAM DMA uses the same bus
                    return memoryBusCartridge;
                }
                if (dmaSource < 0x8000 || (dmaSource >= 0xA000 && (!(this instanceof GameBoyColor) || dmaSource < 0xC000))) {
                    return memoryBusCartridge;
                }
            }
            return cartridge.readByte(address, 0);
        case 4:
            if (dmaSource >= 0x8000 && dmaSource < 0xA000) {
                if ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning) {
                    return memoryBusVRAM;
                }
            }
            return lcd.peekByte(address);
        case 5:
            if ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning) {
                if (dmaSource >= 0xE000 && dmaSource < 0xFE00) {
                    // CPU reads the last bus value while OAM DMA uses the same bus
                    return memoryBusCartridge;
                }
                if (dmaSource < 0x8000 || dmaSource >= 0xA000) {
                    return memoryBusCartridge;
                }
            }
            int sramValue = cartridge.readByte(address, 0);
            if (sramValue < 0) {
                return memoryBusCartridge;
            }
            return sramValue;
        case 6:
            if ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning) {
                if (dmaSource >= 0xE000 && dmaSource < 0xFE00) {
                    // CPU reads the last bus value while OAM DMA uses the same bus
                    return memoryBusCartridge;
                }
                if ((dmaSource < 0x8000 && !(this instanceof GameBoyColor)) || dmaSource >= 0xA000) {
                    return memoryBusCartridge;
                }
            }
            return doReadWRAM(address);
        case 7:
            if (address < 0xFE00) {
                if (!(this instanceof GameBoyColor) && ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning)) {
                    if ( dmaSource >= 0xE000 && dmaSource < 0xFE00) {
                        // CPU reads the last bus value while OAM DMA uses the same bus
                        return memoryBusCartridge;
                    }
                    if (dmaSource < 0x8000 || dmaSource >= 0xA000) {
                        return memoryBusCartridge;
                    }
                }
                return doReadWRAM(address);
            }
            if (address < 0xFEA0) {
                if ((dmaCounter > 0 && timerDMA / 4 <= 160) || dmaStillRunning) {
                    return 0xFF;
                }
                return lcd.peekByte(address);
            }
            if (address < 0xFF00) {
                return lcd.peekByte(address);
            }
        default:
            if (address == 0xFF00) {
                return joypad.getKeyStates(memory[0]);
            }
            return memory[address & 0xFF];
        }
    }

    @Override
    public void pokeByte(int address, int value) {
        // Debugger write: ROM, SRAM and timer addresses go to the cartridge at offset 0, RAM areas
        // are stored directly, VRAM and OAM through the LCD, and 0xFEA0-0xFEFF is ignored.
        if (isROMaddress(address) || isSRAMaddress(address) || cartridge.isTimerAddress(address)) {
            cartridge.processWrite(address, value, 0 /* now */);
        } else if (isHRAMaddress(address)) {
            memory[address - 0xFF00] = value;
        } else if (isWRAMaddress(address)) {
            wram[mapAddress(address)] = value;
        } else if (isVRAMaddress(address) || isOAMaddress(address)) {
            lcd.pokeByte(address, value);
        } else {
            if (address < 0xFF00) {
                return;
            }
            address &= 0xFF;
            // LCD ports store the raw value first; in analoguePocket mode 0x40 is not forwarded,
            // 0x41 and 0x4E are bit-reversed and 0x4E is forwarded as LCDC.
            if (address >= 0x40 && address <= 0x4F) {
                // store and pass lcd register
                memory[address] = value;
                if (isAnaloguePocket()) {
                    if (address == 0x40) {
                        // Analogue Pocket ignores lcdc writes from wrong side
                        return;
                    }
                    if (address == 0x41 || address == 0x4E) {
                        // Analogue Pocket reverses the bits of these registers
                        value = reverseBits(value);
                    }
                    if (address == 0x4E) {
                        // Analogue Pocket takes lcdc writes at this port
                        address = 0x40;
                    }
                }
                lcd.processInput(address, value, 0);
            } else if (address >= 0x10 && address <= 0x26) {
                // Sound ports 0x10-0x26 reach the sound controller; wave RAM 0x30-0x3F is written
                // into both the controller's state and memory.
                sound.processInput(address, value, calcNextSoundClock());
            } else if (address >= 0x30 && address < 0x40) {
                sound.getState().getWavePatternRAM()[address & 0xF] = value;
                memory[address] = value;
            } else {
                memory[address] = value;
            }
        }
    }

    @Override
    public void setByte(int address, int region, int value) {
        // Raw write counterpart of getByte; ROM bytes change in the cartridge's array, unmatched
        // addresses at 0xFF00 and above fall back to pokeByte, and lower ones are ignored.
        if (isROMaddress(address, true)) {
            cartridge.getRom()[mapAddress(address, region)] = value;
        } else if (isHRAMaddress(address)) {
            memory[address - 0xFF00] = value;
        } else if (isWRAMaddress(address)) {
            wram[mapAddress(address, region)] = value;
        } else if (isVRAMaddress(address)) {
            lcd.getVRAM()[mapAddress(address, region)] = value;
        } else if (isOAMaddress(address)) {
            lcd.getOAM()[mapAddress(address, region)] = value;
        } else if (isSRAMaddress(address)) {
            cartridge.getSRAM()[mapAddress(address, region)] = value;
        } else if (cartridge.isTimerAddress(address)) {
            cartridge.setTimerByte(address, region, value);
        } else if (address >= 0xFF00) {
            pokeByte(address, value);
        }
    }

    @Override
    public String getMemoryName(int address) {
        // Label for the debugger: named I/O registers get their name, with a per-bit breakdown for
        // IE, IF, LCDC and STAT; other addresses get a region name only at 16-byte boundaries and
        // null otherwise.
        String name;
        if (address == 0xFFFF) {
            name = SYSTEM_VARIABLE_NAMES[0] + interruptBitsToString(0);
        } else if (address == 0xFF30) {
            name = "Wave Pattern RAM";
        } else if (address >= 0xFF00 && address < 0xFF80) {
            switch (address) {
            case 0xFF0F:
                name = SYSTEM_VARIABLE_NAMES[1] + interruptBitsToString(1);
                break;
            case 0xFF00:
                name = SYSTEM_VARIABLE_NAMES[7];
                break;
            case 0xFF01:
                name = SYSTEM_VARIABLE_NAMES[8];
                break;
            case 0xFF02:
                name = SYSTEM_VARIABLE_NAMES[9];
                break;
            case 0xFF04:
                name = SYSTEM_VARIABLE_NAMES[3];
                break;
            case 0xFF05:
                name = SYSTEM_VARIABLE_NAMES[4];
                break;
            case 0xFF06:
                name = SYSTEM_VARIABLE_NAMES[5];
                break;
            case 0xFF07:
                name = SYSTEM_VARIABLE_NAMES[6];
                break;
            case 0xFF4F:
                name = SYSTEM_VARIABLE_NAMES[10];
                break;
            case 0xFF70:
                name = SYSTEM_VARIABLE_NAMES[2];
                break;
            default:
                if (address >= 0xFF10 && address <= 0xFF26) {
                    name = APU_REGISTER_NAMES[address - 0xFF10];
                } else if (address >= 0xFF40 && address <= 0xFF4B) {
                    name = PPU_REGISTER_NAMES[address - 0xFF40];
                    if (name != null) {
                        name += ppuBitsToString(address - 0xFF40);
                    }
                } else {
                    name = null;
                }
                break;
            }
        } else if ((address & 0xF) != 0) {
            name = null;
        } else {
            switch (address >> 13) {
            case 0:
            case 1:
                name = "ROM Slot 0";
                break;
            case 2:
            case 3:
                name = "ROM Slot 1";
                break;
            case 4:
                name = "VRAM";
                break;
            case 5:
                name = "SRAM";
                break;
            case 6:
                name = "WRAM";
                break;
            case 7:
                if (address < 0xFE00) {
                    name = "WRAM";
                } else if (address < 0xFEA0) {
                    name = "OAM";
                } else if (address < 0xFF00) {
                    name = "Unusable";
                } else if (address < 0xFF80) {
                    name = null;
                } else {
                    name = "HRAM";
                }
                break;
            default:
                name = address < 0xFF00 ? "Unusable" : "HRAM";
                break;
            }
        }
        return name;
    }

    /**
     * Lists bits from high to low as 'bit (value) - name (meaning)'. Port 0 (LCDC) shows bits 7-0
     * with two-state meanings; port 1 (STAT) shows bits 6-2 plus one line for bits 1-0 as the
     * mode, with bit 2 as LYC=LY or LYC<>LY and bits 3-6 as Enabled or Disabled. Other ports give
     * an empty string.
     */
    private String ppuBitsToString(int port) {
        final String[][] PPU_BITS = { { "BG/Window Display/Priority", "OBJ (Sprite) Display Enable", "OBJ (Sprite) Size",
                "BG Tile Map Display Select", "BG & Window Tile Data Select", "Window Display Enable", "Window Tile Map Display Select", "LCD Display Enable" },
                { null, "Mode Flag", "Coincidence Flag", "Mode 0 H-Blank Interrupt", "Mode 1 V-Blank Interrupt", "Mode 2 OAM Interrupt",
                        "LYC=LY Coincidence Interrupt" } };
        final String[][] PPU_VALUES = { { "Off", "On" }, { "Off", "On" }, { "8x8", "8x16" }, { "9800-9BFF", "9C00-9FFF" },
                { "8800-97FF", "8000-8FFF" }, { "Off", "On" }, { "9800-9BFF", "9C00-9FFF" }, { "Off", "On" } };
        final String[] PPU_STATES = { "H-Blank", "V-Blank", "OAM", "Render" };
        StringBuilder stringBuilder = new StringBuilder();
        if (port < PPU_BITS.length) {
            int firstBit = port == 0 ? 0 : 1;
            for (int i = PPU_BITS[port].length - 1; i >= firstBit; i--) {
                int value = peekByte(0xFF40 | port) >> i & 1;
                stringBuilder.append('\n');
                if (port == 0x1) {
                    if (i == 1) {
                        stringBuilder.append("1-0").append(' ').append('(').append(peekByte(0xFF40 | port) & 3)
                                .append(')').append(" - ");
                    } else {
                        stringBuilder.append(i).append(' ').append(' ').append(' ').append(' ').append('(').append(value)
                                .append(')').append(" - ");
                    }
                } else {
                    stringBuilder.append(i).append(' ').append('(').append(value).append(')').append(" - ");
                }
                stringBuilder.append(PPU_BITS[port][i]);
                if (port == 0) {
                    stringBuilder.append(" (").append(PPU_VALUES[i][value]).append(")");
                } else if (i > 2) {
                    stringBuilder.append(" (").append(toEnabledString(value != 0)).append(')');
                } else if (i == 2) {
                    stringBuilder.append(" (").append(value != 0 ? "LYC=LY" : "LYC<>LY").append(')');
                } else {
                    int mode = peekByte(0xFF40 | port) & 3;
                    stringBuilder.append(" (").append(PPU_STATES[mode]).append(')');
                }
            }
        }
        return stringBuilder.toString();
    }

    private static String toEnabledString(boolean enabled) {
        return enabled ? "Enabled" : "Disabled";
    }

    /**
     * Lists bits 0-4 of IE (port 0) or IF (port 1), appending Enabled or Requested after each set
     * bit.
     */
    private String interruptBitsToString(int port) {
        final String[] IRQ_NAMES = { "V-Blank Interrupt", "LCD STAT Interrupt", "Timer Interrupt", "Serial Interrupt",
                "Joypad Interrupt" };
        final String enabledString = port == 0 ? " (Enabled)" : " (Requested)";
        final int portAddr = port == 0 ? 0xFFFF : 0xFF0F;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < IRQ_NAMES.length; i++) {
            int value = peekByte(portAddr) >> i & 1;
            stringBuilder.append('\n');
            stringBuilder.append(i).append(' ').append('(').append(value).append(')').append(" - ");
            stringBuilder.append(IRQ_NAMES[i]);
            if (value != 0) {
                stringBuilder.append(enabledString);
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public void setMemoryAt(int address, int[] values) {
        // Copies into WRAM from the offset of address, cut off at the end of WRAM, e.g. offset
        // 0x1FFE with four values writes only two.
        System.arraycopy(values, 0, wram, address & (wram.length - 1),
                Math.min(wram.length - (address & (wram.length - 1)), values.length));
    }

    @Override
    public void setRegValue(int reg, int value) {
        cpu.setRegValue(reg, value);
    }

    @Override
    public void setAdditionalRegValue(int reg, int value) {
        // Writes into the additional-register layout, truncated to 8 bits: PPU registers are
        // stored and passed to the LCD (LCDC and STAT bit-reversed in analoguePocket mode), RDiM
        // is ignored, system variables are only stored, APU registers go through pokeByte and the
        // cartridge values set banks.
        value &= 0xFF;
        if (reg < PPU_REGISTER_NAMES.length) {
            if (PPU_REGISTER_NAMES[reg] != null) {
                memory[0x40 + reg] = value;
                if (isAnaloguePocket() && reg <= 1) {
                    value = reverseBits(value);
                }
                lcd.processInput(0x40 + reg, value, 0 /* now */);
            }
        } else {
            reg -= PPU_REGISTER_NAMES.length;
            if (reg-- == 0) {
                // RDiM is read only
            } else if (reg < SYSTEM_VARIABLE_NAMES.length) {
                final int[] VARIABLE_PORTS = new int[] { 0xFF, 0x0F, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02,
                        0x4F };
                if (reg < VARIABLE_PORTS.length) {
                    memory[VARIABLE_PORTS[reg]] = value;
                }
            } else {
                reg -= SYSTEM_VARIABLE_NAMES.length;
                if (reg < APU_REGISTER_NAMES.length) {
                    if (APU_REGISTER_NAMES[reg] != null) {
                        pokeByte(0xFF10 + reg, value);
                    }
                } else {
                    reg -= APU_REGISTER_NAMES.length;
                    if (reg < ADDITIONAL_VARIABLE_NAMES.length) {
                        switch (reg) {
                        case 0:
                            cartridge.setBank0(value);
                            break;
                        case 1:
                            cartridge.setBank1(value);
                            break;
                        case 2:
                            cartridge.setSRAMbank(value);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getAdditionalRegisterDescription(int index) {
        // Only LCDC, STAT, IE and IF (via getMemoryName's bit breakdown) and RDiM have
        // descriptions; everything else returns null.
        if (index < PPU_REGISTER_NAMES.length) {
            if (PPU_REGISTER_NAMES[index] != null && index <= 1) {
                return getMemoryName(0xFF40 + index);
            }
        } else {
            index -= PPU_REGISTER_NAMES.length;
            if (index-- == 0) {
                return "Remaining dots in current mode";
            }
            if (index < SYSTEM_VARIABLE_NAMES.length) {
                final int[] VARIABLE_PORTS = new int[] { 0xFF, 0x0F, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02,
                        0x4F };
                if (index < VARIABLE_PORTS.length && index <= 1) {
                    return getMemoryName(0xFF00 | VARIABLE_PORTS[index]);
                }
            }
        }
        return null;
    }

    @Override
    public boolean isFlagSet(int index) {
        return cpu.isFlagSet(index);
    }

    @Override
    public void setFlagSet(int index, boolean set) {
        // Debugger flags 0-3 map to bits 4-7 of register 3, so index 3 changes bit 7 (0x80).
        index += 4;
        int registerValue = cpu.getRegisterValue(3);
        if (!set) {
            registerValue &= ~(1 << index);
        } else {
            registerValue |= 1 << index;
        }
        setRegValue(3, registerValue);
    }

    @Override
    public int getNumberOfPorts() {
        return 128;
    }

    @Override
    public int getPortExtension() {
        return 0xFF00;
    }

    @Override
    public int getRAMlength() {
        return wram.length;
    }

    @Override
    public int getStackStart() {
        // SP - 1 masked to 16 bits decides where pushes land: at or above 0xFF00 the stack view is
        // the I/O and HRAM page, otherwise WRAM; SP 0x0000 wraps to 0xFFFF and counts as the high
        // page.
        if (((getSP() - 1) & 0xFFFF) >= 0xFF00) {
            return 0xFF00;
        }
        return 0xC000;
    }

    @Override
    public int getStackLength() {
        if (((getSP() - 1) & 0xFFFF) >= 0xFF00) {
            return 0x100;
        }
        return 0x2000;
    }

    @Override
    public int getRAMvalue(int address) {
        // 0xFF00 and up read the I/O page; every other address is folded into WRAM.
        if (address >= 0xFF00) {
            return memory[address & 0xFF];
        }
        return wram[address & 0x1FFF];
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
        // Only cartridge-backed addresses have banks; the rest report 0.
        address &= 0xFFFF;
        if (isROMaddress(address) || isSRAMaddress(address) || cartridge.isTimerAddress(address)) {
            return cartridge.getBank(address);
        }
        return 0;
    }

    @Override
    public void setBank(int address, int data) {
        address &= 0xFFFF;
        if (isROMaddress(address) || isSRAMaddress(address) || cartridge.isTimerAddress(address)) {
            cartridge.setBank(address, data);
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
        return lcd.getRegLY();
    }

    @Override
    public boolean isHalted() {
        // Also true when the CPU reports it has just halted.
        if (cpu.isHalted() || cpu.isJustHalted()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isVBlank() {
        return (lcd.getRegSTAT() & 3) == 1;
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
        // The five interrupt vectors, 0x40 to 0x60 in steps of 8.
        if (address == 0x40 || address == 0x48 || address == 0x50 || address == 0x58
                || address == 0x60) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isConditionMet(int condition) {
        // Conditions 0 and 1 test bit 7 (Z) of the flag register clear or set, 2 and 3 bit 4 (C);
        // any other value is not met.
        int flagRegister = cpu.getRegisterValue(3);
        switch (condition) {
        case 0:
            return (flagRegister & 0x80) == 0;
        case 1:
            return (flagRegister & 0x80) != 0;
        case 2:
            return (flagRegister & 0x10) == 0;
        case 3:
            return (flagRegister & 0x10) != 0;
        default:
            return false;
        }
    }

    @Override
    public boolean canStepOver() {
        int opcode = peekByte(getPC());
        // Step-over is refused for JR, JP, RET and JP (HL), which do not continue at the next
        // instruction.
        if (opcode == 0x18 || opcode == 0xC3 || opcode == 0xC9 || opcode == 0xE9) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isCartridgeEnabled() {
        // Cartridge and boot ROM exclude each other: the cartridge counts as enabled exactly when
        // the boot ROM is off.
        return !bootROMenabled;
    }

    @Override
    public boolean isBiosEnabled() {
        return bootROMenabled;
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
        return ADDITIONAL_MEMORY_LOCATION_LENGTHS[index];
    }

    @Override
    public String getAdditionalMemoryLocationAt(int addr) {
        if (isHRAMaddress(addr)) {
            return ADDITIONAL_MEMORY_LOCATION_NAMES[0];
        }
        if (isOAMaddress(addr)) {
            return ADDITIONAL_MEMORY_LOCATION_NAMES[1];
        }
        if (isIOaddress(addr)) {
            return ADDITIONAL_MEMORY_LOCATION_NAMES[2];
        }
        return null;
    }

    @Override
    public boolean isAdditionalMemoryLocationMemoryMapped(String name) {
        return ADDITIONAL_MEMORY_LOCATION_NAMES[0].equalsIgnoreCase(name);
    }

    @Override
    public String cpuAddressToString(int address) {
        // Formats a CPU address with its area: ROM shows the current bank, SRAM its bank and the
        // rest a fixed label, e.g. 0x4123 with bank 5 gives ROM05:4123; addresses above 0xFFFF
        // give null.
        switch (address >> 14) {
        case 0:
            return String.format("ROM%02X:%04X", getBank0(), address);
        case 1:
            return String.format("ROM%02X:%04X", getBank1(), address);
        case 2:
            return address < 0xA000 ? String.format(" VRAM:%04X", address)
            : String.format("SRAM%X:%04X", getSRAMbank(), address);
        case 3:
            if (address < 0xE000) {
                return String.format(" WRAM:%04X", address);
            }
            if (address < 0xFE00) {
                return String.format(" ECHO:%04X", address);
            }
            if (address < 0xFEA0) {
                return String.format("  OAM:%04X", address);
            }
            if (address < 0xFF00) {
                return String.format("  ---:%04X", address);
            }
            if (address < 0xFF80) {
                return String.format("  I/O:%04X", address);
            }
            if (address < 0xFFFF) {
                return String.format(" HRAM:%04X", address);
            }
            return String.format("IE:%04X", address);
        }
        return null;
    }

    @Override
    public String virtualAddressToString(int address) {
        // Like cpuAddressToString but takes the ROM bank from bits 16 and up of a virtual address
        // made by toVirtualAddress.
        int bank = address >> 16;
        address &= 0xFFFF;
        switch (address >> 14) {
        case 0:
        case 1:
            return String.format("ROM%02X:%04X", bank, address);
        case 2:
            return address < 0xA000 ? String.format(" VRAM:%04X", address)
                    : String.format("SRAM%X:%04X", getSRAMbank(), address);
        case 3:
            if (address < 0xE000) {
                return String.format(" WRAM:%04X", address);
            }
            if (address < 0xFE00) {
                return String.format(" ECHO:%04X", address);
            }
            if (address < 0xFEA0) {
                return String.format("  OAM:%04X", address);
            }
            if (address < 0xFF00) {
                return String.format("  ---:%04X", address);
            }
            if (address < 0xFF80) {
                return String.format("  I/O:%04X", address);
            }
            if (address < 0xFFFF) {
                return String.format(" HRAM:%04X", address);
            }
            return String.format("IE:%04X", address);
        }
        return null;
    }

    @Override
    public String romAddressToString(int address) {
        // Splits a ROM offset into bank and window address: 0x14123 gives 05:4123, and offsets
        // below 0x4000 are bank 00.
        if (address < 0x4000) {
            return String.format("00:%04X", address);
        }
        return String.format("%02X:%04X", address / 0x4000, 0x4000 | address & 0x3FFF);
    }

    @Override
    public String ramAddressToString(int address) {
        return String.format("%04X", 0xC000 | address);
    }

    @Override
    public String vramAddressToString(int address) {
        return String.format("%04X", 0x8000 | address);
    }

    @Override
    public String sramAddressToString(int address) {
        // SRAM of up to 8 KB prints the plain 0xA000 address; larger SRAM adds the bank, e.g.
        // offset 0x2345 gives 1:A345.
        if (getSRAM().length <= 0x2000) {
            return String.format("%04X", 0xA000 | address);
        }
        return String.format("%X:%04X", address / 0x2000, 0xA000 | address & 0x1FFF);
    }

    @Override
    public String palAddressToString(int address) {
        return address == 0 ? "BGP" : "OBP" + (address - 1);
    }

    @Override
    public boolean isRamInitialized(int address) {
        // Indexed by WRAM offset, not by CPU address.
        return wramInitialized[address];
    }

    public boolean isHramInitialized(int address) {
        return hramInitialized[address];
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
        // Routes to the per-area flags; VRAM, SRAM and every other address count as initialized.
        if (isHRAMaddress(address)) {
            return isHramInitialized(mapAddress(address));
        }
        if (isWRAMaddress(address)) {
            return isRamInitialized(mapAddress(address));
        }
        if (isVRAMaddress(address)) {
            return isVramInitialized(mapAddress(address));
        }
        if (isSRAMaddress(address)) {
            return isSramInitialized(mapAddress(address));
        }
        return true;
    }

    @Override
    public boolean isPaletteInitialized(int address) {
        return true;
    }
    
    @Override
    public EventModel createEventModel() {
        // Created on first request; until then every addEvent call does nothing.
        if (eventModel == null) {
            eventModel = createGameBoyEventModel();
        }
        return eventModel;
    }

    protected GameBoyEventModel createGameBoyEventModel() {
        return new GameBoyEventModel();
    }

    /**
     * Logs a register change when an event model exists: sound ports record the controller's
     * current register as old value and the register's index within its group as details, wave RAM
     * and LCD ports record old and new data, and DMA records its source as a virtual address.
     */
    protected void handlePortEvent(int port, int oldData, int newData, int counterAdjustment) {
        if (eventModel != null) {
            GameBoyEventTypes type;
            switch (port) {
            case 0x10:
                addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR10(), newData, counterAdjustment,
                        port - 0x10);
                return;
            case 0x11:
                addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR11(), newData, counterAdjustment,
                        port - 0x10);
                return;
            case 0x12:
                addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR12(), newData, counterAdjustment,
                        port - 0x10);
                return;
            case 0x13:
                addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR13(), newData, counterAdjustment,
                        port - 0x10);
                return;
            case 0x14:
                addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR14(), newData, counterAdjustment,
                        port - 0x10);
                return;
            case 0x16:
                addEvent(GameBoyEventTypes.CHANNEL2, sound.getState().getRegNR21(), newData, counterAdjustment,
                        port - 0x16);
                return;
            case 0x17:
                addEvent(GameBoyEventTypes.CHANNEL2, sound.getState().getRegNR22(), newData, counterAdjustment,
                        port - 0x16);
                return;
            case 0x18:
                addEvent(GameBoyEventTypes.CHANNEL2, sound.getState().getRegNR23(), newData, counterAdjustment,
                        port - 0x16);
                return;
            case 0x19:
                addEvent(GameBoyEventTypes.CHANNEL2, sound.getState().getRegNR24(), newData, counterAdjustment,
                        port - 0x16);
                return;
            case 0x1A:
                addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR30(), newData, counterAdjustment,
                        port - 0x1A);
                return;
            case 0x1B:
                addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR31(), newData, counterAdjustment,
                        port - 0x1A);
                return;
            case 0x1C:
                addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR32(), newData, counterAdjustment,
                        port - 0x1A);
                return;
            case 0x1D:
                addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR33(), newData, counterAdjustment,
                        port - 0x1A);
                return;
            case 0x1E:
                addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR34(), newData, counterAdjustment,
                        port - 0x1A);
                return;
            case 0x20:
                addEvent(GameBoyEventTypes.CHANNEL4, sound.getState().getRegNR41(), newData, counterAdjustment,
                        port - 0x20);
                return;
            case 0x21:
                addEvent(GameBoyEventTypes.CHANNEL4, sound.getState().getRegNR42(), newData, counterAdjustment,
                        port - 0x20);
                return;
            case 0x22:
                addEvent(GameBoyEventTypes.CHANNEL4, sound.getState().getRegNR43(), newData, counterAdjustment,
                        port - 0x20);
                return;
            case 0x23:
                addEvent(GameBoyEventTypes.CHANNEL4, sound.getState().getRegNR44(), newData, counterAdjustment,
                        port - 0x20);
                return;
            case 0x24:
                addEvent(GameBoyEventTypes.APU_CONTROL, sound.getState().getRegNR50(), newData, counterAdjustment,
                        port - 0x24);
                return;
            case 0x25:
                addEvent(GameBoyEventTypes.APU_CONTROL, sound.getState().getRegNR51(), newData, counterAdjustment,
                        port - 0x24);
                return;
            case 0x26:
                addEvent(GameBoyEventTypes.APU_CONTROL, sound.getState().getRegNR52(), newData, counterAdjustment,
                        port - 0x24);
                return;
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
            case 0x38:
            case 0x39:
            case 0x3A:
            case 0x3B:
            case 0x3C:
            case 0x3D:
            case 0x3E:
            case 0x3F:
                type = GameBoyEventTypes.WAVE;
                break;
            case 0x40:
                type = GameBoyEventTypes.LCDC;
                break;
            case 0x41:
                type = GameBoyEventTypes.STAT;
                break;
            case 0x42:
                type = GameBoyEventTypes.SCY;
                break;
            case 0x43:
                type = GameBoyEventTypes.SCX;
                break;
            case 0x44:
                type = GameBoyEventTypes.LY;
                break;
            case 0x45:
                type = GameBoyEventTypes.LYC;
                break;
            case 0x46:
                type = null;
                addEvent(GameBoyEventTypes.DMA, oldData, newData, counterAdjustment, toVirtualAddress(newData << 8));
                break;
            case 0x47:
                type = GameBoyEventTypes.BGP;
                break;
            case 0x48:
                type = GameBoyEventTypes.OBP0;
                break;
            case 0x49:
                type = GameBoyEventTypes.OBP1;
                break;
            case 0x4A:
                type = GameBoyEventTypes.WY;
                break;
            case 0x4B:
                type = GameBoyEventTypes.WX;
                break;
            default:
                type = null;
                break;
            }
            if (type != null) {
                addEvent(type, oldData, newData, counterAdjustment);
            }
        }
    }

    protected void addEvent(EventType type, int oldData, int newData, int cyclesLeft) {
        addEvent(type, oldData, newData, cyclesLeft, -1);
    }

    protected void addEvent(EventType type, int oldData, int newData, int cyclesLeft, int detailsData) {
        addEvent(type, oldData, newData, cyclesLeft, detailsData, null);
    }

    protected void addEvent(EventType type, int oldData, int newData, int cyclesLeft, int detailsData,
            String details) {
        if (eventModel != null) {
            // The logged dot is the LCD's current dot plus cyclesLeft, or just the current dot
            // while the display is off.
            eventModel.addEvent(type, getScanline(), lcd.calcCurrentDot()
                    + (lcd.isLCDDisplayEnabled() ? cyclesLeft : 0), oldData, newData,
                    getVirtualAddress(), detailsData, details);
        }
    }

    @Override
    public void addDebugEvent(DebugEvent debugEvent, String details) {
        switch (debugEvent) {
        case BREAKPOINT:
            addEvent(GameBoyEventTypes.BREAKPOINT, -1, -1, 0, -1, details);
            break;
        case EXCEPTION:
            addEvent(GameBoyEventTypes.EXCEPTION, -1, -1, 0, -1, details);
            break;
        }
    }

    /**
     * Turns logged events into text for an event viewer and reports scanline, dot and PC from this
     * system.
     */
    protected class GameBoyEventModel extends AbstractArrayListEventModel {

        private final GameBoyEventTypes[] eventTypes = GameBoyEventTypes.values();
        private final String[] statInterruptNames;
        private final String[] ppuBitNames;
        private final String[][] ppuBitValues;
        private final String[] channel1bitNames;
        private final String[] channel2bitNames;
        private final String[] channel3bitNames;
        private final String[] channel4bitNames;
        private final String[] apuControlbitNames;

        public GameBoyEventModel() {
            this(GameBoyEventTypes.values());
        }

        public GameBoyEventModel(EventType[] eventTypes) {
            super(eventTypes);
            // Each name gets ' STAT Interrupt ' appended so getDetails can add Enabled or Disabled
            // directly.
            statInterruptNames = new String[] { "LYC=LY", "Mode 2", "Mode 1", "Mode 0" };
            for (int i = 0; i < statInterruptNames.length; i++) {
                statInterruptNames[i] += " STAT Interrupt ";
            }
            ppuBitNames = new String[] { "BG/Window Display/Priority", "OBJ (Sprite) Display Enable", "OBJ (Sprite) Size",
                    "BG Tile Map Display Select", "BG & Window Tile Data Select", "Window Display Enable", "Window Tile Map Display Select", "LCD Display Enable" };
            ppuBitValues = new String[][] { { "Off", "On" }, { "Off", "On" }, { "8x8", "8x16" }, { "9800-9BFF", "9C00-9FFF" },
                    { "8800-97FF", "8000-8FFF" }, { "Off", "On" }, { "9800-9BFF", "9C00-9FFF" }, { "Off", "On" } };
            channel1bitNames = new String[] { "NR10 - Channel 1 Sweep register",
                    "NR11 - Channel 1 Sound length/Wave pattern duty", "NR12 - Channel 1 Volume Envelope", "NR13 - Channel 1 Frequency lo",
                    "FF14 - NR14 - Channel 1 Frequency hi" };
            channel2bitNames = new String[] { "NR21 - Channel 2 Sound Length/Wave Pattern Duty", "NR22 - Channel 2 Volume Envelope",
                    "NR23 - Channel 2 Frequency lo data", "FF19 - NR24 - Channel 2 Frequency hi data" };
            channel3bitNames = new String[] { "NR30 - Channel 3 Sound on/off", "NR31 - Channel 3 Sound Length",
                    "NR32 - Channel 3 Select output level", "NR33 - Channel 3 Frequency\u2019s lower data",
                    "NR34 - Channel 3 Frequency\u2019s higher data" };
            channel4bitNames = new String[] { "NR41 - Channel 4 Sound Length", "NR42 - Channel 4 Volume Envelope",
                    "NR43 - Channel 4 Polynomial Counter", "NR44 - Channel 4 Counter/consecutive; Inital" };
            apuControlbitNames = new String[] { "NR50 - Channel control / ON-OFF / Volume", "NR51 - Selection of Sound output terminal",
                    "NR52 - Sound on/off" };
        }

        @Override
        protected String pcToString(int pc) {
            return GameBoy.this.virtualAddressToString(pc).trim();
        }

        @Override
        protected String getDetails(Event event) {
            // Type ids beyond the GameBoyEventTypes list get no details.
            if (event.getType() >= eventTypes.length) {
                // unsupported event
                return null;
            }
            switch (eventTypes[event.getType()]) {
            case LCDC:
                if (event.getNewValue() >= 0) {
                    // Names each changed LCDC bit, from bit 0 up, with its new meaning.
                    int diff = event.getNewValue() ^ event.getOldValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    int mask = 0x01;
                    for (int i = 0; i < ppuBitNames.length; i++) {
                        if ((diff & mask) != 0) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(", ");
                            }
                            stringBuilder.append(ppuBitNames[i]).append(": ").append((event.getNewValue() & mask) != 0
                                    ? ppuBitValues[i][1] : ppuBitValues[i][0]);
                        }
                        mask <<= 1;
                    }
                    return stringBuilder.toString();
                }
                break;
            case STAT:
                if (event.getNewValue() >= 0) {
                    // STAT writes list changed enable bits from bit 6 down to bit 3, e.g. old 0x00
                    // and new 0x48 give 'LYC=LY STAT Interrupt Enabled, Mode 0 STAT Interrupt
                    // Enabled'; a change only in bit 7 gives null. STAT reads (negative new value)
                    // show the mode and LYC flag of the old value.
                    int diff = event.getNewValue() ^ event.getOldValue();
                    if ((diff & 0x7F) != 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        int mask = 0x40;
                        for (int i = 0; i < statInterruptNames.length; i++) {
                            if ((diff & mask) != 0) {
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.append(", ");
                                }
                                stringBuilder.append(statInterruptNames[i]).append((event.getNewValue() & mask) != 0
                                        ? "Enabled" : "Disabled");
                            }
                            mask >>= 1;
                        }
                        return stringBuilder.toString();
                    }
                } else {
                    return "Mode " + (event.getOldValue() & 3) + ((event.getOldValue() & 4) != 0 ? ", LYC=LY" : "");
                }
                break;
            case DMA:
                return "Requested OAM DMA Transfer from "
                        + GameBoy.this.virtualAddressToString(event.getDetailsData()).trim() + " to OAM:FE00";
            case CHANNEL1:
                return channel1bitNames[event.getDetailsData()];
            case CHANNEL2:
                return channel2bitNames[event.getDetailsData()];
            case CHANNEL3:
                return channel3bitNames[event.getDetailsData()];
            case CHANNEL4:
                return channel4bitNames[event.getDetailsData()];
            case APU_CONTROL:
                return apuControlbitNames[event.getDetailsData()];
            case WRAM:
                if (event.getNewValue() >= 0) {
                    // The colon is added only when this object is exactly a GameBoy, not a
                    // subclass.
                    return "Write to WRAM" + (GameBoy.this.getClass() == GameBoy.class ? ":" : "")
                            + GameBoy.this.ramAddressToString(event.getDetailsData());
                }
                return "Read from WRAM" + (GameBoy.this.getClass() == GameBoy.class ? ":" : "")
                        + GameBoy.this.ramAddressToString(event.getDetailsData());
            case HRAM:
                if (event.getNewValue() >= 0) {
                    return "Write to HRAM:FF" + String.format("%02X", 0x80 + event.getDetailsData());
                }
                return "Read from HRAM:FF" + String.format("%02X", 0x80 + event.getDetailsData());
            case SRAM:
                if (event.getNewValue() >= 0) {
                    return "Write to SRAM" + (GameBoy.this.getSRAM().length <= 0x2000 ? ":" : "")
                            + GameBoy.this.sramAddressToString(event.getDetailsData());
                }
                return "Read from SRAM" + (GameBoy.this.getSRAM().length <= 0x2000 ? ":" : "")
                        + GameBoy.this.sramAddressToString(event.getDetailsData());
            case VRAM:
                if (event.getNewValue() >= 0) {
                    // Bit 15 of the details marks a write done by DMA.
                    return ((event.getDetailsData() & 0x8000) != 0 ? "DMA Write to VRAM" : "Write to VRAM")
                            + (GameBoy.this.getClass() == GameBoy.class ? ":" : "")
                            + GameBoy.this.vramAddressToString(event.getDetailsData() & 0x3FFF);
                }
                return "Read from VRAM" + (GameBoy.this.getClass() == GameBoy.class ? ":" : "")
                        + GameBoy.this.vramAddressToString(event.getDetailsData() & 0x3FFF);
            case OAM:
                if (event.getNewValue() >= 0) {
                    return (
                            (event.getDetailsData() & 0x8000) != 0 ? "DMA Write to OAM:FE" : "Write to OAM:FE")
                    + String.format("%02X", event.getDetailsData() & 0x3FFF);
                }
                return "Read from OAM:FE" + String.format("%02X", event.getDetailsData() & 0x3FFF);
            case HALT:
                return (event.getNewValue() != 0 ? "Halted" : "Unhalted");
            default:
                break;
            }
            return null;
        }

        @Override
        protected int getCurrentScanline() {
            return GameBoy.this.getScanline();
        }

        @Override
        protected int getCurrentDot() {
            return GameBoy.this.lcd.calcCurrentDot();
        }

        @Override
        protected int getCurrentPC() {
            return GameBoy.this.getVirtualAddress();
        }

        @Override
        public int getBreakpointEventId() {
            return GameBoyEventTypes.BREAKPOINT.ordinal();
        }
        
        @Override
        public int getExceptionEventId() {
            return GameBoyEventTypes.EXCEPTION.ordinal();
        }
        
        @Override
        protected boolean isRead(Event event) {
            // Reads are logged with a non-negative old value and new value -1.
            if (event.getOldValue() >= 0 && event.getNewValue() < 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Called when the LCD goes from mode 1 to 2; closes the event model's frame and notifies a
     * frame-based input device.
     */
    protected void frameFinished() {
        if (eventModel != null) {
            eventModel.finishFrame();
        }
        if (joypad instanceof FrameInputDevice) {
            ((FrameInputDevice) joypad).frameFinished();
        }
    }

    @Override
    public void setDebugger(DebuggableSystem debuggableSystem) {
        // Null restores this system as the CPU's memory map.
        if (debuggableSystem == null) {
            debuggableSystem = this;
        }
        cpu.setMemoryMap(debuggableSystem);
    }

    protected void firePortWritten(int port, int value, int counterAdjustment) {
        for (OutputListener listener : portListeners) {
            listener.outputAvailable(port, value, counterAdjustment);
        }
    }

    /**
     * Reads are flagged with bit 31 so listeners can tell them from writes.
     */
    protected void firePortRead(int port, int value, int counterAdjustment) {
        for (OutputListener listener : portListeners) {
            listener.outputAvailable(port, 0x80000000 | value, counterAdjustment);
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
        // Registers the listener on both controllers, so it receives LCD and sound outputs
        // including their pseudo ports.
        lcd.addOutputListener(listener);
        sound.addOutputListener(listener);
    }

    public void removeOutputListener(OutputListener listener) {
        lcd.removeOutputListener(listener);
        sound.removeOutputListener(listener);
    }
    
    @Override
    public GameBoy.State getState() {
        // The returned State reads wram, memory and the scalar fields live, so it follows later
        // emulation; only the four controller state objects are fetched at this call. clone() goes
        // through StateClone for a copied snapshot.
        GBCartridge.State cartridgeState = cartridge != null ? cartridge.getState() : null;
        LR35902.State cpuState = cpu.getLR35902State();
        GBLCDController.State lcdState = lcd.getState();
        GBSoundController.State soundState = sound.getState();
        return new State() {

            @Override
            public State clone() {
                return new StateClone(this);
            }

            @Override
            public int[] getWRam() {
                return wram;
            }

            @Override
            public int[] getHRam() {
                return memory;
            }

            @Override
            public GBCartridge.State getCartridgeState() {
                return cartridgeState;
            }

            @Override
            public LR35902.State getCPUstate() {
                return cpuState;
            }

            @Override
            public GBLCDController.State getLCDstate() {
                return lcdState;
            }

            @Override
            public GBSoundController.State getSoundState() {
                return soundState;
            }

            @Override
            public boolean isPrevSTATline() {
                return prevSTATline;
            }

            @Override
            public boolean isBootROMenabled() {
                return GameBoy.this.isBootROMenabled();
            }

            @Override
            public int getCounter() {
                return counter;
            }

            @Override
            public TIMAState getTimaState() {
                return timaState;
            }

            @Override
            public int getSerialCounter() {
                return serialCounter;
            }

            @Override
            public boolean isStopped() {
                return stopped;
            }

            @Override
            public int getRegSVBK() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isDoubleSpeed() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isDmgMode() {
                throw new UnsupportedOperationException();
            }

        };
    }

    @Override
    public void setState(EmulatableSystem.State state, boolean overclockingAllowed) {
        // Restores WRAM up to the shorter length, the whole I/O page, the controllers and then the
        // scalar fields; DMA, serial flags, latches and counterAdjustment are not in the state and
        // keep their current values.
        if (state instanceof State) {
            State s = (State) state;
            System.arraycopy(s.getWRam(), 0, wram, 0, Math.min(wram.length, s.getWRam().length));
            System.arraycopy(s.getHRam(), 0, memory, 0, memory.length);
            // states that still hold lcdc at 0x40 get the Analogue Pocket layout
            if (analoguePocket && memory[0x40] != 0xff) {
                memory[0x4E] = reverseBits(memory[0x40]);
                memory[0x40] = 0xFF;
                memory[0x41] = reverseBits(memory[0x41]);
            }
            cartridge.setState(s.getCartridgeState(), overclockingAllowed);
            cpu.setLR35902State(s.getCPUstate());
            lcd.setState(s.getLCDstate());
            sound.setState(s.getSoundState());
            prevSTATline = s.isPrevSTATline();
            bootROMenabled = s.isBootROMenabled();
            counter = s.getCounter();
            timaState = s.getTimaState();
            serialCounter = s.getSerialCounter();
            stopped = s.isStopped();
        }
    }

    /**
     * Snapshot of a State: both arrays are copied and each controller state is cloned.
     */
    protected static class StateClone implements State {

        private final int[] wram;
        private final int[] memory;
        private final GBCartridge.State cartridge;
        private final LR35902.State cpu;
        private final GBLCDController.State lcd;
        private final GBSoundController.State sound;
        private final boolean prevSTATline;
        private final boolean bootROMenabled;
        private final int counter;
        private final TIMAState timaState;
        private final int serialCounter;
        private final boolean stopped;

        public StateClone(State state) {
            wram = new int[state.getWRam().length];
            System.arraycopy(state.getWRam(), 0, wram, 0, Math.min(wram.length, state.getWRam().length));
            memory = new int[state.getHRam().length];
            System.arraycopy(state.getHRam(), 0, memory, 0, memory.length);
            this.cartridge = state.getCartridgeState().clone();
            this.cpu = state.getCPUstate().clone();
            this.lcd = state.getLCDstate().clone();
            this.sound = state.getSoundState().clone();
            this.prevSTATline = state.isPrevSTATline();
            this.bootROMenabled = state.isBootROMenabled();
            this.counter = state.getCounter();
            this.timaState = state.getTimaState();
            this.serialCounter = state.getSerialCounter();
            this.stopped = state.isStopped();
        }

        @Override
        public State clone() {
            return new StateClone(this);
        }

        @Override
        public int[] getWRam() {
            return wram;
        }

        @Override
        public int[] getHRam() {
            return memory;
        }

        @Override
        public GBCartridge.State getCartridgeState() {
            return cartridge;
        }

        @Override
        public LR35902.State getCPUstate() {
            return cpu;
        }

        @Override
        public GBLCDController.State getLCDstate() {
            return lcd;
        }

        @Override
        public GBSoundController.State getSoundState() {
            return sound;
        }

        @Override
        public boolean isPrevSTATline() {
            return prevSTATline;
        }

        @Override
        public boolean isBootROMenabled() {
            return bootROMenabled;
        }

        @Override
        public int getCounter() {
            return counter;
        }

        @Override
        public TIMAState getTimaState() {
            return timaState;
        }

        @Override
        public int getSerialCounter() {
            return serialCounter;
        }

        @Override
        public boolean isStopped() {
            return stopped;
        }

        @Override
        public int getRegSVBK() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDoubleSpeed() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDmgMode() {
            throw new UnsupportedOperationException();
        }

    }
}
