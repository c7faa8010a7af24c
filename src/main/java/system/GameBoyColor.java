/*
 * Extends the base handheld emulation with the color model's extra hardware: switchable work RAM
 * at 0xD000-0xDFFF selected by regSVBK, switchable video RAM selected through the LCD controller,
 * color palettes, HDMA block copies and a double-speed CPU mode. Port writes and reads pass
 * through writePort and onReadPort, which keep the color registers in the shared memory array,
 * hand palette, HDMA, VRAM-bank and priority ports to the LCD controller, and then defer to the
 * base class. executeOnce drives the CPU, timers, DMA, LCD and cartridge, halving elapsed cycles
 * for the display side whenever double speed was active at the start of the step. disableBootROM
 * reads KEY0 to decide whether the run continues in compatibility mode (dmgMode), which blocks
 * several color-only registers from then on. Debugger helpers map and format banked addresses, and
 * getState/setState carry the bank, speed and mode flags next to the base snapshot.
 */
package system;

import components.OutputListener;
import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.input.ButtonInputProvider;
import components.sound.GBCSoundController;
import components.sound.GBSoundController;
import components.video.GBCLCDController;
import components.video.GBLCDController;

import events.Event;
import events.EventType;
import events.systems.GameBoyColorEventTypes;
import events.systems.GameBoyEventTypes;

import network.Network;

import output.GBDisplayWindow;
import output.GBSoundOutput;

public class GameBoyColor extends GameBoy {
    /**
     * Every assignment in this class clamps the bank to 1..7, so bank 0 is never mapped at 0xD000
     * and regSVBK << 12 plus a 12-bit offset stays within the 0x8000-entry array handed to the
     * base constructor.
     */
    protected int regSVBK; // WRAM bank register
    /**
     * Toggled by handleStop when a speed switch is armed; executeOnce temporarily puts the old
     * value back so that the cycles of one step are accounted at the speed in effect when the step
     * began.
     */
    protected boolean doubleSpeed;
    /**
     * Set from KEY0 in disableBootROM or restored by setState; while true, writes to 0x4D, 0x56,
     * 0x70 and 0x74 are ignored and getRAMlength reports only 0x2000.
     */
    protected boolean dmgMode;

    /**
     * Built once by the static factory below and shared by all instances; isEmuliciousBootROM
     * compares against it by reference.
     */
    private static GBCartridge emuliciousBootROM;

    /**
     * Same as the five-argument constructor with withModcode set to false.
     */
    public GameBoyColor(GBDisplayWindow display, ButtonInputProvider buttons,
            GBSoundOutput sound, Network network) {
        this(display, buttons, sound, network, false);
    }

    public GameBoyColor(GBDisplayWindow display, ButtonInputProvider buttons,
            GBSoundOutput sound, Network network, boolean withModcode) {
        // 0x8000 entries hold eight 0x1000 blocks, so the highest index the bank mapping can form,
        // bank 7 at offset 0xFFF (0x7FFF), fits.
        super(display, buttons, sound, network, new int[0x8000], withModcode);
    }

    /**
     * The color LCD and sound controllers are created and the listener registered before the base
     * init runs, so they already exist when it does.
     */
    @Override
    protected void init(final GBDisplayWindow display, ButtonInputProvider buttons,
            GBSoundOutput sound, Network network) {
        lcd = new GBCLCDController();
        this.sound = new GBCSoundController();
        // For output type 0x55, the HDMA5 port, an accepted transfer stalls the CPU for 4 + 32
        // cycles per block, doubled at double speed; with bit 7 of value clear value + 1 blocks
        // are charged, with bit 7 set only one, e.g. value 0x03 at normal speed costs 4 + 32 * 4 =
        // 132 and value 0x83 costs 36.
        lcd.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int type, int value, int detail) {
                if (type == GBCLCDController.PALETTE_WRITE) {
                    // The low seven bits select one of 128 palette bytes; palette colors are two
                    // bytes each, so index / 2 is the color number passed on, e.g. index 0x0A is
                    // color 5, and the other two arguments come from bits 16 and up and from bits
                    // 8..15 of value.
                    int index = value & 0x7F;
                    if ((value & 0x01) == 0) // low byte of a word
                        firePalettesWrite(index / 2, value >> 16, value >> 8 & 0xFF);
                } else if (type == GBCLCDController.PALETTE_WRITTEN) {
                    // The display gets bits 1-2 and bits 3 and up of the index, e.g. index 0x13
                    // gives 1 and 2; no palette event is fired for this output type.
                    int index = value & 0x7F;
                    display.updateColor(index >> 1 & 0x03, index >> 3);
                } else if (type == 0x55)
                    if (((GBCLCDController) lcd).initiateHDMA(memory, GameBoyColor.this))
                        cpu.reduceCycleCount(4 + 32 *
                                        ((value & 0x80) == 0 ? value + 1 : 1) *
                                        (doubleSpeed ? 2 : 1));
            }
        });
        // Runs last so the base setup works with the controllers assigned just above.
        super.init(display, buttons, sound, network);
    }

    @Override
    protected void writePort(int port, int value, int counter, final GBDisplayWindow display, Network network) {
        // In double speed the counter passed on for ports 0x40..0x6C is halved, e.g. 200 becomes
        // 100, matching the halving done in doWriteByte and executeOnce.
        if (doubleSpeed && ((port >= 0x40 && port <= 0x4B) || (port >= 0x40 && port <= 0x6C)))
            counter /= 2;
        switch (port) {
        case 0x4c: // KEY0, writable only while the boot ROM is enabled
            if (isBootROMenabled()) {
                memory[port] = value;
            }
            break;
        case 0x4d: // Prepare speed switch
            // Bit 7 reports the current speed (0xFE against 0x7E) and bit 0 keeps the requested
            // switch, e.g. value 1 at normal speed stores 0x7F, which handleStop later reads as an
            // armed switch.
            if (!dmgMode)
                memory[port] = (doubleSpeed ? 0xFE : 0x7E) | (value & 0x01);
            break;

        // Palettes
        case 0x69:
        case 0x6b:
        case 0x68:
        case 0x6a:
        // HDMA
        case 0x51:
        case 0x52:
        case 0x53:
        case 0x54:
        case 0x55:
        case 0x4f: // VRAM bank
        case 0x6c: // Priority
            // These ports are mirrored in memory so reads see them, and are also forwarded to the
            // LCD controller with the counter, since it holds the palette, HDMA, VRAM-bank and
            // priority state.
            memory[port] = value;
            lcd.processInput(port, value, counter);
            break;

        case 0x56:
            // Outside compatibility mode the stored value has 0x3C ORed in, so those bits always
            // read as set.
            if (!dmgMode)
                memory[port] = 0x3C | value;
            break;

        // WRAM bank
        case 0x70:
            if (!dmgMode) {
                // A zero bank field selects bank 1: value 0 and value 8 both give regSVBK 1, value
                // 0x0B gives 3; memory keeps the raw value with the top five bits forced on.
                regSVBK = Math.max(1, value & 7);
                memory[port] = 0xF8 | value;
            }
            break;

        case 0x74:
            // In compatibility mode 0x74 is left untouched; otherwise the case falls through to
            // the plain store shared with 0x72 and 0x73.
            if (dmgMode) {
                break;
            }
        case 0x72:
        case 0x73:
            memory[port] = value;
            break;

        case 0x75:
            // Only bits 4-6 can change; 0x8F forces the remaining bits high, e.g. value 0x20
            // stores 0xAF.
            memory[port] = 0x8F | value;
            break;
        }
        // Every port, including those handled above, also reaches the base implementation with the
        // original value and the possibly halved counter.
        super.writePort(port, value, counter, display, network);
    }

    @Override
    protected void onReadPort(int port, int newValue) {
        // The two PCM ports are refreshed from the sound controller at the next sound clock and
        // return early, so the base handling does not run for them.
        switch (port) {
        case 0x76: // PCM12 and PCM34
        case 0x77:
            memory[port] = sound.readPort(port, calcNextSoundClock());
            return;
        }
        // all other ports
        if (doubleSpeed && ((port >= 0x40 && port <= 0x4B) || (port >= 0x40 && port <= 0x6C)))
            super.onReadPort(port, newValue / 2);
        else
            super.onReadPort(port, newValue);
    }

    @Override
    protected void doWriteByte(int address, int value, int counter) {
        // Halving keeps the counter in the base clock, e.g. 1000 double-speed cycles become 500
        // before the base write sees them.
        super.doWriteByte(address, value, doubleSpeed ? counter / 2 : counter);
    }

    @Override
    protected int doReadByte(int address, int counter) {
        // Same halving as doWriteByte, so reads and writes agree on time.
        return super.doReadByte(address, doubleSpeed ? counter / 2 : counter);
    }

    @Override
    protected void disableBootROM() {
        // The base handling runs first while KEY0 still holds the value the boot code wrote.
        super.disableBootROM();

        // A nonzero bit 2 or 3 of KEY0 selects compatibility mode, e.g. KEY0 0x04 sets dmgMode and
        // 0x80 leaves it false.
        dmgMode = (memory[0x4C] & 0x0C) != 0;
        if (dmgMode) {
            // These four registers then read as 0xFF, and the dmgMode checks in writePort keep
            // them there.
            memory[0x4D] = 0xFF;
            memory[0x56] = 0xFF;
            memory[0x70] = 0xFF;
            memory[0x74] = 0xFF;
        }
        ((GBCLCDController) lcd).setMode(memory[0x4C]);
        // KEY0 is locked at 0xFF only after the LCD controller has been given its mode from it;
        // writePort stores to 0x4C only while the boot ROM is enabled.
        memory[0x4C] = 0xFF;
    }

    @Override
    protected void handleStop() {
        // A switch happens only when compatibility mode is off and bit 0 of KEY1 was armed by a
        // write; otherwise the base STOP handling runs.
        if (!dmgMode && ((memory[0x4D] & 0x01) != 0)) {
            doubleSpeed = !doubleSpeed;
            // Rewriting KEY1 clears the armed bit, so the next STOP does not switch back, and bit
            // 7 now reports the new speed.
            memory[0x4D] = doubleSpeed ? 0x80 : 0x00;

            // While stopped for the switch, the LCD is advanced by the fixed 0x4BF6, then the
            // system resumes.
            enterStopMode();
            lcd.update(0x4BF6);
            leaveStopMode();
        } else
            super.handleStop();
    }

    @Override
    public void reset() {
        // Base reset first; the color registers below then overwrite whatever it left in those
        // slots.
        super.reset();
        // Only when the loaded boot ROM is the static one does reset move the counter to this
        // fixed start value.
        if (isEmuliciousBootROM()) {
            counter = 0xB5C8;
        }

        // FF4C - KEY0
        memory[0x4C] = 0x00;
        // FF4D - KEY1
        memory[0x4D] = 0x7E;
        // HDMA5
        memory[0x55] = 0xFF;
        // FF56 - RP
        memory[0x56] = 0x3E;
        // FF70 - SVBK
        regSVBK = 1;
        // regSVBK is 1 while memory shows 0xF8 with the bank bits clear.
        memory[0x70] = 0xF8;
        // FF72
        memory[0x72] = 0x00;
        // FF73
        memory[0x73] = 0x00;
        // FF74
        memory[0x74] = 0x00;
        // FF75
        memory[0x75] = 0x8F;
        // FF76 and FF77
        memory[0x76] = 0x00;
        memory[0x77] = 0x00;

        // Reset always returns to normal speed; dmgMode is left as is until disableBootROM or
        // setState changes it.
        doubleSpeed = false;
    }

    @Override
    protected boolean isEmuliciousBootROM() {
        // Reference comparison, so another boot ROM with identical bytes returns false.
        if (bootROM == emuliciousBootROM)
            return true;
        return false;
    }

    /**
     * Builds the boot ROM once and caches it in the static field; later calls return the same
     * object, which is what isEmuliciousBootROM relies on.
     */
    public static GBCartridge createEmuliciousBootROM() {

        if (emuliciousBootROM != null)
            return emuliciousBootROM;
        // Only the entries assigned below are set; all others keep Java's default of 0, and the
        // array is 0x900 entries long.
        int[] bootCode = new int[0x900];

        bootCode[0x0000] = 0x31;
        bootCode[0x0001] = 0xFE;
        bootCode[0x0002] = 0xFF;
        bootCode[0x0003] = 0xC3;
        bootCode[0x0004] = 0x82;
        bootCode[0x0005] = 0x00;

        bootCode[0x0006] = 0x3C;
        bootCode[0x0007] = 0x42;
        bootCode[0x0008] = 0xB9;
        bootCode[0x0009] = 0xA5;
        bootCode[0x000A] = 0xB9;
        bootCode[0x000B] = 0xA5;
        bootCode[0x000C] = 0x42;
        bootCode[0x000D] = 0x3C;

        bootCode[0x0021] = 0x11;
        bootCode[0x0022] = 0x04;
        bootCode[0x0023] = 0x01;

        bootCode[0x0024] = 0x21;
        bootCode[0x0025] = 0x10;
        bootCode[0x0026] = 0x80;

        bootCode[0x0027] = 0x1A;
        bootCode[0x0028] = 0xCD;
        bootCode[0x0029] = 0x95;
        bootCode[0x002A] = 0x00;
        bootCode[0x002B] = 0xCD;
        bootCode[0x002C] = 0x96;
        bootCode[0x002D] = 0x00;
        bootCode[0x002E] = 0x13;
        bootCode[0x002F] = 0x7B;
        bootCode[0x0030] = 0xFE;
        bootCode[0x0031] = 0x34;
        bootCode[0x0032] = 0x20;
        bootCode[0x0033] = 0xF3;

        bootCode[0x0034] = 0x11;
        bootCode[0x0035] = 0x06;
        bootCode[0x0036] = 0x00;
        bootCode[0x0037] = 0x06;
        bootCode[0x0038] = 0x08;
        bootCode[0x0039] = 0x1A;
        bootCode[0x003A] = 0x13;
        bootCode[0x003B] = 0x22;
        bootCode[0x003C] = 0x23;
        bootCode[0x003D] = 0x05;
        bootCode[0x003E] = 0x20;
        bootCode[0x003F] = 0xF9;

        bootCode[0x0040] = 0xFA;
        bootCode[0x0041] = 0x00;
        bootCode[0x0042] = 0xD0;

        bootCode[0x0043] = 0xFE;
        bootCode[0x0044] = 0x58;
        bootCode[0x0045] = 0x28;
        bootCode[0x0046] = 0x03;
        bootCode[0x0047] = 0xFE;
        bootCode[0x0048] = 0x43;
        bootCode[0x0049] = 0xC0;

        bootCode[0x004A] = 0x3E;
        bootCode[0x004B] = 0x19;
        bootCode[0x004C] = 0xEA;
        bootCode[0x004D] = 0x10;
        bootCode[0x004E] = 0x99;

        bootCode[0x004F] = 0x21;
        bootCode[0x0050] = 0x2F;
        bootCode[0x0051] = 0x99;

        bootCode[0x0052] = 0x0E;
        bootCode[0x0053] = 0x0C;
        bootCode[0x0054] = 0x3D;
        bootCode[0x0055] = 0x28;
        bootCode[0x0056] = 0x08;
        bootCode[0x0057] = 0x32;
        bootCode[0x0058] = 0x0D;
        bootCode[0x0059] = 0x20;
        bootCode[0x005A] = 0xF9;
        bootCode[0x005B] = 0x2E;
        bootCode[0x005C] = 0x0F;
        bootCode[0x005D] = 0x18;
        bootCode[0x005E] = 0xF3;
        bootCode[0x005F] = 0xC9;

        bootCode[0x0082] = 0xCD;
        bootCode[0x0083] = 0x75;
        bootCode[0x0084] = 0x02;

        bootCode[0x0085] = 0x21;
        bootCode[0x0086] = 0x00;
        bootCode[0x0087] = 0xFE;

        bootCode[0x0088] = 0x0E;
        bootCode[0x0089] = 0xA0;
        bootCode[0x008A] = 0xAF;
        bootCode[0x008B] = 0x22;
        bootCode[0x008C] = 0x0D;
        bootCode[0x008D] = 0x20;
        bootCode[0x008E] = 0xFC;

        bootCode[0x008F] = 0xCD;
        bootCode[0x0090] = 0x21;
        bootCode[0x0091] = 0x00;

        bootCode[0x0092] = 0xC3;
        bootCode[0x0093] = 0xB9;
        bootCode[0x0094] = 0x00;

        bootCode[0x0095] = 0x4F;
        bootCode[0x0096] = 0x06;
        bootCode[0x0097] = 0x04;
        bootCode[0x0098] = 0xC5;
        bootCode[0x0099] = 0xCB;
        bootCode[0x009A] = 0x11;
        bootCode[0x009B] = 0x17;
        bootCode[0x009C] = 0xC1;
        bootCode[0x009D] = 0xCB;
        bootCode[0x009E] = 0x11;
        bootCode[0x009F] = 0x17;
        bootCode[0x00A0] = 0x05;
        bootCode[0x00A1] = 0x20;
        bootCode[0x00A2] = 0xF5;
        bootCode[0x00A3] = 0x22;
        bootCode[0x00A4] = 0x23;
        bootCode[0x00A5] = 0x22;
        bootCode[0x00A6] = 0x23;
        bootCode[0x00A7] = 0xC9;

        bootCode[0x00B9] = 0xCD;
        bootCode[0x00BA] = 0xF0;
        bootCode[0x00BB] = 0x03;

        bootCode[0x00BC] = 0xCD;
        bootCode[0x00BD] = 0xD0;
        bootCode[0x00BE] = 0x05;

        bootCode[0x00C0] = 0x3E;
        bootCode[0x00C1] = 0x91;
        bootCode[0x00C2] = 0xE0;
        bootCode[0x00C3] = 0x40;

        bootCode[0x00C4] = 0x21;
        bootCode[0x00C5] = 0x0D;
        bootCode[0x00C6] = 0x00;

        bootCode[0x00C7] = 0x11;
        bootCode[0x00C8] = 0x56;
        bootCode[0x00C9] = 0xFF;

        bootCode[0x00CA] = 0xE5;
        bootCode[0x00CB] = 0x21;
        bootCode[0x00CC] = 0x0F;
        bootCode[0x00CD] = 0xFF;

        bootCode[0x00CE] = 0xCB;
        bootCode[0x00CF] = 0x86;
        bootCode[0x00D0] = 0xCB;
        bootCode[0x00D1] = 0x46;
        bootCode[0x00D2] = 0x28;
        bootCode[0x00D3] = 0xFC;

        bootCode[0x00D4] = 0xE1;
        bootCode[0x00D5] = 0x06;
        bootCode[0x00D6] = 0xFF;
        bootCode[0x00D7] = 0x04;
        bootCode[0x00D8] = 0x37;
        bootCode[0x00D9] = 0x3F;

        bootCode[0x00FC] = 0x3E;
        bootCode[0x00FD] = 0x11;
        bootCode[0x00FE] = 0xE0;
        bootCode[0x00FF] = 0x50;

        bootCode[0x020A] = 0x2A;
        bootCode[0x020B] = 0x12;
        bootCode[0x020C] = 0x13;
        bootCode[0x020D] = 0x0D;
        bootCode[0x020E] = 0x20;
        bootCode[0x020F] = 0xFA;
        bootCode[0x0210] = 0xC9;

        bootCode[0x024A] = 0x3E;
        bootCode[0x024B] = 0x80;
        bootCode[0x024C] = 0xE0;
        bootCode[0x024D] = 0x68;
        bootCode[0x024E] = 0xE0;
        bootCode[0x024F] = 0x6A;
        bootCode[0x0250] = 0x0E;
        bootCode[0x0251] = 0x6B;
        bootCode[0x0252] = 0x2A;
        bootCode[0x0253] = 0xE2;
        bootCode[0x0254] = 0x05;
        bootCode[0x0255] = 0x20;
        bootCode[0x0256] = 0xFB;
        bootCode[0x0257] = 0x4A;
        bootCode[0x0258] = 0x09;
        bootCode[0x0259] = 0x43;

        bootCode[0x025A] = 0x0E;
        bootCode[0x025B] = 0x69;
        bootCode[0x025C] = 0x2A;
        bootCode[0x025D] = 0xE2;
        bootCode[0x025E] = 0x05;
        bootCode[0x025F] = 0x20;
        bootCode[0x0260] = 0xFB;
        bootCode[0x0261] = 0xC9;

        bootCode[0x0275] = 0x3E;
        bootCode[0x0276] = 0x80;
        bootCode[0x0277] = 0xE0;
        bootCode[0x0278] = 0x26;
        bootCode[0x0279] = 0xE0;
        bootCode[0x027A] = 0x11;
        bootCode[0x027B] = 0x3E;
        bootCode[0x027C] = 0xF3;
        bootCode[0x027D] = 0xE0;
        bootCode[0x027E] = 0x12;
        bootCode[0x027F] = 0xE0;
        bootCode[0x0280] = 0x25;
        bootCode[0x0281] = 0x3E;
        bootCode[0x0282] = 0x77;
        bootCode[0x0283] = 0xE0;
        bootCode[0x0284] = 0x24;

        bootCode[0x0290] = 0x3E;
        bootCode[0x0291] = 0xC1;
        bootCode[0x0292] = 0xE0;
        bootCode[0x0293] = 0x13;
        bootCode[0x0294] = 0x3E;
        bootCode[0x0295] = 0x07;
        bootCode[0x0296] = 0xE0;
        bootCode[0x0297] = 0x14;
        bootCode[0x0298] = 0xC9;

        bootCode[0x0475] = 0x21;
        bootCode[0x0476] = 0x4B;
        bootCode[0x0477] = 0x01;

        bootCode[0x0478] = 0x7E;
        bootCode[0x0479] = 0xFE;
        bootCode[0x047A] = 0x33;
        bootCode[0x047B] = 0x20;
        bootCode[0x047C] = 0x0B;

        bootCode[0x047D] = 0x2E;
        bootCode[0x047E] = 0x44;
        bootCode[0x047F] = 0x1E;
        bootCode[0x0480] = 0x30;
        bootCode[0x0481] = 0x2A;
        bootCode[0x0482] = 0xBB;
        bootCode[0x0483] = 0x20;
        bootCode[0x0484] = 0x49;

        bootCode[0x0485] = 0x1C;
        bootCode[0x0486] = 0x18;
        bootCode[0x0487] = 0x04;

        bootCode[0x0488] = 0x2E;
        bootCode[0x0489] = 0x4B;
        bootCode[0x048A] = 0x1E;
        bootCode[0x048B] = 0x01;

        bootCode[0x048C] = 0x2A;
        bootCode[0x048D] = 0xBB;
        bootCode[0x048E] = 0x20;
        bootCode[0x048F] = 0x3E;

        bootCode[0x0490] = 0x2E;
        bootCode[0x0491] = 0x34;

        bootCode[0x0492] = 0x01;
        bootCode[0x0493] = 0x10;
        bootCode[0x0494] = 0x00;

        bootCode[0x0495] = 0x2A;
        bootCode[0x0496] = 0x80;
        bootCode[0x0497] = 0x47;

        bootCode[0x0498] = 0x0D;
        bootCode[0x0499] = 0x20;
        bootCode[0x049A] = 0xFA;

        bootCode[0x049B] = 0xEA;
        bootCode[0x049C] = 0x00;
        bootCode[0x049D] = 0xD0;

        bootCode[0x049E] = 0x21;
        bootCode[0x049F] = 0xC7;
        bootCode[0x04A0] = 0x06;

        bootCode[0x04A1] = 0x0E;
        bootCode[0x04A2] = 0x00;

        bootCode[0x04A3] = 0x2A;
        bootCode[0x04A4] = 0xB8;
        bootCode[0x04A5] = 0x28;
        bootCode[0x04A6] = 0x08;

        bootCode[0x04A7] = 0x0C;
        bootCode[0x04A8] = 0x79;
        bootCode[0x04A9] = 0xFE;
        bootCode[0x04AA] = 0x4F;
        bootCode[0x04AB] = 0x20;
        bootCode[0x04AC] = 0xF6;

        bootCode[0x04AD] = 0x18;
        bootCode[0x04AE] = 0x1F;

        bootCode[0x04AF] = 0x79;
        bootCode[0x04B0] = 0xD6;
        bootCode[0x04B1] = 0x41;
        bootCode[0x04B2] = 0x38;
        bootCode[0x04B3] = 0x1C;

        bootCode[0x04CE] = 0x0E;
        bootCode[0x04CF] = 0x00;

        bootCode[0x04D0] = 0x21;
        bootCode[0x04D1] = 0x33;
        bootCode[0x04D2] = 0x07;

        bootCode[0x04D3] = 0x06;
        bootCode[0x04D4] = 0x00;

        bootCode[0x04D5] = 0x09;
        bootCode[0x04D6] = 0x7E;
        bootCode[0x04D7] = 0xE6;
        bootCode[0x04D8] = 0x1F;
        bootCode[0x04D9] = 0xEA;
        bootCode[0x04DA] = 0x08;
        bootCode[0x04DB] = 0xD0;
        bootCode[0x04DC] = 0x7E;
        bootCode[0x04DD] = 0xE6;
        bootCode[0x04DE] = 0xE0;
        bootCode[0x04DF] = 0x07;
        bootCode[0x04E0] = 0x07;
        bootCode[0x04E1] = 0x07;

        bootCode[0x04E2] = 0xEA;
        bootCode[0x04E3] = 0x0B;
        bootCode[0x04E4] = 0xD0;
        bootCode[0x04E5] = 0xCD;
        bootCode[0x04E6] = 0xE9;
        bootCode[0x04E7] = 0x04;

        bootCode[0x04E8] = 0xC9;

        bootCode[0x04E9] = 0x11;
        bootCode[0x04EA] = 0x91;
        bootCode[0x04EB] = 0x07;

        bootCode[0x04EC] = 0x21;
        bootCode[0x04ED] = 0x00;
        bootCode[0x04EE] = 0xD9;

        bootCode[0x04EF] = 0xFA;
        bootCode[0x04F0] = 0x0B;
        bootCode[0x04F1] = 0xD0;

        bootCode[0x04F2] = 0x47;
        bootCode[0x04F3] = 0x0E;
        bootCode[0x04F4] = 0x1E;
        bootCode[0x04F5] = 0xCB;
        bootCode[0x04F6] = 0x40;
        bootCode[0x04F7] = 0x20;
        bootCode[0x04F8] = 0x02;

        bootCode[0x04F9] = 0x13;
        bootCode[0x04FA] = 0x13;

        bootCode[0x04FB] = 0x1A;
        bootCode[0x04FC] = 0x22;
        bootCode[0x04FD] = 0x20;
        bootCode[0x04FE] = 0x02;

        bootCode[0x04FF] = 0x1B;
        bootCode[0x0500] = 0x1B;

        bootCode[0x0501] = 0xCB;
        bootCode[0x0502] = 0x48;
        bootCode[0x0503] = 0x20;
        bootCode[0x0504] = 0x02;

        bootCode[0x0505] = 0x13;
        bootCode[0x0506] = 0x13;

        bootCode[0x0507] = 0x1A;
        bootCode[0x0508] = 0x22;
        bootCode[0x0509] = 0x13;
        bootCode[0x050A] = 0x13;

        bootCode[0x050B] = 0x20;
        bootCode[0x050C] = 0x02;

        bootCode[0x050D] = 0x1B;
        bootCode[0x050E] = 0x1B;

        bootCode[0x050F] = 0xCB;
        bootCode[0x0510] = 0x50;

        bootCode[0x0511] = 0x28;
        bootCode[0x0512] = 0x05;

        bootCode[0x0513] = 0x1B;
        bootCode[0x0514] = 0x2B;
        bootCode[0x0515] = 0x1A;

        bootCode[0x0516] = 0x22;

        bootCode[0x0517] = 0x13;

        bootCode[0x0518] = 0x1A;
        bootCode[0x0519] = 0x22;

        bootCode[0x051A] = 0x13;

        bootCode[0x051B] = 0x0D;

        bootCode[0x051C] = 0x20;
        bootCode[0x051D] = 0xD7;

        bootCode[0x051E] = 0x21;
        bootCode[0x051F] = 0x00;
        bootCode[0x0520] = 0xD9;

        bootCode[0x0521] = 0x11;
        bootCode[0x0522] = 0x00;
        bootCode[0x0523] = 0xDA;

        bootCode[0x0524] = 0xCD;
        bootCode[0x0525] = 0x64;
        bootCode[0x0526] = 0x05;

        bootCode[0x0527] = 0xC9;

        bootCode[0x0564] = 0x0E;
        bootCode[0x0565] = 0x60;

        bootCode[0x0566] = 0x2A;
        bootCode[0x0567] = 0xE5;

        bootCode[0x0568] = 0xC5;

        bootCode[0x0569] = 0x21;
        bootCode[0x056A] = 0xE8;
        bootCode[0x056B] = 0x07;

        bootCode[0x056C] = 0x06;
        bootCode[0x056D] = 0x00;

        bootCode[0x056E] = 0x4F;
        bootCode[0x056F] = 0x09;

        bootCode[0x0570] = 0x0E;
        bootCode[0x0571] = 0x08;

        bootCode[0x0572] = 0xCD;
        bootCode[0x0573] = 0x0A;
        bootCode[0x0574] = 0x02;

        bootCode[0x0575] = 0xC1;
        bootCode[0x0576] = 0xE1;

        bootCode[0x0577] = 0x0D;
        bootCode[0x0578] = 0x20;
        bootCode[0x0579] = 0xEC;

        bootCode[0x057A] = 0xC9;

        bootCode[0x057B] = 0xFA;
        bootCode[0x057C] = 0x08;
        bootCode[0x057D] = 0xD0;

        bootCode[0x057E] = 0x11;
        bootCode[0x057F] = 0x18;
        bootCode[0x0580] = 0x00;

        bootCode[0x0581] = 0x3C;
        bootCode[0x0582] = 0x3D;
        bootCode[0x0583] = 0x28;
        bootCode[0x0584] = 0x03;

        bootCode[0x0585] = 0x19;
        bootCode[0x0586] = 0x20;
        bootCode[0x0587] = 0xFA;

        bootCode[0x0588] = 0xC9;

        bootCode[0x05D3] = 0xFA;
        bootCode[0x05D4] = 0x43;
        bootCode[0x05D5] = 0x01;

        bootCode[0x05D6] = 0xCB;
        bootCode[0x05D7] = 0x7F;

        bootCode[0x05D8] = 0x28;
        bootCode[0x05D9] = 0x04;

        bootCode[0x05DA] = 0xE0;
        bootCode[0x05DB] = 0x4C;

        bootCode[0x05DC] = 0x18;
        bootCode[0x05DD] = 0x28;

        bootCode[0x05DE] = 0x3E;
        bootCode[0x05DF] = 0x04;

        bootCode[0x05E0] = 0xE0;
        bootCode[0x05E1] = 0x4C;

        bootCode[0x05E2] = 0x3E;
        bootCode[0x05E3] = 0x01;

        bootCode[0x05E4] = 0xE0;
        bootCode[0x05E5] = 0x6C;

        bootCode[0x05E6] = 0x21;
        bootCode[0x05E7] = 0x00;
        bootCode[0x05E8] = 0xDA;

        bootCode[0x05E9] = 0xCD;
        bootCode[0x05EA] = 0x7B;
        bootCode[0x05EB] = 0x05;

        bootCode[0x05EC] = 0x06;
        bootCode[0x05ED] = 0x10;

        bootCode[0x05EE] = 0x16;
        bootCode[0x05EF] = 0x00;

        bootCode[0x05F0] = 0x1E;
        bootCode[0x05F1] = 0x08;

        bootCode[0x05F2] = 0xCD;
        bootCode[0x05F3] = 0x4A;
        bootCode[0x05F4] = 0x02;

        bootCode[0x0606] = 0xC9;

        bootCode[0x06C7] = 0x00;
        bootCode[0x06C8] = 0x88;
        bootCode[0x06C9] = 0x16;
        bootCode[0x06CA] = 0x36;
        bootCode[0x06CB] = 0xD1;
        bootCode[0x06CC] = 0xDB;
        bootCode[0x06CD] = 0xF2;
        bootCode[0x06CE] = 0x3C;
        bootCode[0x06CF] = 0x8C;
        bootCode[0x06D0] = 0x92;
        bootCode[0x06D1] = 0x3D;
        bootCode[0x06D2] = 0x5C;
        bootCode[0x06D3] = 0x58;
        bootCode[0x06D4] = 0xC9;
        bootCode[0x06D5] = 0x3E;
        bootCode[0x06D6] = 0x70;
        bootCode[0x06D7] = 0x1D;
        bootCode[0x06D8] = 0x59;
        bootCode[0x06D9] = 0x69;
        bootCode[0x06DA] = 0x19;
        bootCode[0x06DB] = 0x35;
        bootCode[0x06DC] = 0xA8;
        bootCode[0x06DD] = 0x14;
        bootCode[0x06DE] = 0xAA;
        bootCode[0x06DF] = 0x75;
        bootCode[0x06E0] = 0x95;
        bootCode[0x06E1] = 0x99;
        bootCode[0x06E2] = 0x34;
        bootCode[0x06E3] = 0x6F;
        bootCode[0x06E4] = 0x15;
        bootCode[0x06E5] = 0xFF;
        bootCode[0x06E6] = 0x97;
        bootCode[0x06E7] = 0x4B;
        bootCode[0x06E8] = 0x90;
        bootCode[0x06E9] = 0x17;
        bootCode[0x06EA] = 0x10;
        bootCode[0x06EB] = 0x39;
        bootCode[0x06EC] = 0xF7;
        bootCode[0x06ED] = 0xF6;
        bootCode[0x06EE] = 0xA2;
        bootCode[0x06EF] = 0x49;
        bootCode[0x06F0] = 0x4E;
        bootCode[0x06F1] = 0x43;
        bootCode[0x06F2] = 0x68;
        bootCode[0x06F3] = 0xE0;
        bootCode[0x06F4] = 0x8B;
        bootCode[0x06F5] = 0xF0;
        bootCode[0x06F6] = 0xCE;
        bootCode[0x06F7] = 0x0C;
        bootCode[0x06F8] = 0x29;
        bootCode[0x06F9] = 0xE8;
        bootCode[0x06FA] = 0xB7;
        bootCode[0x06FB] = 0x86;
        bootCode[0x06FC] = 0x9A;
        bootCode[0x06FD] = 0x52;
        bootCode[0x06FE] = 0x01;
        bootCode[0x06FF] = 0x9D;
        bootCode[0x0700] = 0x71;
        bootCode[0x0701] = 0x9C;
        bootCode[0x0702] = 0xBD;
        bootCode[0x0703] = 0x5D;
        bootCode[0x0704] = 0x6D;
        bootCode[0x0705] = 0x67;
        bootCode[0x0706] = 0x3F;
        bootCode[0x0707] = 0x6B;
        bootCode[0x0708] = 0xB3;
        bootCode[0x0709] = 0x46;
        bootCode[0x070A] = 0x28;
        bootCode[0x070B] = 0xA5;
        bootCode[0x070C] = 0xC6;
        bootCode[0x070D] = 0xD3;
        bootCode[0x070E] = 0x27;
        bootCode[0x070F] = 0x61;
        bootCode[0x0710] = 0x18;
        bootCode[0x0711] = 0x66;
        bootCode[0x0712] = 0x6A;
        bootCode[0x0713] = 0xBF;
        bootCode[0x0714] = 0x0D;
        bootCode[0x0715] = 0xF4;

        bootCode[0x0733] = 0x7C;
        bootCode[0x0734] = 0x08;
        bootCode[0x0735] = 0x12;
        bootCode[0x0736] = 0xA3;
        bootCode[0x0737] = 0xA2;
        bootCode[0x0738] = 0x07;
        bootCode[0x0739] = 0x87;
        bootCode[0x073A] = 0x4B;
        bootCode[0x073B] = 0x20;
        bootCode[0x073C] = 0x12;
        bootCode[0x073D] = 0x65;
        bootCode[0x073E] = 0xA8;
        bootCode[0x073F] = 0x16;
        bootCode[0x0740] = 0xA9;
        bootCode[0x0741] = 0x86;
        bootCode[0x0742] = 0xB1;
        bootCode[0x0743] = 0x68;
        bootCode[0x0744] = 0xA0;
        bootCode[0x0745] = 0x87;
        bootCode[0x0746] = 0x66;
        bootCode[0x0747] = 0x12;
        bootCode[0x0748] = 0xA1;
        bootCode[0x0749] = 0x30;
        bootCode[0x074A] = 0x3C;
        bootCode[0x074B] = 0x12;
        bootCode[0x074C] = 0x85;
        bootCode[0x074D] = 0x12;
        bootCode[0x074E] = 0x64;
        bootCode[0x074F] = 0x1B;
        bootCode[0x0750] = 0x07;
        bootCode[0x0751] = 0x06;
        bootCode[0x0752] = 0x6F;
        bootCode[0x0753] = 0x6E;
        bootCode[0x0754] = 0x6E;
        bootCode[0x0755] = 0xAE;
        bootCode[0x0756] = 0xAF;
        bootCode[0x0757] = 0x6F;
        bootCode[0x0758] = 0xB2;
        bootCode[0x0759] = 0xAF;
        bootCode[0x075A] = 0xB2;
        bootCode[0x075B] = 0xA8;
        bootCode[0x075C] = 0xAB;
        bootCode[0x075D] = 0x6F;
        bootCode[0x075E] = 0xAF;
        bootCode[0x075F] = 0x86;
        bootCode[0x0760] = 0xAE;
        bootCode[0x0761] = 0xA2;
        bootCode[0x0762] = 0xA2;
        bootCode[0x0763] = 0x12;
        bootCode[0x0764] = 0xAF;
        bootCode[0x0765] = 0x13;
        bootCode[0x0766] = 0x12;
        bootCode[0x0767] = 0xA1;
        bootCode[0x0768] = 0x6E;
        bootCode[0x0769] = 0xAF;
        bootCode[0x076A] = 0xAF;
        bootCode[0x076B] = 0xAD;
        bootCode[0x076C] = 0x06;
        bootCode[0x076D] = 0x4C;
        bootCode[0x076E] = 0x6E;
        bootCode[0x076F] = 0xAF;
        bootCode[0x0770] = 0xAF;
        bootCode[0x0771] = 0x12;
        bootCode[0x0772] = 0x7C;
        bootCode[0x0773] = 0xAC;
        bootCode[0x0774] = 0xA8;
        bootCode[0x0775] = 0x6A;
        bootCode[0x0776] = 0x6E;
        bootCode[0x0777] = 0x13;
        bootCode[0x0778] = 0xA0;
        bootCode[0x0779] = 0x2D;
        bootCode[0x077A] = 0xA8;
        bootCode[0x077B] = 0x2B;
        bootCode[0x077C] = 0xAC;
        bootCode[0x077D] = 0x64;
        bootCode[0x077E] = 0xAC;
        bootCode[0x077F] = 0x6D;
        bootCode[0x0780] = 0x87;
        bootCode[0x0781] = 0xBC;
        bootCode[0x0782] = 0x60;
        bootCode[0x0783] = 0xB4;
        bootCode[0x0784] = 0x13;
        bootCode[0x0785] = 0x72;
        bootCode[0x0786] = 0x7C;
        bootCode[0x0787] = 0xB5;
        bootCode[0x0788] = 0xAE;
        bootCode[0x0789] = 0xAE;
        bootCode[0x078A] = 0x7C;
        bootCode[0x078B] = 0x7C;
        bootCode[0x078C] = 0x65;
        bootCode[0x078D] = 0xA2;
        bootCode[0x078E] = 0x6C;
        bootCode[0x078F] = 0x64;
        bootCode[0x0790] = 0x85;
        bootCode[0x0791] = 0x80;
        bootCode[0x0792] = 0xB0;
        bootCode[0x0793] = 0x40;
        bootCode[0x0794] = 0x88;
        bootCode[0x0795] = 0x20;
        bootCode[0x0796] = 0x68;
        bootCode[0x0797] = 0xDE;
        bootCode[0x0798] = 0x00;
        bootCode[0x0799] = 0x70;
        bootCode[0x079A] = 0xDE;
        bootCode[0x079B] = 0x20;
        bootCode[0x079C] = 0x78;
        bootCode[0x079D] = 0x20;
        bootCode[0x079E] = 0x20;
        bootCode[0x079F] = 0x38;
        bootCode[0x07A0] = 0x20;
        bootCode[0x07A1] = 0xB0;
        bootCode[0x07A2] = 0x90;
        bootCode[0x07A3] = 0x20;
        bootCode[0x07A4] = 0xB0;
        bootCode[0x07A5] = 0xA0;
        bootCode[0x07A6] = 0xE0;
        bootCode[0x07A7] = 0xB0;
        bootCode[0x07A8] = 0xC0;
        bootCode[0x07A9] = 0x98;
        bootCode[0x07AA] = 0xB6;
        bootCode[0x07AB] = 0x48;
        bootCode[0x07AC] = 0x80;
        bootCode[0x07AD] = 0xE0;
        bootCode[0x07AE] = 0x50;
        bootCode[0x07AF] = 0x1E;
        bootCode[0x07B0] = 0x1E;
        bootCode[0x07B1] = 0x58;
        bootCode[0x07B2] = 0x20;
        bootCode[0x07B3] = 0xB8;
        bootCode[0x07B4] = 0xE0;
        bootCode[0x07B5] = 0x88;
        bootCode[0x07B6] = 0xB0;
        bootCode[0x07B7] = 0x10;
        bootCode[0x07B8] = 0x20;
        bootCode[0x07B9] = 0x00;
        bootCode[0x07BA] = 0x10;
        bootCode[0x07BB] = 0x20;
        bootCode[0x07BC] = 0xE0;
        bootCode[0x07BD] = 0x18;
        bootCode[0x07BE] = 0xE0;
        bootCode[0x07BF] = 0x18;
        bootCode[0x07C0] = 0x00;
        bootCode[0x07C1] = 0x18;
        bootCode[0x07C2] = 0xE0;
        bootCode[0x07C3] = 0x20;
        bootCode[0x07C4] = 0xA8;
        bootCode[0x07C5] = 0xE0;
        bootCode[0x07C6] = 0x20;
        bootCode[0x07C7] = 0x18;
        bootCode[0x07C8] = 0xE0;
        bootCode[0x07C9] = 0x00;
        bootCode[0x07CA] = 0x20;
        bootCode[0x07CB] = 0x18;
        bootCode[0x07CC] = 0xD8;
        bootCode[0x07CD] = 0xC8;
        bootCode[0x07CE] = 0x18;
        bootCode[0x07CF] = 0xE0;
        bootCode[0x07D0] = 0x00;
        bootCode[0x07D1] = 0xE0;
        bootCode[0x07D2] = 0x40;
        bootCode[0x07D3] = 0x28;
        bootCode[0x07D4] = 0x28;
        bootCode[0x07D5] = 0x28;
        bootCode[0x07D6] = 0x18;
        bootCode[0x07D7] = 0xE0;
        bootCode[0x07D8] = 0x60;
        bootCode[0x07D9] = 0x20;
        bootCode[0x07DA] = 0x18;
        bootCode[0x07DB] = 0xE0;
        bootCode[0x07DC] = 0x00;
        bootCode[0x07DD] = 0x00;
        bootCode[0x07DE] = 0x08;
        bootCode[0x07DF] = 0xE0;
        bootCode[0x07E0] = 0x18;
        bootCode[0x07E1] = 0x30;
        bootCode[0x07E2] = 0xD0;
        bootCode[0x07E3] = 0xD0;
        bootCode[0x07E4] = 0xD0;
        bootCode[0x07E5] = 0x20;
        bootCode[0x07E6] = 0xE0;
        bootCode[0x07E7] = 0xE8;
        bootCode[0x07E8] = 0xFF;
        bootCode[0x07E9] = 0x7F;
        bootCode[0x07EA] = 0xBF;
        bootCode[0x07EB] = 0x32;
        bootCode[0x07EC] = 0xD0;
        bootCode[0x07ED] = 0x00;
        bootCode[0x07EE] = 0x00;
        bootCode[0x07EF] = 0x00;
        bootCode[0x07F0] = 0x9F;
        bootCode[0x07F1] = 0x63;
        bootCode[0x07F2] = 0x79;
        bootCode[0x07F3] = 0x42;
        bootCode[0x07F4] = 0xB0;
        bootCode[0x07F5] = 0x15;
        bootCode[0x07F6] = 0xCB;
        bootCode[0x07F7] = 0x04;
        bootCode[0x07F8] = 0xFF;
        bootCode[0x07F9] = 0x7F;
        bootCode[0x07FA] = 0x31;
        bootCode[0x07FB] = 0x6E;
        bootCode[0x07FC] = 0x4A;
        bootCode[0x07FD] = 0x45;
        bootCode[0x07FE] = 0x00;
        bootCode[0x07FF] = 0x00;
        bootCode[0x0800] = 0xFF;
        bootCode[0x0801] = 0x7F;
        bootCode[0x0802] = 0xEF;
        bootCode[0x0803] = 0x1B;
        bootCode[0x0804] = 0x00;
        bootCode[0x0805] = 0x02;
        bootCode[0x0806] = 0x00;
        bootCode[0x0807] = 0x00;
        bootCode[0x0808] = 0xFF;
        bootCode[0x0809] = 0x7F;
        bootCode[0x080A] = 0x1F;
        bootCode[0x080B] = 0x42;
        bootCode[0x080C] = 0xF2;
        bootCode[0x080D] = 0x1C;
        bootCode[0x080E] = 0x00;
        bootCode[0x080F] = 0x00;
        bootCode[0x0810] = 0xFF;
        bootCode[0x0811] = 0x7F;
        bootCode[0x0812] = 0x94;
        bootCode[0x0813] = 0x52;
        bootCode[0x0814] = 0x4A;
        bootCode[0x0815] = 0x29;
        bootCode[0x0816] = 0x00;
        bootCode[0x0817] = 0x00;
        bootCode[0x0818] = 0xFF;
        bootCode[0x0819] = 0x7F;
        bootCode[0x081A] = 0xFF;
        bootCode[0x081B] = 0x03;
        bootCode[0x081C] = 0x2F;
        bootCode[0x081D] = 0x01;
        bootCode[0x081E] = 0x00;
        bootCode[0x081F] = 0x00;
        bootCode[0x0820] = 0xFF;
        bootCode[0x0821] = 0x7F;
        bootCode[0x0822] = 0xEF;
        bootCode[0x0823] = 0x03;
        bootCode[0x0824] = 0xD6;
        bootCode[0x0825] = 0x01;
        bootCode[0x0826] = 0x00;
        bootCode[0x0827] = 0x00;
        bootCode[0x0828] = 0xFF;
        bootCode[0x0829] = 0x7F;
        bootCode[0x082A] = 0xB5;
        bootCode[0x082B] = 0x42;
        bootCode[0x082C] = 0xC8;
        bootCode[0x082D] = 0x3D;
        bootCode[0x082E] = 0x00;
        bootCode[0x082F] = 0x00;
        bootCode[0x0830] = 0x74;
        bootCode[0x0831] = 0x7E;
        bootCode[0x0832] = 0xFF;
        bootCode[0x0833] = 0x03;
        bootCode[0x0834] = 0x80;
        bootCode[0x0835] = 0x01;
        bootCode[0x0836] = 0x00;
        bootCode[0x0837] = 0x00;
        bootCode[0x0838] = 0xFF;
        bootCode[0x0839] = 0x67;
        bootCode[0x083A] = 0xAC;
        bootCode[0x083B] = 0x77;
        bootCode[0x083C] = 0x13;
        bootCode[0x083D] = 0x1A;
        bootCode[0x083E] = 0x6B;
        bootCode[0x083F] = 0x2D;
        bootCode[0x0840] = 0xD6;
        bootCode[0x0841] = 0x7E;
        bootCode[0x0842] = 0xFF;
        bootCode[0x0843] = 0x4B;
        bootCode[0x0844] = 0x75;
        bootCode[0x0845] = 0x21;
        bootCode[0x0846] = 0x00;
        bootCode[0x0847] = 0x00;
        bootCode[0x0848] = 0xFF;
        bootCode[0x0849] = 0x53;
        bootCode[0x084A] = 0x5F;
        bootCode[0x084B] = 0x4A;
        bootCode[0x084C] = 0x52;
        bootCode[0x084D] = 0x7E;
        bootCode[0x084E] = 0x00;
        bootCode[0x084F] = 0x00;
        bootCode[0x0850] = 0xFF;
        bootCode[0x0851] = 0x4F;
        bootCode[0x0852] = 0xD2;
        bootCode[0x0853] = 0x7E;
        bootCode[0x0854] = 0x4C;
        bootCode[0x0855] = 0x3A;
        bootCode[0x0856] = 0xE0;
        bootCode[0x0857] = 0x1C;
        bootCode[0x0858] = 0xED;
        bootCode[0x0859] = 0x03;
        bootCode[0x085A] = 0xFF;
        bootCode[0x085B] = 0x7F;
        bootCode[0x085C] = 0x5F;
        bootCode[0x085D] = 0x25;
        bootCode[0x085E] = 0x00;
        bootCode[0x085F] = 0x00;
        bootCode[0x0860] = 0x6A;
        bootCode[0x0861] = 0x03;
        bootCode[0x0862] = 0x1F;
        bootCode[0x0863] = 0x02;
        bootCode[0x0864] = 0xFF;
        bootCode[0x0865] = 0x03;
        bootCode[0x0866] = 0xFF;
        bootCode[0x0867] = 0x7F;
        bootCode[0x0868] = 0xFF;
        bootCode[0x0869] = 0x7F;
        bootCode[0x086A] = 0xDF;
        bootCode[0x086B] = 0x01;
        bootCode[0x086C] = 0x12;
        bootCode[0x086D] = 0x01;
        bootCode[0x086E] = 0x00;
        bootCode[0x086F] = 0x00;
        bootCode[0x0870] = 0x1F;
        bootCode[0x0871] = 0x23;
        bootCode[0x0872] = 0x5F;
        bootCode[0x0873] = 0x03;
        bootCode[0x0874] = 0xF2;
        bootCode[0x0875] = 0x00;
        bootCode[0x0876] = 0x09;
        bootCode[0x0877] = 0x00;
        bootCode[0x0878] = 0xFF;
        bootCode[0x0879] = 0x7F;
        bootCode[0x087A] = 0xEA;
        bootCode[0x087B] = 0x03;
        bootCode[0x087C] = 0x1F;
        bootCode[0x087D] = 0x01;
        bootCode[0x087E] = 0x00;
        bootCode[0x087F] = 0x00;
        bootCode[0x0880] = 0x9F;
        bootCode[0x0881] = 0x29;
        bootCode[0x0882] = 0x1A;
        bootCode[0x0883] = 0x00;
        bootCode[0x0884] = 0x0C;
        bootCode[0x0885] = 0x00;
        bootCode[0x0886] = 0x00;
        bootCode[0x0887] = 0x00;
        bootCode[0x0888] = 0xFF;
        bootCode[0x0889] = 0x7F;
        bootCode[0x088A] = 0x7F;
        bootCode[0x088B] = 0x02;
        bootCode[0x088C] = 0x1F;
        bootCode[0x088D] = 0x00;
        bootCode[0x088E] = 0x00;
        bootCode[0x088F] = 0x00;
        bootCode[0x0890] = 0xFF;
        bootCode[0x0891] = 0x7F;
        bootCode[0x0892] = 0xE0;
        bootCode[0x0893] = 0x03;
        bootCode[0x0894] = 0x06;
        bootCode[0x0895] = 0x02;
        bootCode[0x0896] = 0x20;
        bootCode[0x0897] = 0x01;
        bootCode[0x0898] = 0xFF;
        bootCode[0x0899] = 0x7F;
        bootCode[0x089A] = 0xEB;
        bootCode[0x089B] = 0x7E;
        bootCode[0x089C] = 0x1F;
        bootCode[0x089D] = 0x00;
        bootCode[0x089E] = 0x00;
        bootCode[0x089F] = 0x7C;
        bootCode[0x08A0] = 0xFF;
        bootCode[0x08A1] = 0x7F;
        bootCode[0x08A2] = 0xFF;
        bootCode[0x08A3] = 0x3F;
        bootCode[0x08A4] = 0x00;
        bootCode[0x08A5] = 0x7E;
        bootCode[0x08A6] = 0x1F;
        bootCode[0x08A7] = 0x00;
        bootCode[0x08A8] = 0xFF;
        bootCode[0x08A9] = 0x7F;
        bootCode[0x08AA] = 0xFF;
        bootCode[0x08AB] = 0x03;
        bootCode[0x08AC] = 0x1F;
        bootCode[0x08AD] = 0x00;
        bootCode[0x08AE] = 0x00;
        bootCode[0x08AF] = 0x00;
        bootCode[0x08B0] = 0xFF;
        bootCode[0x08B1] = 0x03;
        bootCode[0x08B2] = 0x1F;
        bootCode[0x08B3] = 0x00;
        bootCode[0x08B4] = 0x0C;
        bootCode[0x08B5] = 0x00;
        bootCode[0x08B6] = 0x00;
        bootCode[0x08B7] = 0x00;
        bootCode[0x08B8] = 0xFF;
        bootCode[0x08B9] = 0x7F;
        bootCode[0x08BA] = 0x3F;
        bootCode[0x08BB] = 0x03;
        bootCode[0x08BC] = 0x93;
        bootCode[0x08BD] = 0x01;
        bootCode[0x08BE] = 0x00;
        bootCode[0x08BF] = 0x00;
        bootCode[0x08C0] = 0x00;
        bootCode[0x08C1] = 0x00;
        bootCode[0x08C2] = 0x00;
        bootCode[0x08C3] = 0x42;
        bootCode[0x08C4] = 0x7F;
        bootCode[0x08C5] = 0x03;
        bootCode[0x08C6] = 0xFF;
        bootCode[0x08C7] = 0x7F;
        bootCode[0x08C8] = 0xFF;
        bootCode[0x08C9] = 0x7F;
        bootCode[0x08CA] = 0x8C;
        bootCode[0x08CB] = 0x7E;
        bootCode[0x08CC] = 0x00;
        bootCode[0x08CD] = 0x7C;
        bootCode[0x08CE] = 0x00;
        bootCode[0x08CF] = 0x00;
        bootCode[0x08D0] = 0xFF;
        bootCode[0x08D1] = 0x7F;
        bootCode[0x08D2] = 0xEF;
        bootCode[0x08D3] = 0x1B;
        bootCode[0x08D4] = 0x80;
        bootCode[0x08D5] = 0x61;
        bootCode[0x08D6] = 0x00;
        bootCode[0x08D7] = 0x00;

        // Caching before returning makes the reference comparison in isEmuliciousBootROM match
        // every later load of this object.
        emuliciousBootROM = new GBCartridge(bootCode);
        return emuliciousBootROM;
    }

    @Override
    protected int readWRAM(int address, int counter) {
        // Any address whose low 13 bits are 0x1000 or more goes to the switchable bank, e.g.
        // 0xD123 with regSVBK 3 reads index 0x3123; lower offsets use the base handling.
        if ((address & 0x1FFF) >= 0x1000) {
            // Reading a byte never marked initialized reports an error with -1 and the CPU
            // address, but the value is still returned.
            if (!wramInitialized[((regSVBK << 12) | (address & 0x0FFF))])
                fireErrorOccurred(-1, address);
            // The event carries the stored value as old value, -1 as new value and the bank-mapped
            // index as detail.
            addEvent(GameBoyEventTypes.WRAM, wram[((regSVBK << 12) | (address & 0x0FFF))], -1, counter, (regSVBK << 12) | (address & 0x0FFF));
            return wram[((regSVBK << 12) | (address & 0x0FFF))];
        } else
            return super.readWRAM(address, counter);
    }

    @Override
    protected int doReadWRAM(int address) {
        // Same bank mapping as readWRAM but with no initialization check and no event.
        return (address & 0x1FFF) >= 0x1000 ? wram[((regSVBK << 12) | (address & 0x0FFF))] : super.doReadWRAM(address);
    }

    @Override
    protected void writeWRAM(int address, int value) {
        // Reduced to a 13-bit offset, e.g. 0xD123 becomes 0x1123, before the bank test.
        address &= 0x1FFF;
        if (address >= 0x1000) {
            address = (regSVBK << 12) | (address & 0x0FFF);
            // From here on address is the bank-mapped array index, e.g. 0x1123 with regSVBK 2
            // becomes 0x2123.
            updateWRAMsource(address);
            // Writes made while the boot ROM is enabled do not count as initialization, so reading
            // those bytes later still reports an error.
            if (!isBootROMenabled())
                wramInitialized[address] = true;
            // The event is added before the store so it captures the previous value.
            addEvent(GameBoyEventTypes.WRAM, wram[address], value, 0, address);
            wram[address] = value;
        } else
            super.writeWRAM(address, value);
    }

    @Override
    public int getRAMlength() {
        // In compatibility mode only 0x2000 entries, two 0x1000 blocks, are reported.
        if (dmgMode)
            return 0x2000;
        else
            return super.getRAMlength();
    }

    @Override
    public int mapAddress(int addr) {
        // Only 0xD000-0xDFFF uses regSVBK; other addresses in the work-RAM range fall through to
        // the base mapping.
        if (isWRAMaddress(addr)) {
            if (addr >= 0xD000 && addr < 0xE000)
                return (regSVBK << 12) | (addr & 0x0FFF);
        } else if (isVRAMaddress(addr))
            return (((GBCLCDController) lcd).getRegVBK() << 13) | (addr & 0x1FFF);
        // VRAM uses 0x2000-entry banks, e.g. 0x9800 with VBK 1 maps to 0x3800; everything else is
        // mapped by the base class.
        return super.mapAddress(addr);
    }

    @Override
    public int mapAddress(int addr, int bank) {
        // Uses the given bank instead of the registers; bank 0 at 0xD000-0xDFFF is raised to 1
        // like the register, while a VRAM bank is used unchanged, e.g. bank 1 and 0x8010 give
        // 0x2010.
        if (isWRAMaddress(addr)) {
            if (addr >= 0xD000 && addr < 0xE000)
                return (Math.max(1, bank) << 12) | (addr & 0x0FFF);
        } else if (isVRAMaddress(addr))
            return (bank << 13) | (addr & 0x1FFF);
        return super.mapAddress(addr, bank);
    }

    @Override
    public int getNumberOfPaletteBytes() {
        // Two bytes per color entry, 128 in total.
        return getNumberOfPaletteEntries() * 2;
    }

    @Override
    public int getNumberOfPaletteEntries() {
        // Four colors in each of eight palettes, for background and for objects: 64 entries.
        return 4 * 8 * 2;
    }

    @Override
    public int getPaletteByte(int index) {
        // Each palette comes back as a 64-bit value holding eight bytes; index / 8 picks the
        // palette and (index & 7) * 8 the shift, e.g. 0x0B reads byte 3 of background palette 1
        // and 0x4B byte 3 of object palette 1.
        long entry;
        if (index >= 0x40)
            entry = lcd.getOBP((index - 0x40) / 8);
        else
            entry = lcd.getBGP(0, index / 8);
        return (int) ((entry >> ((index & 0x07) * 8)) & 0xFF);
    }

    @Override
    public void setPaletteByte(int index, int value) {
        // Read-modify-write of one byte: the mask clears eight bits at the shift and the new value
        // is ORed in; value is not masked, so it is expected in 0..255.
        long shift = 8 * (index & 0x07);
        long mask = 0xFFL << shift;
        if (index >= 0x40)
            lcd.setOBP((index - 0x40) / 8, (lcd.getOBP((index - 0x40) / 8) & ~mask) | ((long) value) << shift);
        else
            lcd.setBGP(index / 8, (lcd.getBGP(0, index / 8) & ~mask) | ((long) value) << shift);
    }

    @Override
    public String getPaletteName(int index) {
        // Only the first byte of each eight-byte palette gets a name, e.g. 0x48 gives "OBP1", 0x49
        // gives null and 0x08 gives "BGP1".
        if ((index & 0x07) != 0)
            return null;
        if (index >= 0x40)
            return "OBP" + ((index - 0x40) / 8);
        return "BGP" + (index / 8);
    }

    @Override
    public int getRAMvalue(int addr) {
        // Addresses from FF00 up read the I/O and high-RAM array by their low byte. Anything lower
        // reads WRAM masked to 0x7FFF, which covers all eight banks.
        if (addr >= 0xFF00)
            return memory[addr & 0xFF];
        else
            return wram[addr & 0x7FFF];
    }

    /**
     * Copies one block of 16 bytes into VRAM; source and dest are local copies, so the caller's
     * addresses do not advance.
     */
    public void doHDMA(int source, int dest) {
        // For sources that cannot be read, the first byte delivered is the one at the current PC
        // and every later byte is 0xFF.
        int inc = peekByte(cpu.getPC());
        int bytesLeft = 16;
        while (bytesLeft-- > 0) {
            int value;
            // sources in VRAM or at 0xE000 and above don't deliver their contents
            if ((source >= 0x8000 && source < 0xA000) || source >= 0xE000) {
                value = inc;
            } else {
                // Readable sources go through doReadByte with counter 0 and advance by one;
                // unreadable sources do not advance.
                value = doReadByte(source++, 0);
            }
            // & binds tighter than |, so dest is first wrapped to 13 bits and then placed at
            // 0x8000, e.g. dest 0x2005 writes to 0x8005.
            lcd.processWrite(0x8000 | dest++ & 0x1FFF, value, 0, true);
            inc = 0xFF;
        }
    }

    @Override
    protected void doDmaWrite(int dest, int value) {
        // The second argument is halved in double speed before the base call, e.g. 10 becomes 5.
        super.doDmaWrite(dest, doubleSpeed ? value / 2 : value);
    }

    @Override
    public int execute(int counter) {
        // Steps run until the counter is used up or the system stops; the leftover, possibly
        // negative, counter is returned.
        do
            counter = executeOnce(counter);
        while (counter > 0 && !isStopped());
        return counter;
    }

    @Override
    public int executeOnce(int counter) {
        // A stopped system returns min(0, counter - 4), which is never positive, so the loop in
        // execute ends.
        if (isStopped()) {
            return Math.min(0, counter - 4);
        }

        boolean hdmaStep;
        // HDMA steps repeat inside this loop; the loop ends after the first regular CPU step.
        do {
            boolean lastSpeedMode = doubleSpeed;
            hdmaStep = true;

            int cycles;
            // HDMA proceeds only while the CPU is not halted and the controller continues a
            // transfer; each step is charged 36 cycles at normal speed and 68 at double speed.
            if (!cpu.isHalted() && ((GBCLCDController) lcd).continueHDMA(memory, this)) {
                // HBLANK HDMA Mode
                cycles = 4 + 32 * (doubleSpeed ? 2 : 1);
            } else { // regular CPU execution
                // The CPU gets at least 4 cycles and at most the remaining counter, capped by the
                // next timeout; in double speed the LCD timer is doubled first to express it in
                // CPU cycles.
                if (doubleSpeed)
                    cycles = cpu.execute(Math.min(Math.max(4, counter), calcNextTimeout(lcd.getTimer() * 2)));
                else
                    cycles = cpu.execute(Math.min(Math.max(4, counter), calcNextTimeout(lcd.getTimer())));
                hdmaStep = false;
            }
            // the elapsed cycles are accounted with the speed that was active before a possible speed switch
            boolean newSpeedMode = doubleSpeed;
            // The speed from before the step is put back so timers, DMA and the halving below use
            // it; a speed switch made by STOP inside cpu.execute takes effect only after this
            // step.
            doubleSpeed = lastSpeedMode;
            updateTimers(cycles);
            updateDMA(cycles);

            if (doubleSpeed) {
                // E.g. 8 cycles at double speed advance the counter, LCD and cartridge by 4.
                cycles /= 2;
            }
            counter -= cycles;
            lcd.update(cycles);
            cartridge.update(cycles);
            // The speed after the step, possibly switched, applies from the next iteration on.
            doubleSpeed = newSpeedMode;
        } while (hdmaStep);
        return counter;
    }

    @Override
    protected int getSoundBit() {
        // At double speed the base sound bit is shifted left by one.
        return doubleSpeed ? super.getSoundBit() << 1 : super.getSoundBit();
    }

    @Override
    protected int calcNextSoundClock() {
        // At double speed the base sound clock is halved, so the PCM reads in onReadPort use the
        // same clock.
        return doubleSpeed ? super.calcNextSoundClock() >> 1 : super.calcNextSoundClock();
    }

    @Override
    public int getBank(int address) {
        address = address & 0xFFFF;
        // Masked to 16 bits; 0xD000-0xDFFF reports regSVBK, VRAM reports the LCD controller's VBK,
        // everything else the base bank.
        if (address >= 0xD000 && address < 0xE000)
            return regSVBK;
        else if (address >= 0x8000 && address < 0xA000)
            return ((GBCLCDController) lcd).getRegVBK();
        return super.getBank(address);
    }

    @Override
    public void setBank(int address, int bank) {
        address = address & 0xFFFF;
        // Bank changes go through pokeByte on the bank registers, so the upper work-RAM bank gets
        // the same clamping as in pokeByte.
        if (address >= 0xD000 && address < 0xE000)
            pokeByte(0xFF70, bank);
        else if (address >= 0x8000 && address < 0xA000)
            pokeByte(0xFF4F, bank);
        else
            super.setBank(address, bank);
    }

    @Override
    public void pokeByte(int address, int value) {
        // Handled here instead of in the base class: regSVBK is clamped and memory shows 0xF8 |
        // regSVBK, e.g. poking 0 gives bank 1 and 0xF9; in compatibility mode the poke has no
        // effect.
        if (address == 0xFF70) {
            if (!dmgMode) {
                regSVBK = Math.max(1, value & 7);
                memory[0x70] = 0xF8 | regSVBK;
            }
        } else
            super.pokeByte(address, value);
    }

    @Override
    public String cpuAddressToString(int address) {
        // The current bank is put in the label, e.g. "VRAM1:8000", "WRAM0:C123" or "WRAM3:D123".
        if (address >= 0x8000 && address < 0xA000)
            return String.format("VRAM%X:%04X", ((GBCLCDController) lcd).getRegVBK(), address);
        if (address >= 0xC000 && address < 0xD000)
            return String.format("WRAM0:%04X", address);
        else if (address >= 0xD000 && address < 0xE000)
            return String.format("WRAM%X:%04X", regSVBK, address);

        return super.cpuAddressToString(address);
    }

    @Override
    public String virtualAddressToString(int addr) {
        // The bank sits in bits 16 and up, as built by toVirtualAddress, e.g. 0x3D123 gives
        // "WRAM3:D123".
        int offset = addr & 0xFFFF;

        if (offset >= 0x8000 && offset < 0xA000)
            return String.format("VRAM%X:%04X", addr >> 16, offset);
        if (offset >= 0xD000 && offset < 0xE000)
            return String.format("WRAM%X:%04X", addr >> 16, offset);
        return super.virtualAddressToString(addr);
    }

    @Override
    protected int toVirtualAddress(int addr) {
        // E.g. VBK 1 and 0x8000 give 0x18000, and 0xD123 with regSVBK 2 gives 0x2D123.
        if (addr >= 0x8000 && addr < 0xA000)
            return (((GBCLCDController) lcd).getRegVBK() << 16) | addr;
        if (addr >= 0xD000 && addr < 0xE000)
            return (regSVBK << 16) | addr;
        return super.toVirtualAddress(addr);
    }

    @Override
    public String ramAddressToString(int address) {
        // The argument is a work-RAM array index: below 0x1000 it is bank 0 at 0xC000, otherwise
        // bank address / 0x1000 at 0xD000, e.g. 0x3123 gives "3:D123".
        if (address < 0x1000)
            return String.format("0:%04X", 0xC000 | address);
        return String.format("%X:%04X", address / 0x1000, 0xD000 | (address & 0x0FFF));
    }

    @Override
    public String vramAddressToString(int address) {
        // Array index to bank and CPU address, e.g. 0x2800 gives "1:8800".
        return String.format("%X:%04X", address / 0x2000, 0x8000 | (address & 0x1FFF));
    }

    @Override
    public String palAddressToString(int address) {
        // E.g. 0x0B gives "BGP1:3"; 0x4B gives (0x4B / 8) & 7 = 1, so "OBP1:3".
        if (address < 0x40)
            return String.format("BGP%X:%X", address / 8, address & 7);
        return String.format("OBP%X:%X", (address / 8) & 7, address & 7);
    }

    @Override
    protected GameBoyEventModel createGameBoyEventModel() {
        // The color model lets getDetails describe palette and HDMA events.
        return new GameBoyColorEventModel();
    }

    @Override
    protected void handlePortEvent(int address, int oldValue, int newValue, int counter) {
        // Without an event model nothing is recorded.
        if (eventModel == null) {
            return;
        }

        GameBoyColorEventTypes portType = null;
        switch (address) {
        case 0x4F:
            portType = GameBoyColorEventTypes.VBK;
            break;
        case 0x68:
            portType = GameBoyColorEventTypes.BCPS;
            break;
        case 0x69:
            portType = GameBoyColorEventTypes.BCPD;
            break;
        case 0x6A:
            portType = GameBoyColorEventTypes.OCPS;
            break;
        case 0x6B:
            portType = GameBoyColorEventTypes.OCPD;
            break;
        case 0x51:
            // HDMA1 is the high byte of the source; the detail joins the new value with the
            // current HDMA2, e.g. 0xC0 and 0x10 give 0xC010, and the old value comes from the LCD
            // controller.
            addEvent(GameBoyColorEventTypes.HDMA1, ((GBCLCDController) lcd).getRegHDMA1(), newValue, counter,
                    (newValue << 8) | ((GBCLCDController) lcd).getRegHDMA2());
            return;
        case 0x52:
            // HDMA2 is the low byte, joined under the current HDMA1.
            addEvent(GameBoyColorEventTypes.HDMA2, ((GBCLCDController) lcd).getRegHDMA2(), newValue, counter,
                    (((GBCLCDController) lcd).getRegHDMA1() << 8) | newValue);
            return;
        case 0x53:
            // Same pairing as HDMA1 and HDMA2, for the destination registers.
            addEvent(GameBoyColorEventTypes.HDMA3, ((GBCLCDController) lcd).getRegHDMA3(), newValue, counter,
                    (newValue << 8) | ((GBCLCDController) lcd).getRegHDMA4());
            return;
        case 0x54:
            addEvent(GameBoyColorEventTypes.HDMA4, ((GBCLCDController) lcd).getRegHDMA4(), newValue, counter,
                    (((GBCLCDController) lcd).getRegHDMA3() << 8) | newValue);
            return;
        case 0x55:
            // The detail packs the source (HDMA1:HDMA2) in the upper 16 bits and the destination
            // (HDMA3:HDMA4) in the lower 16, which getDetails splits with >>> 16 and & 0xFFFF.
            addEvent(GameBoyColorEventTypes.HDMA5, ((GBCLCDController) lcd).getRegHDMA5(), newValue, counter,
                    (((GBCLCDController) lcd).getRegHDMA1() << 24)
                            | (((GBCLCDController) lcd).getRegHDMA2() << 16)
                            | (((GBCLCDController) lcd).getRegHDMA3() << 8)
                            | ((GBCLCDController) lcd).getRegHDMA4());
            return;
        }
        // Palette and VRAM-bank ports get a plain event; any other port goes to the base handling.
        if (portType != null)
            addEvent(portType, oldValue, newValue, counter);
        else
            super.handlePortEvent(address, oldValue, newValue, counter);
    }

    @Override
    public GameBoy.State getState() {
        // The base snapshot is taken once here; the anonymous state forwards every base getter to
        // it.
        final GameBoy.State state = super.getState();

        return new GameBoy.State() {

            @Override
            public GameBoy.State clone() {
                // Cloning copies the three color fields at that moment into a StateClone.
                return new GameBoyColor.StateClone(this);
            }

            @Override
            public int[] getWRam() {
                return state.getWRam();
            }

            @Override
            public int[] getHRam() {
                return state.getHRam();
            }

            @Override
            public GBCartridge.State getCartridgeState() {
                return state.getCartridgeState();
            }

            @Override
            public LR35902.State getCPUstate() {
                return state.getCPUstate();
            }

            @Override
            public GBLCDController.State getLCDstate() {
                return state.getLCDstate();
            }

            @Override
            public GBSoundController.State getSoundState() {
                return state.getSoundState();
            }

            @Override
            public boolean isPrevSTATline() {
                return state.isPrevSTATline();
            }

            @Override
            public boolean isBootROMenabled() {
                return state.isBootROMenabled();
            }

            @Override
            public int getCounter() {
                return state.getCounter();
            }

            @Override
            public GameBoy.TIMAState getTimaState() {
                return state.getTimaState();
            }

            @Override
            public int getSerialCounter() {
                return state.getSerialCounter();
            }

            @Override
            public boolean isStopped() {
                return state.isStopped();
            }

            @Override
            public int getRegSVBK() {
                // These three getters read the live fields at call time, so they follow later
                // changes until the state is cloned.
                return GameBoyColor.this.regSVBK;
            }

            @Override
            public boolean isDoubleSpeed() {
                return GameBoyColor.this.doubleSpeed;
            }

            @Override
            public boolean isDmgMode() {
                return GameBoyColor.this.dmgMode;
            }

        };
    }

    @Override
    public void setState(EmulatableSystem.State state, boolean keepRAM) {
        // The base restore runs first; the color fields are restored only when the state is a
        // GameBoy.State.
        super.setState(state, keepRAM);
        if (state instanceof GameBoy.State) {
            GameBoy.State gbSate = (GameBoy.State) state;
            // Clamped exactly like the register, so a stored 0 or 8 restores bank 1.
            regSVBK = Math.max(1, gbSate.getRegSVBK() & 7);
            doubleSpeed = gbSate.isDoubleSpeed();
            dmgMode = gbSate.isDmgMode();

        }
    }

    protected class GameBoyColorEventModel extends GameBoyEventModel {
        /**
         * The type code of an event is used as an index into this array, so codes are read as
         * ordinals of GameBoyColorEventTypes.
         */
        private final GameBoyColorEventTypes[] eventTypes = GameBoyColorEventTypes.values();

        public GameBoyColorEventModel() {
            this(GameBoyColorEventTypes.values());
        }

        public GameBoyColorEventModel(EventType[] allowedTypes) {
            super(allowedTypes);
        }

        @Override
        protected String getDetails(Event e) {
            // Codes past the end of the array yield no details.
            if (e.getType() >= eventTypes.length)
                return null;

            switch (eventTypes[e.getType()]) {
            case BCPS:
            case OCPS:
                // The low six bits are the palette byte address and bit 7 marks auto increment,
                // e.g. 0x85 gives "Address: 05 (Auto Increment)".
                return "Address: " + String.format("%02X", Integer.valueOf(e.getNewValue() & 0x3F)) +
                        ((e.getNewValue() & 0x80) != 0 ? " (Auto Increment)" : "");
            case HDMA1:
            case HDMA2:
                return "HDMA Source: " + String.format("%04X", Integer.valueOf(e.getDetailsData()));
            case HDMA3:
            case HDMA4:
                return "HDMA Destination: " + String.format("%04X", Integer.valueOf(e.getDetailsData()));
            case HDMA5:
                // The length is ((new value & 0x7F) + 1) * 16, e.g. 0x07 gives "$80 bytes", with
                // source and destination taken from the packed detail.
                return "Requested HDMA from " + String.format("%04X", Integer.valueOf(e.getDetailsData() >>> 16)) +
                        " to " + String.format("%04X", Integer.valueOf(e.getDetailsData() & 0xFFFF)) +
                        " of " + String.format("$%02X bytes", Integer.valueOf(((e.getNewValue() & 0x7F) + 1) * 16));

            }
            // Any other type gets the base description.
            return super.getDetails(e);
        }
    }

    /**
     * Fixed copy of the three color fields on top of the base clone, so later changes to the
     * system do not show through.
     */
    private static class StateClone extends GameBoy.StateClone {
        private final int regSVBK;
        private final boolean doubleSpeed;
        private final boolean dmgMode;

        public StateClone(GameBoy.State state) {
            super(state);
            regSVBK = state.getRegSVBK();
            doubleSpeed = state.isDoubleSpeed();
            dmgMode = state.isDmgMode();
        }

        @Override
        public int getRegSVBK() {
            return regSVBK;
        }

        @Override
        public boolean isDoubleSpeed() {
            return doubleSpeed;
        }

        @Override
        public boolean isDmgMode() {
            return dmgMode;
        }
    }
}
